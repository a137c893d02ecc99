package com.zalmevik.hitv.util;

/**
 * A value that can be written to and read from a byte array (see SizedNumber).
 */
public interface Bytable {

	/**
	 * Reads the value from the start of bytes.
	 */
	void fromBytes(byte[] bytes);

	/**
	 * Number of bytes the value takes.
	 */
	int sizeOf();

	byte[] toBytes();
}
