/*
 * Lays out an RSA private key as a bit length, three fields of len bytes and five of plen bytes.
 * The defaults of 256 and 128 bytes give 1412 in all, and the package constructor lets the
 * extended subclass widen both.
 */
package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IRSArefPrivateKey;

/**
 * RSA私钥: bits, m[256], e[256], d[256], prime[2][128], pexp[2][128], coef[128] (1412字节).
 */
public class RSArefPrivateKey extends RefStructure implements IRSArefPrivateKey {

  public RSArefPrivateKey() {
    this(RSAref_MAX_LEN, RSAref_MAX_PLEN);
  }

  RSArefPrivateKey(int len, int plen) {
    super(true, len, len, len, plen, plen, plen, plen, plen);
  }

  /**
   * Builds a throwaway instance only to measure its encoded size.
   */
  public static int sizeof() {
    return new RSArefPrivateKey().size();
  }

  public int getBits() {
    return bits;
  }
}
