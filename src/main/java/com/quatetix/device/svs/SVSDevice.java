/*
 * Exposes a signing and verification service backed by a hardware security device through the
 * ISVSCrypto interface. Device info, random bytes and key pair generation go through a new
 * HSMDevice on each call. Public key export, key status queries, certificate checks and P1/P7
 * signing and verification go through static SVSCmd calls. Each device call turns a
 * CryptoException into an SVSException with the same message after logging it as severe, except
 * the three verification methods, which log and return false. Besides the logger and constants, no
 * state is shared and no call order is required.
 */
package com.quatetix.device.svs;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.ExRSArefPublicKey;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.RSArefPublicKey;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISVSCrypto;
import com.quatetix.device.crypto.SVSException;
import com.quatetix.device.sds.HSMDevice;
import com.quatetix.device.svs.bean.RSAKeyStatus;
import com.quatetix.device.svs.bean.SM2KeyStatus;
import com.quatetix.device.svs.cmd.SVSCmd;

import java.util.logging.Logger;

public class SVSDevice implements ISVSCrypto {
	/**
	 * Device-side key type codes passed to SVSCmd.exportPublicKey; the caller's encryption/signing
	 * choice is mapped onto one of these per algorithm.
	 */
	static final int KEY_TYPE_RSA_SIGN = 0x11;
	static final int KEY_TYPE_RSA_ENC = 0x12;
	static final int KEY_TYPE_SM2_SIGN = 0x13;
	static final int KEY_TYPE_SM2_ENC = 0x14;

	/**
	 * Shared logger taken from GlobalData; every failure path logs here at severe level before
	 * throwing or returning false.
	 */
	public Logger logger = GlobalData.logger;

	public DeviceInfo getDeviceInfo() throws SVSException {
		// No HSMDevice instance is kept on the object, so each call builds and uses its own.
		HSMDevice crypto = new HSMDevice();
		try {
			return crypto.getDeviceInfo();
		} catch (CryptoException e) {
			logger.severe(e.getMessage());
			// The new exception carries only the message text; the original CryptoException is not
			// attached as its cause.
			throw new SVSException(e.getMessage());
		}
	}

	public byte[] generateRandom(int rand_len) throws SVSException {
		HSMDevice crypto = new HSMDevice();
		try {
			// rand_len is forwarded without any range check in this method.
			return crypto.generateRandom(rand_len);
		} catch (CryptoException e) {
			logger.severe(e.getMessage());
			throw new SVSException(e.getMessage());
		}
	}

	public RSArefKeyPair generateRSAKeyPair(int keysize) throws SVSException {
		HSMDevice crypto = new HSMDevice();
		try {
			return crypto.generateRSAKeyPair(keysize);
		} catch (CryptoException e) {
			logger.severe(e.getMessage());
			throw new SVSException(e.getMessage());
		}
	}

	public SM2refKeyPair generateSM2KeyPair(int keysize) throws SVSException {
		HSMDevice crypto = new HSMDevice();
		try {
			return crypto.generateSM2KeyPair(keysize);
		} catch (CryptoException e) {
			logger.severe(e.getMessage());
			throw new SVSException(e.getMessage());
		}
	}

	/**
	 * Checks keyType, maps it to a device code, fetches the raw public key bytes by label and
	 * picks a decoder from their length.
	 */
	public IRSArefPublicKey exportRSAPublicKey(String keyLabel, int keyType) throws SVSException {
		// 1: 加密密钥对, 2: 签名密钥对
		if (keyType != KEY_TYPE_ENC && keyType != KEY_TYPE_SIGN) {
			logger.severe("非法的密钥类型( " + keyType + " )");
			throw new SVSException("非法的密钥类型( " + keyType + " )");
		}
		// Starts from the signing code and switches only for KEY_TYPE_ENC, so KEY_TYPE_SIGN sends
		// 0x11 and KEY_TYPE_ENC sends 0x12.
		int type = KEY_TYPE_RSA_SIGN;
		if (keyType == KEY_TYPE_ENC) {
			type = KEY_TYPE_RSA_ENC;
		}
		try {
			// getBytes() encodes the label with the platform default charset; a null label raises
			// NullPointerException, which the CryptoException handler does not catch.
			byte[] pubKeyData = SVSCmd.exportPublicKey(keyLabel.getBytes(), type);
			IRSArefPublicKey refPublicKey = null;
			// The byte count decides the layout: exactly RSArefPublicKey.sizeof() bytes decodes as
			// RSArefPublicKey, and any other length, shorter or longer, goes to ExRSArefPublicKey.
			if (pubKeyData.length == RSArefPublicKey.sizeof()) {
				refPublicKey = new RSArefPublicKey();
			} else {
				refPublicKey = new ExRSArefPublicKey();
			}
			refPublicKey.decode(pubKeyData);
			return refPublicKey;
		} catch (CryptoException e) {
			logger.severe("导出( " + keyLabel + " )RSA" + toKpName(keyType) + "公钥错误: " + e.getMessage());
			throw new SVSException("导出( " + keyLabel + " )RSA" + toKpName(keyType) + "公钥错误: " + e.getMessage());
		}
	}

