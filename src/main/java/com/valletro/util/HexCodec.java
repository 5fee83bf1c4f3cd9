/*
 * Converts bytes to hex text and back, two digits per byte.
 */
package com.valletro.util;

/** Hex text of bytes, two digits a byte. */
public class HexCodec {

	public static byte[] decodeHex(char[] text) {
		// An odd trailing digit is dropped; a non-hex pair throws NumberFormatException.
		byte[] data = new byte[text.length / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(new String(text, i * 2, 2), 16);
		}
		return data;
	}

	public static char[] encodeHex(byte[] data, boolean toLowerCase) {
		String digits = toLowerCase ? "0123456789abcdef" : "0123456789ABCDEF";
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking undoes sign extension: (byte) -1 >> 4 stays -1, and & 0xF gives 15, 'f'.
			text[i * 2] = digits.charAt((data[i] >> 4) & 0xF);
			text[i * 2 + 1] = digits.charAt(data[i] & 0xF);
		}
		return text;
	}
}
