package com.quatetix.device.bean.inf;

/**
 * RSA public key as carried between the library and the device; modulus and exponent are
 * big-endian byte arrays, bit length kept separately.
 */
public interface IRSArefPublicKey extends IStructure {
  /*RSA公钥密钥长度*/
  public int getBits();
  /*RSA公钥模数 大端(高位在前,低位在后)*/
  public byte[] getN();
  
  /*RSA公钥指数 大端(高位在前,低位在后)*/
  public byte[] getE();
}
