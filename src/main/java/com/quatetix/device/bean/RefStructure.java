/*
 * Backs every fixed-layout key bean. The constructor allocates zeroed fields of the given sizes.
 * encode writes the optional 4-byte big-endian bit length and then the fields end to end, and
 * decode reads the same layout back into those arrays. size is the sum of these parts, so encode
 * and decode always agree on the length.
 */
package com.quatetix.device.bean;

import com.quatetix.device.bean.inf.IStructure;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.util.Bytes;

/**
 * Fixed layout shared by the key beans: an optional leading bit length, then fixed-size byte
 * fields, numbers big-endian and right-aligned.
 */
abstract class RefStructure implements IStructure {

  protected int bits;

  private final boolean hasBits;

  private final byte[][] fields;

  RefStructure(boolean hasBits, int... fieldSizes) {
    this.hasBits = hasBits;
    fields = new byte[fieldSizes.length][];
    for (int i = 0; i < fieldSizes.length; i++) {
      fields[i] = new byte[fieldSizes[i]];
    }
  }

  /**
   * Returns the live array, not a copy, so a caller's writes change what encode emits.
   */
  protected byte[] field(int i) {
    return fields[i];
  }

  public byte[] encode() {
    // With bits, the fields start at offset 4. For SM2refPublicKey, for example, x fills bytes
    // 4-35 and y fills 36-67.
    byte[] out = new byte[size()];
    int offset = 0;
    if (hasBits) {
      System.arraycopy(Bytes.int2bytes(bits), 0, out, 0, 4);
      offset = 4;
    }
    for (byte[] f : fields) {
      System.arraycopy(f, 0, out, offset, f.length);
      offset += f.length;
    }
    return out;
  }

  public int size() {
    int size = hasBits ? 4 : 0;
    for (byte[] f : fields) {
      size += f.length;
    }
    return size;
  }

  public void decode(byte[] data) throws CryptoException {
    // Only the exact length is accepted. RSArefPublicKey needs 516 bytes, and 515 fails with both
    // lengths shown in the message.
    if (data == null || data.length != size()) {
      throw new CryptoException(getClass().getSimpleName() + " 数据长度错误( "
          + (data == null ? 0 : data.length) + ":" + size() + " )");
    }
    int offset = 0;
    if (hasBits) {
      bits = Bytes.bytes2int(data);
      offset = 4;
    }
    for (byte[] f : fields) {
      System.arraycopy(data, offset, f, 0, f.length);
      offset += f.length;
    }
  }
}
