package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * SM2密文: x[32], y[32], M[32] (SM3杂凑值), L (密文长度), C[136] (236字节).
 */
public class SM2refCipher extends RefStructure {

  public SM2refCipher() {
    super(false, ECCref_MAX_LEN, ECCref_MAX_LEN, ECCref_MAX_LEN, 4, ECCref_MAX_CIPHER_LEN);
  }

  public int getCLength() {
    return Bytes.bytes2int(field(3));
  }
}
