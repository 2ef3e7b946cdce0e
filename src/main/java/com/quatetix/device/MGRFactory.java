/*
 * Gives the local card's management service as a new CardManager on each call, passing on its
 * MgrException.
 */
package com.quatetix.device;

import com.quatetix.device.crypto.IMGRDevice;
import com.quatetix.device.crypto.MgrException;
import com.quatetix.device.mgr.CardManager;

/**
 * 获取本地密码卡的管理服务.
 */
public class MGRFactory {

	public static IMGRDevice getInstance() throws MgrException {
		return new CardManager();
	}
}
