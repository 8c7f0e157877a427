/*
 * Normalizes outgoing text by encoding it to UTF-8 bytes and decoding them back, so characters
 * UTF-8 cannot carry come out replaced; null input throws.
 */
package com.pelvonia.sdk.utils;

import java.nio.charset.Charset;

/**
 * Text sent to the back end as UTF-8.
 */
public final class StringEncoder {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private StringEncoder() {
	}

	/**
	 * Round-trips the text through UTF-8, so what cannot be encoded (a lone surrogate) is replaced
	 * before the text is sent.
	 */
	public static String encodeStringToUTF8(String text) {
		return new String(text.getBytes(UTF8), UTF8);
	}
}
