package org.brararia.util.md5;

import java.security.MessageDigest;

import org.jivesoftware.smack.util.StringUtils;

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
			// The text is hashed as UTF-8 bytes, so non-ASCII names and passwords give the same
			// digest as on the far side.
			return StringUtils.encodeHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			// Any failure, a null text included, comes back wrapped in a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
