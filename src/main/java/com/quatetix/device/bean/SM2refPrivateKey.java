/*
 * Lays out an SM2 private key as a 4-byte bit length and one 32-byte field, 36 bytes in all.
 */
package com.quatetix.device.bean;

/**
 * SM2私钥: bits, D[32] (36字节).
 */
public class SM2refPrivateKey extends RefStructure {

  public SM2refPrivateKey() {
    super(true, ECCref_MAX_LEN);
  }

  public static int sizeof() {
    return new SM2refPrivateKey().size();
  }

  public int getBits() {
    return bits;
  }
}
