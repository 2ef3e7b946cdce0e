/*
 * Converts between ints and 4-byte big-endian arrays and copies sub-ranges. Bad offsets surface
 * only as Java's own array exceptions.
 */
package com.quatetix.util;

/**
 * Byte array helpers for the wire formats: ints are 4 bytes, big-endian.
 */
public class Bytes {

	/**
	 * For example, 1024 becomes {0, 0, 4, 0}.
	 */
	public static byte[] int2bytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytes2int(byte[] data) {
		return bytes2int(data, 0);
	}

	public static int bytes2int(byte[] data, int offset) {
		// Masking with 0xFF stops sign extension, so {0, 0, 0, (byte) 0x80} reads as 128, not
		// -128. The array needs at least offset + 4 bytes.
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static byte[] subbytes(byte[] data, int offset, int len) {
		byte[] sub = new byte[len];
		System.arraycopy(data, offset, sub, 0, len);
		return sub;
	}
}
