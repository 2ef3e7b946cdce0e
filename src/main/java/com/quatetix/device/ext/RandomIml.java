/*
 * Produces random digit strings from the device's random generator and binds each one to a 32-byte
 * id through a MAC that the device computes. getRadomNumber builds on getRadomByteArray. Both
 * genRandom and verifyMac go through calculateMac. A result therefore verifies only when the same
 * id and digit string produce the same device encryption output.
 */
package com.quatetix.device.ext;

import com.quatetix.device.SDSFactory;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.crypto.IRandom;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.crypto.RandomException;

import java.security.MessageDigest;

public class RandomIml implements IRandom {

	/**
	 * Asks the device returned by SDSFactory for length random bytes; iwOid is not used here.
	 */
	public byte[] getRadomByteArray(int length ,String iwOid) throws CryptoException {
		
		ISDSCrypto crypto = SDSFactory.getInstance();
		
		byte[] random = crypto.generateRandom(length);
		
		return random;
	}

	public String getRadomNumber(int length ,String iwOid) throws CryptoException {
		
		byte[] random = this.getRadomByteArray(length, iwOid);
		
		StringBuffer buf = new StringBuffer();
		
		for(int i = 0;i < random.length;i++){
			
			// Masking keeps each value in 0..255 so the digit is never negative, e.g. byte -3
			// becomes 253, giving digit 3; one digit per byte, so the string has length
			// characters.
			int rd = random[i]&0xFF;
			
			buf.append(rd % 10);
			
		}
		
		return buf.toString();
	}

	
	public RandomResult genRandom(byte[] id) throws CryptoException, RandomException {
		String random = null;
		byte[] mac = null;
		
		// Twelve digits match RANDOMLENGTH, which calculateMac requires.
		random = this.getRadomNumber(12,null);
		mac = calculateMac(id,random);
		
		RandomResult result = new RandomResult(random,mac);
		
		return result;
	}
	
	
	public int verifyMac(byte[] id,RandomResult result) throws RandomException, CryptoException{
		
		boolean rt;
		
		if(result == null){
			throw new RandomException("result 不能为空.");
		}
		
		String random = result.getRandom();
		byte[] mac = result.getMac();
		
		byte[] tmpMac = calculateMac(id,random);
		
		// isEqual compares the arrays in time that does not depend on where they first differ; the
		// boolean becomes 1 for a match and 0 otherwise.
		rt = MessageDigest.isEqual(tmpMac, mac);
		
		return rt ? 1 : 0;
	}
	
	private final int IDLENGTH = 32;
	private final int RANDOMLENGTH = 12;
	private final int MACLENGTH = 48;
	
	private byte[] calculateMac(byte[] id,String random) throws RandomException, CryptoException{
		
		if(random == null){
			throw new RandomException("输入参数random不能为空");
		}
		
		if(id == null || id.length != this.IDLENGTH){
			
			throw new RandomException("输入参数id不能为空，且id.length = 32");
			
		}
		
		byte[] padId = new byte[this.MACLENGTH];
		
		byte[] bRandom = random.getBytes();
		
		// The length is checked in bytes from the default charset, so a 12-digit string of ASCII
		// digits passes.
		if(bRandom.length != this.RANDOMLENGTH){
			
			throw new RandomException("要求random.length = 12,输入random.length = " + bRandom.length);
			
		}
		
		// 用id填充，使得id的长度达到48
		System.arraycopy(id, 0, padId, 0, id.length);
		// Fills bytes 32..47 with id[0..15], so padId is the id followed by its own first 16
		// bytes.
		System.arraycopy(id, 0, padId, id.length, padId.length - id.length);
		
		// 将48字节的padId与12字节的随机数循环异或
		byte[] xorByte = new byte[this.MACLENGTH];
		
		for(int i = 0;i < xorByte.length;i++){
			// The random bytes repeat every 12 positions, e.g. padId[13] is XORed with bRandom[1].
			xorByte[i] = (byte)(padId[i]^bRandom[i%12]);
		}
		
		// 用设备对异或后的数据进行加密
		int algId = 0x101;
		byte[] iv = null;
		
		ISDSCrypto crypto = SDSFactory.getInstance();
		
		return crypto.encrypt(algId, 1, iv, xorByte);
		
	}
	
}
