/*
 * Decodes a fixed 2800-byte table of 20 RSA key slots into the inherited arrays and renders the
 * filled slots as a text table. decode must run before toString, because toString reads
 * keySign.length and the arrays start out null. The table's sections follow in order: 20 four-byte
 * label lengths, 20 label fields of 128 bytes each, 20 signing values and 20 encryption values.
 */
package com.quatetix.device.svs.bean;

import com.quatetix.util.Bytes;

// 4 * 20 + 128 * 20 + 4 * 20 + 4 * 20 = 2800 Bytes
public class RSAKeyStatus extends KeyStatus {

	/**
	 * The four sections start at offsets 0, 80, 2640 and 2720, and each call replaces all three
	 * arrays.
	 */
	public void decode(byte[] input) {
		
		keyLabel = new String[MAX_KEY_PAIR_RSA_COUNT]; 
		keySign = new int[MAX_KEY_PAIR_RSA_COUNT]; 
		keyEnc = new int[MAX_KEY_PAIR_RSA_COUNT]; 
		
		int keyLabelLen[] = new int[MAX_KEY_PAIR_RSA_COUNT];
		int offset = 0;
		
		for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
			keyLabelLen[i] = Bytes.bytes2int(input, offset);
			offset += 4;
		}
		byte[] buf = null;
		for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
			// Only keyLabelLen[i] bytes of each 128-byte field become the label, but the offset
			// still advances by the full 128; new String uses the platform default charset.
			buf = Bytes.subbytes(input, offset, keyLabelLen[i]);
			offset += MAX_KEY_LABEL_LENGTH;
			keyLabel[i] = new String(buf);
		}
		for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
			keySign[i] = Bytes.bytes2int(input, offset);
			offset += 4;
		}
		for (int i = 0; i < MAX_KEY_PAIR_RSA_COUNT; i++) {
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
		// Only slots with a positive signing value get a row, and a nonpositive encryption value
		// prints as dashes. Indexes below 9 get a leading zero, so 3 prints as 03 and 12 as 12.
		for (int i = 0; i < keySign.length; i++) {
			if (keySign[i] > 0) {
				if (keySign[i] > 0 && keyEnc[i] > 0) {
					buf.append(
							new StringBuilder(" ")
									.append(i < 9 ? new StringBuilder("0")
											.append(i).toString()
											: new StringBuilder().append(i)
													.toString())
									.append(" |    ").append(keySign[i])
									.append("     |    ").append(keyEnc[i])
									.append("     |    ").append(keyLabel[i])
									.toString()).append(nl);
				}
				if (keySign[i] > 0 && keyEnc[i] <= 0) {
					buf.append(
							new StringBuilder(" ")
									.append(i < 9 ? new StringBuilder("0")
											.append(i).toString()
											: new StringBuilder().append(i)
													.toString())
									.append(" |    ").append(keySign[i])
									.append("     |    ----     |    ")
									.append(keyLabel[i]).toString()).append(nl);
				}
			}
		}

		return buf.toString();
	}
	
}