	public SM2refPublicKey exportSM2PublicKey(String keyLabel, int keyType) throws SVSException {
		// 1: 加密密钥对, 2: 签名密钥对
		if (keyType != KEY_TYPE_ENC && keyType != KEY_TYPE_SIGN) {
			logger.severe("非法的密钥类型( " + keyType + " )");
			throw new SVSException("非法的密钥类型( " + keyType + " )");
		}
		// Same mapping as the RSA export: KEY_TYPE_SIGN sends 0x13 and KEY_TYPE_ENC sends 0x14.
		int type = KEY_TYPE_SM2_SIGN;
		if (keyType == KEY_TYPE_ENC) {
			type = KEY_TYPE_SM2_ENC;
		}
		try {
			byte[] pubKeyData = SVSCmd.exportPublicKey(keyLabel.getBytes(), type);
			// Only one SM2 layout exists here, so the bytes are decoded without a length check.
			SM2refPublicKey refPublicKey = new SM2refPublicKey();
			refPublicKey.decode(pubKeyData);
			return refPublicKey;
		} catch (CryptoException e) {
			logger.severe("导出( " + keyLabel + " )RSA" + toKpName(keyType) + "公钥错误: " + e.getMessage());
			throw new SVSException("导出( " + keyLabel + " )RSA" + toKpName(keyType) + "公钥错误: " + e.getMessage());
		}
	}

	public RSAKeyStatus getRSAKeyStatus() throws SVSException {
		try {
			// The device returns an encoded status block that RSAKeyStatus.decode turns into
			// fields.
			byte[] output = SVSCmd.getRSAKeyStatus();
			RSAKeyStatus keyStatus = new RSAKeyStatus();
			keyStatus.decode(output);
			return keyStatus;
		} catch (CryptoException e) {
			logger.severe("获取RSA密钥状态错误: " + e.getMessage());
			throw new SVSException("获取RSA密钥状态错误: " + e.getMessage());
		}
	}

	public SM2KeyStatus getSM2KeyStatus() throws SVSException {
		try {
			byte[] output = SVSCmd.getSM2KeyStatus();
			SM2KeyStatus keyStatus = new SM2KeyStatus();
			keyStatus.decode(output);
			return keyStatus;
		} catch (CryptoException e) {
			logger.severe("获取SM2密钥状态错误: " + e.getMessage());
			throw new SVSException("获取SM2密钥状态错误: " + e.getMessage());
		}
	}

	public boolean verifyCertificate(byte[] userCert) throws SVSException {
		// A null certificate throws, while a device error returns false, so false means either a
		// rejected certificate or a failed call.
		if (userCert == null) {
			logger.severe("用户证书为空");
			throw new SVSException("用户证书为空");
		}
		try {
			boolean verify = SVSCmd.verifyCertificate(userCert);
			return verify;
		} catch (CryptoException e) {
			logger.severe("验证用户证书错误: " + e.getMessage());
			return false;
		}
	}

	public byte[] p1SignData(String keyLabel, int algoHash, int algoSign, byte[] data) throws SVSException {
		if (keyLabel == null) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		try {
			// Label-based signing: the key stays in the device and is chosen by label, so the
			// key-bytes argument is null and the caller supplies algoSign.
			byte[] output = SVSCmd.p1SignData(0, keyLabel.getBytes(), algoHash, algoSign, null, null, data);
			return output;
		} catch (CryptoException e) {
			logger.severe("P1签名错误: " + e.getMessage());
			throw new SVSException("P1签名错误: " + e.getMessage());
		}
	}

