package com.quatetix.device.crypto;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.ECDSArefKeyPair;
import com.quatetix.device.bean.ECDSArefPrivateKey;
import com.quatetix.device.bean.ECDSArefPublicKey;
import com.quatetix.device.bean.ECDSArefSignature;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;

/**
 * SDS密码应用接口
 */
public interface ISDSCrypto {

  /**
   * SM1密钥的ECB加解密模式
   */
  public static final int SM1_ECB = 0x00000101;
  /**
   * SM1密钥的CBC加解密模式
   */
  public static final int SM1_CBC = 0x00000102;
  /**
   * SM1密钥的CTR加解密模式
   */
  public static final int SM1_CTR = 0x00000120;
  /**
   * SSF33密钥的ECB加解密模式
   */
  public static final int SSF33_ECB = 0x00000201;
  /**
   * SSF33密钥的CBC加解密模式
   */
  public static final int SSF33_CBC = 0x00000202;
  /**
   * SM4密钥的ECB加解密模式
   */
  public static final int SM4_ECB = 0x00002001;
  /**
   * SM4密钥的CBC加解密模式
   */
  public static final int SM4_CBC = 0x00002002;

  /**
   * SM4密钥的CTR加解密模式
   */
  public static final int SM4_CTR = 0x00002020;

  /**
   * AES密钥的ECB加解密模式
   */
  public static final int AES_ECB = 0x00000401;
  /**
   * AES密钥的CBC加解密模式
   */
  public static final int AES_CBC = 0x00000402;

  /**
   * 3DES密钥的ECB加解密模式
   */
  public static final int DES3_ECB = 0x00000801;
  /**
   * 3DES密钥的CBC加解密模式
   */
  public static final int DES3_CBC = 0x00000802;

  /* RSA 类型定义 - 密钥用途 */
  /**
   * RSA密钥类型-用作签名
   */
  public static final int KEY_TYPE_SIGN = 0x02;
  /**
   * RSA密钥类型-用作加密
   */
  public static final int KEY_TYPE_ENC = 0x01;
  /**
   * RSA私钥签名类型-PKCS1
   */
  public static final int SIGN_RSA = 0x00010000;
  /**
   * RSA私钥签名类型-SM2签名
   */
  public static final int SIGN_SM2 = 0x00020000;

  /**
   * 获取设备随机数
   * 
   * @param length
   * @return
   * @throws CryptoException
   */
  public byte[] generateRandom(int length) throws CryptoException;

  /**
   * 获取设备信息;该信息设备返回信息拼接,格式定义应用自行判断
   * 
   * @return
   * @throws CryptoException
   */
  public DeviceInfo getDeviceInfo() throws CryptoException;

  /**
   * 读取设备中的RSA公钥
   * 
   * @param keyType 密钥类型:KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引;索引范围: 由设备实现确定范围
   * @return
   * @throws CryptoException
   */
  public IRSArefPublicKey getRSAPublicKey(int keyType, int keyIndex) throws CryptoException;

  /**
   * 产生RSA密钥对
   * 
   * @param keyBits 密钥长度
   * @return
   * @throws CryptoException
   */
  public RSArefKeyPair generateRSAKeyPair(int keyBits) throws CryptoException;

  /**
   * 在设备内部生成RSA密钥对
   * 
   * @param keyType 密钥类型:KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引;索引范围: 由设备实现确定范围
   * @return
   * @throws CryptoException
   */
  public int generateInternalRSAKeyPair(int keyType, int keyIndex) throws CryptoException;

  /**
   * 使用 指定索引和类型的RSA私钥进行计算
   * 
   * @param keyType PKG中RSA密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex PKG中密钥索引
   * @param data 待计算数据
   * @return
   * @throws CryptoException
   */
  public byte[] rsaPrivateKeyOperation(int keyType, int keyIndex, byte[] data) throws CryptoException;

  /**
   * 使用 指定索引和类型的RSA公钥进行计算
   * 
   * @param keyType PKG中RSA密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex PKG中密钥索引
   * @param data 待计算数据
   * @return
   * @throws CryptoException
   */
  public byte[] rsaPublicKeyOperation(int keyType, int keyIndex, byte[] data) throws CryptoException;

