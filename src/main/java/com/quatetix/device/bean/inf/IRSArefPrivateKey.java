package com.quatetix.device.bean.inf;

/**
 * RSA private key as carried between the library and the device, in the plain or the extended
 * layout.
 */
public interface IRSArefPrivateKey extends IStructure {
  /*RSA私钥密钥长度*/
  public int getBits();
}
