/*
 * Turns a device status code into text. Zero means success, codes from 0x01000001 upward index the
 * table in order, and any other code, negative ones included, gets a generic label with its hex
 * value.
 */
package com.quatetix.device.bean;

/**
 * 设备返回的标准错误码说明.
 */
public class SwError {

  private static final String[] SDR_INFO = { "未知错误", "不支持的接口调用", "与设备通信失败",
      "运算模块无响应", "打开设备失败", "创建会话失败", "无私钥使用权限", "不存在的密钥调用",
      "不支持的算法调用", "不支持的算法模式调用", "公钥运算失败", "私钥运算失败", "签名运算失败",
      "验证签名失败", "对称算法运算失败", "多步运算步骤错误", "文件长度超出限制", "指定的文件不存在",
      "文件起始位置错误", "密钥类型错误", "密钥错误" };

  public static String toErrorInfo(int code) {
    if (code == 0) {
      return "成功";
    }
    // 0x01000008 gives index 7 and "不存在的密钥调用(0x1000008)". The 21 entries cover codes up to
    // 0x01000015.
    int index = code - 0x01000001;
    if (index >= 0 && index < SDR_INFO.length) {
      return SDR_INFO[index] + "(0x" + Integer.toHexString(code) + ")";
    }
    return "错误码(0x" + Integer.toHexString(code) + ")";
  }
}
