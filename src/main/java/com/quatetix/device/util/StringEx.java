/*
 * Wraps a string lowercased once at construction, so later checks compare against lowercase text;
 * the arguments passed to startsWith and contains are not lowercased.
 */
package com.quatetix.device.util;

public class StringEx {
	private String str = null;
	
	public StringEx(String str){
		this.str = str.toLowerCase();
	}
	
	public StringEx substring(int beginIndex){
		return new StringEx(str.substring(beginIndex));
	}
	
	public boolean startsWith(String str){
		return this.str.startsWith(str);
	}
	
	public boolean contains(String s){
		if(s.length() > str.length())
			return false;
		int len = str.length() - s.length();
		boolean flag = true;
		// Tries each start offset from 0 to len, e.g. "abc" in "xabc" gives len 1 and matches at
		// i=1.
		for(int i = 0; i < len + 1; i++){
			flag = true;
			for(int j = 0; j < s.length(); j++){
				if(str.charAt(i+j) != s.charAt(j)){
					flag = false;
					break;
				}
			}
			if(flag)
				return flag;
		}
		return flag;
	}
	
	@Override
	public String toString(){
		return str;
	}
}
