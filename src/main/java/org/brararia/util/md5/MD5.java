package org.brararia.util.md5;

import java.security.MessageDigest;

/**
 * MD5 digests as used by SIP digest authentication.
 */
public class MD5 {

	/**
	 * Returns the lowercase hexadecimal MD5 of the text, for example the HA1, HA2 and response
	 * values of a digest answer.
	 */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