  /**
   * 使用自定义RSA公钥进行计算
   * 
   * @param publicKey RSA公钥
   * @param data 待计算数据
   * @return
   * @throws CryptoException
   */
  public byte[] rsaPublicKeyOperation(IRSArefPublicKey publicKey, byte[] data) throws CryptoException;

  /**
   * 使用自定义RSA私钥进行计算
   * 
   * @param privateKey
   * @param data 待计算数据
   * @return
   * @throws CryptoException
   */
  public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey privateKey, byte[] data) throws CryptoException;

  /**
   * 读取设备中的SM2公钥
   */
  public SM2refPublicKey getSM2PublicKey(int keyType, int keyIndex) throws CryptoException;

  /**
   * 产生SM2密钥对
   */
  public SM2refKeyPair generateSM2KeyPair(int keyBits) throws CryptoException;

  /**
   * SM2公钥加密，公钥使用密码机内置公钥
   * 
   * @param keyType 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @param data 待加密的数据
   */
  public SM2refCipher sm2Encrypt(int keyType, int keyIndex, byte[] data) throws CryptoException;

  /**
   * SM2私钥解密函数
   * 
   * @param keyType 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @param cipher 待解密的数据
   */
  public byte[] sm2Decrypt(int keyType, int keyIndex, SM2refCipher cipher) throws CryptoException;

  /**
   * SM2外部公钥加密函数
   * 
   * @param pbKey SM2公钥
   */
  public SM2refCipher sm2Encrypt(SM2refPublicKey pbKey, byte[] data) throws CryptoException;

  /** SM2外部私钥解密函数 */
  public byte[] sm2Decrypt(SM2refPrivateKey priKey, SM2refCipher cipher) throws CryptoException;

  /**
   * SM2 私钥解密函数
   * 
   * @param keyType 密钥类型
   * @param keyIndex
   * @param cipher
   * @param keyFlag 密钥标志
   * @param pbKey 私钥加密密钥标识
   * @param pbPwd 私钥加密密码
   * @throws CryptoException
   */
  public byte[] sm2DecryptEx(int keyType, int keyIndex, SM2refCipher cipher, int keyFlag, String pbKey, String pbPwd)
      throws CryptoException;

  /**
   * SM2内部秘钥私钥签名函数
   * 
   * @param keyType 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @param data
   * @throws CryptoException
   */
  public SM2refSignature sm2Sign(int keyType, int keyIndex, byte[] data) throws CryptoException;

  /**
   * SM2外部秘钥私钥签名函数
   * 
   * @param priKey sm2 秘钥
   * @param data 待签名的数据
   */
  public SM2refSignature sm2Sign(SM2refPrivateKey priKey, byte[] data) throws CryptoException;

  /**
   * SM2内部秘钥公钥验签函数
   */
  public boolean sm2Verify(int keyType, int keyIndex, byte[] data, SM2refSignature sign) throws CryptoException;

  /** SM2外部秘钥验签函数 */
  public boolean sm2Verify(SM2refPublicKey pbKey, byte[] data, SM2refSignature sign) throws CryptoException;

  /**
   * 产生ECDSA密钥对
   * 
   * @param keyType 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @return
   * @throws CryptoException 加解密异常
   */
  public ECDSArefKeyPair generateECDSAKeyPair(int keyType, int keyIndex) throws CryptoException;

  /**
   * 读取ECDSA公钥
   * 
   * @param keyType 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @return
   * @throws CryptoException 加解密异常
   */
  public ECDSArefPublicKey getECDSAPublicKey(int keyType, int keyIndex) throws CryptoException;

  /**
   * 内部秘钥椭圆曲线数字签名算法
   * 
   * @param keyType
   * @param keyIndex
   * @param data
   * @return
   * @throws CryptoException
   */
  public ECDSArefSignature ECDSASign(int keyType, int keyIndex, byte[] data) throws CryptoException;

  /**
   * 采用外部秘钥椭圆曲线数字签名算法
   * 
   * @param ecdsa
   * @param data
   * @return
   * @throws CryptoException
   */
  public ECDSArefSignature ECDSASign(ECDSArefPrivateKey ecdsa, byte[] data) throws CryptoException;

  /** 采用内部秘钥椭圆曲线数字签名验签函数 */
  public boolean ECDSAVerify(int keyType, int keyIndex, byte[] data, ECDSArefSignature sign) throws CryptoException;

  /** 采用外部秘钥椭圆曲线数字签名验签函数 */
  public boolean ECDSAVerify(ECDSArefPublicKey puk, byte[] data, ECDSArefSignature sign) throws CryptoException;

  /**
   * 使用外部秘钥加密
   * 
   * @param algo
   * @param key
   * @param iv
   * @param data
   * @return
   * @throws CryptoException
   */
  public byte[] encrypt(int algo, byte[] key, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 使用外部秘钥解密
   * 
   * @param algo
   * @param key
   * @param iv
   * @param data
   * @return
   * @throws CryptoException
   */
  public byte[] decrypt(int algo, byte[] key, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 使用内部秘钥加密
   * 
   * @param algo
   * @param keyIndex
   * @param iv
   * @param data
   * @return
   * @throws CryptoException
   */
  public byte[] encrypt(int algo, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 使用内部秘钥解密
   * 
   * @param algo
   * @param keyIndex
   * @param iv
   * @param data
   * @return
   * @throws CryptoException
   */
  public byte[] decrypt(int algo, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 外部秘钥计算MAC
   * 
   * @param algo
   * @param key
   * @param iv
   * @param data
   * @return
   */
  public byte[] calculateExtMAC(int algo, byte[] key, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 内部秘钥计算MAC
   */
  public byte[] calculateIntMAC(int algo, int keyIndex, byte[] iv, byte[] data) throws CryptoException;

  /**
   * 导入RSA密钥对放入指定索引
   * 
   * @param type 密钥类型，KEY_TYPE_SIGN/KEY_TYPE_ENC
   * @param keyIndex 密钥索引
   * @param pbKey RSA公钥
   * @param pvKey RSA私钥
   * @throws CryptoException
   */
  public void rsaImportKeyPair(int type, int keyIndex, IRSArefPublicKey pbKey, IRSArefPrivateKey pvKey) throws CryptoException;

  /**
   * 产生SM2协商密钥
   * 
   * @param keyType
   * @param keyIndex
   * @param localPublicKey
   * @param localPrivateKey
   * @param peerPublicKey
   * @param peerPublicKeyE
   * @param keyLength
   * @param localRadom
   * @param peerRadom
   * @return
   * @throws Exception
   */
  public byte[] keyAgreement_SM2(int keyType, int keyIndex, SM2refPublicKey localPublicKey, SM2refPrivateKey localPrivateKey,
      SM2refPublicKey peerPublicKey, SM2refPublicKey peerPublicKeyE, int keyLength, byte[] localRadom, byte[] peerRadom) throws Exception;

  /**
   * 获取密钥状态
   */
  public int[] getKeyStatus(int keyType) throws CryptoException;

  /**
   * 导入SM2秘钥
   * 
   * @param keyType
   * @param keyIndex
   * @param publicKey
   * @param privateKey
   */
  public void sm2ImportKeyPair(int keyType, int keyIndex, SM2refPublicKey publicKey, SM2refPrivateKey privateKey) throws CryptoException;

  /**
   * 加密机导入密钥加密密钥
   */
  public void inputKEK(int keyIndex, byte[] kek) throws CryptoException;

  /**
   * 获取密钥校验值
   */
  public byte[] genKCV(int keyIndex) throws CryptoException;

  /**
   * Name of the crypto implementation behind this interface.
   */
  public String getCryptoName();

  /**
   * 创建文件
   * 
   * @param fileName 文件名
   * @param fileSize 文件大小（单位字节）
   */
  public int hsmCreateFile(String fileName, int fileSize) throws CryptoException;

  /**
   * 读文件
   * 
   * @param fileName 文件名
   * @param offset 文件数据偏移
   * @param length 读数据长度
   */
  public byte[] hsmReadFile(String fileName, int offset, int length) throws CryptoException;

  /**
   * 写文件
   * 
   * @param fileName 文件名
   * @param offset 偏移
   * @param fileData 文件数据
   * @return
   * @throws CryptoException
   */
  public int hsmWriteFile(String fileName, int offset, byte[] fileData) throws CryptoException;

  /**
   * 删除文件
   * 
   * @param fileName
   * @return
   * @throws CryptoException
   */
  public int hsmDeleteFile(String fileName) throws CryptoException;

}
