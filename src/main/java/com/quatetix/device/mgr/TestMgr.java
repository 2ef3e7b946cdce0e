/*
 * Runs a console walkthrough of a key device. It prints the device information and has the device
 * create RSA and SM2 key pairs at index 10. It then creates pairs through the crypto interface,
 * imports them at index 20, and round-trips data with both the key objects and the stored indexed
 * keys. keyIndex, kpType and input are reassigned between stages, so each stage depends on the
 * values left by the one before it. Imports must run before the read-backs and indexed operations
 * that use index 20. The backup bytes are kept in memory for the later recovery.
 */
package com.quatetix.device.mgr;

import com.quatetix.device.MGRFactory;
import com.quatetix.device.SDSFactory;
import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.RSArefKeyPair;
import com.quatetix.device.bean.SM2refCipher;
import com.quatetix.device.bean.SM2refKeyPair;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SM2refSignature;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.IMGRDevice;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.util.PrintUtil;

import java.util.Scanner;

public class TestMgr {

	/**
	 * Every call may throw, and because main declares Exception, the first failure ends the run
	 * before the later stages, including backup and recovery.
	 */
	public static void main(String[] args) throws Exception {
		// 密钥索引
		int keyIndex = 10;
		// 密钥对类型
		int kpType = 1; // 加密密钥对
		// RSA密钥长度
		int keysize = 1024;
		
		IMGRDevice mgr = MGRFactory.getInstance();
		
		// 获取设备信息
		System.out.println("---------------------------");
		System.out.println("获取设备信息");
		DeviceInfo info = mgr.getDeviceInfo();
		System.out.println(info);
		System.out.println();
		
		// 产生RSA内部密钥对
		System.out.println("---------------------------");
		System.out.print("产生内部RSA密钥对...");
		// Uses index 10, type 1 and 1024 bits; these internally generated keys are not used again
		// in this program.
		mgr.generateRsaKeyPair(keyIndex, kpType, keysize);
		System.out.println("ok");
		System.out.println();
		
		// 产生SM2内部密钥对
		System.out.println("---------------------------");
		System.out.print("产生内部SM2密钥对...");
		mgr.generateSm2KeyPair(keyIndex, kpType);
		System.out.println("ok");
		System.out.println();
		
		// 导入RSA密钥对
		keyIndex = 20;
		System.out.println("---------------------------");
		System.out.println("导入RSA密钥对");
		
		ISDSCrypto sds = SDSFactory.getInstance();
		
		// 创建秘钥对
		IRSArefPublicKey rsaRefPublicKey = null;
		IRSArefPrivateKey rsaRefPrivateKey = null;
		// The pair is made by the crypto interface and handed to rsaImport as key objects; its
		// 1024-bit size matches the 128-byte input built below.
		RSArefKeyPair refKeyPair =  sds.generateRSAKeyPair(1024);
		rsaRefPublicKey = refKeyPair.getPublicKey();
		rsaRefPrivateKey = refKeyPair.getPrivateKey();
		
		// rsa导入
		mgr.rsaImport(keyIndex, kpType, rsaRefPublicKey, rsaRefPrivateKey);
		
		// 获取比较
		rsaRefPublicKey = sds.getRSAPublicKey(keyIndex, kpType);
		// The public key object has just been replaced by the one read back from index 20, so the
		// external operations below pair that read-back public key with the generated private key
		// and only give back the input if the import stored the same pair.
		PrintUtil.printWithHex(rsaRefPublicKey.encode());
		
		// 计算
		byte[] input = new byte[128];
		// 128 bytes of value 1, which is the 1024-bit modulus size in bytes (1024 / 8 = 128).
		for (int i = 0;i < input.length;i++) {
			input[i] = 1;
		}
		byte[] output;
		byte[] output2;
		
		// 外部密钥计算
		System.out.println("+++++++++++++++++++++++++");
		System.out.println("外送密钥运算");
		// 公钥->私钥
		System.out.println("公钥运算->私钥运算");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		output = sds.rsaPublicKeyOperation(rsaRefPublicKey,input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(output);
		// The private operation reverses the public one, so output2 is expected to print the same
		// bytes as input.
		output2 = sds.rsaPrivateKeyOperation(rsaRefPrivateKey,output);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);

		// 私钥->公钥
		System.out.println("私钥运算->公钥运算");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		output = sds.rsaPrivateKeyOperation(rsaRefPrivateKey,input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(output);
		output2 = sds.rsaPublicKeyOperation(rsaRefPublicKey,output);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);

		// 内部密钥计算
		System.out.println("+++++++++++++++++++++++++");
		System.out.println("内部密钥运算");
		// 公钥->私钥
		System.out.println("公钥运算->私钥运算");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		// These overloads take index 20 and type 1 and use the keys stored by rsaImport instead of
		// the key objects.
		output = sds.rsaPublicKeyOperation(keyIndex, kpType, input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(output);
		output2 = sds.rsaPrivateKeyOperation(keyIndex, kpType, output);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);
		
		// 私钥->公钥
		System.out.println("私钥运算->公钥运算");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		output = sds.rsaPrivateKeyOperation(keyIndex, kpType, input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(output);
		output2 = sds.rsaPublicKeyOperation(keyIndex, kpType, output);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);
		
		System.out.println("导入RSA密钥对ok...");
		System.out.println();
		
		// 导入SM2密钥对
		System.out.println("---------------------------");
		System.out.println("导入SM2密钥对");
		
		// 创建秘钥对
		SM2refKeyPair sm2RefKeyPair = sds.generateSM2KeyPair(256);
		// The 256-bit SM2 pair is kept as objects and is imported at index 20 only after the
		// external encrypt and sign steps.
		SM2refPublicKey sm2RefPublicKey = sm2RefKeyPair.getPublicKey();
		SM2refPrivateKey sm2RefPrivateKey = sm2RefKeyPair.getPrivateKey();
		SM2refCipher refCipher;
		SM2refSignature refSignature;
		boolean verify;
		
		// 外部密钥计算
		System.out.println("+++++++++++++++++++++++++");
		System.out.println("外送密钥运算");
		// 公钥加密->私钥解密
		System.out.println("外部公钥加密->外部私钥解密");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		// input is still the 128 bytes of value 1 here; only the signing step switches to the
		// string.
		refCipher = sds.sm2Encrypt(sm2RefPublicKey, input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(refCipher.encode());
		output2 = sds.sm2Decrypt(sm2RefPrivateKey, refCipher);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);
		
		// 私钥签名->公钥验签
		System.out.println("外送私钥签名->外送公钥验签");
		System.out.println("原文数据: ");
		// 32 ASCII digit bytes replace the earlier buffer, and this value stays in input for the
		// internal SM2 encryption and signing later.
		input = "12345678123456781234567812345678".getBytes();
		PrintUtil.printWithHex(input);
		refSignature = sds.sm2Sign(sm2RefPrivateKey,input);
		System.out.println("签名结果: ");
		PrintUtil.printWithHex(refSignature.encode());
		// The verify result is only printed, so the run goes on whether it is true or false.
		verify = sds.sm2Verify(sm2RefPublicKey, input, refSignature);
		System.out.println("验签数据: " + verify);
		
		// 内部密钥计算
		keyIndex = 20;
		// Same index 20 as the RSA import but type 2; the SM2 pair is imported under it, and every
		// internal SM2 call below uses this index and type.
		kpType = 2; // 签名密钥对
		
		// sm2导入
		mgr.sm2Import(keyIndex, kpType, sm2RefPublicKey, sm2RefPrivateKey);
		
		// 获取
		sm2RefPublicKey = sds.getSM2PublicKey(keyIndex, kpType);
		PrintUtil.printWithHex(sm2RefPublicKey.encode());
		
		
		// 内部密钥计算
		System.out.println("+++++++++++++++++++++++++");
		System.out.println("内部密钥运算");
		// 公钥加密->私钥解密
		System.out.println("内部加密->内部解密");
		System.out.println("原文数据: ");
		PrintUtil.printWithHex(input);
		// Encrypts the 32-byte string with the public key stored at index 20, type 2.
		refCipher = sds.sm2Encrypt(keyIndex, kpType, input);
		System.out.println("密文数据: ");
		PrintUtil.printWithHex(refCipher.encode());
		output2 = sds.sm2Decrypt(keyIndex, kpType, refCipher);
		System.out.println("解密数据: ");
		PrintUtil.printWithHex(output2);

		// 私钥签名->公钥验签
		System.out.println("内部签名->内部验签");
		System.out.println("原文数据: ");
		input = "12345678123456781234567812345678".getBytes();
		PrintUtil.printWithHex(input);
		refSignature = sds.sm2Sign(keyIndex,kpType,input);
		System.out.println("签名结果: ");
		PrintUtil.printWithHex(refSignature.encode());
		verify = sds.sm2Verify(keyIndex, kpType, input, refSignature);
		System.out.println("验签数据: " + verify);		
		
		System.out.println("导入SM2密钥对ok...");
		System.out.println();
		
		System.out.println("---------------------------");
		System.out.println("密钥备份");
		String bePassword = "12345678";
		// The returned backup bytes exist only in memory; recovery at the end needs these bytes
		// and the same password.
		byte[] bakData = mgr.backup(bePassword);
		System.out.println("密钥备份ok...");
		System.out.println();
		
		Scanner s = new Scanner(System.in);
		System.out.println("输入任意字符回车继续。。。");
		// next() waits for a non-blank token, so pressing Enter alone does not continue.
		s.next();
		
		System.out.println("---------------------------");
		System.out.println("密钥恢复");
		// Restores from the bytes and password that backup used above.
		mgr.recovery(bakData, bePassword);
		System.out.println("密钥恢复ok...");
		System.out.println();
		
	}

}
