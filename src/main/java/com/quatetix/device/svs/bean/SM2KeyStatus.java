/*
 * Decodes a fixed 7000-byte table of 50 SM2 key slots into the inherited arrays and prints the
 * filled slots as a text table. decode must come before toString, because toString reads
 * keySign.length and fails while the arrays are null. The sections run in order: 50 four-byte
 * label lengths, 50 label fields of 128 bytes each, 50 signing values and 50 encryption values.
 */
package com.quatetix.device.svs.bean;

import com.quatetix.util.Bytes;

// 4 * 50 + 128 * 50 + 4 * 50 + 4 * 50 = 7000 Bytes
public class SM2KeyStatus extends KeyStatus {

	/**
	 * The four sections start at offsets 0, 200, 6600 and 6800, and each call replaces the arrays.
	 */
	public void decode(byte[] input) {

		keyLabel = new String[MAX_KEY_PAIR_SM2_COUNT];
		keySign = new int[MAX_KEY_PAIR_SM2_COUNT];
		keyEnc = new int[MAX_KEY_PAIR_SM2_COUNT];

		int keyLabelLen[] = new int[MAX_KEY_PAIR_SM2_COUNT];
		int offset = 0;

		for (int i = 0; i < MAX_KEY_PAIR_SM2_COUNT; i++) {
			keyLabelLen[i] = Bytes.bytes2int(input, offset);
			offset += 4;
		}
		for (int i = 0; i < MAX_KEY_PAIR_SM2_COUNT; i++) {
			// The label takes keyLabelLen[i] bytes, decoded with the platform default charset,
			// while the offset moves the full 128 bytes.
			byte[] buf = Bytes.subbytes(input, offset, keyLabelLen[i]);
			offset += MAX_KEY_LABEL_LENGTH;
			keyLabel[i] = new String(buf);
		}
		for (int i = 0; i < MAX_KEY_PAIR_SM2_COUNT; i++) {
			keySign[i] = Bytes.bytes2int(input, offset);
			offset += 4;
		}
		for (int i = 0; i < MAX_KEY_PAIR_SM2_COUNT; i++) {
			keyEnc[i] = Bytes.bytes2int(input, offset);
			offset += 4;
		}
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String nl = System.getProperty("line.separator");
		buf.append("    |    签名密钥    |    加密密钥    |    密钥标签  ").append(nl);
		buf.append("____|_____________|_____________|_____________________________")
				.append(nl);
		// Rows appear only for positive signing values, and a nonpositive encryption value shows
		// as dashes; indexes below 9 are zero-padded to two digits.
		for (int i = 0; i < keySign.length; i++) {
			if (keySign[i] > 0) {
				if (keySign[i] > 0 && keyEnc[i] > 0) {
					buf.append(new StringBuilder(" ").append(i < 9 ? new StringBuilder("0").append(i).toString() : new StringBuilder().append(i).toString())
									.append(" |    ").append(keySign[i])
									.append("      |    ").append(keyEnc[i])
									.append("     |    ").append(keyLabel[i])
									.toString()).append(nl);
				}
				if (keySign[i] > 0 && keyEnc[i] <= 0) {
					buf.append(new StringBuilder(" ").append(i < 9 ? new StringBuilder("0").append(i).toString() : new StringBuilder().append(i).toString())
									.append(" |    ").append(keySign[i])
									.append("      |    ---      |    ")
									.append(keyLabel[i]).toString()).append(nl);
				}
			}
		}
		return buf.toString();
	}

}
