/*
 * Wraps a native cipher context that is created from a mode and then used through init, update and
 * final0 in that order. do0 runs the whole sequence in a single call.
 */
package com.lorsalin.crypto;

public class Bc extends B {

	protected byte[] data;
	public int mode;
	public int blockSize;


	public Bc(int mode) {
		create(mode);
	}


	protected native void create(int mode);

	public native void init(int dir, byte[] key, byte[] iv);
	public native int update(byte[] enc, int off, byte[] data);
	public native int final0(byte[] enc, int off);
	
	public static int do0(int mode, byte[] key, byte[] iv, byte[] enc, byte[] data)
	{
		Bc bc = new Bc(mode);
		
		// Only the direction byte is passed to init; for example, a mode of 0x00100120 gives
		// 0x100. A null key or IV becomes a zero-length array, so init always receives an array.
		bc.init(mode&DIR_MASK, (key==null?"".getBytes():key), (iv==null?"".getBytes():iv));
		
		int updateLen = bc.update(enc, 0, data);
		
		// final0 writes into enc right after the bytes that update produced, and the return value
		// is the total number of bytes written.
		int finalLen = bc.final0(enc, updateLen);
		return updateLen+finalLen;
		
	}
}