	public byte[] p1SignData(IRSArefPrivateKey refRSAPriKey, int algoHash, byte[] data) throws SVSException {
		if (refRSAPriKey == null) {
			logger.severe("RSA公钥为空");
			throw new SVSException("RSA公钥为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		// The key type fixes the signature algorithm, so the caller supplies only the hash
		// algorithm.
		int algoSign = SIGN_RSA;
		try {
			// The label is null here; the encoded private key travels in the fifth argument
			// instead.
			byte[] output = SVSCmd.p1SignData(0, null, algoHash, algoSign, refRSAPriKey.encode(), null, data);
			return output;
		} catch (CryptoException e) {
			logger.severe("RSA P1签名错误: " + e.getMessage());
			throw new SVSException("RSA P1签名错误: " + e.getMessage());
		}
	}

	public byte[] p1SignData(SM2refPrivateKey refSM2PriKey, int algoHash, byte[] data) throws SVSException {
		if (refSM2PriKey == null) {
			logger.severe("SM2公钥为空");
			throw new SVSException("SM2公钥为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		int algoSign = SIGN_SM2;
		try {
			byte[] output = SVSCmd.p1SignData(0, null, algoHash, algoSign, refSM2PriKey.encode(), null, data);
			return output;
		} catch (CryptoException e) {
			logger.severe("SM2 P1签名错误: " + e.getMessage());
			throw new SVSException("SM2 P1签名错误: " + e.getMessage());
		}
	}

	/**
	 * Certificate, data and signature must be non-null; algoHash and algoSign are forwarded
	 * unchecked.
	 */
	public boolean p1VerifySignedData(byte[] userCert, int algoHash, int algoSign, byte[] data, byte[] signedData) throws SVSException {
		if (userCert == null) {
			logger.severe("用户证书为空");
			throw new SVSException("用户证书为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		if (signedData == null) {
			logger.severe("签名值数据为空");
			throw new SVSException("签名值数据为空");
		}
		try {
			boolean verify = SVSCmd.p1VerifySignedData(algoHash, algoSign, userCert, null, data, signedData);
			return verify;
		} catch (CryptoException e) {
			logger.severe("SM2 P1验签错误: " + e.getMessage());
			// Device errors are logged and reported as a failed verification rather than thrown.
			return false;
		}
	}
	
	public byte[] p7SignData(String keyLabel, int algoHash, int algoSign, byte[] signerCert, byte[] data) throws SVSException {
		if (keyLabel == null) {
			logger.severe("密钥标签为空");
			throw new SVSException("密钥标签为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		try {
			// signerCert is not checked and may reach the device as null; only the label and the
			// data are validated.
			byte[] output = SVSCmd.p7SignData(0, keyLabel.getBytes(), algoHash, algoSign, signerCert, null, data);
			return output;
		} catch (CryptoException e) {
			logger.severe("P7签名错误: " + e.getMessage());
			throw new SVSException("P7签名错误: " + e.getMessage());
		}
	}

	public byte[] p7SignData(SM2refPrivateKey refSM2PriKey, int algoHash, byte[] signerCert, byte[] data) throws SVSException {
		if (refSM2PriKey == null) {
			logger.severe("SM2公钥为空");
			throw new SVSException("SM2公钥为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		int algoSign = SIGN_SM2;
		try {
			// In P7 calls the signer certificate is the fifth argument and the encoded private key
			// the sixth, the reverse of the P1 key-based calls.
			byte[] output = SVSCmd.p7SignData(0, null, algoHash, algoSign, signerCert, refSM2PriKey.encode(), data);
			return output;
		} catch (CryptoException e) {
			logger.severe("SM2 P7签名错误: " + e.getMessage());
			throw new SVSException("SM2 P7签名错误: " + e.getMessage());
		}
	}

	public byte[] p7SignData(IRSArefPrivateKey refRSAPriKey, int algoHash, byte[] signerCert, byte[] data) throws SVSException {
		if (refRSAPriKey == null) {
			logger.severe("RSA公钥为空");
			throw new SVSException("RSA公钥为空");
		}
		if (data == null) {
			logger.severe("签名数据为空");
			throw new SVSException("签名数据为空");
		}
		int algoSign = SIGN_RSA;
		try {
			// Same argument order as the SM2 overload, with SIGN_RSA as the algorithm and the RSA
			// key encoded by its own encode().
			byte[] output = SVSCmd.p7SignData(0, null, algoHash, algoSign, signerCert, refRSAPriKey.encode(), data);
			return output;
		} catch (CryptoException e) {
			logger.severe("RSA P7签名错误: " + e.getMessage());
			throw new SVSException("RSA P7签名错误: " + e.getMessage());
		}
	}

	/**
	 * Takes a single signed blob; no certificate or original data are passed separately.
	 */
	public boolean p7VerifySignedData(byte[] signedData) throws SVSException {
		if (signedData == null) {
			logger.severe("签名值数据为空");
			throw new SVSException("签名值数据为空");
		}
		try {
			boolean verify = SVSCmd.p7VerifySignedData(signedData);
			return verify;
		} catch (CryptoException e) {
			logger.severe("SM2 P7验签错误: " + e.getMessage());
			// Like the other verifiers, a device error yields false instead of an exception.
			return false;
		}
	}

	/**
	 * Any value other than KEY_TYPE_ENC is named as a signing key pair; the export methods reject
	 * other values before calling this, so only the two valid types reach it.
	 */
	private String toKpName(int keyType) {
		if (keyType == KEY_TYPE_ENC) {
			return "加密密钥对";
		} else {
			return "签名密钥对";
		}
	}

}
