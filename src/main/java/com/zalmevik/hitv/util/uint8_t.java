/*
 * Stores an unsigned 8-bit value in a signed byte and masks it with 0xFF when read, so values read
 * back as 0 to 255.
 */
package com.zalmevik.hitv.util;

/**
 * javaにunsigned byteタイプがないので、
 * unsigned byteタイプ採用
 */
public class uint8_t extends SizedNumber {

	/**
	 * byteのサイズ
	 * 
	 * @return 1
	 */
	public static int size() {
		return 1;
	}

	public static void main(String[] args) {
		U8 u8 = new U8(128);
		System.out.println(u8.byteValue());
		System.out.println(u8.getValue());
	}

	private byte value;

	public uint8_t(long value) {
		this.setValue(value);
	}

	public byte byteValue() {
		return (byte) (value & 0xFF);
	}

	@Override
	public void fromBytes(byte[] bytes) {
		this.fromBytes(bytes, 0);
	}

	@Override
	public void fromBytes(byte[] bytes, int pos) {
		this.value = (byte) (bytes[pos] & 0xFF);
	}

	@Override
	public long getValue() {
		return this.value & 0xFF;
	}

	@Override
	public void setValue(long value) {
		// Keeps only the low 8 bits. setValue(128) stores -128, which getValue returns as 128 and
		// byteValue as -128, and setValue(300) reads back as 44.
		this.value = (byte) value;
	}

	@Override
	public int sizeOf() {
		return size();
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[] { this.byteValue() };
		return bytes;
	}

}
