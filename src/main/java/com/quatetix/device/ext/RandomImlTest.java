/*
 * Manual check of the IRandom round trip: generates a random and MAC for a fixed id, prints both,
 * then prints the verifyMac result, which is 1 when the MAC matches.
 */
package com.quatetix.device.ext;

import com.quatetix.device.RandomFactory;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.IRandom;
import com.quatetix.device.crypto.RandomException;
import com.quatetix.util.PrintUtil;

import java.io.UnsupportedEncodingException;

public class RandomImlTest {
	
	
public static void main(String[] args) throws CryptoException, UnsupportedEncodingException, RandomException {
		
		IRandom crypto = RandomFactory.getInstance();
		// These 32 ASCII characters give the 32 bytes that calculateMac requires.
		String id = "dcb89fe0939907765729382831478578";//加密密钥的身份标识，规定为32位字符串
		RandomResult result = crypto.genRandom(id.getBytes());
		System.out.println(result.getRandom());
		PrintUtil.printWithHex(result.getMac());
		System.out.println(crypto.verifyMac(id.getBytes(), result));
		
	}
}
