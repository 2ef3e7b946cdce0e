/*
 * Wraps one TCP connection to a security module. The constructor only stores address, password and
 * timeouts; login opens the socket, sends a login request and sets status 0 when the reply's error
 * code is 0. sendAndReceive writes a command and reads one reply framed by the length in its
 * header, and repair and every failed login go through close.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.ReqLogin;
import com.quatetix.device.socket.bean.RespHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

public class HSMSocket {
	private Logger logger = GlobalData.logger;
	private String ip;
	private String passwd;
	private int port;
	private int connectTimeout;
	private int serviceTimeout;
	private Socket socket; 
	/**
	 * Starts at 1, so a socket counts as usable only after a successful login; a failed login
	 * leaves it unchanged.
	 */
	private int status=1;//正常=0,异常=1

	private OutputStream out;
	private InputStream in;

	public HSMSocket(String ip, String passwd, int port, int connectTimeout,
			int serviceTimeout) throws CryptoException {
		this.ip = ip;
		this.passwd = passwd;
		this.port = port;
		this.connectTimeout = connectTimeout;
		this.serviceTimeout = serviceTimeout;
		
	}

	/**
	 * threadid only appears in the log; if login throws, the caller gets the exception and status
	 * keeps its old value.
	 */
	public void repair(long threadid) throws CryptoException {
		/**
		 * 修复Socket
		 */
		logger.warning("warning: before...repair.close()->repair socket, ip="+ ip+ " port="+ port+ " "+ "repair status:"+ status+ "Thread.currentThread="+ threadid);
		close();
		login();
		logger.warning("warning: after...repair.login()->reconnect socket success, ip="+ ip+ " port="+ port+ " "+ "repair status:"+ status+ "Thread.currentThread="+ threadid);
	}

	/**
     * Packages the messages and receives the return messages.包装报文并收发
     * @param command 报文
     * @return
     * @throws CryptoException
     */
	public byte[] sendAndReceive(byte[] command) throws CryptoException {
		try {
			out.write(command);
			out.flush();
		} catch (Exception e) {
			throw new CryptoException("发送命令失败[ " + e.getMessage() + " ]");
		}
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// read Message Header
		RespHeader header = null;
		int retLen = 0;
		try {
			byte[] buf = new byte[12];
			// One read must return all 12 header bytes; a shorter read or end of stream fails the
			// call.
			retLen = in.read(buf, 0, buf.length);
			if (buf.length != retLen) {
				throw new CryptoException("读取返回头错误");
			}
			outStream.write(buf);
			header = new RespHeader(buf);
			// The returned array keeps the header. Example: total length 300 with a 12-byte header
			// leaves 288; if MAX_BUFFER_SIZE is smaller, the body is read in chunks of that size.
			int iLeftLen = header.getTotalLength() - header.size();
			// 读缓冲区不超过 MAX_BUFFER_SIZE，剩余数据分多次读取
			buf = new byte[iLeftLen > GlobalData.MAX_BUFFER_SIZE ? GlobalData.MAX_BUFFER_SIZE : iLeftLen];
			while (iLeftLen > 0) {
				retLen = in.read(buf, 0, buf.length);
				if (retLen == -1) {
					throw new CryptoException("读取响应错误");
				}
				outStream.write(buf, 0, retLen);
				iLeftLen -= retLen;
			}
		} catch (Exception e) {
			// Header and body errors, including the checks above, are rewrapped under one message.
			throw new CryptoException("读取返回响应失败[ " + e.getMessage() + " ]");
		}
		return outStream.toByteArray();
	}	

	public void login() throws CryptoException {
		ReqLogin loginReq = new ReqLogin();
		loginReq.setConnectPwd(passwd.getBytes());
		byte[] sendBuffer = null, revBuffer = null;
		sendBuffer = loginReq.encode();
		try {
			// 创建Socket，并设置连接超时。
			socket = new Socket();
			// Timeouts are in seconds: 5 becomes 5000 ms here and for the read timeout that every
			// later sendAndReceive uses.
			socket.connect(new InetSocketAddress(ip, port), connectTimeout* 1000);
			socket.setSoTimeout(serviceTimeout * 1000);
			// 设置业务超时
			in = socket.getInputStream();
			out = socket.getOutputStream();
			revBuffer = sendAndReceive(sendBuffer);
		} catch (Exception e) {
			close();
			throw new CryptoException(e);
		}
		RespHeader header = new RespHeader(revBuffer);
		if (header.getErrorCode() != 0) {
			close();
			throw new CryptoException("Socket[" + this + "] 返回["+ header.getErrorInfo() + "]");
		}
		status = 0;
	}

	public String getIp() {
		return ip;
	}

	public String getPasswd() {
		return passwd;
	}

	public int getPort() {
		return port;
	}
	public int getServiceTimeout() {
		return serviceTimeout;
	}
	/**
	 * Errors are ignored and a field is cleared only when its close succeeds, so a second call
	 * only retries what is still open.
	 */
	public void close() {
		if (in != null) {
			try {
				in.close();
				in = null;
			} catch (Exception e) {
			}
		}
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (Exception e) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String toString() {
		return "" + socket;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}	
}
