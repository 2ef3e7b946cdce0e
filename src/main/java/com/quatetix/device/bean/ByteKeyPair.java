/*
 * Carries a device key pair as two raw encodings. The constructor and the getters keep and hand
 * out the same arrays without copying them.
 */
package com.quatetix.device.bean;

/**
 * 设备返回的密钥对原始数据: 公钥与私钥各自的编码.
 */
public class ByteKeyPair {

  private byte[] pubKeyData;

  private byte[] priKeyData;

  public ByteKeyPair(byte[] pubKeyData, byte[] priKeyData) {
    this.pubKeyData = pubKeyData;
    this.priKeyData = priKeyData;
  }

  public byte[] getPubKeyData() {
    return pubKeyData;
  }

  public byte[] getPriKeyData() {
    return priKeyData;
  }
}
