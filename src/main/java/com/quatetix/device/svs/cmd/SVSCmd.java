/*
 * Sends signing, verification, public key export and key status commands to a remote device and
 * unpacks the replies. Each public method writes its arguments as 4-byte integers and
 * length-prefixed byte fields, wraps them with a command code in a Request and sends it over a new
 * NetCommunication. Any nonzero response error code becomes a CryptoException carrying the
 * response's error info. Methods that return bytes read a 4-byte length at the start of the
 * response data and return the bytes after it; verify methods return true or throw. Calls share no
 * state beyond the constant codes.
 */
package com.quatetix.device.svs.cmd;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.NetCommunication;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;

public class SVSCmd {

	/**
	 * Command codes sent in each Request to select the operation the device performs.
	 */
	static final int SWC_PKCS1_VERIFY_CERT = 0x10000000;
	static final int SWC_PKCS1_SIGN_DATA = 0x10000001;
	static final int SWC_PKCS1_VERIFY_SIGNED_DATA = 0x10000002;
	
	static final int SWC_PKCS7_DATA_ENCODE = 0x10000011;
	static final int SWC_PKCS7_DATA_DECODE = 0x10000012;
	static final int SWC_PKCS7_SIGN_DATA = 0x10000013;
	static final int SWC_PKCS7_VERIFY_SIGNED_DATA = 0x10000014;
	static final int SWC_PKCS7_ENVELOPED_ENCODE = 0x10000015;
	static final int SWC_PKCS7_ENVELOPED_DECODE = 0x10000016;
	static final int SWC_PKCS7_SIGNED_ENVELOPED_ENCODE = 0x10000017;
	static final int SWC_PKCS7_SIGNED_ENVELOPED_DECODE = 0x10000018;
	static final int SWC_PKCS7_DIGEST_ENCODE = 0x10000019;
	static final int SWC_PKCS7_DIGEST_DECODE = 0x1000001a;
	static final int SWC_PKCS7_ENCRYPTED_ENCODE = 0x1000001b;
	static final int SWC_PKCS7_ENCRYPTED_DECODE = 0x1000001c;
	
	static final int SWC_RAW_SIGN_ATIME = 0x10000021;
	static final int SWC_RAW_VERIFY_ATIME = 0x10000022;
	
	static final int SWC_GET_SVS_RSA_KEY_STATUS = 0x10000031;
	static final int SWC_GET_SVS_SM2_KEY_STATUS = 0x10000032;
	
	static final int SWC_EXP_PUB_KEY_BY_LABEL = 0x00040000;
	
	/**
	 * Thin wrapper over Bytes.subbytes that cuts the payload out of the response data.
	 */
	private static byte[] getBytes(byte[] bytesResponse, int offset, int length) {
		return Bytes.subbytes(bytesResponse, offset, length);
	}
	

	/**
	 * 根据标签获取密钥对中的公钥
	 * 
	 * @param keyLabel 密钥标签
	 * @param kpTypeCode  密钥类型
	 * @return 公钥
	 * @throws CryptoException
	 */
	public static byte[] exportPublicKey(byte[] keyLabel, int kpTypeCode)
			throws CryptoException {

		// The parameter block holds the key type, the label length and then the label bytes, so a
		// 5-byte label gives a 13-byte block.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(kpTypeCode));
			out.write(Bytes.int2bytes(keyLabel.length));
			out.write(keyLabel);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_EXP_PUB_KEY_BY_LABEL, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		// A nonzero code stops here, before any response data is parsed.
		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// The first 4 data bytes give the key length; for example, a length of 65 returns data
		// bytes 4 to 68.
		int outputLen = Bytes.bytes2int(response.getData());
		byte[] output = getBytes(response.getData(), 4, outputLen);
		return output;
	}
	
	
	/**
	 * 获取RSA密钥状态
	 * 
	 * @return RSA密钥状态表
	 * @throws CryptoException
	 */
	public static byte[] getRSAKeyStatus()
			throws CryptoException {

		// This command carries only its code and no parameter block.
		Request request = new Request(SWC_GET_SVS_RSA_KEY_STATUS);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// Here the length field counts its own 4 bytes, so 4 is subtracted; a field of 2804 yields
		// 2800 bytes, the size of the RSAKeyStatus layout.
		int outputLen = Bytes.bytes2int(response.getData()) - 4;
		byte[] output = getBytes(response.getData(), 4, outputLen);
		return output;
	}
	
