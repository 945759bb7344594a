package com.meldalio.mv.a119;

//! Converts byte arrays to and from printable strings over power-of-two character sets.
public class BaseN {

	public static class Coder {
		public int bitsPerChar;
		public int charsPerPad;
		public char chars[];			// inverse mapping table (id to char)
		public char padChar;		// padding character, or PC_UNDEFINED
		public int ids[];	// straight mapping table with 256 possible characters

		// CHARACTER MAPPING CONSTRAINTS
		protected static final int INVALID_ID   = -1;	// denotes an invalid character in ids
		protected static final char PC_UNDEFINED = (char)0;	// special pad char when no padding at all is supported (and not present in chars)
		public static final double LOG2 = Math.log(2.0);



		public Coder(String charSet) {
			this(charSet, PC_UNDEFINED);
		}
		public Coder(String charSet, char padChar) {
			this(charSet.toCharArray(), padChar);
		}
		public Coder(char charSet[]) {
			this(charSet, PC_UNDEFINED);
		}


		public Coder(char charSet[], char padChar) {
			// PREREQUISITES FOR charSet
			int nChars = charSet.length;
			assert(nChars <= 256 && Coder.isPowerOf2(nChars));		// MUST have a number of characters no more than 8-bit and a power of 2
			bitsPerChar = (int)Coder.log2(nChars);				// for that matter, it MUST be at least 1-bit per char
			charsPerPad = (8/Coder.gcd(bitsPerChar,8));	// and characters must come in groups of at least 8 bits (1 byte)

			chars = charSet;							                        // inverse table
			this.padChar = padChar;							                        
			ids = new int[256];								                    
			int i;
			for(i=0;i<256;i++) ids[i] = INVALID_ID;				                // reset
			for(i=0;i<charSet.length;i++)								                // set positive ids to chars
			{
				char ch = charSet[i];
				assert(ch > 0x00 && ch < 0x100);
				assert(ch != padChar || padChar == PC_UNDEFINED);	// the padChar, if it's defined, must not already be in the character set
				ids[ch] = i;									                            // adjust table
			}
			if(padChar != PC_UNDEFINED) ids[padChar] = 0;			                // assign rogue char to ZERO
		}



		//! Encode the given byte array into printable form as an ASCII string.
		/*! Encoding accounts for the bits therein and adds padding if needed.
		*/
		public String encode(byte[] data) { return encode( data, data.length * 8/*bits per byte*/); }

		//! Encodes the given bit array into printable ASCII characters.
		/*! Method will double-check the correct number of bits and add padding
		if needed.  As a convention, all incomplete bytes, whether full bytes or
		leftovers of less than 8 bits, are anticipated to be on the right. If
		you need the left-hand bits, just put the bit array in a byte-
		aligned format before using this function.
		*/
		public String encode(byte[] data, int numBits)
		{
			assert(numBits%8 == 0 || (padChar == PC_UNDEFINED && numBits%bitsPerChar == 0));// bit arrays must be byte-aligned
			int numChars = (numBits + bitsPerChar - 1) / bitsPerChar;		// pad the final char anyway
			int numPadChars = (padChar == PC_UNDEFINED ? 0 : ((charsPerPad-numChars%charsPerPad)%charsPerPad));
			int totalChars = numChars+numPadChars;						// break it up with this many characters
			char[] str = new char[totalChars];
			int charmask = (1 << bitsPerChar) - 1;		// allows masking to a certain number of bits

			int ch,bit,id;
			int bitInByte,byteIndex;

			// bit is the offset just past the current character's bits
			for(ch=0,bit=bitsPerChar;ch<numChars;bit+=bitsPerChar,ch++)
			{
				bitInByte = bit & 0x07;										// current bit in the byte	
				byteIndex = bit >>> 3;							        // current byte in the array
				id = 0;

				if(bitInByte>0 && bit<=numBits) id |= ((data[byteIndex]&0xff) >>> (8 - bitInByte));		// these are the high bits to the LEFT of id
				if(bitInByte<bitsPerChar) id |= ((data[byteIndex-1]&0xff) << bitInByte);		// these are the low bits to the RIGHT of id
				id &= charmask;
				str[ch] = chars[id];
			}	// for each char in string

			if(padChar != PC_UNDEFINED) for(int i=0;i<numPadChars;i++) str[numChars+i] = padChar;	// append padding characters
			return new String(str);

		}


