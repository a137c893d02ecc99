/*
 * Copies between byte, char and U8 arrays one element at a time, and declares init for subclasses.
 * The overloads with offsets stop early once the source runs out. Those without offsets copy
 * exactly len elements, and the two-array forms pass the shorter length.
 */
package com.zalmevik.hitv.util;

public abstract class Struct {

	public static void arrayCopy(byte[] src, int srcOffset, byte[] dst,
			int dstOffset, int len) {
		// Only the source bound is checked, so the destination must have room from dstOffset
		// onward or an ArrayIndexOutOfBoundsException is thrown.
		for (int i = 0; i < len; i++) {
			if (srcOffset + i >= src.length) {
				break;
			}
			dst[dstOffset + i] = src[srcOffset + i];
		}
	}

	public static void arrayCopy(byte[] src, int srcOffset, char[] dst,
			int dstOffset, int len) {
		for (int i = 0; i < len; i++) {
			if (srcOffset + i >= src.length) {
				break;
			}
			dst[dstOffset + i] = (char) src[srcOffset + i];
		}
	}

	public static void arrayCopy(byte[] src, int srcOffset, U8[] dst,
			int dstOffset, int len) {
		for (int i = 0; i < len; i++) {
			if (srcOffset + i >= src.length) {
				break;
			}
			// Writes into existing U8 objects, so every target slot must already hold one.
			// arraySwitch is the form that creates them.
			dst[dstOffset + i].setValue(src[srcOffset + i]);
		}
	}

	public static void arrayCopy(byte[] src, U8[] dst) {
		arrayCopy(src, dst, Math.min(src.length, dst.length));
	}

	public static void arrayCopy(byte[] src, U8[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i].setValue(src[i]);
		}
	}

	public static void arrayCopy(char[] src, int srcOffset, byte[] dst,
			int dstOffset, int len) {
		for (int i = 0; i < len; i++) {
			if (srcOffset + i >= src.length) {
				break;
			}
			// The cast keeps only the low 8 bits of each char, so a char of value 257 becomes byte
			// 1.
			dst[dstOffset + i] = (byte) src[srcOffset + i];
		}
	}

	public static void arrayCopy(char[] src, char[] dst) {
		arrayCopy(src, dst, Math.min(src.length, dst.length));
	}

	public static void arrayCopy(char[] src, char[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = src[i];
		}
	}

	public static void arrayCopy(char[] src, U8[] dst) {
		arrayCopy(src, dst, Math.min(src.length, dst.length));
	}

	public static void arrayCopy(char[] src, U8[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i].setValue(src[i]);
		}
	}

	public static void arrayCopy(U8[] src, int srcOffset, byte[] dst,
			int dstOffset, int len) {
		for (int i = 0; i < len; i++) {
			if (srcOffset + i >= src.length) {
				break;
			}
			dst[dstOffset + i] = src[srcOffset + i].byteValue();
		}
	}

	public static void arrayCopy(U8[] src, byte[] dst) {
		arrayCopy(src, dst, Math.min(src.length, dst.length));
	}

	public static void arrayCopy(U8[] src, byte[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = src[i].toBytes()[0];
		}
	}

	public static void arrayCopy(U8[] src, char[] dst) {
		arrayCopy(src, dst, Math.min(src.length, dst.length));
	}

	public static void arrayCopy(U8[] src, char[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = (char) src[i].getValue();
		}
	}

	public static void arraySwitch(byte[] src, U8[] dst) {
		arraySwitch(src, dst, Math.min(src.length, dst.length));
	}

	/**
	 * Replaces every slot of dst: the first len slots get new U8 objects from src and the rest get
	 * new zero U8 objects. With a src of 2 bytes and a dst of 4 slots, dst[2] and dst[3] read 0.
	 */
	public static void arraySwitch(byte[] src, U8[] dst, int len) {
		for (int i = 0; i < len; i++) {
			dst[i] = new U8(src[i]);
		}
		for (int i = len; i < dst.length; i++) {
			dst[i] = new U8();
		}
	}

	protected abstract void init();

}
