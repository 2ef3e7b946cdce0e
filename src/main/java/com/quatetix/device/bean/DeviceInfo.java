/*
 * Decodes the device's fixed 100-byte information block into three zero-padded text fields and
 * seven big-endian ints, then renders them as labelled lines. toString reads the fields that
 * decode fills, so decode has to succeed first.
 */
package com.quatetix.device.bean;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.util.Bytes;

/**
 * 设备信息: IssuerName[40], DeviceName[16], DeviceSerial[16], DeviceVersion, StandardVersion,
 * AsymAlgAbility[2], SymAlgAbility, HashAlgAbility, BufferSize (100字节).
 */
public class DeviceInfo {

  private static final int SIZE = 100;

  private String issuerName;

  private String deviceName;

  private String deviceSerial;

  private int[] values = new int[7];

  public void decode(byte[] data) throws CryptoException {
    if (data == null || data.length != SIZE) {
      throw new CryptoException("设备信息长度错误( " + (data == null ? 0 : data.length) + " )");
    }
    // The text fields sit back to back: issuer at bytes 0-39, name at 40-55, serial at 56-71.
    issuerName = text(data, 0, 40);
    deviceName = text(data, 40, 16);
    deviceSerial = text(data, 56, 16);
    for (int i = 0; i < values.length; i++) {
      // The ints start at 72, right after the text: values[0] is at 72 and values[6], the buffer
      // size, is at 96-99, so the block is filled exactly.
      values[i] = Bytes.bytes2int(data, 72 + 4 * i);
    }
  }

  /**
   * Reads at most len bytes and stops at the first zero byte. It decodes them with the platform
   * default charset and then trims, so "Card" followed by zeros gives "Card".
   */
  private static String text(byte[] data, int offset, int len) {
    int end = offset;
    while (end < offset + len && data[end] != 0) {
      end++;
    }
    return new String(data, offset, end - offset).trim();
  }

  @Override
  public String toString() {
    String nl = System.getProperty("line.separator");
    return "设备厂商: " + issuerName + nl + "设备型号: " + deviceName + nl + "设备编号: " + deviceSerial + nl
        + "设备版本: 0x" + Integer.toHexString(values[0]) + nl + "标准版本: 0x" + Integer.toHexString(values[1]) + nl
        + "非对称算法: 0x" + Integer.toHexString(values[2]) + ", 0x" + Integer.toHexString(values[3]) + nl
        + "对称算法: 0x" + Integer.toHexString(values[4]) + nl + "杂凑算法: 0x" + Integer.toHexString(values[5]) + nl
        + "缓冲区大小: " + values[6];
  }
}
