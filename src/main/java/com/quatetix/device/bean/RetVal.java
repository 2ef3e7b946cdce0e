/*
 * Splits a raw device reply into a leading big-endian status word and the bytes after it. A status
 * of zero counts as success, and SwError turns any status into text.
 */
package com.quatetix.device.bean;

import com.quatetix.util.Bytes;

/**
 * 设备调用的返回值: 前4字节为状态字, 其后为数据.
 */
public class RetVal {

  private int status;

  private byte[] data;

  public RetVal(byte[] retBytes) {
    status = Bytes.bytes2int(retBytes);
    data = Bytes.subbytes(retBytes, 4, retBytes.length - 4);
  }

  public boolean isCorrect() {
    return status == 0;
  }

  public String getErrInfo() {
    return SwError.toErrorInfo(status);
  }

  public byte[] getData() {
    return data;
  }
}
