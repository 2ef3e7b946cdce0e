/*
 * Manages a local cryptographic device. The constructor initializes and opens the device. Each
 * method checks its arguments, sends one command through the shared Device and wraps the reply in
 * RetVal, turning a failed status into an MgrException that carries the device's error text. Key
 * import and generation take indexes 1 to 50. recovery chains initialization, restore and login in
 * a fixed order, while getDeviceInfo uses a separate CardDevice.
 */
package com.quatetix.device.mgr;

import com.quatetix.device.bean.DeviceInfo;
import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.RetVal;
import com.quatetix.device.bean.SM2refPrivateKey;
import com.quatetix.device.bean.SM2refPublicKey;
import com.quatetix.device.bean.SwError;
import com.quatetix.device.bean.inf.IRSArefPrivateKey;
import com.quatetix.device.bean.inf.IRSArefPublicKey;
import com.quatetix.device.crypto.IMGRDevice;
import com.quatetix.device.crypto.ISDSCrypto;
import com.quatetix.device.crypto.MgrException;
import com.quatetix.device.sds.CardDevice;
import com.quatetix.device.sds.local.Device;
import com.quatetix.util.Bytes;

import java.util.logging.Logger;

public class CardManager implements IMGRDevice {
	
	protected Logger logger = GlobalData.logger;
	
	/**
	 * Single handle used by the commands below; it is opened in the constructor, so they rely on
	 * construction having succeeded.
	 */
	private Device card = new Device();

	/**
	 * PIN set by recovery; the system property quatetix.initPin replaces the default.
	 */
	public static final String INIT_PIN = System.getProperty("quatetix.initPin", "12345678");
		
