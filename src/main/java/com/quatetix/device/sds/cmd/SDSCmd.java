/*
 * Builds binary request frames for a cryptographic device's commands and parses the replies. Most
 * public methods pack their arguments into a ByteArrayOutputStream as four-byte integers and
 * length-prefixed byte blocks, wrap them in a Request tagged with one of the SWC_ command codes,
 * send it through a new NetCommunication, and throw CryptoException when the Response carries a
 * nonzero error code. Most replies are read as a four-byte length followed by that many bytes,
 * which getBytes cuts out. Key-pair replies carry two such blocks back to back. The only state the
 * calls share is the static logger, so the methods need no set order of calls.
 */
package com.quatetix.device.sds.cmd;

import com.quatetix.device.bean.ByteKeyPair;
import com.quatetix.device.bean.ECDSArefPrivateKey;
import com.quatetix.device.bean.ECDSArefPublicKey;
import com.quatetix.device.bean.ECDSArefSignature;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.NetCommunication;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;
import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/**
 * All members are static, so callers use the class directly without creating instances. Each
 * command code puts its family in the upper 16 bits and numbers the commands in the lower 16 bits:
 * 0x0004 for key management, 0x0008 for asymmetric operations, 0x0010 for symmetric ciphers,
 * 0x0020 for hashing and 0x0040 for files.
 */
public class SDSCmd {
	// 设备管理指令
	static final int SWC_GET_DEVICE_INFO 			= 0x00020001;
	static final int SWC_GEN_RANDOM 				= 0x00020002;
	static final int SWC_GET_PRI_KEY_ACCESS 		= 0x00020003;
	static final int SWC_REL_PRI_KEY_ACCESS 		= 0x00020004;
	static final int SWC_GET_KEY_STATUS 			= 0x00020005;
	
	/**
	 * This code differs from the others in its family scheme: its lower 16 bits are zero and it
	 * sits in group 0x0001.
	 */
	static final int SWC_LOG_OUT 					= 0x00010000;
	
	/**
	 * The key-management family starts here. The low half counts up from 0x0001 to 0x0012 with no
	 * gaps, so a new command in this family takes the next free low value.
	 */
	static final int SWC_EXP_PUB_KEY 				= 0x00040001;
	static final int SWC_GEN_KEY_PAIR				= 0x00040002;
	static final int SWC_GEN_KEY_WITH_PUK 			= 0x00040003;
	static final int SWC_IMP_KEY_WITH_PRK 			= 0x00040004;
	static final int SWC_EXG_DIGIT_ENVELOP 			= 0x00040005;
	static final int SWC_GEN_AGMT_DATA 				= 0x00040006;
	static final int SWC_GEN_AGMT_KEY 				= 0x00040007;
	static final int SWC_GEN_AGMT_D_AND_K 			= 0x00040008;
	static final int SWC_IMPORT_KEY 				= 0x00040009;
	static final int SWC_DESTROY_KEY 				= 0x0004000A;
	static final int SWC_GEN_KEY_WITH_KEK 			= 0x0004000B;
	static final int SWC_IMP_KEY_WITH_KEK 			= 0x0004000C;
	static final int SWC_GET_KEY_HANDLE 			= 0x0004000D;
	static final int SWC_GEN_INT_KEY_PAIR 			= 0x0004000E;
	static final int SWC_IMP_KEY_PAIR 				= 0x0004000F;
	static final int SWC_SET_SK_PWD 				= 0x00040010;
	static final int SWC_GEN_KEK 					= 0x00040011;
	static final int SWC_IMP_KEK 					= 0x00040012;
	
	/**
	 * Asymmetric operations. SM2 and ECDSA each have their own sign and verify codes, and the
	 * methods below choose one by algorithm, not by key type.
	 */
	static final int SWC_RSA_PUB_KEY_OPT 			= 0x00080001;
	static final int SWC_RSA_PRI_KEY_OPT 			= 0x00080002;
	static final int SWC_ECC_SIGN 					= 0x00080003;
	static final int SWC_ECC_VERIFY 				= 0x00080004;
	static final int SWC_ECC_ENCRYPT 				= 0x00080005;
	static final int SWC_ECC_DECRYPT 				= 0x00080006;
	static final int SWC_ECDSA_SIGN 				= 0x00080007;
	static final int SWC_ECDSA_VERIFY 				= 0x00080008;
	static final int SWC_ECC_DECRYPT_EX				= 0x00080009;
	
