/*
 * Computes MD5 digests in one of two ways: in one call through the static digest, or by appending
 * bytes to the instance's MessageDigest and then calling finish.
 */
package com.zalmevik.hitv.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 extends Struct {
	MessageDigest digest;
	private long count = 0;
	private byte[] ret;

	public Md5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		this.init();
	}

	public static byte[] digest(byte[] input) {
		MessageDigest d = getInstance();
		d.update(input);
		return d.digest();
	}

	public static MessageDigest getInstance() {
		MessageDigest d = null;
		try {
			d = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		return d;
	}

	public void append(byte b) {
		digest.update(b);
		count++;
	}

	public void append(byte[] b) {
		digest.update(b);
		count += b.length;
	}

	public void append(byte[] b, int off, int len) {
		digest.update(b, off, len);
		count++;
	}

	/**
	 * The first call computes and caches the hash, which also resets the MessageDigest. Later
	 * calls return the same array, and bytes appended afterwards never reach it.
	 */
	public byte[] finish() {
		if (ret == null) {
			ret = digest.digest();
		}
		return ret;
	}

	@Override
	protected void init() {
	}
}
