package com.quatetix.device.crypto;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.svs.bean.RSAKeyStatus;
import com.quatetix.device.svs.bean.SM2KeyStatus;

/**
 * Signature service interface; failures surface as SVSException.
 */
public interface ISVSCrypto {
    /** 摘要算法:SM3 */
    public static final int HASH_SM3 = 1;
    /** 摘要算法:MD5 */
    public static final int HASH_MD5 = 128;
    /** 摘要算法:SHA1 */
    public static final int HASH_SHA1 = 2;
    /** 摘要算法:SHA224 */
    public static final int HASH_SHA224 = 32;
    /** 摘要算法:SHA256 */
    public static final int HASH_SHA256 = 4;
    /** 摘要算法:SHA384 */
    public static final int HASH_SHA384 = 16;
    /** 摘要算法:SHA512 */
    public static final int HASH_SHA512 = 8;

    /* 密钥用途 */
    /** RSA密钥类型-用作签名 */
    public static final int KEY_TYPE_SIGN = 0x02;
    /** RSA密钥类型-用作加密 */
    public static final int KEY_TYPE_ENC = 0x01;
    /** RSA私钥签名类型-PKCS1 */
    public static final int SIGN_RSA = 0x00010000;
    /** RSA私钥签名类型-SM2签名 */
    public static final int SIGN_SM2 = 0x00020000;

    /**
     * 获取加密机信息
     * 
     * @return
     * @throws SVSException
     */
    public DeviceInfo getDeviceInfo() throws SVSException;
    
    /**
     * 获取随机数
     * 
     * @param length 随机数长度
     * @return
     * @throws SVSException
     */
    public byte[] generateRandom(int length) throws SVSException;
    /**
     * 产生RSA密钥对
     * 
     * @param keyBits 密钥长度
     * @throws SVSException
     * @return
     */
    public RSArefKeyPair generateRSAKeyPair(int keyBits) throws SVSException;

    /**
     * 产生SM2密钥对
     * 
     * @param keyBits
     * @throws SVSException
     */
    public SM2refKeyPair generateSM2KeyPair(int keyBits) throws SVSException;

    /**
     * 获取当前RSA密钥状态
     * 
     * @return RSAKeyStatus
     * @throws SVSException
     */
    public RSAKeyStatus getRSAKeyStatus() throws SVSException;

    /**
     * 获取当前SM2密钥状态
     * 
     * @return SM2KeyStatus
     * @throws SVSException
     */
    public SM2KeyStatus getSM2KeyStatus() throws SVSException;
    
    /**
     * 根据容器名称/索引导出RSA公钥
     * 
     * @param keyName 容器名称
     * @param keyIndex 密钥索引
     * @return IRSArefPublicKey接口
     * @throws SVSException
     */
    public IRSArefPublicKey exportRSAPublicKey(String keyName, int keyIndex) throws SVSException;

    /**
     * 根据容器名称/索引导出SM2公钥
     * 
     * @param keyName 容器名称
     * @param keyIndex 密钥索引
     * @return SM2refPublicKey
     */
    public SM2refPublicKey exportSM2PublicKey(String keyName, int keyIndex) throws SVSException;

    /**
     * 验证证书
     * 
     * @return
     * @throws SVSException
     */
    public boolean verifyCertificate(byte[] certificate) throws SVSException;

    /**
     * P1签名
     * 
     * @param keyName
     * @param keyIndex
     * @param algo 签名摘要算法:>ISVSCrypto.HASH_SM3 >ISVSCrypto.HASH_MD5 >ISVSCrypto.HASH_SHA1
     *        >ISVSCrypto.HASH_SHA224 >ISVSCrypto.HASH_SHA256 >ISVSCrypto.HASH_SHA384
     *        >ISVSCrypto.HASH_SHA512
     * @param data 待签名数据
     * @return 签名数据
     * @throws SVSException
     */
    public byte[] p1SignData(String keyName, int keyIndex, int algo, byte[] data) throws SVSException;

    /**
     * 使用RSA私钥P1签名
     * 
     * @return 签名数据
     * @throws SVSException
     */
    public byte[] p1SignData(IRSArefPrivateKey privateKey, int algo, byte[] data) throws SVSException;

    /**
     * 使用SM2私钥P1签名
     * 
     * @return 签名数据
     * @throws SVSException
     */
    public byte[] p1SignData(SM2refPrivateKey sm2PrivateKey, int algo, byte[] data) throws SVSException;

    /**
     * P1验签函数
     * 
     * @param signType >ISVSCrypto.SIGN_RSA >ISVSCrypto.SIGN_SM2
     * @return Boolean
     * @throws SVSException
     */
    public boolean p1VerifySignedData(byte[] p1SignedData, int signType, int algo, byte[] data, byte[] certificate)
        throws SVSException;

    /**
     * P7签名
     * 
     * @param keyName
     * @param keyIndex
     * @param algo
     * @param data
     * @return
     * @throws SVSException
     */
    public byte[] p7SignData(String keyName, int keyIndex, int algo, byte[] data, byte[] p7ExtraCertChain)
        throws SVSException;

    /**
     * p7签名验签方法
     * 
     * @param p7Content
     * @return
     * @throws SVSException
     */
    public boolean p7VerifySignedData(byte[] p7Content) throws SVSException;

    /**
     * P7 sm2 签名
     * 
     * @param sm2PrivateKey
     * @param algo
     * @param data
     * @param certificate
     * @return
     * @throws SVSException
     */
    public byte[] p7SignData(SM2refPrivateKey sm2PrivateKey, int algo, byte[] data, byte[] certificate) throws SVSException;

    /**
     * P7 rsa 签名
     * 
     * @param privateKey
     * @param algo
     * @param data
     * @param certificate
     * @return
     * @throws SVSException
     */
    public byte[] p7SignData(IRSArefPrivateKey privateKey, int algo, byte[] data, byte[] certificate) throws SVSException;
}
