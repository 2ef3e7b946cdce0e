/*
 * A request header followed by an optional parameter block that encode appends after it.
 */
package com.quatetix.device.socket.bean;

import java.io.ByteArrayOutputStream;

public class Request extends ReqHeader {

	private byte[] reqParams;
	private boolean forSync; 

	/**
	 * @return the forSync
	 */
	public boolean forSync() {
		return forSync;
	}



	public Request(int nCommand, byte[] reqParams) {
		// Total length counts 12 header bytes plus the parameters, e.g. 20 parameter bytes give 32
		// and null gives 12.
		super((12 + (reqParams == null ? 0 : reqParams.length)),nCommand);
		this.reqParams = reqParams;
		this.forSync = false;
	}
	
	public Request(int nCommand) {
		this(nCommand, null);
	}
	
	
	public byte[] encode() {
		
		if (reqParams == null) {
			return super.encode();
		}
		
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		try {
			out.write(super.encode());
			out.write(reqParams);
		} catch (Exception e) {
		}
			
		
		return out.toByteArray();
	}
}
