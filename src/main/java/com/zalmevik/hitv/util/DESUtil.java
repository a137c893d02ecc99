package com.zalmevik.hitv.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加密 (DESede, ECB). The data is padded with zero bytes to a multiple of 8, and the key is
 * taken as 24 bytes: a 16 byte key is used as K1 K2 K1, a shorter one is padded with zero bytes and a
 * longer one is cut.
 */
public class DESUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Encrypts the bytes of strText with the bytes of strKey.
	 */
	public byte[] tripleDes(String strText, String strKey) {
		return tripleDes(strKey.getBytes(), strText.getBytes());
	}

	/**
	 * Encrypts data with key.
	 */
	public byte[] tripleDes(byte[] key, byte[] data) {
		byte[] input = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, input, 0, data.length);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desedeKey(key), "DESede"));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One byte as two hex characters, e.g. -1 gives "FF".
	 */
	public static String byteHEX(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
	}

	private static byte[] desedeKey(byte[] key) {
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, Math.min(key.length, 24));
		if (key.length == 16) {
			// two-key 3DES: K1 K2 K1
			System.arraycopy(key, 0, k, 16, 8);
		}
		return k;
	}
}
