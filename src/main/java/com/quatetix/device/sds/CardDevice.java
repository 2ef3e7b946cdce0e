/*
 * Wraps a locally opened cryptographic card behind the ISDSCrypto interface. It covers random
 * numbers, device info, RSA and SM2 key generation and export, encryption, signing and
 * verification, symmetric encryption and MAC, key import, key agreement and key status. The
 * constructor initializes and opens one Device, and every later device call reuses that handle.
 * Each operation follows the same path: check the arguments and throw CryptoException early, pass
 * raw or encoded bytes to the Device, wrap the reply in RetVal and throw with its error text when
 * it is not correct. Otherwise the payload is decoded into a key, cipher or signature bean, or
 * returned as bytes. Key import goes through a fresh CardManager, and ECDSA, internal RSA
 * generation and card file operations are rejected outright.
 */
package com.quatetix.device.sds;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.ECDSArefKeyPair;
import com.quatetix.device.bean.ECDSArefPrivateKey;
import com.quatetix.device.bean.ECDSArefPublicKey;
import com.quatetix.device.bean.ECDSArefSignature;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.RSArefPrivateKey;
import com.quatetix.device.bean.RSArefPublicKey;
import com.quatetix.device.bean.RetVal;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.SwError;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.IMGRDevice;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.mgr.CardManager;
import com.quatetix.device.sds.local.Device;
import com.quatetix.util.Bytes;

import java.util.logging.Logger;

public class CardDevice extends UtilDevcie implements ISDSCrypto
{
  /**
   * Device handle shared by all operations of this instance; it is opened in the constructor, and
   * nothing in this class closes or reopens it.
   */
  private Device device  = new Device();
  /**
   * Taken from GlobalData; in this class it is written to only when opening the device fails.
   */
  protected Logger logger = GlobalData.logger;
  private static final boolean racalSupport = true;
  /**
   * Construction fails with CryptoException unless the device both initializes and opens, so a
   * constructed instance is one whose openDevice call returned 0.
   */
  public CardDevice() throws CryptoException
  {
    try
    {
      // The static initialize step runs before openDevice on the instance; an exception from it is
      // caught below and converted in the same way as an open failure.
      Device.initialize();
      int nRetCode = device.openDevice();
      // A non-zero code means the open failed; SwError turns the code into readable text for both
      // the log entry and the exception.
      if (nRetCode != 0)
      {
        logger.severe("CardDevice() 打开设备错误: "
            + SwError.toErrorInfo(nRetCode));
        // This plain Exception is caught by the enclosing catch, so callers only ever see a
        // CryptoException carrying the same message.
        throw new Exception("CardDevice() 打开设备错误: "
            + SwError.toErrorInfo(nRetCode));
      }
    }
    catch (Exception e)
    {
      // Only the message survives; the original exception type and stack trace are dropped.
      throw new CryptoException(e.getMessage());
    }
  }

