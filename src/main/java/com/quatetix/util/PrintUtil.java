package com.quatetix.util;

/**
 * Hex output of byte arrays for the console programs.
 */
public class PrintUtil {

	public static String toHexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			buf.append(String.format("%02X", b & 0xFF));
		}
		return buf.toString();
	}

	/**
	 * Prints 16 bytes a line, each as two hex digits.
	 */
	public static void printWithHex(byte[] data) {
		String hex = toHexString(data);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 2) {
			// i counts hex characters, two per byte. i % 32 == 30 marks the 16th byte of a line,
			// and trim drops the final separator.
			buf.append(hex, i, i + 2).append(i % 32 == 30 ? "\n" : " ");
		}
		System.out.println(buf.toString().trim());
	}
}
