package com.quatetix.device.bean;

import java.util.logging.Logger;

/**
 * 全局数据: 日志, 通信缓冲区大小和密钥类型.
 */
public class GlobalData {

  /**
   * Every class that asks for this name gets the same logger. Its level and handlers come from the
   * java.util.logging setup.
   */
  public static final Logger logger = Logger.getLogger("com.quatetix.device");

  /* 读取响应时一次读缓冲区的最大长度 */
  public static final int MAX_BUFFER_SIZE = 8192;

  /* 密钥类型: RSA密钥 */
  public static final int KEY_TYPE_RSA = 1;

  /* 密钥类型: ECC(SM2)密钥 */
  public static final int KEY_TYPE_ECC = 2;

  /* 密钥类型: 密钥加密密钥(内部对称密钥) */
  public static final int KEY_TYPE_KEK = 3;

  /* 密钥类型: 外送对称密钥 */
  public static final int KEY_TYPE_EXTERNAL_KEY = 4;
}
