/*
 * Gives the local card's crypto service as a new CardDevice on each call, passing on its
 * CryptoException.
 */
package com.quatetix.device;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.sds.CardDevice;

/**
 * 获取本地密码卡的密码服务.
 */
public class SDSFactory {

	public static ISDSCrypto getInstance() throws CryptoException {
		return new CardDevice();
	}
}
