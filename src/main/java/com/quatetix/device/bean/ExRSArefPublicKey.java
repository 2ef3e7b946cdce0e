package com.quatetix.device.bean;

/**
 * 扩展RSA公钥: bits, m[512], e[512] (1028字节), 用于2048位以上的密钥.
 */
public class ExRSArefPublicKey extends RSArefPublicKey {

  public ExRSArefPublicKey() {
    super(ExRSAref_MAX_LEN);
  }

  /**
   * Measures a new instance: 4 + 512 + 512 = 1028 bytes.
   */
  public static int sizeof() {
    return new ExRSArefPublicKey().size();
  }
}
