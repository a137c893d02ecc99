/*
 * Static string and byte helpers: converting text to and from &#xHHHH; entities, hex and integer
 * byte packing, reading whole streams, list membership, password character checks, and
 * encryptData, which returns the hex form of DESUtil triple-DES output. In its second mode
 * encryptData builds fixed-size key and data blocks with string2bytes and int2bytes, hashes them
 * with Md5, and passes both digests to DESUtil. hexStr2Bytes relies on uniteBytes to turn each
 * pair of hex characters into one byte.
 */
package com.zalmevik.hitv.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Some common used functions are as follow.
 */

public class CommonTools {

	/**
	 * Convert the unicode string to the normal one.
	 * 
	 * @param theString
	 *            The unicode string needs to be converted.
	 * @return The converted string.
	 */
	public static String decodeUnicode(String theString) {

		// Replace each &#xHHHH; entity with its character
		StringBuffer out = new StringBuffer();
		// Case-insensitive and needs exactly four hex digits; for example "&#x0041;" becomes "A",
		// while a three-digit entity is left as it is.
		Pattern p = Pattern.compile("(?i)&#x([\\da-f]{4});");
		Matcher m = p.matcher(theString);
		while (m.find()) {
			// quoteReplacement keeps a decoded '$' or '\' from being read as a group reference by
			// appendReplacement.
			m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(
			        m.group(1), 16))));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Mode 0 triple-DES encrypts strText with strKey; mode 1 needs strGuid[0] and a numeric
	 * strGuid[1], otherwise it throws an index or NumberFormatException; any other mode returns an
	 * empty string.
	 */
	public static String encryptData(int encryptMode, String strText,
	        String strKey, String... strGuid) {
		String strResult = "";
		DESUtil des = new DESUtil();
		switch (encryptMode) {
		case 0:
			byte[] byteResult1 = des.tripleDes(strText, strKey);
			for (byte b : byteResult1) {
				// Each result byte is appended in the hex form produced by DESUtil.byteHEX.
				strResult += DESUtil.byteHEX(b);
			}
			break;
		case 1:

			// 32-byte guid followed by the 4-byte big-endian id
			byte[] byteKey = new byte[36];
			// string2bytes zero-pads the guid to 32 bytes, and a guid longer than 32 bytes makes
			// the copy throw IndexOutOfBoundsException.
			System.arraycopy(string2bytes(strGuid[0], 32),
			        0, byteKey, 0, 32);
			// The id is written big-endian into bytes 32 to 35; for example "258" gives 00 00 01
			// 02.
			System.arraycopy(int2bytes(Integer.parseInt(strGuid[1])), 0, byteKey,
			        32, 4);
			// The text is zero-padded to 64 bytes in the platform charset, and longer text makes
			// the copy throw.
			byte[] byteData = new byte[64];
			byte[] byteTmp = strText.getBytes();
			System.arraycopy(byteTmp, 0, byteData, 0, byteTmp.length);
			byte[] byteMD5Key = Md5.digest(byteKey);
			byte[] byteMD5Data = Md5.digest(byteData);
			byte[] byteResult = des.tripleDes(byteMD5Key, byteMD5Data);
			for (byte b : byteResult) {
				strResult += DESUtil.byteHEX(b);
			}
			break;
		}
		return strResult;
	}

	// gb2unicode
	public static String gb2utf(String gb) {
		// Turns each UTF-16 char into &#x plus lowercase hex without padding; for example "A"
		// becomes "&#x41;". Null input gives an empty string.
		String str = new String("");
		int i, j;
		if (gb == null) {
			gb = "";
		}
		for (i = 0; i < gb.length(); i++) {
			j = gb.charAt(i);
			str = str + "&#x" + Integer.toHexString(j + 0) + ";";
		}

		return str;
	}

	/**
	 * Reads two characters per byte and ignores a trailing odd character, so "1aF" gives the
	 * single byte 0x1A; a non-hex character makes Byte.decode throw NumberFormatException.
	 */
	public static byte[] hexStr2Bytes(String src) {
		int m = 0, n = 0;
		int l = src.length() / 2;
		byte[] ret = new byte[l];
		for (int i = 0; i < l; i++) {
			m = i * 2 + 1;
			n = m + 1;
			ret[i] = uniteBytes(src.substring(i * 2, m), src.substring(m, n));
		}
		return ret;
	}

	/**
	 * Big-endian: the shift goes from 24 down to 0, so 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[] int2bytes(int iSrc) {
		int iLen = 4;
		int iShift = (iLen - 1) * 8;
		byte[] bRet = new byte[iLen];
		for (int i = 0; i < iLen; i++) {
			bRet[i] = (byte) (iSrc >>> (iShift - i * 8));
		}
		return bRet;
	}

	/**
	 * Judge whether a string is null or empty
	 * 
	 * @param str
	 * @return true is null or empty
	 */
	public static boolean isEmpty(String str) {
		if (str == null || str.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Judge whether a string is exist in a list.
	 * 
	 * @param str
	 *            The string checked.
	 * @param list
	 *            The target string list.
	 * @param ignoreCase
	 *            False means case sensitive
	 * @return true means exist.
	 */
	public static boolean isExist(String str, String[] list, boolean ignoreCase) {
		// A null or empty str returns false even when the list contains "".
		if (isEmpty(str) || list == null || list.length == 0)
			return false;

		for (String temp : list) {
			// Null entries in the list never match, since equals and equalsIgnoreCase return false
			// for null.
			if (ignoreCase && str.equalsIgnoreCase(temp)) {
				return true;
			} else if (!ignoreCase && str.equals(temp)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
	}

	public static String parseDouble(double a) {
		// At most two decimals, with trailing zeros dropped: 3.456 gives "3.46" and 2.0 gives "2";
		// the decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		return df.format(a);
	}

	/**
	 * Reads in 1 KB chunks until end of stream, then closes the given stream; if a read throws,
	 * the method exits before close is reached.
	 */
	public static byte[] readInputStreamToByteArray(InputStream in)
	        throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = in.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		in.close();
		return outStream.toByteArray();
	}

	/**
	 * Reads in 8 KB chunks, then decodes all bytes at once with the named encoding, which throws
	 * if the encoding is unsupported.
	 */
	public static String readInputStreamToString(InputStream in,
	        String encoding) throws Exception {
		byte[] data = new byte[8192];
		int count = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((count = in.read(data)) != -1) {
			outStream.write(data, 0, count);
		}
		data = null;
		outStream.flush();
		outStream.close();
		in.close();
		return new String(outStream.toString(encoding));
	}

	/**
	 * Copies the platform-charset bytes into a zero-filled array of iSize; a string whose encoded
	 * length exceeds iSize makes the copy throw.
	 */
	public static byte[] string2bytes(String strSrc, int iSize) {
		byte[] bRet = new byte[iSize];
		if (strSrc == null) {
			strSrc = "";
		}
		System.arraycopy(strSrc.getBytes(), 0, bRet, 0, strSrc.getBytes().length);
		return bRet;
	}

	/**
	 * The first digit becomes the high nibble: "a" and "f" give (0x0A << 4) | 0x0F = 0xAF.
	 */
	private static byte uniteBytes(String src0, String src1) {
		byte b0 = Byte.decode("0x" + src0).byteValue();
		b0 = (byte) (b0 << 4);
		byte b1 = Byte.decode("0x" + src1).byteValue();
		byte ret = (byte) (b0 | b1);
		return ret;
	}

	/**
	 * Needs at least six characters, each from the allowed set of letters, digits and listed
	 * symbols; "abc12*" fails because '*' and spaces are not in the set.
	 */
	public static boolean validatePassword(String strNewPwd) {
		String strSpecialChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789`~!@#$%^&()-_=+[]{}|:;\"\\'<,>?/";
		if (strNewPwd == null || strNewPwd.equals("")) {
			return false;
		}
		if (strNewPwd.length() < 6 || "".equals(strNewPwd)) {
			return false;
		}
		int b = strNewPwd.length();
		for (int i = 0; i < b; i++) {
			if (strSpecialChar.indexOf(strNewPwd.charAt(i)) == -1) {
				return false;
			}
		}

		return true;
	}
}
