/*
 * Lays out an SM2 public key as a bit length and two 32-byte coordinates, 68 bytes in all.
 */
package com.quatetix.device.bean;

/**
 * SM2公钥: bits, x[32], y[32] (68字节).
 */
public class SM2refPublicKey extends RefStructure {

  public SM2refPublicKey() {
    super(true, ECCref_MAX_LEN, ECCref_MAX_LEN);
  }

  public static int sizeof() {
    return new SM2refPublicKey().size();
  }
}
