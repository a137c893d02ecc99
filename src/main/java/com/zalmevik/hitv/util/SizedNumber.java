/*
 * Base for fixed-width numbers that subclasses convert to and from byte arrays.
 */
package com.zalmevik.hitv.util;

public abstract class SizedNumber implements Bytable {
	public abstract void fromBytes(byte[] bytes, int pos);

	public abstract long getValue();

	/**
	 * バイト順を反転した配列を返す
	 */
	public byte[] htonl() {
		// Reverses the order of toBytes, so {0x12, 0x34} becomes {0x34, 0x12}. A one-byte value
		// comes back unchanged.
		byte[] result = null;
		byte[] bytes = toBytes();
		int size = bytes.length;
		result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = bytes[size - i - 1];
		}
		return result;
	}

	public abstract void setValue(long value);

	public void setValue(SizedNumber other) {
		this.setValue(other.getValue());
	}

	@Override
	public String toString() {
		return "" + getValue();
	}

}
