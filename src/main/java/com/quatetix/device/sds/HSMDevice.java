/*
 * Provides the ISDSCrypto operations for a hardware security module by checking arguments and then
 * handing most calls to a static method of SDSCmd. Each method rejects out-of-range indexes, wrong
 * lengths and null inputs first. Where a key part is given, it turns it into a numeric type code,
 * calls SDSCmd, and decodes any returned bytes into key or signature beans. A CryptoException from
 * SDSCmd is rethrown as a new CryptoException whose message adds the operation and key index.
 * Index-based overloads work on keys stored in the device, while overloads taking key objects pass
 * index 0 with the key itself. The instance holds no mutable state, so calls need no set order.
 */
package com.quatetix.device.sds;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.ECDSArefKeyPair;
import com.quatetix.device.bean.ECDSArefPrivateKey;
import com.quatetix.device.bean.ECDSArefPublicKey;
import com.quatetix.device.bean.ECDSArefSignature;
import com.quatetix.device.bean.ExRSArefPrivateKey;
import com.quatetix.device.bean.ExRSArefPublicKey;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.RSArefPrivateKey;
import com.quatetix.device.bean.RSArefPublicKey;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.sds.cmd.SDSCmd;

import java.util.logging.Logger;

/**
 * HSM硬件设备实现类
 */
public class HSMDevice extends UtilDevcie implements ISDSCrypto {

	private static final boolean racalSupport = true;
	/**
	 * Shared logger taken from GlobalData; generateInternalRSAKeyPair writes to it when it reports
	 * whether a key slot already exists or is being created.
	 */
	protected  Logger logger = GlobalData.logger;
		public HSMDevice(){
		}

	// *****************************************************************
	// 产生随机数
	@Override
	public byte[] generateRandom(int generateRandomLength) throws CryptoException {
		// 3、 参数合法性检查
		if (generateRandomLength < 1) {
			// Accepted lengths run from 1 to 8192 bytes inclusive. Zero or a negative count is
			// rejected here and 8193 by the next check, both before any device call.
			throw new CryptoException("需要产生的随机数太短("
					+ generateRandomLength + ")");
		}
		if (generateRandomLength > 8192) {
			throw new CryptoException("需要产生的随机数太长("
					+ generateRandomLength + ")");
		}

		// 4、执行
		try {
			// A device CryptoException is rethrown as a new one with a prefix, and only the
			// original message text is carried over.
			return SDSCmd.generateRandom(generateRandomLength);
		} catch (CryptoException e) {
			throw new CryptoException("产生随机数错误: " + e.getMessage());
		}
	}

	/**
	 * Reads the raw device information bytes from SDSCmd and lets DeviceInfo.decode turn them into
	 * fields; the byte layout is left to DeviceInfo.
	 */
	public DeviceInfo getDeviceInfo() throws CryptoException {

		// 4、执行
		try {
			byte[] temp = SDSCmd.getDeviceInfo();
			DeviceInfo devinfo = new DeviceInfo();
			devinfo.decode(temp);
			return devinfo;
		} catch (CryptoException e) {
			throw new CryptoException("产生随机数错误: " + e.getMessage());
		}
	}

	// *****************************************************************
	// 定长RSA密钥对操作