		//! Decode back to a byte-aligned array.
		/*! Removes padding if needed
		*/
		public byte[] decode(String data)
		{
			int numChars = data.length();
			if(padChar != PC_UNDEFINED && numChars > 0)	// we won't be able to verify this unless the character set was defined indeed (and so was the padding)
			{
				assert(numChars % charsPerPad == 0);			// characters that do NOT come at the regular intervals
				while(data.charAt(numChars-1) == padChar) numChars--;// strip the trailing padding
			}
			return decode(data, bitsPerChar*numChars/8*8);				// last integer division eats any last bits to comprise an incomplete set of eight (it's not a bug, it's a feature!)
		}

		//! Decode the binary data of given bits back to a byte-aligned buffer.
		/*! Outputs any number of bits in the form of a byte-aligned array.
		*/
		public byte[] decode(String data, int numBits)
		{
			assert(numBits%8 == 0 || (padChar == PC_UNDEFINED && numBits%bitsPerChar == 0));	// bit arrays must be byte-aligned
			int numChars = (numBits + bitsPerChar - 1) / bitsPerChar;	// we'll be padding the last char anyway (the last db of ids)
			byte[] dat = new byte[(numBits+7)/8];	// new empty array; the +7 assures a full buffer for non-byte-aligned numBits
			char[] src = data.toCharArray();

			int ch,bit,id;
			int bitInByte,byteIndex;

			// bit is the offset just past the current character's bits
			for(ch=0,bit=bitsPerChar;ch<numChars;bit+=bitsPerChar,ch++)
			{
				id = src[ch] < ids.length ? ids[src[ch]] : INVALID_ID;
				if(id == INVALID_ID) throw new IllegalArgumentException("invalid character: " + src[ch]);

				bitInByte = bit & 0x07;										// current bit in the byte	
				byteIndex = bit >>> 3;						// current byte in the array

				if(bitInByte>0 && bit<=numBits) dat[byteIndex] |= (id << (8 - bitInByte)) & 0xff;		// these are the high bits; insert them into the current array position
				if(bitInByte<bitsPerChar) dat[byteIndex-1] |= ((id >>> bitInByte) & 0xff);		// these are the low bits
			}	// for each char in string
			
			return dat;
		}


		public String encode (String str) { return encode(str.getBytes()); }
		public String decodeToStr(String dat) 
		{ 
			byte bdat[] = decode(dat);
			
			return new String(bdat);
		}


		// Static Helper Functions
		//////////////////////////

		/*! Returns the log2 of given non-negative value.
		*/
		public static double log2(double val) 
		{ 
			return Math.log(val) / LOG2; 
		}   

		/*! Returns the next lower integer of given non-negative value.
		*/
		public static double floor(double val) { return Math.floor(val); }   

		public static boolean isInt(double val) 
		{
			if(floor(val) == val)	{ return true; }
			return false;
		}   


		/*! Tells if given non-negative value is a power of 2 (i.e. if the provided value's log2 is integer).
		*/
		public static boolean isPowerOf2(double val) { return isInt(log2(val)); }   


		/** Uses the Euclid algorithm to get the Greatest Common Divisor.
		*/
		public static int gcd(int x, int y) 
		{ 
			if (x==0) return y; 
			while (y!=0) if (x>y) x-=y; else y-=x; 
			return x; 
		}   
	}

	public static Coder std16 = new Coder("0123456789ABCDEF");

	//! Well-known base32 coder with '=' padding.
	/*! Uppercase for a better readability.
	*/
	public static Coder std32 = new Coder("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", '=');

	//! Base32 with the extended hex alphabet and no padding
	public static Coder hex32 = new Coder("0123456789ABCDEFGHIJKLMNOPQRSTUV");

	//! Standard base64 with '=' padding
	public static Coder std64 = new Coder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", '=');
	public static Coder pem = std64;

	//! Non-padded base-64 character set - only modification is in padChar, which now contains undefined char
	public static Coder std64NoPad = new Coder(std64.chars);		// non-padding version	

}
