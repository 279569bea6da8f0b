package com.android.iaputil;

/**
 * Thrown when web-safe Base64 input can't be decoded.
 */
public class Base64DecoderException extends Exception {

	/**
	 * The message is the decoder's own, or it names the bad character.
	 */
	public Base64DecoderException(String message) {
		super(message);
	}
}