	public CardManager() throws MgrException{
		
		try{
			// initialize runs before openDevice; any exception from either, including a nonzero
			// open code, is rethrown as MgrException carrying only its message.
			Device.initialize();
			
			int nRetCode = card.openDevice();
			
			// Zero means success; any other code is turned into text by SwError.
			if ( nRetCode != 0 ) {
				throw new Exception("打开设备错误: " + SwError.toErrorInfo(nRetCode) );
			}
		}catch(Exception e){
			throw new MgrException(e.getMessage());
		}
	}
	
	
	/**
	 * 登录设备
	 */
	public int login(String password) throws MgrException {
		if(password == null){
			throw new MgrException("口令为空");
		}
		
		// The password is sent as bytes in the platform default charset.
		byte[] retBytes = card.login(password.getBytes());
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("用户登录错误: " + val.getErrInfo());
		}else{
			// On success the reply data is converted with Bytes.bytes2int and returned.
			return Bytes.bytes2int(val.getData());
		}	
	}

	/**
	 * 初始化设备
	 */
	public void initDevice(int mode) throws MgrException {
		// Only the three management modes are accepted, and the check happens before any device
		// call.
		if(mode != IC_MODE && mode != NONE_MODE && mode != PIN_MODE ){
			throw new MgrException("管理模式错误: 模式( " + mode + " )");
		}
		
		byte[] retBytes = card.initDevice(mode);
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("设备初始化错误: " + val.getErrInfo());
		}

	}

	/**
	 * 初始化设备口令
	 */
	public void initPassword(String password) throws MgrException {
		if(password == null){
			throw new MgrException("口令为空");
		}
		
		byte[] retBytes = card.initPassword(password.getBytes());
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("初始化口令错误: " + val.getErrInfo());
		}

	}

	/**
	 * RSA密钥对导入
	 */
	public void rsaImport(int keyIndex,int kpType, IRSArefPublicKey refPublicKey,IRSArefPrivateKey refPrivateKey)
	throws MgrException {
		
		// Index 0 or anything above 50 is rejected, e.g. 51 fails here without reaching the
		// device.
		if(keyIndex < 1 || keyIndex > 50){
			throw new MgrException("密钥序号非法("+keyIndex+")");
		}
		
		if(kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN){
			throw new MgrException("密钥类型非法("+kpType+")");
		}
		
		if(refPublicKey == null){
			throw new MgrException("公钥为空");
		}
		
		if(refPrivateKey == null){
			throw new MgrException("私钥为空");
		}
		
		// Both keys are serialized with encode() and sent through the same importKeyPair command
		// that sm2Import uses.
		byte[] retBytes = card.importKeyPair(keyIndex, kpType, refPublicKey.encode(), refPrivateKey.encode());

		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("导入RSA密钥对错误: " + val.getErrInfo());
		}
		
	}

	/**
	 * SM2密钥对导入
	 */
	public void sm2Import(int keyIndex,int kpType,SM2refPublicKey refPublicKey,SM2refPrivateKey refPrivateKey)
	throws MgrException {
		
		if(keyIndex < 1 || keyIndex > 50){
			throw new MgrException("密钥序号非法("+keyIndex+")");
		}
		
		if(kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN){
			throw new MgrException("密钥类型非法("+kpType+")");
		}
		
		if(refPublicKey == null){
			throw new MgrException("公钥为空");
		}
		
		if(refPrivateKey == null){
			throw new MgrException("私钥为空");
		}
		
		// Same device command as rsaImport; only the key types and error text differ.
		byte[] retBytes = card.importKeyPair(keyIndex, kpType, refPublicKey.encode(), refPrivateKey.encode());

		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("导入SM2密钥对错误: " + val.getErrInfo());
		}
		
	}

	/**
	 * 备份密钥
	 */
	public byte[] backup(String password) throws MgrException {
		if(password == null){
			throw new MgrException("口令为空");
		}
		
		byte[] retBytes = card.backup(password.getBytes());
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("备份密钥错误: " + val.getErrInfo());
		}
		
		// The backup data is returned only after the status check; restore and recovery accept it
		// as bakData.
		return val.getData();
	}

	/**
	 * 恢复密钥
	 */
	public void restore(byte[] bakData, String password) throws MgrException {
		
		if(bakData == null){
			throw new MgrException("备份数据为空");
		}
		
		if(password == null){
			throw new MgrException("口令为空");
		}
		
		// Both null checks come first, so no call reaches the device with missing input.
		byte[] retBytes = card.recovery(bakData, password.getBytes());
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("恢复密钥错误: " + val.getErrInfo());
		}

	}
	
	/**
	 * 恢复密钥(过程)
	 */
	public void recovery(byte[] bakData, String password) throws MgrException {
		// Order matters: the device is reset to PIN mode, given INIT_PIN, restored, then logged
		// into with INIT_PIN; a failure at any step throws and skips the later steps.
		this.initDevice(PIN_MODE);
		this.initPassword(CardManager.INIT_PIN);
		this.restore(bakData,password);
		this.login(CardManager.INIT_PIN);
	}
	
	/**
	 * 产生内部RSA密钥对
	 */
	public void generateRsaKeyPair(int keyIndex,  int kpType, int keysize) throws MgrException {

		
		if(keyIndex < 1 || keyIndex > 50){
			throw new MgrException("密钥序号非法("+keyIndex+")");
		}
		
		if(kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN){
			throw new MgrException("密钥类型非法("+kpType+")");
		}
		
		// Only 1024- and 2048-bit moduli are accepted.
		if(keysize != 1024 && keysize != 2048){
			throw new MgrException("密钥模长非法("+keysize+")");
		}
		
		byte[] retBytes = card.generateRsaKeyPair(keyIndex, kpType,keysize);
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("产生内部RSA密钥对错误: " + val.getErrInfo());
		}

	}

	
	/**
	 * 产生内部SM2密钥对
	 */
	public void generateSm2KeyPair(int keyIndex,  int kpType) throws MgrException {

		if(keyIndex < 1 || keyIndex > 50){
			throw new MgrException("密钥序号非法("+keyIndex+")");
		}
		
		if(kpType != KEY_TYPE_ENC && kpType != KEY_TYPE_SIGN){
			throw new MgrException("密钥类型非法("+kpType+")");
		}
		
		byte[] retBytes = card.generateSm2KeyPair(keyIndex, kpType);
		
		RetVal val = new RetVal(retBytes);
		
		if(!val.isCorrect()){
			throw new MgrException("产生内部SM2密钥对错误: " + val.getErrInfo());
		}
		
	}
	

	/**
	 * 获取设备信息
	 */
	public DeviceInfo getDeviceInfo() throws MgrException {
		
		try {
			// A new CardDevice is created on each call instead of using card; errors from creating
			// it or from the query are rethrown as MgrException.
			ISDSCrypto crypto = new CardDevice();
			  
			return crypto.getDeviceInfo();
		}catch(Exception ex){
			throw new MgrException(ex.getMessage());
		}
		
	}
	
	
}
