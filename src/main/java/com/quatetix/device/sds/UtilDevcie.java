/*
 * Maps symmetric algorithm identifiers to mode checks, IV buffers, IV presence checks and display
 * names. Their high bits select the cipher and their low bits the mode, as listed in the class
 * comment. For example, 0x2002 (8194) is SM4 in CBC mode. Identifiers outside a switch throw
 * CryptoException, except in toAlgoName, which returns "UNKNOWN".
 */
package com.quatetix.device.sds;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;

/**
 * 算法标识: 0x100 SM1, 0x200 SSF33, 0x400 AES, 0x800 3DES, 0x2000 SM4;
 * 模式: 0x01 ECB, 0x02 CBC, 0x04/0x08 OFB/CFB, 0x10 MAC, 0x20 CTR
 */
public abstract class UtilDevcie {
	/**
	 * 对称密码服务每次调用操作的最大数据块长度
	 */
	public static final int MAX_LENGTH = 8000;

	/**
	 * True only for ECB identifiers; CBC and CTR ones give false, while OFB, CFB and MAC
	 * identifiers such as 260 throw.
	 */
	protected boolean isECBMode(int algoType) throws CryptoException {
		switch (algoType) {
		case 257:
		case 513:

		case 1025:
		case 2049:
		case 8193:
			return true;

		case 258:
		case 288:
		case 514:

		case 1026:
		case 2050:

		case 8194:
		case 8224:
			return false;

		default:
			throw new CryptoException("不支持的算法类型( 0x"
					+ Integer.toHexString(algoType) + " )");
		}
	}

	/**
	 * Returns a zeroed buffer sized to the block: 8 bytes for 3DES CBC (2050) and 16 for the other
	 * CBC and CTR identifiers; ECB identifiers throw.
	 */
	protected byte[] newIV(int algoType) throws CryptoException {
		switch (algoType) {
		case 258:
		case 288:
		case 514:

		case 1026:
		case 8194:
		case 8224:
			return new byte[16];

		case 2050:
			return new byte[8];

		default:
			throw new CryptoException("不支持的算法类型( 0x"
					+ Integer.toHexString(algoType) + " )");
		}
	}

	/**
	 * ECB identifiers accept a null IV; every other supported mode rejects null with a message
	 * naming its mode.
	 */
	protected void checkAlgoAndIV(int algoType, byte[] iv)
			throws CryptoException {
		switch (algoType) {
		case 257:
		case 513:

		case 1025:
		case 2049:
		case 8193:
			break;

		case 258:
		case 514:

		case 1026:
		case 2050:
		case 8194:
			if (iv == null)
				throw new CryptoException("crypto:CBC反馈模式IV为空");
			break;
		case 260:
		case 264:
		case 516:
		case 520:

		case 8196:
		case 8200:
			if (iv == null)
				throw new CryptoException("crypto:OFB/CFB反馈模式IV为空");
			break;

		case 272:
		case 528:
		case 8208:
			if (iv == null)
				throw new CryptoException("crypto:MAC模式IV为空");
			break;

		case 288:
		case 8224:
			if (iv == null)
				throw new CryptoException("crypto:CTR反馈模式IV为空");
			break;

		default:
			throw new CryptoException("crypto:不支持的算法类型( 0x"
					+ Integer.toHexString(algoType) + " )");
		}
	}

	/**
	 * Only the ECB, CBC and the two CTR identifiers get a name; OFB, CFB and MAC ones such as 516
	 * fall through to "UNKNOWN".
	 */
	protected String toAlgoName(int algoType) {
		switch (algoType) {
		case 257:
		case 258:
		case 288:
			return "SM1";

		case 513:
		case 514:
			return "SSF33";

		case 1025:
		case 1026:
			return "AES";

		case 2049:
		case 2050:
			return "3DES";

		case 8193:
		case 8194:
		case 8224:
			return "SM4";

		default:
			return "UNKNOWN";
		}
	}

	/**
	 * Any value other than ISDSCrypto.KEY_TYPE_ENC, including an invalid one, is reported as a
	 * signature pair.
	 */
	protected String toKpName(int keyType) {
		if (keyType == ISDSCrypto.KEY_TYPE_ENC) {
			return "加密密钥对";
		} else {
			return "签名密钥对";
		}
	}

}
