/*
 * Size limits for RSA, ECC and ECDSA reference structures, plus the encode, size and decode byte
 * contract those structures implement.
 */
package com.quatetix.device.bean.inf;

import com.quatetix.device.crypto.CryptoException;

public interface IStructure {

  public static final int RSAref_MAX_BITS = 2048;

  /**
   * Half the modulus bits, the size of one prime: (2048 + 1) / 2 = 1024, where the +1 rounds up
   * odd sizes.
   */
  public static final int RSAref_MAX_PBITS = (RSAref_MAX_BITS + 1) / 2;

  /**
   * Rounds bits up to whole bytes: (2048 + 7) / 8 = 256, so the prime length comes to 128 bytes.
   */
  public static final int RSAref_MAX_LEN = ((RSAref_MAX_BITS + 7) / 8);

  public static final int RSAref_MAX_PLEN = ((RSAref_MAX_PBITS + 7) / 8);

  public static final int LiteRSAref_MAX_BITS = 2048;

  public static final int LiteRSAref_MAX_PBITS = (LiteRSAref_MAX_BITS + 1) / 2;

  public static final int LiteRSAref_MAX_LEN = ((LiteRSAref_MAX_BITS + 7) / 8);

  public static final int LiteRSAref_MAX_PLEN = ((LiteRSAref_MAX_PBITS + 7) / 8);

  public static final int ExRSAref_MAX_BITS = 4096;

  public static final int ExRSAref_MAX_PBITS = (ExRSAref_MAX_BITS + 1) / 2;

  /**
   * 4096 bits give 512 bytes, and the 2048-bit prime gives 256.
   */
  public static final int ExRSAref_MAX_LEN = ((ExRSAref_MAX_BITS + 7) / 8);

  public static final int ExRSAref_MAX_PLEN = ((ExRSAref_MAX_PBITS + 7) / 8);

  public static final int ECCref_MAX_CIPHER_LEN = 136;

  public static final int ECCref_MAX_BITS = 256;

  public static final int ECCref_MAX_LEN = ((ECCref_MAX_BITS + 7) / 8);

  public static final int ECDSAref_MAX_BITS = 640;

  public static final int ECDSAref_MAX_LEN = ((ECDSAref_MAX_BITS + 7) / 8);

  public byte[] encode();
  /*数据占用字节长度*/
  public int size();
  /*数据解码*/
  public void decode(byte[] data) throws CryptoException;
}
