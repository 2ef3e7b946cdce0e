package com.quatetix.device.sds;

import com.quatetix.device.crypto.CryptoException;

/**
 * 功能：    所提供的对称密码服务：SM1,SSF33,AES,3DES,SM4 
 */
public class SymmAlgo {

	/**
	 * Cipher block size in bytes; CTR mode uses 1 because it encrypts as a stream.
	 */
	private int blockLen;
	private int ivBlockLen;

	/**
	 * 对称加密算法构造函数：
	 * @param algId  算法标识     
	 * @throws CryptoException 不支持的算法类型
	 */
	public SymmAlgo(int algId) throws CryptoException {
		// 算法标识: 0x100 SM1, 0x200 SSF33, 0x400 AES, 0x800 3DES, 0x2000 SM4;
		// 模式: 0x01 ECB, 0x02 CBC, 0x04/0x08 OFB/CFB, 0x10 MAC, 0x20 CTR
		switch (algId) {
		// Each id is algorithm plus mode, for example 0x100 SM1 + 0x01 ECB = 257, and 0x2000 SM4 +
		// 0x20 CTR = 8224.
		case 257:
		case 258:
		case 260:
		case 264:
		case 272:

		case 513:
		case 514:
		case 516:
		case 520:
		case 528:

		// Only ECB and CBC are listed for AES; any other AES mode is rejected.
		case 1025:
		case 1026:

		case 8193:
		case 8194:
		case 8196:
		case 8200:
		case 8208:
			blockLen = 16;
			ivBlockLen = 16;
			break;

		case 2049:
		case 2050:
			blockLen = 8;
			ivBlockLen = 8;
			break;

		case 288:
		case 8224:
			blockLen = 1;
			ivBlockLen = 16;
			break;

		default:
			throw new CryptoException("crypto:不支持的算法类型( 0x"
					+ Integer.toHexString(algId) + " )");
		}
	}

	/**
	 * IV length here follows ivBlockLen, so a CTR id gives 16 bytes although blockLen is 1.
	 */
	protected byte[] newIV() {
		return new byte[ivBlockLen];
	}

	public int getBlockLen() {
		return blockLen;
	}

	public int getIvBlockLen() {
		return ivBlockLen;
	}

}