	@Override
	public IRSArefPublicKey getRSAPublicKey(int keyIndex, int keyPart)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			// Stored-key indexes are accepted from 1 to 2176 inclusive, the same range used by the
			// other index-based RSA, SM2, ECDSA and symmetric methods here. The import and
			// agreement methods use a tighter range.
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}

		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + keyPart +" )");
		}

		// 4、执行
		int keyType = 65792;
		// The key part picks the type code for exportPublicKey: the encryption part uses 66048 and
		// the signing part keeps 65792. The index-based RSA private and public operations use the
		// same two codes, so all three must stay in step.
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 66048;
		}

		try {
			byte pubKey[] = SDSCmd.exportPublicKey(keyIndex, keyType);

			IRSArefPublicKey refPublicKey = null;
			// The returned length chooses the bean. An exact match with RSArefPublicKey.sizeof()
			// means the fixed-size layout, and any other length is decoded as ExRSArefPublicKey.
			if (pubKey.length == RSArefPublicKey.sizeof()) {
				refPublicKey = new RSArefPublicKey();
			} else {
				refPublicKey = new ExRSArefPublicKey();
			}
			refPublicKey.decode(pubKey);
			return refPublicKey;
		} catch (CryptoException e) {
			throw new CryptoException("导出RSA(" + keyIndex + "号)"
					+ toKpName(keyPart) + "错误: " + e.getMessage());
		}

	}

	/**
	 * Generates an RSA key pair on the device and returns both halves as beans. Sizes from 1024 to
	 * 4096 that are multiples of 128 pass: 2048 passes, while 2000 fails because 2000 % 128 is 80.
	 */
	@Override
	public RSArefKeyPair generateRSAKeyPair(int bit) throws CryptoException {
		// 3、 参数合法性检查
		if (bit < 1024 || bit > 4096
				|| bit % 128 != 0) {
			throw new CryptoException("非法的RSA密钥模长( " + bit + " )");
		}

		// 4、执行
		int keyType = 65536;
		try {
			ByteKeyPair keypair = SDSCmd.generateKeyPair(bit, keyType);

			byte[] orgPublicKey = keypair.getPubKeyData();
			byte[] orgPrivateKey = keypair.getPriKeyData();

			IRSArefPublicKey publickey = null;
			IRSArefPrivateKey privatekey = null;

			// The public key length alone decides both bean classes, so the pair is either both
			// fixed-size or both extended; the private key bytes are not measured.
			if (orgPublicKey.length == RSArefPublicKey.sizeof()) {
				publickey = new RSArefPublicKey();
				privatekey = new RSArefPrivateKey();
			} else {
				publickey = new ExRSArefPublicKey();
				privatekey = new ExRSArefPrivateKey();
			}

			publickey.decode(orgPublicKey);
			privatekey.decode(orgPrivateKey);
			return new RSArefKeyPair(publickey, privatekey);
		} catch (CryptoException e) {
			throw new CryptoException("产生( " + bit + "位 )RSA密钥对错误: "
					+ e.getMessage());
		}
	}

	/**
	 * Runs a raw private-key operation with the stored key at keyIndex. The key object argument to
	 * SDSCmd is null because the key is chosen by index and type code. Unlike the index-based
	 * public-key operation, no input length is compared with the modulus here.
	 */
	@Override
	public byte[] rsaPrivateKeyOperation(int keyIndex, int keyPart, byte[] data)
			throws CryptoException {
		// 3、参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型: " + keyPart);
		}
		if (data == null) {
			throw new CryptoException("运算数据为空");
		}

		// 4、 执行
		int keyType = 65792;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 66048;
		}
		try {
			byte[] bdata = SDSCmd.rsaPrivateKeyOperation(keyIndex, keyType,
					null, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("内部RSA( " + keyIndex + "号 )私钥运算错误: "
					+ e.getMessage());
		}
	}

	@Override
	public byte[] rsaPublicKeyOperation(int keyIndex, int keyPart, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型: " + keyPart);
		}
		if (data == null) {
			throw new CryptoException("运算数据为空");
		}

		// The stored public key is exported only to learn its modulus size, so this method makes
		// two device calls. An export failure surfaces with the export's own message.
		IRSArefPublicKey refPublicKey = getRSAPublicKey(keyIndex,
				keyPart);

		// getBits() >> 3 converts bits to bytes: a 2048-bit key requires exactly 256 input bytes,
		// and 255 or 257 bytes are refused before the operation is sent.
		if ((refPublicKey.getBits() >> 3) != data.length) {
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "
					+ (refPublicKey.getBits() >> 3) + ":" + data.length + " )");
		}

		// 4、 执行
		int keyType = 65792;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 66048;
		}
		try {
			byte[] bdata = SDSCmd.rsaPublicKeyOperation(keyIndex, keyType,
					null, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("内部RSA( " + keyIndex + "号 )公钥运算错误: "
					+ e.getMessage());
		}
	}

	@Override
	public byte[] rsaPublicKeyOperation(IRSArefPublicKey publicKey, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (data == null) {
			throw new CryptoException("运算数据为空");
		}
		if ((publicKey.getBits() >> 3) != data.length) {
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "
					+ (publicKey.getBits() >> 3) + ":" + data.length + " )");
		}

		// 4、 执行
		try {
			// Index and type are passed as 0 along with the supplied key object, the reverse of
			// the index-based overload, which passes a real index and type with a null key.
			return SDSCmd.rsaPublicKeyOperation(0, 0,
					publicKey, data);
		} catch (CryptoException e) {
			throw new CryptoException("外送RSA公钥运算错误: " + e.getMessage());
		}

	}

	@Override
	public byte[] rsaPrivateKeyOperation(IRSArefPrivateKey privateKey,
			byte[] data) throws CryptoException {
		// 3、 参数合法性检查
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (data == null) {
			throw new CryptoException("运算数据为空");
		}
		// The input must be exactly as long as the private key's modulus in bytes, the same rule
		// as the external public-key path; a 1024-bit key needs 128 bytes.
		if ((privateKey.getBits() >> 3) != data.length) {
			throw new CryptoException("运算数据长度不等于公钥模长, 公钥模长:运算数据( "
					+ (privateKey.getBits() >> 3) + ":" + data.length + " )");
		}

		// 4、 执行
		try {
			return SDSCmd.rsaPrivateKeyOperation(0, 0,
					privateKey, data);
		} catch (CryptoException e) {
			throw new CryptoException("外送RSA私钥运算错误: " + e.getMessage());
		}

	}

	// *****************************************************************
	// 定长ECC密钥对操作
	@Override
	public SM2refPublicKey getSM2PublicKey(int keyIndex, int keyPart)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + keyPart +" )");
		}

		// 4、执行
		int keyType = 131328;
		// SM2 has its own pair of type codes: 132096 for the encryption part and 131328 for the
		// signing part. These codes recur in the index-based SM2 decrypt, encrypt, sign and verify
		// methods.
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			byte pubKey[] = SDSCmd.exportPublicKey(keyIndex, keyType);

			SM2refPublicKey refPublicKey = new SM2refPublicKey();
			refPublicKey.decode(pubKey);
			return refPublicKey;
		} catch (CryptoException e) {
			throw new CryptoException("导出SM2(" + keyIndex + "号)"
					+ toKpName(keyPart) + "错误: " + e.getMessage());
		}

	}

	/**
	 * Only a size of 256 is accepted. The pair is generated with type code 131072, the same code
	 * sm2ImportKeyPair passes when importing.
	 */
	@Override
	public SM2refKeyPair generateSM2KeyPair(int bit) throws CryptoException {
		// 3、 参数合法性检查
		if (bit != 256) {
			throw new CryptoException("非法的SM2密钥模长( " + bit + " )");
		}

		// 4、执行
		int keyType = 131072;
		try {
			ByteKeyPair keypair = SDSCmd.generateKeyPair(bit, keyType);

			byte[] orgPublicKey = keypair.getPubKeyData();
			byte[] orgPrivateKey = keypair.getPriKeyData();

			SM2refPublicKey publickey = new SM2refPublicKey();
			SM2refPrivateKey privatekey = new SM2refPrivateKey();

			publickey.decode(orgPublicKey);
			privatekey.decode(orgPrivateKey);
			return new SM2refKeyPair(publickey, privatekey);

		} catch (CryptoException e) {
			throw new CryptoException("产生( " + bit + "位 )SM2密钥对错误: "
					+ e.getMessage());
		}
	}

	/**
	 * Decrypts an SM2 ciphertext with the key stored at keyIndex. SDSCmd.sm2Decrypt takes the type
	 * code before the index, the reverse order of exportPublicKey's arguments.
	 */
	@Override
	public byte[] sm2Decrypt(int keyIndex, int keyPart, SM2refCipher cipher)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + keyPart +" )");
		}
		if (cipher == null) {
			throw new CryptoException("密文为空");
		}

		// 4、执行
		int keyType = 131328;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			byte[] data = SDSCmd.sm2Decrypt(keyType, keyIndex, null, cipher);
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( " + keyIndex + "号 )解密错误: "
					+ e.getMessage());
		}
	}

	/**
	 * Applies the same checks and type-code choice as sm2Decrypt. hashFlag, prefix and suffix are
	 * passed to SDSCmd.sm2Decrypt_Ex without checks, so null strings reach the device call
	 * unchanged.
	 */
	@Override
	public byte[] sm2DecryptEx(int keyIndex, int keyPart, SM2refCipher cipher,
			int hashFlag, String prefix, String suffix)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + keyPart +" )");
		}
		if (cipher == null) {
			throw new CryptoException("密文为空");
		}

		// 4、执行
		int keyType = 131328;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			byte[] data = SDSCmd.sm2Decrypt_Ex(keyType, keyIndex, null,
					cipher, hashFlag, prefix, suffix);
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( " + keyIndex + "号 )解密错误: "
					+ e.getMessage());
		}
	}

	/**
	 * Uses code 131328 with index 0 and the supplied private key; no encryption-part code is
	 * chosen because no stored key is involved.
	 */
	@Override
	public byte[] sm2Decrypt(SM2refPrivateKey privateKey, SM2refCipher cipher)
			throws CryptoException {
		// 3、 参数合法性检查
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (cipher == null) {
			throw new CryptoException("密文为空");
		}

		// 4、执行
		int keyType = 131328;

		try {
			byte[] data = SDSCmd.sm2Decrypt(keyType, 0, privateKey, cipher);
			return data;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2解密错误: " + e.getMessage());
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(int keyIndex, int keyPart, byte[] plainText)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (keyPart != KEY_TYPE_ENC && keyPart != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + keyPart +" )");
		}
		if (plainText == null) {
			throw new CryptoException("明文为空");
		}

		// 4、执行
		int keyType = 131328;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			SM2refCipher cipher = null;

			cipher = SDSCmd.sm2Encrypt(keyType, keyIndex, null, plainText);

			return cipher;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( " + keyIndex + "号 )加密错误: "
					+ e.getMessage());
		}
	}

	@Override
	public SM2refCipher sm2Encrypt(SM2refPublicKey publicKey, byte[] plainText)
			throws CryptoException {
		// 3、 参数合法性检查
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (plainText == null) {
			throw new CryptoException("明文为空");
		}
		// The external-key path caps plaintext at 136 bytes, so 137 bytes fail here. The
		// index-based sm2Encrypt sets no length cap before calling the device.
		if (plainText.length > 136) {
			throw new CryptoException("明文数据太长不支持( " + plainText.length
					+ " )");
		}

		// 4、执行
		int keyType = 131328;

		try {
			SM2refCipher cipher = null;

			cipher = SDSCmd.sm2Encrypt(keyType, 0, publicKey, plainText);

			return cipher;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2加密错误: " + e.getMessage());
		}
	}

	@Override
	public SM2refSignature sm2Sign(int keyIndex, int keyPart, byte[] dataInput)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (dataInput == null) {
			throw new CryptoException("签名数据为空");
		}
		// Input must be exactly 32 bytes, sized for a hash value rather than a raw message; 31 or
		// 33 bytes are refused.
		if (dataInput.length != 32) {
			throw new CryptoException("签名数据长度错误( " + dataInput.length +" )");
		}

		// 4、执行
		int keyType = 131328;
		// keyPart is not checked against the two allowed values in this method. KEY_TYPE_ENC
		// selects 132096, and every other value falls back to 131328.
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			SM2refSignature refSig = null;

			refSig = SDSCmd.sm2Sign(keyType, keyIndex, null, dataInput);
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( " + keyIndex + "号 )签名错误: "
					+ e.getMessage());
		}
	}

	@Override
	public SM2refSignature sm2Sign(SM2refPrivateKey privateKey, byte[] dataInput)
			throws CryptoException {
		// 3、 参数合法性检查
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}
		if (dataInput == null) {
			throw new CryptoException("签名数据为空");
		}
		if (dataInput.length != 32) {
			throw new CryptoException("签名数据长度错误( " + dataInput.length +" )");
		}

		// 4、执行
		int keyType = 131328;

		try {
			SM2refSignature refSig = null;

			refSig = SDSCmd.sm2Sign(keyType, 0, privateKey, dataInput);
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2签名错误: " + e.getMessage());
		}
	}

	@Override
	public boolean sm2Verify(int keyIndex, int keyPart, byte[] dataInput,
			SM2refSignature refSig) throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (dataInput == null) {
			throw new CryptoException("签名数据为空");
		}
		if (dataInput.length != 32) {
			throw new CryptoException("签名数据长度错误( " + dataInput.length +" )");
		}
		if (refSig == null) {
			throw new CryptoException("签名值为空");
		}

		// 4、执行
		int keyType = 131328;
		if (keyPart == KEY_TYPE_ENC) {
			keyType = 132096;
		}

		try {
			boolean res;

			// The device's boolean is returned unchanged. A signature that does not verify gives
			// false, while a device failure throws, so callers must handle both outcomes.
			res = SDSCmd.sm2Verify(keyType, keyIndex, null, dataInput, refSig);
			return res;
		} catch (CryptoException e) {
			throw new CryptoException("内部SM2( " + keyIndex + "号 )验签错误: "
					+ e.getMessage());
		}
	}

	@Override
	public boolean sm2Verify(SM2refPublicKey publicKey, byte[] dataInput,
			SM2refSignature refSig) throws CryptoException {
		// 3、 参数合法性检查
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (dataInput == null) {
			throw new CryptoException("签名数据为空");
		}
		if (dataInput.length != 32) {
			throw new CryptoException("签名数据长度错误( " + dataInput.length +" )");
		}
		if (refSig == null) {
			throw new CryptoException("签名值为空");
		}

		// 4、执行
		int keyType = 131328;

		try {
			boolean res;

			res = SDSCmd.sm2Verify(keyType, 0, publicKey, dataInput, refSig);
			return res;
		} catch (CryptoException e) {
			throw new CryptoException("外部SM2验签错误: " + e.getMessage());
		}
	}


	// *****************************************************************
	//生成密钥协商的数据
	@Override
	public byte[] keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
									SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
		// 3、 参数合法性检查
		if(flag != 0) flag = 1;
		// After flag is folded to 0 or 1 (any nonzero value, such as 5, becomes 1), the key index
		// must lie in 1..50, a narrower range than the 2176 used by the stored-key operations.
		if (keyIndex < 1 || keyIndex > 50) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (ownTmpPubKey == null) {
			throw new CryptoException("ownTmpPubKey 发起方临时SM2公钥参数不能为空 ");
		}

		if (ownTmpPriKey == null) {
			throw new CryptoException("ownTmpPriKey 发起方临时SM2私钥参数不能为空 ");
		}

		if (opPubKey == null) {
			throw new CryptoException("opPubKey 应答方SM2公钥参数不能为空 ");
		}

		if (opTmpPubKey == null) {
			throw new CryptoException("opTmpPubKey 应答方临时SM2公钥参数不能为空 ");
		}

		// keyBits only has to be positive. Its upper bound and the lengths of ownId and opId are
		// left to the device call.
		if(keyBits <= 0){
			throw new CryptoException("协商密钥长度不能小于或等于0，keyBits=" + keyBits);
		}

		if(ownId == null){
			throw new CryptoException("ownId 发起方ID参数不能为空");
		}

		if(opId == null){
			throw new CryptoException("opId 应答方ID参数不能为空");
		}

		// 4、 执行
		try {
			// All nine values go to SDSCmd in the order they arrive, and the agreed key bytes it
			// returns are passed straight back.
			return SDSCmd.keyAgreement_SM2(flag, keyIndex, ownTmpPubKey, ownTmpPriKey, opPubKey, opTmpPubKey, keyBits, ownId, opId);
		} catch (CryptoException e) {
			throw new CryptoException("keyAgreement_SM2密钥协商错误: " + e.getMessage());
		}
	}


	@Override
	public int[] getKeyStatus(int iKeyType) throws CryptoException {
		// Only KEY_TYPE_RSA, KEY_TYPE_ECC and KEY_TYPE_KEK from GlobalData are accepted. The
		// returned array is read by slot position, as generateInternalRSAKeyPair does with index
		// minus one.
		if(iKeyType != GlobalData.KEY_TYPE_RSA
		&& iKeyType != GlobalData.KEY_TYPE_ECC
		&& iKeyType != GlobalData.KEY_TYPE_KEK){
			throw new CryptoException("不支持的密钥类型:" + iKeyType);
		}
		try{
			return SDSCmd.getKeyStatus(iKeyType);
		}catch(CryptoException e){
			throw new CryptoException("获取" + iKeyType + "类型密钥状态失败："+ e.getMessage());
		}

	}



	// *****************************************************************
	// 密钥管理函数

	// 导入SM2
	@Override
	public void sm2ImportKeyPair(int keyIndex, int kpType,
			SM2refPublicKey publicKey, SM2refPrivateKey privateKey)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 50) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}

		if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型: " + kpType);
		}
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}

		// 4、 执行
		if (kpType == KEY_TYPE_ENC) {
			// Each caller index owns two device slots: the signing key goes to the odd slot 2n-1
			// and the encryption key to the even slot 2n. For example, index 3 maps to 5 for
			// signing and 6 for encryption. Error messages report the mapped slot, not the
			// caller's index.
			keyIndex = keyIndex * 2;
		} else {
			keyIndex = keyIndex * 2 - 1;
		}

		try {
			// 131072 is the same type code that generateSM2KeyPair uses. The bit length sent comes
			// from the private key, not the public key.
			SDSCmd.importKeyPair(131072, keyIndex,
					privateKey.getBits(), publicKey.encode(),
					privateKey.encode());
		} catch (CryptoException e) {
			throw new CryptoException("导入RSA( " + keyIndex + "号 )"
					+ toKpName(kpType) + "错误: " + e.getMessage());
		}
	}

	@Override
	public void rsaImportKeyPair(int keyIndex, int kpType,
			IRSArefPublicKey publicKey, IRSArefPrivateKey privateKey)
			throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 50) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型: " + kpType);
		}
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}

		// 4、 执行
		if (kpType == KEY_TYPE_ENC) {
			// Uses the same odd/even slot mapping as sm2ImportKeyPair, with type 65536 as in
			// generateRSAKeyPair; index 50 for encryption becomes slot 100.
			keyIndex = keyIndex * 2;
		} else {
			keyIndex = keyIndex * 2 - 1;
		}
		try {
			SDSCmd.importKeyPair(65536, keyIndex,
					privateKey.getBits(), publicKey.encode(),
					privateKey.encode());
		} catch (CryptoException e) {
			throw new CryptoException("导入RSA( " + keyIndex + "号 )"
					+ toKpName(kpType) + "错误: " + e.getMessage());
		}
	}

	@Override
	public void inputKEK(int keyIndex, byte[] key) throws CryptoException {
		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号: " + keyIndex);
		}
		if (key == null) {
			throw new CryptoException("密钥为空");
		}

		// 4、 执行
		try {
			// The key bytes have no length check here, so any non-null array, even an empty one,
			// reaches SDSCmd.inputKEK.
			SDSCmd.inputKEK(keyIndex, key);
		} catch (CryptoException e) {
			throw new CryptoException("导入对称密钥( " + keyIndex + "号 )"
					+ "错误: " + e.getMessage());
		}
	}
	//对称密钥密钥校验码生成方法，密钥加密8个零字节
	@Override
	public byte[] genKCV(int keyIndex) throws CryptoException {
		// The check value is the encryption of eight zero bytes under an all-zero IV with the
		// stored key. It goes through encrypt(int, int, byte[], byte[]), so that method's
		// algorithm, IV and index checks apply. Any exception, including runtime ones, is
		// rewrapped with only its message kept.
		byte[] data = new byte[8];
		int algID=2049;
		byte[] iv = new byte[8];
		try {
			return encrypt(algID, keyIndex, iv, data);
		} catch (Exception e) {
			throw new CryptoException("获取校验码失败："+e.getMessage());
		}
	}

	@Override
	public ECDSArefKeyPair generateECDSAKeyPair(int bit, int curetype) throws CryptoException{

		// Accepts sizes 256, 384 and 521, and curetype must lie in 0..3. Both values go to the
		// three-argument generateKeyPair with type code 524288.
		if (bit != 256 && bit != 384 && bit != 521) {
			throw new CryptoException("非法的ECDSA密钥模长( " + bit + " )");
		}
		if(curetype < 0 || curetype > 3) {
			throw new CryptoException("非法的ECDSA曲线参数( " + curetype+ " )");
		}

		try{
			ByteKeyPair keypair = SDSCmd.generateKeyPair(bit, 524288, curetype);
			byte[] orgPublicKey = keypair.getPubKeyData();
			byte[] orgPrivateKey = keypair.getPriKeyData();

			ECDSArefPublicKey publickey = new ECDSArefPublicKey();
			ECDSArefPrivateKey privatekey = new ECDSArefPrivateKey();

			publickey.decode(orgPublicKey);
			privatekey.decode(orgPrivateKey);
			return new ECDSArefKeyPair(publickey,privatekey);
		}catch(CryptoException e){
			throw new CryptoException("产生( " + bit + "位 )ECDSA密钥对错误: " + e.getMessage());
		}
	}

	@Override
	public ECDSArefPublicKey getECDSAPublicKey(int keyIndex, int kpType) throws CryptoException {

		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}

		if (kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN) {
			throw new CryptoException("非法的密钥类型( " + kpType +" )");
		}

		// 4、执行
		int keyType = 524544;
		// The ECDSA code pair is 524800 for the encryption part and 524544 for the signing part,
		// shared with the index-based ECDSA sign and verify.
		if (kpType == KEY_TYPE_ENC) {
			keyType = 524800;
		}

		try {
			byte pubKey[] = SDSCmd.exportPublicKey(keyIndex, keyType);

			ECDSArefPublicKey refPublicKey = new ECDSArefPublicKey();
			refPublicKey.decode(pubKey);
			return refPublicKey;
		} catch (CryptoException e) {
			throw new CryptoException("导出ECDSA(" + keyIndex + "号)"
					+ toKpName(kpType) + "错误: " + e.getMessage());
		}

	}

	@Override
	public ECDSArefSignature ECDSASign(int keyIndex, int kpType, byte[] data) throws CryptoException {

		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}

		if (data == null) {
			throw new CryptoException("签名数据为空");
		}

		// 4、执行
		int keyType = 524544;
		// As in sm2Sign, kpType is not range-checked, and data has no length rule, so any non-null
		// input goes to the device.
		if (kpType == KEY_TYPE_ENC) {
			keyType = 524800;
		}

		try {
			ECDSArefSignature refSig = null;

			refSig = SDSCmd.ecdsaSign(keyType, keyIndex, null, data);
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("内部ECDSA( " + keyIndex + "号 )签名错误: "
					+ e.getMessage());
		}

	}

	@Override
	public ECDSArefSignature ECDSASign(ECDSArefPrivateKey privateKey,
			byte[] data) throws CryptoException {

		// 3、 参数合法性检查
		if (privateKey == null) {
			throw new CryptoException("私钥为空");
		}

		if (data == null) {
			throw new CryptoException("签名数据为空");
		}

		// 4、执行
		int keyType = 524544;

		try {
			ECDSArefSignature refSig = null;

			refSig = SDSCmd.ecdsaSign(keyType, 0, privateKey, data);
			return refSig;
		} catch (CryptoException e) {
			throw new CryptoException("外部ECDSA签名错误: " + e.getMessage());
		}

	}

	@Override
	public boolean ECDSAVerify(int keyIndex, int kpType, byte[] data,
			ECDSArefSignature refSig) throws CryptoException {

		// 3、 参数合法性检查
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}

		if (data == null) {
			throw new CryptoException("签名数据为空");
		}

		if (refSig == null) {
			throw new CryptoException("签名值为空");
		}

		// 4、执行
		int keyType = 524544;
		if (kpType == KEY_TYPE_ENC) {
			keyType = 524800;
		}

		try {
			boolean res;

			// false means the signature did not verify; device errors are thrown instead of
			// returning false.
			res = SDSCmd.ecdsaVerify(keyType, keyIndex, null, data, refSig);
			return res;
		} catch (CryptoException e) {
			throw new CryptoException("内部ECDSA( " + keyIndex + "号 )验签错误: "
					+ e.getMessage());
		}

	}

	@Override
	public boolean ECDSAVerify(ECDSArefPublicKey publicKey, byte[] data,
			ECDSArefSignature refSig) throws CryptoException {
		// 3、 参数合法性检查
		if (publicKey == null) {
			throw new CryptoException("公钥为空");
		}

		if (data == null) {
			throw new CryptoException("签名数据为空");
		}

		if (refSig == null) {
			throw new CryptoException("签名值为空");
		}

		// 4、执行
		int keyType = 524544;

		try {
			boolean res;

			res = SDSCmd.ecdsaVerify(keyType, 0, publicKey, data, refSig);
			return res;
		} catch (CryptoException e) {
			throw new CryptoException("外部ECDSA验签错误: " + e.getMessage());
		}
	}

	@Override
	public String getCryptoName() {
		return "crypto for HSM.";
	}

	@Override
	public byte[] calculateExtMAC(int algID, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		// Both MAC methods throw on every call before looking at their arguments, so MAC
		// calculation cannot be reached through this class.
		throw new CryptoException("HSM no support this function! calculateExtMAC() ");
	}

	@Override
	public byte[] calculateIntMAC(int algID, int keyIndex, byte[] iv,
			byte[] data) throws CryptoException {
		throw new CryptoException("HSM no support this function! calculateIntMAC() ");
	}

	@Override
	public int generateInternalRSAKeyPair(int keyIndex, int bit) throws CryptoException {
		// 3、 参数合法性检查
		if (bit < 1024 || bit > 4096
				|| bit % 128 != 0) {
			throw new CryptoException("非法的RSA密钥模长( " + bit + " )");
		}
		// Internal RSA slots run from 1 to 100, and the bit-size rule matches generateRSAKeyPair.
		if (keyIndex < 1 || keyIndex > 100) {
			throw new CryptoException("非法的RSA密钥序号( " + keyIndex + " )");
		}

		// 4、执行
		int keyType = 65536;

		int retCode = 1;


		try {
			// Slot status is read first so an occupied slot is not regenerated. keyStatus[keyIndex
			// - 1] maps index 1 to element 0, and any nonzero entry counts as occupied.
			int[] keyStatus = SDSCmd.getKeyStatus(GlobalData.KEY_TYPE_RSA);
			if(keyStatus[keyIndex - 1] != 0){
				logger.info("Use Exist RSA Key index= "+keyIndex);
				// This exception is thrown inside the try, so the catch below wraps it again and
				// the caller sees the generation prefix in front of this message.
				throw new CryptoException("产生内部密钥错误, 密钥已经存在. Exist RSA Key index= "+keyIndex);
			}
			logger.info("Create New RSA Key index= "+keyIndex);
			// The device's return code is passed back unchanged as the method result.
			retCode = SDSCmd.generateInternalKeyPair(keyIndex,bit, keyType);
			return retCode;
		} catch (CryptoException e) {
			throw new CryptoException("产生内部密钥,序号=("+keyIndex+")( " + bit + "位 )RSA密钥对错误: "
					+ e.getMessage());
		}

	}


	
	/**
	 * Creates a named file in device storage. Names up to 128 characters and sizes up to 8192 are
	 * accepted; there is no lower bound on length here, so 0 or negative values are left to the
	 * device.
	 */
	public int hsmCreateFile(String fileName, int length) throws CryptoException{

		if(fileName== null||fileName.length()>128){
			throw new CryptoException("文件名为空，或超长(  >128 )");
		}
		if(length>8192){
			throw new CryptoException("文件分配空间超长(  >8192 )");
		}
		
		try{
			int flag = SDSCmd.hsmCreateFile(fileName,length);
			return flag;
		}catch(CryptoException e){
			throw new CryptoException("hsmCreateFile, ErrorCode:" + e.getMessage());
		}
	}
	
	public byte[] hsmReadFile(String fileName,int position,int length) throws CryptoException{

		if(fileName== null||fileName.length()>128){
			throw new CryptoException("文件名为空，或超长(  >128 )");
		}
		// The check adds start and length. Reading 200 bytes from position 8000 gives 8200 and
		// fails, while 192 bytes from position 8000 end exactly at 8192 and pass.
		if(position+length>8192){
			throw new CryptoException("文件读取长度超长( (startPosition+readLength) >8192 )");
		}
		
		try{
			byte[] data = SDSCmd.hsmReadFile(fileName,position,length);
			return data;
		}catch(CryptoException e){
			throw new CryptoException("hsmReadFile, ErrorCode:" + e.getMessage());
		}
	}
	
	public int hsmWriteFile(String fileName,int position,byte[] data) throws CryptoException{

		if(fileName== null||fileName.length()>128){
			throw new CryptoException("文件名为空，或超长(  >128 )");
		}
		// data must be non-null, since its length is read before the try. The same 8192 end limit
		// as reading applies, so writing 100 bytes at position 8100 is refused.
		int writeLen=data.length;
		if(position+writeLen>8192){
			throw new CryptoException("文件读取长度超长( (startPosition+writeLength) >8192 )");
		}
		
		try{
			int flag = SDSCmd.hsmWriteFile(fileName,position,data);
			return flag;
		}catch(CryptoException e){
			throw new CryptoException("hsmWriteFile, ErrorCode:" + e.getMessage());
		}
	}
	
	/**
	 * Only the file name is checked; the device's return flag is passed back unchanged.
	 */
	public int hsmDeleteFile(String fileName) throws CryptoException{

		if(fileName== null||fileName.length()>128){
			throw new CryptoException("文件名为空，或超长(  >128 )");
		}
		
		try{
			int flag = SDSCmd.hsmDeleteFile(fileName);
			return flag;
		}catch(CryptoException e){
			throw new CryptoException("hsmDeleteFile, ErrorCode:" + e.getMessage());
		}
	}


	// *****************************************************************
	// 对称算法加密、解密

	// 外送密钥加密
	@Override
	public byte[] encrypt(int algID, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		try {
			// The inherited checkAlgoAndIV runs before the key and data checks, and its failure is
			// rethrown with the same message.
			checkAlgoAndIV(algID, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (key == null) {
			throw new CryptoException("密钥为空");
		}
		if (data == null) {
			throw new CryptoException("明文数据为空");
		}

		// 4、 执行
		try {
			// Index 0 with a supplied key is the external-key form; the internal overloads below
			// pass the index with a null key instead.
			byte[] bdata = SDSCmd.encrypt(algID, 0, key, iv, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("外送对称密钥( " + toAlgoName(algID)
					+ " )加密错误: " + e.getMessage());
		}
	}

	// 外送密钥解密
	@Override
	public byte[] decrypt(int algID, byte[] key, byte[] iv, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		try {
			checkAlgoAndIV(algID, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (key == null) {
			throw new CryptoException("密钥为空");
		}
		if (data == null) {
			throw new CryptoException("密文数据为空");
		}

		// 4、 执行
		try {
			// Mirrors the external encrypt through SDSCmd.decrypt. Errors name the algorithm
			// through toAlgoName but no index, since no stored key is used.
			byte[] bdata = SDSCmd.decrypt(algID, 0, key, iv, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("外送对称密钥( " + toAlgoName(algID)
					+ " )解密错误: " + e.getMessage());
		}
	}

	// 内部密钥加密
	@Override
	public byte[] encrypt(int algID, int keyIndex, byte[] iv, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		try {
			// genKCV relies on this overload, so its checks (algorithm and IV, index 1..2176,
			// non-null data) also limit which keys can get a check value.
			checkAlgoAndIV(algID, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (data == null) {
			throw new CryptoException("明文数据为空");
		}

		// 4、 执行
		try {
			byte[] bdata = SDSCmd.encrypt(algID, keyIndex, null, iv, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("内部( " + keyIndex + "号 )对称密钥( "
					+ toAlgoName(algID) + " )加密错误: " + e.getMessage());
		}
	}

	// 内部密钥解密
	@Override
	public byte[] decrypt(int algID, int keyIndex, byte[] iv, byte[] data)
			throws CryptoException {
		// 3、 参数合法性检查
		try {
			checkAlgoAndIV(algID, iv);
		} catch (CryptoException e) {
			throw new CryptoException(e.getMessage());
		}
		if (keyIndex < 1 || keyIndex > 2176) {
			throw new CryptoException("非法的密钥序号( " + keyIndex + " )");
		}
		if (data == null) {
			throw new CryptoException("密文数据为空");
		}

		// 4、 执行
		try {
			// Mirrors the internal encrypt through SDSCmd.decrypt. Errors name both the key index
			// and the algorithm.
			byte[] bdata = SDSCmd.decrypt(algID, keyIndex, null, iv, data);
			return bdata;
		} catch (CryptoException e) {
			throw new CryptoException("内部( " + keyIndex + "号 )对称密钥( "
					+ toAlgoName(algID) + " )解密错误: " + e.getMessage());
		}
	}

}