  /**
   * 产生以字节为单位的随机数
   * 
   * @param length 需要产生的随机数长度
   * @return 产生的随机数
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] generateRandom(int length) throws CryptoException
  {
    // Accepted lengths are 1 to 8192 bytes inclusive: 0 or a negative length fails here, 8193
    // fails at the next check, and neither reaches the device.
    if (length < 1)
    {
      throw new CryptoException("需要产生的随机数太短(" + length + ")");
    }
    if (length > 8192)
    {
      throw new CryptoException("需要产生的随机数太长(" + length + ")");
    }
    byte[] retBytes = device.generateRandom(length);
    // RetVal interprets the raw reply: isCorrect reports success, getData yields the payload and
    // getErrInfo describes a failure. Every device call in this class except openDevice is checked
    // through this same wrap, test and unwrap sequence.
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("产生随机数错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 获得密码设备内部信息
   * 
   * @return 内部信息对象
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.DeviceInfo
   */
  public DeviceInfo getDeviceInfo() throws CryptoException
  {
    byte[] retBytes = device.getDeviceInfo();
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("获取设备信息错误: " + val.getErrInfo());
    }
    // There are no arguments to check; the successful payload is handed to DeviceInfo.decode,
    // which fills the returned object.
    byte[] data = val.getData();
    DeviceInfo deviceInfo = new DeviceInfo();
    deviceInfo.decode(data);
    return deviceInfo;
  }

  /**
   * 导出RSA公钥
   * 
   * @param keyIndex 密钥序号
   * @return 内部密钥公钥
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public IRSArefPublicKey getRSAPublicKey(int keyIndex, int kpType)
      throws CryptoException
  {
    // Asymmetric key slots are numbered 1 to 500 inclusive, so 0 and 501 are rejected before the
    // device is touched. The same range guards the internal RSA and SM2 export, encrypt, decrypt,
    // sign and verify methods below.
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    // Any value other than the two constants KEY_TYPE_ENC and KEY_TYPE_SIGN is rejected; an
    // accepted type is passed unchanged to the device.
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型( " + kpType + " )");
    }
    byte[] retBytes = device.rsaExportPublicKey(keyIndex, kpType);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("导出RSA公钥错误: " + val.getErrInfo());
    }
    byte[] pubkey = val.getData();
    RSArefPublicKey refPublicKey = new RSArefPublicKey();
    refPublicKey.decode(pubkey);
    return refPublicKey;
  }

  /**
   * 产生RSA密钥对
   * 
   * @param keysize 密钥模长
   * @return 密钥对
   * @see com.quatetix.device.bean.RSArefKeyPair
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public RSArefKeyPair generateRSAKeyPair(int keysize) throws CryptoException
  {
    // Accepted sizes are the multiples of 128 from 1024 to 2048, which gives nine values. For
    // example, 1536 passes because 1536 = 12 * 128, while 1000 fails the lower bound and 1100
    // fails the multiple test.
    if (keysize < 1024 || keysize > 2048 || keysize % 128 != 0)
    {
      throw new CryptoException("非法的RSA密钥模长( " + keysize + " )");
    }
    byte[] retBytes = device.rsaGenerateKeyPair(keysize);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("产生RSA密钥对错误: " + val.getErrInfo());
    }
    // The payload holds the public key encoding immediately followed by the private key encoding,
    // with lengths fixed by the two sizeof methods rather than by keysize.
    byte[] buf = val.getData();
    RSArefPublicKey refPublicKey = new RSArefPublicKey();
    RSArefPrivateKey refPrivateKey = new RSArefPrivateKey();
    byte[] pubkey = new byte[RSArefPublicKey.sizeof()];
    byte[] prikey = new byte[RSArefPrivateKey.sizeof()];
    // The payload is split so that bytes 0 to pub-1 go to the public key and the next priv bytes
    // go to the private key. A payload shorter than pub + priv makes System.arraycopy throw
    // IndexOutOfBoundsException, which is not converted to CryptoException.
    System.arraycopy(buf, 0, pubkey, 0, pubkey.length);
    System.arraycopy(buf, pubkey.length, prikey, 0, prikey.length);
    refPublicKey.decode(pubkey);
    refPrivateKey.decode(prikey);
    return new RSArefKeyPair(refPublicKey, refPrivateKey);
  }

  /**
   * 内部RSA私钥运算
   * 
   * @param keyIndex 密钥序号
   * @param input 用于进行运算的数据
   * @return 运算结果
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] rsaPrivateKeyOperation(int keyIndex, int kpType, byte[] input)
      throws CryptoException
  {
    // Unlike the overload that takes a key object, this one does not check the length of input;
    // any non-null array, including an empty one, is passed to the device unchanged.
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号: " + keyIndex);
    }
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型: " + kpType);
    }
    if (input == null)
    {
      throw new CryptoException("运算数据为空");
    }
    byte[] retBytes = device.rsaInternalPrivateKeyOperation(keyIndex, kpType,
        input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部RSA私钥运算错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 内部RSA公钥钥运算
   * 
   * @param keyIndex 密钥序号
   * @param input 用于进行运算的数据
   * @return 运算结果
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] rsaPublicKeyOperation(int keyIndex, int kpType, byte[] input)
      throws CryptoException
  {
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号: " + keyIndex);
    }
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型: " + kpType);
    }
    if (input == null)
    {
      throw new CryptoException("运算数据为空");
    }
    // The internal public-key operation applies the same checks and likewise puts no length limit
    // on input.
    byte[] retBytes = device.rsaInternalPublicKeyOperation(keyIndex, kpType,
        input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部RSA公钥钥运算错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 外部RSA公钥运算
   * 
   * @param refPublicKey 用于运算的RSA公钥
   * @param input 用于运算的数据
   * @return 运算结果
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.RSArefPublicKey
   */
  public byte[] rsaPublicKeyOperation(IRSArefPublicKey refPublicKey,
      byte[] input) throws CryptoException
  {
    if (refPublicKey == null)
    {
      throw new CryptoException("公钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("运算数据为空");
    }
    // The input must be exactly as long as the modulus in bytes, computed as getBits() >> 3. A
    // 2048-bit key needs 256 bytes and a 1024-bit key needs 128; no padding is added here.
    if (refPublicKey.getBits() >> 3 != input.length)
    {
      throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "
          + (refPublicKey.getBits() >> 3) + ":" + input.length + " )");
    }
    // The key reaches the device in its encoded byte form, and the device reply is returned as raw
    // bytes.
    byte[] retBytes = device.rsaExternalPublicKeyOperation(refPublicKey
        .encode(), input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部RSA公钥运算错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 外部RSA私钥运算
   * 
   * @param refPrivateKey 用于运算的RSA私钥
   * @param input 用于运算的数据
   * @return 运算结果
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.RSArefPrivateKey
   */
  public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey refPrivateKey,
      byte[] input) throws CryptoException
  {
    if (refPrivateKey == null)
    {
      throw new CryptoException("私钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("运算数据为空");
    }
    // The same length rule as the public-key overload, computed from the private key's bit count;
    // a 1024-bit key takes exactly 128 input bytes.
    if (refPrivateKey.getBits() >> 3 != input.length)
    {
      throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "
          + (refPrivateKey.getBits() >> 3) + ":" + input.length + " )");
    }
    byte[] retBytes = device.rsaExternalPrivateKeyOperation(refPrivateKey
        .encode(), input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部RSA私钥运算错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 导出内部SM2公钥
   * 
   * @param keyIndex 密钥序号
   * @return sm2的公钥
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public SM2refPublicKey getSM2PublicKey(int keyIndex, int kpType)
      throws CryptoException
  {
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型( " + kpType + " )");
    }
    byte[] retBytes = device.sm2ExportPublicKey(keyIndex, kpType);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("导出SM2公钥错误: " + val.getErrInfo());
    }
    byte[] pubkey = val.getData();
    SM2refPublicKey refPublicKey = new SM2refPublicKey();
    refPublicKey.decode(pubkey);
    return refPublicKey;
  }

  /**
   * 产生SM2密钥对
   * 
   * @param keysize 密钥模长
   * @return 密钥对
   * @see com.quatetix.device.bean.SM2refKeyPair
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public SM2refKeyPair generateSM2KeyPair(int keysize) throws CryptoException
  {
    // Only 256 is accepted; the value is still passed on to the device as a parameter.
    if (keysize != 256)
    {
      throw new CryptoException("非法的SM2密钥模长( " + keysize + " )");
    }
    byte[] retBytes = device.sm2GenerateKeyPair(keysize);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("产生SM2密钥对错误: " + val.getErrInfo());
    }
    // Same split as RSA generation: the SM2 public key bytes come first and the private key bytes
    // follow, sized by the SM2 sizeof methods.
    byte[] buf = val.getData();
    SM2refPublicKey refPublicKey = new SM2refPublicKey();
    SM2refPrivateKey refPrivateKey = new SM2refPrivateKey();
    byte[] pubkey = new byte[SM2refPublicKey.sizeof()];
    byte[] prikey = new byte[SM2refPrivateKey.sizeof()];
    System.arraycopy(buf, 0, pubkey, 0, pubkey.length);
    System.arraycopy(buf, pubkey.length, prikey, 0, prikey.length);
    refPublicKey.decode(pubkey);
    refPrivateKey.decode(prikey);
    return new SM2refKeyPair(refPublicKey, refPrivateKey);
  }

  /**
   * 内部SM2密钥加密
   * 
   * @param keyIndex 密钥序号
   * @param input 需要加密的数据
   * @return 密文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refCipher
   */
  public SM2refCipher sm2Encrypt(int keyIndex, int kpType, byte[] input)
      throws CryptoException
  {
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型( " + kpType + " )");
    }
    if (input == null)
    {
      throw new CryptoException("明文为空");
    }
    // Internal SM2 encryption applies no length limit, unlike the external overload, which stops
    // at 136 bytes.
    byte[] retBytes = device.sm2InternalEncrypt(keyIndex, kpType, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部SM2加密错误: " + val.getErrInfo());
    }
    byte[] cipher = val.getData();
    SM2refCipher refCipher = new SM2refCipher();
    // The reply is parsed into an SM2refCipher; the decrypt methods take that bean back and
    // re-encode it before sending it to the device.
    refCipher.decode(cipher);
    return refCipher;
  }

  /**
   * 内部SM2密钥解密
   * 
   * @param keyIndex 密钥序号
   * @param refCipher 密文
   * @return 明文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refCipher
   */
  public byte[] sm2Decrypt(int keyIndex, int kpType, SM2refCipher refCipher)
      throws CryptoException
  {
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN)
    {
      throw new CryptoException("非法的密钥类型( " + kpType + " )");
    }
    if (refCipher == null)
    {
      throw new CryptoException("密文为空");
    }
    // The cipher bean is serialized with encode before it is sent, and the plaintext payload is
    // returned as is.
    byte[] retBytes = device.sm2InternalDecrypt(keyIndex, kpType, refCipher
        .encode());
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部SM2解密错误: " + val.getErrInfo());
    }
    byte[] plain = val.getData();
    return plain;
  }

  /**
   * 内部SM2密钥扩展解密，密码卡不支持，总是抛出异常
   */
  public byte[] sm2DecryptEx(int keyIndex, int kpType, SM2refCipher refCipher,
      int hashFlag, String prefix, String suffix)
      throws CryptoException
  {
    // Nothing is validated or sent, so the exception appears even for invalid arguments.
    throw new CryptoException("密码卡不支持本扩展功能! ");
  }

  /**
   * 外部SM2密钥加密
   * 
   * @param refPublicKey 加密公钥
   * @param input 需要加密的明文
   * @return 密文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refPublicKey
   * @see com.quatetix.device.bean.SM2refCipher
   */
  public SM2refCipher sm2Encrypt(SM2refPublicKey refPublicKey, byte[] input)
      throws CryptoException
  {
    if (refPublicKey == null)
    {
      throw new CryptoException("公钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("明文为空");
    }
    // Plaintext longer than 136 bytes is rejected here; an empty array passes this check and goes
    // to the device.
    if (input.length > 136)
    {
      throw new CryptoException("明文数据太长不支持( " + input.length + " )");
    }
    byte[] retBytes = device.sm2ExternalEncrypt(refPublicKey.encode(), input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部SM2加密错误: " + val.getErrInfo());
    }
    byte[] cipher = val.getData();
    SM2refCipher refCipher = new SM2refCipher();
    refCipher.decode(cipher);
    return refCipher;
  }

  /**
   * 外部SM2密钥解密
   * 
   * @param refPrivateKey 私钥
   * @param refCipher 密文
   * @return 明文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refPrivateKey
   * @see com.quatetix.device.bean.SM2refCipher
   */
  public byte[] sm2Decrypt(SM2refPrivateKey refPrivateKey,
      SM2refCipher refCipher) throws CryptoException
  {
    if (refPrivateKey == null)
    {
      throw new CryptoException("私钥为空");
    }
    if (refCipher == null)
    {
      throw new CryptoException("密文为空");
    }
    // Both the key and the cipher are encoded into bytes; neither is checked for length or content
    // before the call.
    byte[] retBytes = device.sm2ExternalDecrypt(refPrivateKey.encode(),
        refCipher.encode());
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部SM2解密错误: " + val.getErrInfo());
    }
    byte[] plain = val.getData();
    return plain;
  }

  /**
   * 内部SM2签名
   * 
   * @param keyIndex 密钥序号
   * @param input 签名数据
   * @return 签名值
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refSignature
   */
  public SM2refSignature sm2Sign(int keyIndex, int keyType, byte[] input)
      throws CryptoException
  {
    // Unlike the SM2 encrypt and decrypt methods, keyType is not checked against the two key type
    // constants; it is forwarded as given.
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    if (input == null)
    {
      throw new CryptoException("签名数据为空");
    }
    // Input must be exactly 32 bytes, so a 31-byte or 33-byte array fails here. This class does no
    // hashing, and the 32 bytes are passed to the device as given.
    if (input.length != 32)
    {
      throw new CryptoException("签名数据长度错误( " + input.length + " )");
    }
    byte[] retBytes = device.sm2InternalSign(keyIndex, keyType, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部SM2签名错误: " + val.getErrInfo());
    }
    byte[] sigedData = val.getData();
    SM2refSignature refSignature = new SM2refSignature();
    refSignature.decode(sigedData);
    return refSignature;
  }

  /**
   * 外部SM2签名
   * 
   * @param refPrivateKey 签名私钥
   * @param input 签名数据
   * @return 签名值
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refPrivateKey
   * @see com.quatetix.device.bean.SM2refSignature
   */
  public SM2refSignature sm2Sign(SM2refPrivateKey refPrivateKey, byte[] input)
      throws CryptoException
  {
    if (refPrivateKey == null)
    {
      throw new CryptoException("私钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("签名数据为空");
    }
    if (input.length != 32)
    {
      throw new CryptoException("签名数据长度错误( " + input.length + " )");
    }
    // The private key travels as encoded bytes with each call, and the reply is decoded into a
    // fresh SM2refSignature.
    byte[] retBytes = device.sm2ExternalSign(refPrivateKey.encode(), input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部SM2签名错误: " + val.getErrInfo());
    }
    byte[] sigedData = val.getData();
    SM2refSignature refSignature = new SM2refSignature();
    refSignature.decode(sigedData);
    return refSignature;
  }

  /**
   * 内部SM2验签
   * 
   * @param keyIndex 密钥索引
   * @param input 签名数据
   * @param refSig 签名
   * @see com.quatetix.device.bean.SM2refSignature
   * @return 验签通过时返回true
   */
  public boolean sm2Verify(int keyIndex, int keyType, byte[] input,
      SM2refSignature refSig) throws CryptoException
  {
    if (keyIndex < 1 || keyIndex > 500)
    {
      throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
    }
    if (input == null)
    {
      throw new CryptoException("签名数据为空");
    }
    if (input.length != 32)
    {
      throw new CryptoException("签名数据长度错误( " + input.length + " )");
    }
    if (refSig == null)
    {
      throw new CryptoException("签名值为空");
    }
    byte[] retBytes = device.sm2InternalVerify(keyIndex, keyType, input, refSig
        .encode());
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部SM2验签错误: " + val.getErrInfo());
    }
    // The method returns true or throws; it never returns false, so callers must treat
    // CryptoException as the failure outcome.
    return true;
  }

  /**
   * 外部SM2验签
   * 
   * @param refPublicKey 验签公钥
   * @param input 签名数据
   * @param refSig 签名值
   * @return 验签通过时返回true
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   * @see com.quatetix.device.bean.SM2refPublicKey
   * @see com.quatetix.device.bean.SM2refSignature
   */
  public boolean sm2Verify(SM2refPublicKey refPublicKey, byte[] input,
      SM2refSignature refSig) throws CryptoException
  {
    if (refPublicKey == null)
    {
      throw new CryptoException("公钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("签名数据为空");
    }
    if (input.length != 32)
    {
      throw new CryptoException("签名数据长度错误( " + input.length + " )");
    }
    if (refSig == null)
    {
      throw new CryptoException("签名值为空");
    }
    byte[] retBytes = device.sm2ExternalVerify(refPublicKey.encode(), input,
        refSig.encode());
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外部SM2验签错误: " + val.getErrInfo());
    }
    return true;
  }

  /**
   * 外送对称密钥加密
   * 
   * @param algId 算法类型
   * @param key 加密密钥
   * @param iv 初始化向量
   * @param input 加密数据
   * @return 密文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] encrypt(int algId, byte[] key, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      // The algorithm and IV are checked first by checkAlgoAndIV. Its exception is rethrown as a
      // new CryptoException with the same message, which drops the original stack trace.
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    if (key == null)
    {
      throw new CryptoException("密钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("明文数据为空");
    }
    // The argument order changes here: the device call takes the key before algId.
    byte[] retBytes = device.externalEncrypt(key, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      // toAlgoName turns the numeric algId into a readable name for the error message only.
      throw new CryptoException("外送对称密钥( " + toAlgoName(algId) + " )加密错误: "
          + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 外送对称密钥解密
   * 
   * @param algId 算法类型
   * @param key 解密密钥
   * @param iv 初始化向量
   * @param input 密文
   * @return 明文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] decrypt(int algId, byte[] key, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    if (key == null)
    {
      throw new CryptoException("密钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("密文数据为空");
    }
    byte[] retBytes = device.externalDecrypt(key, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("外送对称密钥( " + toAlgoName(algId) + " )解密错误: "
          + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 内部对称密钥加密
   * 
   * @param algId 算法类型
   * @param keyIndex 对称密钥索引
   * @param iv 初始化向量
   * @param input 明文数据
   * @return 密文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] encrypt(int algId, int keyIndex, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    // Symmetric key slots run from 1 to 100, a narrower range than the 1 to 500 used for RSA and
    // SM2 slots, so 101 is rejected here.
    if (keyIndex < 1 || keyIndex > 100)
    {
      throw new CryptoException("密钥序号非法( " + keyIndex + " )");
    }
    if (input == null)
    {
      throw new CryptoException("明文数据为空");
    }
    // The device call takes keyIndex ahead of algId, the reverse of this method's parameter order.
    byte[] retBytes = device.internalEncrypt(keyIndex, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部( " + keyIndex + " )号对称密钥( "
          + toAlgoName(algId) + " )加密错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 内部对称密钥解密
   * 
   * @param algId 算法类型
   * @param keyIndex 对称密钥索引
   * @param iv 初始化向量
   * @param input 密文数据
   * @return 明文
   * @在加密设备出现错误时抛出com.quatetix.device.crypto.CryptoException异常对象
   */
  public byte[] decrypt(int algId, int keyIndex, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    if (keyIndex < 1 || keyIndex > 100)
    {
      throw new CryptoException("密钥序号非法( " + keyIndex + " )");
    }
    if (input == null)
    {
      throw new CryptoException("密文数据为空");
    }
    byte[] retBytes = device.internalDecrypt(keyIndex, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部( " + keyIndex + " )号对称密钥( "
          + toAlgoName(algId) + " )解密错误: " + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 导入RSA密钥对
   * 
   * @param refPublicKey 公钥
   * @param refPrivateKey 私钥
   */
  public void rsaImportKeyPair(int keyIndex, int kpType,
      IRSArefPublicKey refPublicKey, IRSArefPrivateKey refPrivateKey)
      throws CryptoException
  {
    try
    {
      // A new CardManager is created for every import. No index, type or null checks are made
      // here, so validation rests with CardManager.rsaImport, and whatever it throws is rewrapped
      // with only its message.
      IMGRDevice crypto = new CardManager();
      crypto.rsaImport(keyIndex, kpType, refPublicKey, refPrivateKey);
    }
    catch (Exception ex)
    {
      throw new CryptoException(ex.getMessage());
    }
  }

  /**
   * SM2密钥协商算法
   */
  public byte[] keyAgreement_SM2(int flag, int keyIndex,
      SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
      SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits,
      byte[] ownId, byte[] opId) throws CryptoException
  {
    // This check also rejects null ids, even though the message mentions only length; ids of 0 to
    // 64 bytes pass.
    if ((ownId == null) || (opId == null) || (ownId.length > 64)
        || (opId.length > 64))
    {
      throw new CryptoException("用户Id长度不能超过64");
    }
    // Agreement slots are limited to 1 to 50, narrower than the other asymmetric slots; flag and
    // keyBits are passed through unchecked.
    if ((keyIndex < 1) || (keyIndex > 50))
    {
      throw new CryptoException("密钥索引必须在1-50");
    }

    if ((ownTmpPriKey == null) || (ownTmpPubKey == null) || (opPubKey == null)
        || (opTmpPubKey == null))
    {
      throw new CryptoException("出入的SM2密钥不能为空");
    }

    // All four SM2 keys are encoded to bytes and handed over together with both ids; the agreed
    // result comes back as raw payload bytes.
    byte[] retBytes = device.keyAgreement_ECC(flag, keyIndex,
        ownTmpPubKey.encode(), ownTmpPriKey.encode(), opPubKey.encode(),
        opTmpPubKey.encode(), keyBits, ownId, opId);

    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("SM2协商密钥错误：" + val.getErrInfo());
    }
    return val.getData();
  }

  /**
   * 获取密钥状态
   */
  public int[] getKeyStatus(int keyType) throws CryptoException
  {
    // Three kinds are accepted, each identified by its GlobalData constant: RSA, ECC and KEK.
    if (keyType != GlobalData.KEY_TYPE_RSA
        && keyType != GlobalData.KEY_TYPE_ECC
        && keyType != GlobalData.KEY_TYPE_KEK)
    {
      throw new CryptoException("不支持的密钥类型:" + keyType);
    }
    byte[] retBytest = device.getKeyStatus(keyType);
    RetVal val = new RetVal(retBytest);
    if (!val.isCorrect())
    {
      throw new CryptoException("获取密钥状态错误：" + val.getErrInfo());
    }
    // RSA and ECC status arrives in 4-byte groups, and Bytes.bytes2int turns each group into one
    // int. For example, an 8-byte payload yields two entries, from bytes 0 to 3 and bytes 4 to 7;
    // the payload length is expected to be a multiple of 4.
    if (keyType != GlobalData.KEY_TYPE_KEK)
    {
      // 每4个字节转换为一个int状态值
      byte[] bstatus = new byte[4];
      int index = 0;
      byte[] buffer = val.getData();
      int len = buffer.length;
      int[] status = new int[len / 4];
      int n;
      // i steps by 4 to the start of each group, while index counts the groups; n resets to 0 so
      // that each group fills bstatus from position 0, overwriting the previous group.
      for (int i = 0; i < len; i = i + 4)
      {
        n = 0;
        for (int j = i; j < i + 4; j++)
        {
          bstatus[n] = buffer[j];
          n++;
        }
        status[index] = Bytes.bytes2int(bstatus);
        index++;
      }

      return status;
    }
    else
    {
      // KEK status is read as one byte per entry rather than four. The entry count is length / 4,
      // but entry i is the single signed byte at position i widened to int. A 400-byte payload
      // therefore gives 100 entries from bytes 0 to 99, and a byte 0xFF reads as -1.
      byte[] buffer = val.getData();
      int len = buffer.length / 4;
      int[] status = new int[len];
      for (int i = 0; i < len; i++)
      {
        status[i] = buffer[i];
      }
      return status;
    }

  }

  /**
   * 导入SM2密钥
   * 
   * @param refPublicKey 公钥
   * @param refPrivateKey 私钥
   */
  public void sm2ImportKeyPair(int keyIndex, int keyType,
      SM2refPublicKey refPublicKey, SM2refPrivateKey refPrivateKey)
      throws CryptoException
  {
    try
    {
      // Mirrors rsaImportKeyPair: a fresh CardManager performs the import with no checks here, and
      // any failure is rewrapped with its message only.
      IMGRDevice crypto = new CardManager();
      crypto.sm2Import(keyIndex, keyType, refPublicKey, refPrivateKey);
    }
    catch (Exception ex)
    {
      throw new CryptoException(ex.getMessage());
    }
  }

  /**
   * 录入对称密钥
   * 
   * @param keyIndex 密钥索引
   * @param key 密钥密文
   */
  public void inputKEK(int keyIndex, byte[] key) throws CryptoException
  {
    // KEK slots share the 1 to 100 range of the symmetric operations; the key bytes are sent as
    // given, with no length check.
    if (keyIndex < 1 || keyIndex > 100)
    {
      throw new CryptoException("非法的密钥序号: " + keyIndex);
    }

    if (key == null)
    {
      throw new CryptoException("密钥为空");
    }
    byte[] retBytes = device.inputKEK(keyIndex, key);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      // On success the method returns nothing; the reply is read only when reporting a failure.
      throw new CryptoException("导入对称密钥错误: " + val.getErrInfo());
    }
  }

  /**
   * 获取密钥的校验码：用内部对称密钥加密8字节全零数据
   * 
   * @param keyIndex 密钥索引
   */
  public byte[] genKCV(int keyIndex) throws CryptoException
  {
    byte[] data = new byte[8];
    int algId = 2049;
    byte[] iv = new byte[8];
    try
    {
      // Delegates to the internal encrypt overload with the fixed algId 2049 and an 8-byte zero
      // IV, so that overload's algorithm, IV and 1 to 100 index checks apply.
      return this.encrypt(algId, keyIndex, iv, data);
    }
    catch (Exception e)
    {
      // Any failure, including the argument checks inside encrypt, is rewrapped, so the message
      // gains this prefix in front of the inner text.
      throw new CryptoException("获取校验码失败：" + e.getMessage());
    }
  }

  /**
   * ECDSA密钥生成，密码卡不支持，总是抛出异常
   */
  public ECDSArefKeyPair generateECDSAKeyPair(int keysize, int curetype)
      throws CryptoException
  {
    // Each ECDSA method here ignores its arguments and sends nothing to the device, so argument
    // errors never surface from them.
    throw new CryptoException("card no support this function! ");
  }

  /**
   * ECDSA公钥导出，密码卡不支持，总是抛出异常
   */
  public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int keyType)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 内部ECDSA签名，密码卡不支持，总是抛出异常
   */
  public ECDSArefSignature ECDSASign(int keyIndex, int keyType, byte[] input)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");

  }

  /**
   * 外部ECDSA签名，密码卡不支持，总是抛出异常
   */
  public ECDSArefSignature ECDSASign(ECDSArefPrivateKey refPrivateKey, byte[] input)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 内部ECDSA验签，密码卡不支持，总是抛出异常
   */
  public boolean ECDSAVerify(int keyIndex, int keyType, byte[] dataInput,
      ECDSArefSignature refSig) throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 外部ECDSA验签，密码卡不支持，总是抛出异常
   */
  public boolean ECDSAVerify(ECDSArefPublicKey refPublicKey, byte[] dataInput,
      ECDSArefSignature refSig) throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 获得加密设备的名称
   * 
   * @return 加密设备的名
   */
  public String getCryptoName()
  {
    // Returns a fixed label and does not query the device.
    return "crypto for Card.";
  }

  /**
   * 产生内部RSA密钥对，密码卡不支持，总是抛出异常
   */
  public int generateInternalRSAKeyPair(int keyIndex, int keysize)
      throws CryptoException
  {
    // Declared to return int, but it never returns normally; the same holds for the three file
    // methods that follow.
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 在加密卡中新建一个文件，密码卡不支持，总是抛出异常
   */
  public int hsmCreateFile(String fileName, int maxLength)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 在加密卡中读取一个文件的内容，密码卡不支持，总是抛出异常
   */
  public byte[] hsmReadFile(String fileName, int startPosition, int readLength)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 向加密卡内部一个文件中写入内容，密码卡不支持，总是抛出异常
   */
  public int hsmWriteFile(String fileName, int startPosition, byte[] data)
      throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 删除加密卡内部一个文件，密码卡不支持，总是抛出异常
   */
  public int hsmDeleteFile(String fileName) throws CryptoException
  {
    throw new CryptoException("card no support this function! ");
  }

  /**
   * 外部对称密钥计算MAC
   * 
   * @param algId 算法类型
   * @param key 计算MAC密钥
   * @param iv 初始化向量
   * @param input 数据
   * @return MAC值
   */
  public byte[] calculateExtMAC(int algId, byte[] key, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      // The MAC methods share the symmetric checks in the same order: checkAlgoAndIV first, then
      // the key or slot, then a non-null input.
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    if (key == null)
    {
      throw new CryptoException("密钥为空");
    }
    if (input == null)
    {
      throw new CryptoException("明文数据为空");
    }
    byte[] retBytes = device.calculateExtMAC(key, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      // Unlike encrypt and decrypt, this error names the algorithm by its hexadecimal id rather
      // than by toAlgoName.
      throw new CryptoException("外送对称密钥,algId=( "
          + Integer.toHexString(algId) + " )计算MAC错误: " + val.getErrInfo());
    }
    return val.getData();

  }

  /**
   * 内部对称密钥计算MAC
   * 
   * @param algId 算法类型
   * @param keyIndex 对称密钥索引
   * @param iv 初始化向量
   * @param input 数据
   * @return MAC值
   */
  public byte[] calculateIntMAC(int algId, int keyIndex, byte[] iv, byte[] input)
      throws CryptoException
  {
    try
    {
      this.checkAlgoAndIV(algId, iv);
    }
    catch (CryptoException ex)
    {
      throw new CryptoException(ex.getMessage());
    }
    // Internal MAC uses the same 1 to 100 slot range as internal encryption, and its device call
    // likewise takes keyIndex before algId.
    if (keyIndex < 1 || keyIndex > 100)
    {
      throw new CryptoException("密钥序号非法( " + keyIndex + " )");
    }
    if (input == null)
    {
      throw new CryptoException("明文数据为空");
    }
    byte[] retBytes = device.calculateIntMAC(keyIndex, algId, iv, input);
    RetVal val = new RetVal(retBytes);
    if (!val.isCorrect())
    {
      throw new CryptoException("内部( " + keyIndex + " )号对称密钥,algId=( "
          + Integer.toHexString(algId) + " )计算MAC错误: " + val.getErrInfo());
    }
    return val.getData();

  }

}
