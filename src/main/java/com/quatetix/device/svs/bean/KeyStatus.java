/*
 * Holds per-slot key labels, signing values and encryption values, which subclasses fill by
 * decoding a fixed table.
 */
package com.quatetix.device.svs.bean;

public class KeyStatus {

	public static final int MAX_KEY_LABEL_LENGTH = 128;
	public static final int MAX_KEY_PAIR_RSA_COUNT = 20;
	public static final int MAX_KEY_PAIR_SM2_COUNT = 50;
	
	protected String[] keyLabel = null;
	protected int[] keySign = null;
	protected int[] keyEnc = null;

}
