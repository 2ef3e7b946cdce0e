/*
 * Gives the random number service as a new RandomIml on each call.
 */
package com.quatetix.device;

import com.quatetix.device.crypto.IRandom;
import com.quatetix.device.ext.RandomIml;

/**
 * 获取随机数服务.
 */
public class RandomFactory {

	public static IRandom getInstance() {
		return new RandomIml();
	}
}
