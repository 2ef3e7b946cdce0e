package com.quatetix.device.crypto;

import com.quatetix.device.ext.RandomResult;

/**
 * Random source; the MAC-based pair lets a caller check later that a random result came from the
 * device.
 */
public interface IRandom {

	/**
	 * 生成指定字节长度的随机数
	 * 
	 * @param length 字节长度
	 */
	public byte[] getRadomByteArray(int length, String algorithm) throws CryptoException;

	/**
	 * 生成指定字节长度的随机数
	 * 
	 * @param length 字节长度
	 */
	public String getRadomNumber(int length, String algorithm) throws CryptoException;

	/**
	 * 使用加密机生成随机数
	 * 
	 * @param mac 生成的随机数的MAC
	 */
	public RandomResult genRandom(byte[] mac) throws CryptoException, RandomException;

	/**
	 * 验证指定随机数的MAC值
	 * 
	 * @param mac 随机数的MAC
	 * @param r   指定的随机数结果
	 */
	public int verifyMac(byte[] mac, RandomResult r) throws CryptoException, RandomException;
}
