/*
 * Bit-field constants for building an int mode value for the native crypto library, plus a loader
 * for that library. A mode is formed by OR-ing one value from each group: a cipher or digest code
 * in bits 0-7, a direction or HMAC/XCBC flag in bits 8-15, an operation mode in bits 16-23 and
 * padding in bits 24-31. The masks pull each group back out. For example, AES128 | CBC | ENCRYPT
 * gives 0x00100120, and masking that with DIR_MASK gives 0x100.
 */
package com.lorsalin.crypto;

public class B {

	/**
	 * Layout of a mode value:
	 * padding (bits 24-31), operation mode (bits 16-23),
	 * direction / KMD (bits 8-15), cipher or digest (bits 0-7)
	 */
	public static final int NULL 		=	0x00000000;
	
	/**
	 * HMAC and AES_XCBC sit in bits 8-15, the same byte as ENCRYPT and DECRYPT, which is why
	 * KMD_MASK and DIR_MASK are equal.
	 */
	public static final int HMAC 		= 	0x00001000;
	public static final int DES 		=	0x00000010;
	public static final int TDES 		=	0x00000010 | 0x00000001;
    public static final int SEED        = 	0x00000080;
	/**
	 * Cipher and digest codes share the low byte, so one number stands for both a cipher and a
	 * digest: 0x80 is SEED or HAS160, and 0x10 is DES or MD5. Which one applies depends on whether
	 * the mode is given to a cipher or a digest.
	 */
	public static final int HAS160 		=	0x00000080;
	public static final int ARIA128 	=	0x00000090 | 0x00000001;
	public static final int ARIA192 	=	0x00000090 | 0x00000002;
	public static final int ARIA256 	=	0x00000090 | 0x00000003;
	public static final int AES128 		=	0x00000020;
	public static final int AES192 		=	0x00000020 | 0x00000001;
	public static final int AES256 		=	0x00000020 | 0x00000002;
	public static final int MD5 		= 	0x00000010;
	public static final int SHA1 		=	0x00000020;
	public static final int SHA256 		=	0x00000020 | 0x00000001;
	public static final int SHA384 		=	0x00000020 | 0x00000002;
	public static final int SHA512 		=	0x00000020 | 0x00000003;
	public static final int RIPEMD160 	=	0x00000030;
	public static final int AES_XCBC	= 0x00002000;
	
	public static final int CIPHER_MASK	= 0x000000FF; // 0000 0000 0000 0000 0000 0000 XXXX XXXX
	public static final int MD_MASK		= 0x000000FF; // 0000 0000 0000 0000 0000 0000 XXXX XXXX
	public static final int DIR_MASK 	= 0x0000FF00; // 0000 0000 0000 0000 XXXX XXXX 0000 0000
	public static final int OPER_MASK 	= 0x00FF0000; // 0000 0000 XXXX XXXX 0000 0000 0000 0000
	public static final int KMD_MASK	= 0x0000FF00; // 0000 0000 0000 0000 XXXX XXXX 0000 0000
	
	/* DIR */
	public static final int ENCRYPT		= 0x00000100;
	public static final int DECRYPT		= 0x00000200;
	
	
	/* OPERATION MODE */
	public static final int ECB		   	= 0x00000000;
	/**
	 * ECB is zero, so a mode with no operation bits set is ECB.
	 */
	public static final int CBC		   	= 0x00100000;
	public static final int PCBC	   	= 0x00200000;
	public static final int CTR		  	= 0x00300000;
	public static final int OFB		   	= 0x00900000;
	public static final int CFB1	   	= 0x00800000;
	public static final int CFB8	   	= 0x00810000;
	public static final int CFB128	   	= 0x00820000;
	
	/* ## PADDING MODE */ 
	public static final int NO_PADDING  =  0x01000000;
	
    /**
     * Must run before any native method of a subclass is called, including the constructor of Bc,
     * or the JVM throws UnsatisfiedLinkError.
     */
    public static void load() {
		System.loadLibrary("acrypto");
    }
}
