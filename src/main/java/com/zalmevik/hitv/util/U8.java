/*
 * A uint8_t whose no-argument constructor starts at zero.
 */
package com.zalmevik.hitv.util;

public class U8 extends uint8_t {

	public U8() {
		super(0);
	}

	public U8(long b) {
		super(b);
	}

}