	/**
	 * Symmetric cipher codes are shared by all algorithms. The algorithm itself travels as the
	 * first integer of the parameter block.
	 */
	static final int SWC_SYMM_ENCRYPT 				= 0x00100001;
	static final int SWC_SYMM_DECRYPT 				= 0x00100002;
	
	static final int SWC_HASH_INIT 					= 0x00200001;
	static final int SWC_HASH_UPDATE 				= 0x00200002;
	static final int SWC_HASH_FINAL 				= 0x00200003;
	static final int SWC_HASH_SIGNAL 				= 0x00200004;
	
	/**
	 * File commands on device storage, used by the hsm*File methods. All of them carry the file
	 * name as a length-prefixed, zero-terminated byte string.
	 */
	static final int SWC_CREATE_FILE				= 0x00400001;
	static final int SWC_READ_FILE					= 0x00400002;
	static final int SWC_WRITE_FILE					= 0x00400003;
	static final int SWC_DELETE_FILE				= 0x00400004;
	
	
	/**
	 * This logger is shared with the rest of the program through GlobalData. Each method writes
	 * one info line when it is entered, before any I/O.
	 */
	static Logger logger = GlobalData.logger;
	/**
	 * Asks for device information with an empty parameter block. This is the only command method
	 * that catches every exception from building or sending the request and rethrows it as
	 * CryptoException. Its error message shows the device code in hex instead of the response's
	 * error text.
	 */
	public static byte[] getDeviceInfo()throws CryptoException{
		logger.info("SDSCmd:getDeviceInfo()......  ");
		Request request = new Request(SWC_GET_DEVICE_INFO);
		Response response = null;
		try {
			NetCommunication net = new NetCommunication();
			response = net.socketCommunication(request);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
		if(response.getErrorCode() != 0) {
			throw new CryptoException("获取设备信息错误: 0x"+Integer.toHexString(response.getErrorCode()));
		}
		// Bytes 0 to 3 of the reply give the length of the info block that follows. For example, a
		// stored length of 40 makes getBytes return bytes 4 through 43.
		int infoLen = Bytes.bytes2int(response.getData());
		byte [] info = getBytes(response.getData(), 4, infoLen);
		
		return info;
	}
	/**
	 * Sends the requested random length as the only integer in the parameter block. The size of
	 * the returned array comes from the length prefix in the reply, not from the argument, so
	 * callers that need exactly length bytes should compare the two.
	 */
	public static byte[] generateRandom(final int length)throws CryptoException{
		logger.info("SDSCmd:generateRandom(int length)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The try block is there because OutputStream.write(byte[]) declares IOException, even
		// though the target here is an in-memory stream.
		try {
			out.write(Bytes.int2bytes(length));
		} catch (Exception e) {
		}
		// toByteArray takes everything written so far. Only what was written before any exception
		// inside the try block gets sent.
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_GEN_RANDOM,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		int rndLen = Bytes.bytes2int(response.getData());
		byte [] rnd = getBytes(response.getData(), 4, rndLen);
		return rnd;
	}
	/**
	 * The parameter order is key index, then key-pair type code. The reply's public-key block
	 * comes back still encoded, and decoding it into a key structure is left to the caller.
	 */
	public static byte[] exportPublicKey(int keyIndex, int kpTypeCode) throws CryptoException{
		logger.info("SDSCmd:exportPublicKey(int keyIndex, int kpTypeCode)...... keyIndex= "+keyIndex+" kpTypeCode="+kpTypeCode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(kpTypeCode));
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_EXP_PUB_KEY,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		int pubKeyLen = Bytes.bytes2int(response.getData());
		byte[] pubKeyData = getBytes(response.getData(),4,pubKeyLen);
		logger.info("SDSCmd:return--exportPublicKey(int keyIndex, int kpTypeCode)...... keyIndex= "+keyIndex+" kpTypeCode="+kpTypeCode);
		return pubKeyData;
	}
	/**
	 * Here the type code comes before the bit length, which is the reverse of the order in
	 * exportPublicKey. Both halves of the new pair come back to the host as raw encoded bytes.
	 */
	public static ByteKeyPair generateKeyPair(int keyBits, int kpTypeCode) throws CryptoException{
		logger.info("SDSCmd:generateKeyPair(int keyBits, int kpTypeCode)......  keyBits="+keyBits+" kpTypeCode="+kpTypeCode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(kpTypeCode));
			out.write(Bytes.int2bytes(keyBits));
		} catch (Exception e) {
		}
		
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_GEN_KEY_PAIR,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// The reply layout is [pubLen][pub][priLen][pri]. For example, with pubLen 132 the public
		// key occupies bytes 4 to 135, priLen is read at offset 136, and the private key starts at
		// offset 140.
		int pubKeyLen = Bytes.bytes2int(response.getData());
		byte[] pubKeyData = getBytes(response.getData(),4,pubKeyLen); 
		int priKeyLen = Bytes.bytes2int(response.getData(), 4+pubKeyLen);
		byte[] priKeyData = getBytes(response.getData(),4+pubKeyLen+4,priKeyLen);
		
		return new ByteKeyPair(pubKeyData,priKeyData);
	}
	
	/**
	 * Sends type, bit length and target index in that order, so the device generates and keeps the
	 * pair under keyIndex. The reply data is not read. Success is shown only by the absence of an
	 * exception, and the result is then always 0.
	 */
	public static int generateInternalKeyPair(int keyIndex, int keyBits, int kpTypeCode) throws CryptoException{
		logger.info("SDSCmd:generateInternalKeyPair(int keyIndex, int keyBits, int kpTypeCode)...... keyIndex "
				+ " keyBits="+keyBits+" kpTypeCode="+kpTypeCode);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(kpTypeCode));
			out.write(Bytes.int2bytes(keyBits));
			out.write(Bytes.int2bytes(keyIndex));
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_GEN_INT_KEY_PAIR,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		
		return 0;
	}
	
