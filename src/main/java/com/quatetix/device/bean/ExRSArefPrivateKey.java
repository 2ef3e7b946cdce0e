package com.quatetix.device.bean;

/**
 * 扩展RSA私钥: bits, m[512], e[512], d[512], prime[2][256], pexp[2][256], coef[256] (2820字节).
 */
public class ExRSArefPrivateKey extends RSArefPrivateKey {

  public ExRSArefPrivateKey() {
    super(ExRSAref_MAX_LEN, ExRSAref_MAX_PLEN);
  }

  /**
   * Measures a new instance: 4 + 3*512 + 5*256 = 2820 bytes.
   */
  public static int sizeof() {
    return new ExRSArefPrivateKey().size();
  }
}
