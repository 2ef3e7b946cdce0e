/*
 * Lays out an RSA public key as a bit length followed by a modulus field and an exponent field of
 * len bytes each, 256 by default, 516 bytes in all. getN and getE return the bean's own arrays, so
 * writing into them changes the key.
 */
package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPublicKey;

/**
 * RSA公钥: bits, m[256], e[256] (516字节), 用于2048位以内的密钥.
 */
public class RSArefPublicKey extends RefStructure implements IRSArefPublicKey {

  public RSArefPublicKey() {
    this(RSAref_MAX_LEN);
  }

  RSArefPublicKey(int len) {
    super(true, len, len);
  }

  public static int sizeof() {
    return new RSArefPublicKey().size();
  }

  public int getBits() {
    return bits;
  }

  public byte[] getN() {
    return field(0);
  }

  public byte[] getE() {
    return field(1);
  }
}
