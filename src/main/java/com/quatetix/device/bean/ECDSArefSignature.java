/*
 * Lays out an ECDSA signature as two equal fields with no bit length, 160 bytes.
 */
package com.quatetix.device.bean;

/**
 * ECDSA签名值: r[80], s[80].
 */
public class ECDSArefSignature extends RefStructure {

  public ECDSArefSignature() {
    super(false, ECDSAref_MAX_LEN, ECDSAref_MAX_LEN);
  }
}
