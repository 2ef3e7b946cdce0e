/*
 * Encodes a login request: three integers, the connection password padded to 16 bytes, then two
 * 16-byte blocks that stay zero.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;

public class ReqLogin {
	private int nTotalLength;				// 报文总长
	private int nProtocalVersion;			// 协议号
	private int nSessionID;					// Session号
	private byte[] connectPwd = null;		// 连接密码
	private byte[] prikeyAutehenCode = new byte[16];
	private byte[] reserved = new byte[16];
	
	public ReqLogin(int nTotalLength, int nProtocalVersion, int nSessionID) {
		super();
		this.nTotalLength = nTotalLength;
		this.nProtocalVersion = nProtocalVersion;
		this.nSessionID = nSessionID;
	}
	
	public ReqLogin() {
		// The default total length of 60 equals 12 header bytes plus three 16-byte blocks.
		this(60, 0x01000000, 0x7B);
	}
	
	
	public void setConnectPwd(byte[] sConnectPwd) {
		this.connectPwd = sConnectPwd;
	}

	//编码
	public byte[] encode() {
		
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		try {
			out.write(Bytes.int2bytes(nTotalLength));
			out.write(Bytes.int2bytes(nProtocalVersion));
			out.write(Bytes.int2bytes(nSessionID));
			out.write(connectPwd);
			// Pads with zeros up to 16 bytes, e.g. a 6-byte password gets 10 zeros; one of 16 or
			// more bytes is written as is. setConnectPwd must be called before encode.
			for (int i = connectPwd.length; i < 16; i++) {
				out.write(0);
			}
 
			out.write(prikeyAutehenCode);
			out.write(reserved);
		} catch (Exception e) {
		}
		
		return out.toByteArray();
	}
}
