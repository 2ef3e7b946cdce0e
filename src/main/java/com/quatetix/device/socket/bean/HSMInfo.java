/*
 * Holds the IP address, port and connection password of one HSM; only the constructor sets them
 * and there are no setters.
 */
package com.quatetix.device.socket.bean;

/**
 * @description 密码机基本信息
 */
public class HSMInfo {

	/**
	 * HSM的IP地址
	 */
	private String ip;
	/**
	 * HSM的端口号
	 */
	private int port;
	/**
	 * HSM的连接密码
	 */
	private String connectPwd;

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getConnectPwd() {
		return connectPwd;
	}

	/**
	 * 创建一个密码机实体
	 */
	public HSMInfo(String ip, int port, String connectPwd) {
		super();
		this.ip = ip;
		this.port = port;
		this.connectPwd = connectPwd;
	}

}
