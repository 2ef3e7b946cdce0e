package com.quatetix.device.bean;

/**
 * SM2签名值: r[32], s[32] (64字节).
 */
public class SM2refSignature extends RefStructure {

  public SM2refSignature() {
    super(false, ECCref_MAX_LEN, ECCref_MAX_LEN);
  }
}
