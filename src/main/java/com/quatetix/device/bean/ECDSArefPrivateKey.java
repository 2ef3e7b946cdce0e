/*
 * Lays out an ECDSA private key as a bit length plus one field, 84 bytes.
 */
package com.quatetix.device.bean;

/**
 * ECDSA私钥: bits, D[80].
 */
public class ECDSArefPrivateKey extends RefStructure {

  public ECDSArefPrivateKey() {
    super(true, ECDSAref_MAX_LEN);
  }
}
