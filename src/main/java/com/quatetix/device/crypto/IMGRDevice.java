package com.quatetix.device.crypto;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;

/**
 * Management interface for the card operating system: login, key import and generation, and
 * configuration backup; every failure surfaces as MgrException.
 */
public interface IMGRDevice {
  /* 卡PIN保护模式 */
  public static final int IC_MODE = 0;
  
  /* 无保护模式 */
  public static final int NONE_MODE = 1;
  
  /* 密码保护模式 */
  public static final int PIN_MODE = 2;
  /*加密密钥*/
  public static final int KEY_TYPE_ENC = 1;
  /*签名密钥*/
  public static final int KEY_TYPE_SIGN = 2;
  /**
   * 登录COS到工作状态
   */
  public int login(String pin) throws MgrException;

  /**
   * 获取设备信息;该信息设备返回信息拼接,格式定义应用自行判断
   */
  public DeviceInfo getDeviceInfo() throws MgrException;
  
  /**
   * 导入RSA密钥对到COS
   * @param keyType|int                      密钥类型，KEY_TYPE_ENC为加密密钥，KEY_TYPE_SIGN为签名密钥
   * @param keyIndex|int                     密钥索引
   * @param publicKey|IRSArefPublicKey       RSA公钥
   * @param privateKey|IRSArefPrivateKey     RSA私钥
   */
  public void rsaImport(int keyType, int keyIndex,IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey)throws MgrException;

  /**
   * 导入SM2密钥对到内置COS
   * @param keyType   密钥类型 KEY_TYPE_ENC/KEY_TYPE_SIGN
   * @param keyIndex 密钥索引
   * @param publicKey SM2公钥
   * @param privateKey SM2私钥
   */
  public void sm2Import(int keyType, int keyIndex, SM2refPublicKey publicKey, SM2refPrivateKey privateKey) throws MgrException;
  /**
   * 备份配置信息到客户端
   */
  public byte[] backup(String fileName)throws MgrException;
  /**
   * 从客户端恢复信息
   * @param backupData 备份数据
   * @param fileName  备份文件名
   */
  public void recovery(byte[] backupData,String fileName)throws MgrException;

  /**
   * 生成RSA密钥对
   */
  public void generateRsaKeyPair(int keyType, int keyIndex, int keyBits) throws MgrException;

  /**
   * 生成SM2密钥对
   */
  public void generateSm2KeyPair(int keyType, int keyIndex) throws MgrException;
}
