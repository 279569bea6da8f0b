package com.android.iaputil;

/**
 * Web-safe Base64 ('-' and '_' in place of '+' and '/'), as the purchase data is handed to and from
 * native code.
 */
public class Base64 {

	/**
	 * Without padding, 1 input byte encodes to 2 characters; with padding, to 4 ending in "==".
	 * NO_WRAP keeps the result on one line.
	 */
	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
		if (!doPadding) {
			flags |= android.util.Base64.NO_PADDING;
		}
		return android.util.Base64.encodeToString(source, flags);
	}

	public static byte[] decodeWebSafe(String source) throws Base64DecoderException {
		// Anything outside the web-safe alphabet, including '+', '/' and whitespace, is rejected
		// before decoding.
		for (char c : source.toCharArray()) {
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '=')) {
				throw new Base64DecoderException("Bad web-safe Base64 character: " + c);
			}
		}
		try {
			return android.util.Base64.decode(source, android.util.Base64.URL_SAFE);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
