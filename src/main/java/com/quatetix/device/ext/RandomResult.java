/*
 * Holds a digit string and the MAC computed for it, as produced by genRandom and checked by
 * verifyMac. Equality compares both the string and the MAC bytes by content.
 */
package com.quatetix.device.ext;

import com.quatetix.util.PrintUtil;

import java.util.Arrays;

public class RandomResult {

	private String random;

	
	private byte[] mac;
	

	public RandomResult(String random, byte[] mac) {
		super();
		this.random = random;
		// Stores the array reference as given, so later changes to the caller's array show through
		// here.
		this.mac = mac;
	}

	
	public String getRandom() {
		return random;
	}



	public void setRandom(String random) {
		this.random = random;
	}



	public byte[] getMac() {
		return mac;
	}



	public void setMac(byte[] mac) {
		this.mac = mac;
	}



	@Override
	public boolean equals(Object obj){
		
		if(obj == this){
			return true;
		}
		
		if(!(obj instanceof RandomResult)){
			return false;
		}
		
		RandomResult result = (RandomResult)obj;
		// Arrays.equals compares contents, so two results whose MACs hold equal bytes in different
		// arrays are equal.
		if(this.random.equals(result.getRandom()) && Arrays.equals(this.mac, result.getMac())){
			return true;
		}else{
			return false;
		}
		
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("Random : ");
		builder.append(this.random);
		builder.append("\n");
		builder.append("Mac");
		builder.append(PrintUtil.toHexString(this.mac));
		return builder.toString();
	}
	
	
}
