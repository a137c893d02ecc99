package com.telratra.boya.tcpip.md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of request text, used to sign each request ("sig"). Update feeds a string in the given
 * charset; asHex returns the digest of everything fed so far as lower-case hex.
 */
public class MD5 {
	private MessageDigest digest;

	public MD5() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime provides MD5.
			throw new IllegalStateException(e);
		}
	}

	public void Update(String s, String charset) throws UnsupportedEncodingException {
		digest.update(s.getBytes(charset));
	}

	public String asHex() {
		byte[] hash = digest.digest();
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}
}
