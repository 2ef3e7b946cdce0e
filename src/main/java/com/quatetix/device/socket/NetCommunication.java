/*
 * Sends one request to a security module through a session borrowed from HSMPool, and the finally
 * block gives that session back. socketCommunication follows the session's round-robin order and
 * skips sockets whose status is not 0. A send failure or a task number mismatch leads to
 * reSocketCommunication, which repairs the socket and resends once. If that fails too, the socket
 * is marked 1 and given to a new RepairPool thread, and the next one is tried. Running out of
 * sockets throws CryptoException.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.Request;
import com.quatetix.device.socket.bean.Response;

import java.util.logging.Logger;

public class NetCommunication {
	Logger logger = GlobalData.logger;
	/**
	 * 响应的头信息，指令，任务号，错误代码
	 */
	private int[] resHeader = new int[3]; 
	private byte[] resParams = null;
	private HSMPool pool = HSMPool.getPool();
	
	// 返回响应头
	public int[] getResHeader() {
		return resHeader;
	}
	// 返回响应数据
	public byte[] getResParams() {
		return resParams;
	}
	/**
	 * 获取响应错误代码
	 * 
	 * @return
	 */
	public int getReturenValue() {
		return resHeader[2];
	}

	/**
	 * 获取指定响应数据
	 * 
	 * @param offset
	 * @param len
	 * @return
	 */
	public byte[] getResParams(int offset, int len) {
		// Returns null for a negative offset, no stored data, or a range past the end: offset 4
		// and len 8 on 10 bytes gives 12 > 10, so null.
		if (offset < 0) {
			return null;
		}
		if (resParams == null || offset + len > resParams.length) {
			return null;
		}
		byte[] datas = new byte[len];
		System.arraycopy(resParams, offset, datas, 0, len);
		return datas;
	}
	
	/**
	 * 从连接池获取Session,并发送指定命令返回执行结果
	 * 
	 * @param request
	 *            发送的请求
	 * @throws CryptoException
	 */
	public Response socketCommunication(Request request) throws CryptoException {
		Response response = null;
		HSMSession session = pool.getSession();
		int size=session.getSize();
		try {
			// At most size attempts, starting at the session cursor: with three sockets and the
			// cursor at 2 it tries 2, 0, 1, and each attempt moves the shared cursor.
			for(int i=0;i<size;i++){
				//轮询获取hsmSocket, 该方式有自己的机制，可在HSMSession中查看
				HSMSocket hsmSocket = null;
				try {
					hsmSocket = session.getHsmSocket();
					if (hsmSocket.getStatus()==0 ){ //socket正常
					byte[] revBuffer = null;
					try {
						revBuffer = hsmSocket.sendAndReceive(request.encode());
						logger.info("use HSM IP( "+ hsmSocket.getIp()+" ) first sendAndReceive......");
					}catch (CryptoException ex) {
						logger.severe("error:IP( "+ hsmSocket.getIp()+" ) first sendAndReceive failded: ..... ");
						//修复该socket后重发
						return reSocketCommunication(session, hsmSocket, request);
					}
					response = new Response(revBuffer);
					// A module error code ends the call at once with CryptoException; it is not a
					// SocketRepairException, so no other socket is tried.
					if (response.getErrorCode() != 0) {
						logger.severe("error:IP( "+ hsmSocket.getIp()+" ) first sendAndReceive Return: " + response.getErrorInfo());
						throw new CryptoException(hsmSocket+" Return( "+response.getErrorInfo()+" )");
					}
					// A mismatched task number is handled like a broken link, by repair and
					// resend; a returned 0 is logged as a warning instead of an error.
					if(response.getTaskSN() != request.getnTaskSN()){
						if (response.getTaskSN() == 0){
							logger.warning("warning:IP( "+ hsmSocket.getIp()+" ) first sendAndReceive response.getTaskSN() ["+ response.getTaskSN()+ "] != request.getnTaskSN() [ "+ request.getnTaskSN() +"] ");
						}else{
							logger.severe("error:IP( "+ hsmSocket.getIp()+" ) first sendAndReceive response.getTaskSN() ["+ response.getTaskSN()+ "] != request.getnTaskSN() [ "+ request.getnTaskSN() +"] ");	
						}
						return reSocketCommunication(session, hsmSocket, request);
					}
					return response;
				}
				else//获取的socket是异常的，按照轮询策略
				{
					if (i == size-1){
						logger.severe("error: all Socket( in session ) can not connected failed! session size="+size);				
						throw new CryptoException("CryptoException -- all Socket can not connected error! ");
					}
				}
				} catch (SocketRepairException ex) {
					// Reached when repair or the resend failed; status 1 makes later rounds skip
					// this socket.
					hsmSocket.setStatus(1);//连接失败
					//异步处理,[启动独立线程，等待机器起来]
					try {						
				    	logger.severe("info: new Thread.RepairPool(hsmSocket)).start(), ip="+hsmSocket.getIp()+" status="+hsmSocket.getStatus());
				    	RepairPool rt = new RepairPool(hsmSocket);
						Thread t1 = new Thread(rt);//重连线程
						t1.setName("RepairPool");
						t1.start();
					} catch (Exception e) {
						logger.severe("error: create RepairPool Thread failed! ");
						throw new CryptoException(e.getMessage());
					}

					if (i == size-1){
						logger.severe("error: all Socket( in session ) can not connected failed!... session size="+size);				
						throw new CryptoException("CryptoException1 -- all Socket can not connected error! ");
					}
				}				
			}
			// Reached only when the session has no sockets, since the last pass always returns or
			// throws, so the result is null.
			return response;
		} catch (CryptoException e) {
			throw e;  	    
		} finally {
			pool.release(session);
		}		
	}
	
	/**
	 * 修复socket
	 * @param hsmSocket
	 * @throws CryptoException 
	 */
	private Response reSocketCommunication(HSMSession session, HSMSocket hsmSocket,Request request) throws CryptoException, SocketRepairException {
		try{
			// Repair closes and logs in again, setting status 0 on success; any failure becomes
			// SocketRepairException so the caller moves on.
			hsmSocket.repair(Thread.currentThread().getId());
		} catch (CryptoException ex) {
			logger.severe("error:IP( "+ hsmSocket.getIp()+" ) hsmSocket.repair failed: "+ex.getMessage());
			throw new SocketRepairException("IP( "+ hsmSocket.getIp()+" )hsmSocket.repair failed: "+ex.getMessage());
		}

			byte[] revBuffer = null;
			try {
				//再次发送一遍
				revBuffer = hsmSocket.sendAndReceive(request.encode());
				logger.info("use HSM IP( "+ hsmSocket.getIp()+" ) second sendAndReceive......");
			} catch (CryptoException ex) {
				logger.severe("error:IP( "+ hsmSocket.getIp()+" ) second sendAndReceive failded: ..... ");
				throw new SocketRepairException("IP( "+ hsmSocket.getIp()+" ) second sendAndReceive failded: ..... ");
			}
			Response response = new Response(revBuffer);

			// Here a module error code counts as a socket failure, unlike on the first attempt.
			if (response.getErrorCode() != 0) {
				logger.severe("error:IP( "+ hsmSocket.getIp()+" ) second sendAndReceive Return: " + response.getErrorInfo());
				throw new SocketRepairException(hsmSocket+" Return( "+response.getErrorInfo()+" )");
			}
			if(response.getTaskSN() != request.getnTaskSN()){
				logger.severe("error:IP( "+ hsmSocket.getIp()+" ) second sendAndReceive response.getTaskSN() ["+ response.getTaskSN()+ "] != request.getnTaskSN() [ "+ request.getnTaskSN() +"] ");
				throw new SocketRepairException(hsmSocket+" task not equal");
			}
			return response;
		}
	}
