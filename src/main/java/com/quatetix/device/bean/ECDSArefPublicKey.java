package com.quatetix.device.bean;

/**
 * ECDSA公钥: bits, x[80], y[80].
 */
public class ECDSArefPublicKey extends RefStructure {

  public ECDSArefPublicKey() {
    // A bit length and two 80-byte fields: 4 + 80 + 80 = 164 bytes.
    super(true, ECDSAref_MAX_LEN, ECDSAref_MAX_LEN);
  }
}