	/**
	 * Parameter layout: [keyIndex][keyUsage][0][keyLen][key bytes][dataLen][data]. The third slot
	 * is always zero here. The same slot carries HashFlag in sm2Decrypt_Ex.
	 */
	public static byte[] rsaPublicKeyOperation(int keyIndex, int keyUsage, 
			IRSArefPublicKey publicKey, byte[] dataInput) throws CryptoException{
		logger.info("SDSCmd:rsaPublicKeyOperation(int keyIndex, int keyUsage, IRSArefPublicKey publicKey, byte[] dataInput)......"
				+ " keyIndex="+keyIndex);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			// A null key is sent as length zero followed by no key bytes. The device then has only
			// keyIndex and keyUsage to go on.
			if(publicKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(publicKey.size()));
				out.write(publicKey.encode());
			}
			// dataInput is sent exactly as given. Any padding or formatting of the RSA input must
			// be done before this call.
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_RSA_PUB_KEY_OPT,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			// The device error code goes into the message in hex, for example 0x1000001, and the
			// response's error text is left out.
			throw new CryptoException("RSA公钥运算: 0x"+Integer.toHexString(response.getErrorCode()));
		}
		int dataLen = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLen);
		
		return dataOutput;
	}
	
	/**
	 * Uses the same frame layout as rsaPublicKeyOperation, with the private-key structure in the
	 * key slot and the SWC_RSA_PRI_KEY_OPT code.
	 */
	public static byte[] rsaPrivateKeyOperation(int keyIndex, 
			int keyUsage,IRSArefPrivateKey privateKey, byte[] input) throws CryptoException{
		logger.info("SDSCmd:rsaPrivateKeyOperation(int keyIndex, int keyUsage, "
				+ "IRSArefPrivateKey privateKey, byte[] input)...... "
				+ " keyIndex="+keyIndex+"  keyUsage="+keyUsage);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(privateKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(input.length));
			out.write(input);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_RSA_PRI_KEY_OPT, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("RSA公钥运算: 0x"+Integer.toHexString(response.getErrorCode()));
		}
		int dataLen = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLen);
		
		return dataOutput;
	}
	
	/**
	 * Uses the same layout as the RSA operations, with an SM2 public key and the SWC_ECC_ENCRYPT
	 * code. The reply block is decoded into an SM2refCipher, not returned as raw bytes.
	 */
	public static SM2refCipher sm2Encrypt(int keyUsage, int keyIndex, 
			SM2refPublicKey publicKey, byte[] dataInput) throws CryptoException{
		logger.info("SDSCmd:sm2Encrypt(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] dataInput)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(publicKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(publicKey.size()));
				out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_ENCRYPT,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("SM2加密运算: "+response.getErrorInfo());
		}
		int dataLen = Bytes.bytes2int(response.getData());
		SM2refCipher refCipher = new SM2refCipher();
		byte [] bytes = getBytes(response.getData(), 4, dataLen);
		refCipher.decode(bytes);
		// The decoded cipher's C length must equal the plaintext length. For example, a 32-byte
		// input requires getCLength() to be 32. A mismatch raises an unchecked RuntimeException,
		// not CryptoException, so callers catching only CryptoException will not see it.
		if(refCipher.getCLength() != dataInput.length) {
			throw new RuntimeException();
		}
		return refCipher;
	}
	
	/**
	 * The cipher structure is sent as its size() followed by encode(). The plaintext comes back as
	 * a plain length-prefixed block, so this is the inverse of sm2Encrypt's wire format.
	 */
	public static byte[] sm2Decrypt(int keyUsage, int keyIndex, 
			SM2refPrivateKey privateKey, SM2refCipher cipher) throws CryptoException{
		logger.info("SDSCmd:sm2Decrypt(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(privateKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(cipher.size()));
			out.write(cipher.encode());
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_DECRYPT,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("SM2解密运算: "+response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		
		return dataOutput;
	}
	
	/**
	 * Extends sm2Decrypt's frame in two ways. HashFlag takes the slot that the other asymmetric
	 * methods fill with zero, and two optional strings are added after the cipher. The command
	 * code is SWC_ECC_DECRYPT_EX, not SWC_ECC_DECRYPT.
	 */
	public static byte[] sm2Decrypt_Ex(int keyUsage, int keyIndex, 
			SM2refPrivateKey privateKey, SM2refCipher cipher, int HashFlag,
			String  prefix, String suffix) throws CryptoException{
		logger.info("SDSCmd:sm2Decrypt_Ex(int keyUsage, int keyIndex, SM2refPrivateKey privateKey, SM2refCipher cipher)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(HashFlag));
			if(privateKey == null) {
				out.write(Bytes.int2bytes(0));
			}
			else{
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(cipher.size()));
			out.write(cipher.encode());
			
			// A null prefix or suffix is sent as a zero length with no bytes.
			if(prefix == null){
				out.write(Bytes.int2bytes(0));
			}else{
				// The length field counts encoded bytes in the platform default charset, not
				// characters. For example, the prefix "ab" is sent as the integer 2 followed by
				// two bytes, but a string with multibyte characters sends more bytes than its
				// length().
				out.write(Bytes.int2bytes(prefix.getBytes().length));
				out.write(prefix.getBytes());
			}
			if(suffix == null){
				out.write(Bytes.int2bytes(0));
			}else{
				out.write(Bytes.int2bytes(suffix.getBytes().length));
				out.write(suffix.getBytes());
			}
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_DECRYPT_EX, param);
		
		
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("SM2:SWC_ECC_DECRYPT_EX解密运算: "+response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		
		return dataOutput;
	}
	
	/**
	 * The hash is sent as given, with its own length prefix. Hashing the message first is the
	 * caller's job. The returned block is decoded into an SM2refSignature through decode.
	 */
	public static SM2refSignature sm2Sign(int keyUsage, int keyIndex, 
			SM2refPrivateKey privateKey, byte[] hash) throws CryptoException{
		logger.info("SDSCmd:sm2Sign(int keyUsage, int keyIndex,\tSM2refPrivateKey privateKey, byte[] hash)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(privateKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_SIGN,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("SM2签名运算: "+response.getErrorInfo());
		}
		int dataLen = Bytes.bytes2int(response.getData());
		byte[] data = getBytes(response.getData(), 4, dataLen);
		
		SM2refSignature sigData = new SM2refSignature();
		sigData.decode(data);
		
		return sigData;
	}
	
	/**
	 * The signature is appended after the hash as size() followed by encode(). A failed check
	 * arrives as a nonzero error code and is thrown as CryptoException, so this method returns
	 * true or throws and never returns false.
	 */
	public static boolean sm2Verify(int keyUsage, int keyIndex, SM2refPublicKey publicKey, 
			byte[] hash, SM2refSignature sigData) throws CryptoException{
		logger.info("SDSCmd:sm2Verify(int keyUsage, int keyIndex, SM2refPublicKey publicKey, byte[] hash, "
				+ "SM2refSignature sigData)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(publicKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(publicKey.size()));
				out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);
			out.write(Bytes.int2bytes(sigData.size()));
			out.write(sigData.encode());
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECC_VERIFY,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("SM2验签运算: "+response.getErrorInfo());
		}
		return true;
	}
	
	/**
	 * Parameter layout: [algoType][keyType][keyIndex][keyLen][key][ivLen][iv][dataLen][data].
	 * keyIndex is sent even when an external key is given. A null iv is sent as length zero, which
	 * modes that need no IV rely on.
	 */
	public static byte[] encrypt(int algoType, int keyIndex, byte[] key, 
				byte[] iv, byte[] dataInput) throws CryptoException{
		logger.info("SDSCmd:encrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput)......  ");
		int type = GlobalData.KEY_TYPE_EXTERNAL_KEY;//外部密钥
		if( key == null ){//如果密钥为空
			type = GlobalData.KEY_TYPE_KEK;//类型为 KEK
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(type));
			out.write(Bytes.int2bytes(keyIndex));
			if(key == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(key.length));
				out.write(key);
			}
			if(iv == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			}
			
			// The data length is sent as is, with no padding added. Block alignment is up to the
			// caller or the device.
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_ENCRYPT,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("对称加密运算: "+response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
	
	/**
	 * Mirrors encrypt field for field, including the choice between KEK and external key when key
	 * is null. Only the command code differs, so the two methods must stay in step if the frame
	 * changes.
	 */
	public static byte[] decrypt(int algoType, int keyIndex, byte[] key, 
			byte[] iv, byte[] dataInput) throws CryptoException{
		logger.info("SDSCmd:decrypt(int algoType, int keyIndex, byte[] key, byte[] iv, byte[] dataInput)......  ");
		int type = GlobalData.KEY_TYPE_EXTERNAL_KEY;//外部密钥
		if( key == null ){//如果密钥为空
			type = GlobalData.KEY_TYPE_KEK;//类型为 KEK
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(type));
			out.write(Bytes.int2bytes(keyIndex));
			if(key == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(key.length));
				out.write(key);
			}
			if(iv == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(iv.length));
				out.write(iv);
			}
			
			out.write(Bytes.int2bytes(dataInput.length));
			out.write(dataInput);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_SYMM_DECRYPT,param);
		
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("对称解密运算: "+response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
	
	/**
	 * The wire order is algoType, keysize, keyIndex. This differs from the parameter order of the
	 * method itself, where keyIndex comes before keysize. Both keys are sent as length-prefixed
	 * raw blocks, and the reply data is not read.
	 */
	public static void importKeyPair(int algoType, int keyIndex, int keysize, byte[] pubkey, byte[] prikey)throws CryptoException{
		logger.info("SDSCmd:importKeyPair(int algoType, int keyIndex, int keysize, byte[] pubkey, byte[] prikey)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(algoType));
			out.write(Bytes.int2bytes(keysize));
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(pubkey.length));
			out.write(pubkey);
			out.write(Bytes.int2bytes(prikey.length));
			out.write(prikey);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_IMP_KEY_PAIR,param);
		
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
	}
	
	/**
	 * The parameter is the bare four-byte key type, with no stream needed. The reply is a count
	 * followed by one four-byte status per slot.
	 */
	public static int[] getKeyStatus(int keyType)throws CryptoException{
		logger.info("SDSCmd:getKeyStatus(int keyType) ......  ");
		byte[] reqParams = Bytes.int2bytes(keyType);
		Request request = new Request(SWC_GET_KEY_STATUS,reqParams);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		// bstatus is a scratch buffer that is overwritten with the next four bytes on each loop
		// pass before being decoded.
		byte bstatus[] = new byte[4];
		int status[];
		int index = 0;
		byte[] buffer = response.getData();
			
		int len = buffer.length;
		// The array size comes from the count prefix, but the loop bound comes from the buffer
		// length, so the reply must be exactly 4 + 4 × count bytes. For example, count 2 with a
		// 12-byte buffer decodes offsets 4 and 8 into status[0] and status[1].
		int statusLen = Bytes.bytes2int(buffer);
		status = new int[statusLen];
			
		for (int i = 4 ; i< len; i+=4) {
			for (int j = i, n = 0; j < i+4; j++, n++) {
				bstatus[n] = buffer[j];
			}
			status[index] = Bytes.bytes2int(bstatus);
			index++;
		}
		return status;
	}
	
	// 截取 从offsite 开始 长度为 length 的数组
	private static byte[] getBytes( byte[] bytesResponse ,int offset,int length ){
		// Delegates to Bytes.subbytes. The reply parsers call it with offset 4 to skip a length
		// prefix. Key-pair parsing uses larger offsets to reach the second block.
		return Bytes.subbytes(bytesResponse, offset, length);
	}

	/**
	 * Sends [keyIndex][keyLen][key] under SWC_IMP_KEK, storing the key encryption key at keyIndex.
	 * The encrypt and decrypt methods use it when called with a null key. Success is shown only by
	 * the absence of an exception.
	 */
	public static void inputKEK(final int keyIndex, final byte[] key) throws CryptoException {
		logger.info("SDSCmd:inputKEK(int keyIndex,byte[] key) ......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(key.length));
			out.write(key);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_IMP_KEK,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
	}
	
	/**
	 * Sends flag, keyIndex and keyBits, then the encodings of the four SM2 key structures. Unlike
	 * the other methods, these structures carry no size prefix, so the device relies on the fixed
	 * length of each encoding. The two identities follow, each with a length prefix. The agreement
	 * output comes back as one length-prefixed block.
	 */
	public static byte [] keyAgreement_SM2(int flag, int keyIndex,
			SM2refPublicKey ownTmpPubKey, SM2refPrivateKey ownTmpPriKey,
			SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey, int keyBits, byte[] ownId, byte[] opId) throws CryptoException {
		logger.info("SDSCmd:keyAgreement_SM2(int flag, int keyIndex, SM2refPublicKey ownTmpPubKey, " +
				"SM2refPrivateKey ownTmpPriKey,SM2refPublicKey opPubKey, SM2refPublicKey opTmpPubKey," +
				" int keyBits, byte[] ownId, byte[] opId)......  ");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(flag));
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyBits));
			out.write(ownTmpPubKey.encode());
			out.write(ownTmpPriKey.encode());
			out.write(opPubKey.encode());
			out.write(opTmpPubKey.encode());
			out.write(Bytes.int2bytes(ownId.length));
			out.write(ownId);
			out.write(Bytes.int2bytes(opId.length));
			out.write(opId);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_GEN_AGMT_DATA,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		int dataLength = Bytes.bytes2int(response.getData());
		byte[] dataOutput = getBytes(response.getData(), 4, dataLength);
		return dataOutput;
	}
	
	/**
	 * This overload rejects any type code other than the one named in the comment below. It does
	 * so before any bytes are built or sent, so nothing reaches the device on a rejected call.
	 */
	public static ByteKeyPair generateKeyPair(int keyBits, int kpTypeCode,int curetype)throws CryptoException {
		logger.info("SDSCmd:generateKeyPair(int keyBits, int kpTypeCode, int curetype)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x00080000: SGD_ECDSA
		if (kpTypeCode != 0x00080000){
			throw new CryptoException("only support SGD_ECDSA");
		}
		try {
			out.write(Bytes.int2bytes(kpTypeCode));
			out.write(Bytes.int2bytes(keyBits));
			// The curve type is sent as a third integer after the type and bit length. The reply
			// uses the same two-block layout as the two-argument generateKeyPair and is parsed the
			// same way.
			out.write(Bytes.int2bytes(curetype));
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_GEN_KEY_PAIR,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException(response.getErrorInfo());
		}
		int pubKeyLen = Bytes.bytes2int(response.getData());
		byte[] pubKeyData = getBytes(response.getData(),4,pubKeyLen); 
		int priKeyLen = Bytes.bytes2int(response.getData(), 4+pubKeyLen);
		byte[] priKeyData = getBytes(response.getData(),4+pubKeyLen+4,priKeyLen);
		
		return new ByteKeyPair(pubKeyData,priKeyData);
	}
	
	/**
	 * Uses the same frame as sm2Sign, with an ECDSA private key and the SWC_ECDSA_SIGN code. The
	 * reply is decoded into an ECDSArefSignature.
	 */
	public static ECDSArefSignature ecdsaSign(int keyUsage, int keyIndex, 
			ECDSArefPrivateKey privateKey, byte[] hash) throws CryptoException{
		logger.info("SDSCmd:ecdsaSign(int keyUsage, int keyIndex,\tSM2refPrivateKey privateKey, byte[] hash)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(privateKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(privateKey.size()));
				out.write(privateKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECDSA_SIGN,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("ECDSA Sign: "+response.getErrorInfo());
		}
		int dataLen = Bytes.bytes2int(response.getData());
		byte[] data = getBytes(response.getData(), 4, dataLen);
		
		ECDSArefSignature sigData = new ECDSArefSignature();
		sigData.decode(data);
		
		return sigData;
	}
	
	/**
	 * Uses the same frame as sm2Verify with the ECDSA structures and code. Like that method, it
	 * reports a failed check only by throwing, never by returning false.
	 */
	public static boolean ecdsaVerify(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, 
			byte[] hash, ECDSArefSignature sigData) throws CryptoException{
		logger.info("SDSCmd:ecdsaVerify(int keyUsage, int keyIndex, ECDSArefPublicKey publicKey, byte[] hash, "
				+ "ECDSArefSignature sigData)......  ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(keyIndex));
			out.write(Bytes.int2bytes(keyUsage));
			out.write(Bytes.int2bytes(0));
			if(publicKey == null)
				out.write(Bytes.int2bytes(0));
			else{
				out.write(Bytes.int2bytes(publicKey.size()));
				out.write(publicKey.encode());
			}
			out.write(Bytes.int2bytes(hash.length));
			out.write(hash);
			out.write(Bytes.int2bytes(sigData.size()));
			out.write(sigData.encode());
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_ECDSA_VERIFY,param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("ECDSA Verify: "+response.getErrorInfo());
		}
		return true;
	}
	
	
	public static int hsmCreateFile(String fileName, int  maxLength) throws CryptoException{
		logger.info("SDSCmd:hsmCreateFile(String  fileName, int  maxLength)......");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 128 limit counts characters with String.length(), but the bytes actually sent come
		// from getBytes(). A name of 128 multibyte characters therefore passes this check and
		// sends more than 128 bytes.
		if(fileName.length() > 128){
			throw new CryptoException("hsmCreateFile, Error:fileName too lang, length= "+fileName.length());
		}
		try {
			// Frame: [maxLength][0][nameLen+1][name bytes][0]. For example, the name "keys.dat"
			// gives a length field of 9, then its 8 bytes, then a zero terminator.
			out.write(Bytes.int2bytes(maxLength));
			out.write(Bytes.int2bytes(0));
			out.write(Bytes.int2bytes(fileName.getBytes().length+1));
			out.write(fileName.getBytes());
			// write(int) writes a single byte, so this adds the one zero byte that the +1 in the
			// length field accounts for.
			out.write(0);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_CREATE_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("hsmCreateFile, ErrorCode:"+response.getErrorInfo());
		}
		return 0;
	}

	/**
	 * Frame: [startPosition][readLength][nameLen+1][name][0]. The name is encoded and
	 * zero-terminated the same way as in hsmCreateFile.
	 */
	public static byte[] hsmReadFile(String fileName,int startPosition, int  readLength) throws CryptoException{
		logger.info("SDSCmd:hsmReadFile(String  fileName, int startPosition, int  readLength)......");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(fileName.length() > 128){
			throw new CryptoException("hsmReadFile, Error:fileName too lang, length= "+fileName.length());
		}
		try {
			out.write(Bytes.int2bytes(startPosition));
			out.write(Bytes.int2bytes(readLength));	
			out.write(Bytes.int2bytes(fileName.getBytes().length+1));
			out.write(fileName.getBytes());
			out.write(0);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_READ_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("hsmReadFile, ErrorCode:"+response.getErrorInfo());
		}
		int dataLen = Bytes.bytes2int(response.getData());
		// An empty read returns null, not an empty array, so callers must check for null before
		// using the result.
		if(dataLen == 0){
			return null;
		}
		byte[] data = getBytes(response.getData(), 4, dataLen);
		return data;
	}
	
	/**
	 * Here the name comes before the data, after startPosition, so the frame is
	 * [start][nameLen+1][name][0][dataLen][data]. This differs from hsmReadFile, where both
	 * integers come before the name.
	 */
	public static int hsmWriteFile(String fileName,int startPosition, byte[] data) throws CryptoException{
		logger.info("SDSCmd:hsmWriteFile(String  fileName, int startPosition, byte[] data)......");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(fileName.length() > 128){
			throw new CryptoException("hsmWriteFile, Error:fileName too lang, length= "+fileName.length());
		}
		try {
			out.write(Bytes.int2bytes(startPosition));
			out.write(Bytes.int2bytes(fileName.getBytes().length+1));
			out.write(fileName.getBytes());
			out.write(0);
			out.write(Bytes.int2bytes(data.length));
			out.write(data);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_WRITE_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("hsmWriteFile, ErrorCode:"+response.getErrorInfo());
		}
		return 0;
	}
	
	/**
	 * The frame holds only the zero-terminated, length-prefixed name. Success is shown only by the
	 * absence of an exception, after which the method returns 0.
	 */
	public static int hsmDeleteFile(String  fileName) throws CryptoException{
		logger.info("SDSCmd:hsmDeleteFile(String  fileName)......");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(fileName.length() > 128){
			throw new CryptoException("hsmDeleteFile, Error:fileName too lang, length= "+fileName.length());
		}
		try {
			out.write(Bytes.int2bytes(fileName.getBytes().length+1));
			out.write(fileName.getBytes());
			out.write(0);
		} catch (Exception e) {
		}
		byte[] param = out.toByteArray();
		Request request = new Request(SWC_DELETE_FILE, param);
		NetCommunication net = new NetCommunication();
		Response response = net.socketCommunication(request);
		if(response.getErrorCode() != 0) {
			throw new CryptoException("hsmDeleteFile, ErrorCode:"+response.getErrorInfo());
		}
		return 0;
	}
	
	/**
	 * Creates a Throwable only to capture the current call stack. It prints each frame's class,
	 * file, source line and method, tab-separated, to standard output, with a dashed rule after
	 * each frame. The first frame printed is this method itself.
	 */
	public static void  printCallStatck(){
		Throwable ex = new Throwable();
		StackTraceElement[] stackElements = ex.getStackTrace();
		if(stackElements != null)
		{ 
			for(int i = 0;i<stackElements.length;i++)
			{
				System.out.print(stackElements[i].getClassName()+"\t");
				System.out.print(stackElements[i].getFileName()+"\t");
				System.out.print(stackElements[i].getLineNumber()+"\t");
				System.out.println(stackElements[i].getMethodName());
				System.out.println("-----------------------------------");
			}
		}
	}
}