	/**
	 * 获取SM2密钥状态
	 * 
	 * @return SM2密钥状态表
	 * @throws CryptoException
	 */
	public static byte[] getSM2KeyStatus()
			throws CryptoException {

		Request request = new Request(SWC_GET_SVS_SM2_KEY_STATUS);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// As with the RSA table, 4 is subtracted, so a field of 7004 yields 7000 bytes, the size
		// of the SM2KeyStatus layout.
		int outputLen = Bytes.bytes2int(response.getData()) - 4;
		byte[] output = getBytes(response.getData(), 4, outputLen);
		return output;
	}

	
	/**
	 * 验证证书PKCS#1数据
	 * 
	 * @param userCert 用户证书的公钥（ASN.1编码方式）
	 * @return true 验证成功（验证失败时抛出异常）
	 * @throws CryptoException
	 */
	public static boolean verifyCertificate(byte[] userCert)
			throws CryptoException {

		// The certificate is sent as a single length-prefixed field.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_PKCS1_VERIFY_CERT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// This line is reached only when the error code is zero, so a failed verification surfaces
		// as CryptoException and never as false.
		return true;
	}
	
	
	/**
	 * 签名原始数据
	 * 
	 * @param keyIndex
	 *            密钥索引（保留未使用)
	 * @param keyLabel
	 *            密钥标签
	 * @param algoHash
	 *            哈希算法
	 * @param algoSign
	 *            签名算法
	 * @param prikey
	 *            用户私钥
	 * @param userId
	 *            用户ID（国密算法填写）
	 * @param input
	 *            签名数据
	 * @return 签名数据
	 * @throws CryptoException
	 */
	public static byte[] p1SignData(int keyIndex, byte[] keyLabel, int algoHash,
			int algoSign, byte[] prikey, byte[] userId, byte[] input)
			throws CryptoException {

		// The fields are key index, label, hash algorithm, signature algorithm, private key, user
		// ID and input, with each byte field preceded by its 4-byte length. A 4-byte label, no
		// private key, a 16-byte user ID and 32 input bytes give an 80-byte block.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The caller's index is discarded, so the device always receives 0 in the first field.
			keyIndex = 0;
			out.write(Bytes.int2bytes(keyIndex));
			// A null optional field is written as length 0 with no bytes, which keeps the later
			// fields at their expected positions.
			if(keyLabel == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(keyLabel.length));
				out.write(keyLabel);
			}
			out.write(Bytes.int2bytes(algoHash));
			out.write(Bytes.int2bytes(algoSign));
			if(prikey == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(prikey.length));
				out.write(prikey);
			}
			if(userId == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(userId.length));
				out.write(userId);
			}
			out.write(Bytes.int2bytes(input.length));
			out.write(input);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_PKCS1_SIGN_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// The signature is the outputLen bytes after the leading length.
		int outputLen = Bytes.bytes2int(response.getData());
		byte[] output = getBytes(response.getData(), 4, outputLen);
		return output;
	}
	
	
	/**
	 * 验证签名数据PKCS#1数据
	 * 
	 * @param algoHash
	 *            哈希算法
	 * @param algoSign
	 *            签名算法
	 * @param userCert
	 *            用户证书的公钥（ASN.1编码方式）
	 * @param userId
	 *            用户ID（国密算法填写）
	 * @param data
	 *            原始的待签名数据
	 * @param signedData
	 *            已签名的数据
	 * @return true 验证成功（验证失败时抛出异常）
	 * @throws CryptoException
	 */
	public static boolean p1VerifySignedData(int algoHash, int algoSign, byte[] userCert,
			byte[] userId, byte[] data, byte[] signedData)
			throws CryptoException {

		// The fields are the hash and signature algorithm codes, then the certificate, user ID,
		// original data and signature, each length-prefixed; only userId has a null branch, which
		// sends length 0.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoHash));
			out.write(Bytes.int2bytes(algoSign));
			out.write(Bytes.int2bytes(userCert.length));
			out.write(userCert);
			if(userId == null) 
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(userId.length));
				out.write(userId);
			}
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_PKCS1_VERIFY_SIGNED_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		return true;
	}
	
	
	
	/**
	 * PKCS#7数据签名
	 * 
	 * @param keyIndex
	 * 			  密钥索引（保留未使用)
	 * @param keyLabel
	 *            密钥标签
	 * @param algoHash
	 *            哈希算法
	 * @param algoSign
	 *            签名算法
	 * @param signerCert
	 *            签名证书
	 * @param prikey
	 *            用户私钥
	 * @param input
	 *            签名数据
	 * @return 签名数据
	 * @throws CryptoException
	 */
	public static byte[] p7SignData(int keyIndex, byte[] keyLabel, int algoHash,
			int algoSign, byte[] signerCert, byte[] prikey, byte[] input)
			throws CryptoException {

		// This uses the same field scheme as p1SignData, except that the signer certificate
		// replaces the user ID and comes before the private key; keyIndex is again forced to 0.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			keyIndex = 0;
			out.write(Bytes.int2bytes(keyIndex));
			if(keyLabel == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(keyLabel.length));
				out.write(keyLabel);
			}
			out.write(Bytes.int2bytes(algoHash));
			out.write(Bytes.int2bytes(algoSign));
			// A null certificate or private key is sent as a zero length with no bytes.
			if(signerCert == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(signerCert.length));
				out.write(signerCert);
			}
			if(prikey == null)
				out.write(Bytes.int2bytes(0));
			else {
				out.write(Bytes.int2bytes(prikey.length));
				out.write(prikey);
			}
			out.write(Bytes.int2bytes(input.length));
			out.write(input);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_PKCS7_SIGN_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// Returns the outputLen bytes that follow the leading length of the response data.
		int outputLen = Bytes.bytes2int(response.getData());
		byte[] output = getBytes(response.getData(), 4, outputLen);
		return output;
	}
	
	
	
	/**
	 * PKCS#7签名数据验证
	 * 
	 * @param signedData
	 *            签名数据
	 * @return true 验证成功（验证失败时抛出异常）
	 * @throws CryptoException
	 */
	public static boolean p7VerifySignedData(byte[] signedData)
			throws CryptoException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The whole signed structure goes as one length-prefixed field, and nothing else is
			// sent.
			out.write(Bytes.int2bytes(signedData.length));
			out.write(signedData);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();

		Request request = new Request(SWC_PKCS7_VERIFY_SIGNED_DATA, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);

		if (response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}

		// Success is reported only by reaching this line, because any device error has already
		// thrown.
		return true;
	}
	
	
	
}
