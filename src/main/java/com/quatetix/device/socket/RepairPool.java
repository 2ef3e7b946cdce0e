/*
 * Runs as a background task that brings every pooled socket of one HSM IP back to status 0 by
 * calling repair on it. A static list of IPs under repair, changed only through the synchronized
 * CheckHsmIP and RemoveHsmIP, lets one task per IP (case ignored) go on while a second returns at
 * once. CheckHsmIP also sets matching sockets to status 1, then run retries each of them every 10
 * seconds until it reads 0, and finally removes the IP from the list.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.crypto.CryptoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * 修复连接池中的连接
 */
public class RepairPool implements Runnable {

	private static Logger logger = GlobalData.logger;
	
	// 待Repair的HSM
	private HSMSocket hsmSocket;
	
	/**
	 * IPs whose repair task is running, read and changed only under the class lock.
	 */
	private static List<String>repairHsmIP=new ArrayList<String>();
	
	//连接池
	static HSMPool pool = HSMPool.getPool();
	
	//所有的HSM Session连接
	static List<HSMSession> allSessions=pool.getAllSessions();

	public RepairPool(HSMSocket hsmSocket) {
		this.hsmSocket = hsmSocket;
	}
	

	/**
	 * 检测当前是否已经启动了该IP的修复线程    返回1  则说明已经启动了该IP的修复线程  返回0则加入到repairHsmIP中
	 * 本函数同步  
	 */
	public static synchronized int CheckHsmIP(String IP)
	{
		logger.fine("Thread.RepairPool......repairHsmIP.size()="+repairHsmIP.size());
		 // Returns 1 if the IP is already listed, leaving socket states untouched; otherwise it
		 // registers the IP, marks sockets and returns 0.
		 for(int i=0;i<repairHsmIP.size();i++)
		 {
			 if(repairHsmIP.get(i).equalsIgnoreCase(IP))
			 {
				 return 1;		 
			 }
		 }
		 
		 repairHsmIP.add(IP);		//增加到修复列表中
		 logger.fine("Thread.RepairPool......增加修复IP地址="+IP);
		 
		 // Each session is asked for a socket getSize() times; the IP match here is
		 // case-sensitive, unlike the list check above.
		 for(int i=0;i<allSessions.size();i++)
	        {
	        	HSMSession session=allSessions.get(i);
	        	int size=session.getSize();
	        	for(int j=0;j<size;j++){
	        		HSMSocket socket =null;
	        		socket = session.getHsmSocket();
	        		if(Objects.equals(socket.getIp(), IP)){
	        			socket.setStatus(1);
	        		}
	        	}
	        	
	        }
		logger.fine("Thread.RepairPool......修改所有本ip的Socket状态 设置为1 ="+IP);
		 return 0;
		
	}
	
	
	
	/**
	 * 实现修复的线程
	 */
	@Override
	public void run() {
		/* 需要启动线程池里面同样IP地址的线程恢复操作 */
        Thread curthread = Thread.currentThread();
        logger.fine("class RepairPool ->run......first line...... , curthread.getId="+ curthread.getId());
        
        // Stops here when another task already owns this IP.
        if(CheckHsmIP(hsmSocket.getIp())==1)
        {
        	logger.fine("class RepairPool -> CheckHsmIP(hsmSocket.getIp())==1......return ,停止当前重复启动的修复线程，线程号 curthread.getId="
                    + curthread.getId());
        	return ;
        }
        
        
        logger.fine("Thread.RepairPool......allSessions.size()="+allSessions.size()+"  curthread.getId="+ curthread.getId());
        for(int i=0;i<allSessions.size();i++)
        {
        	HSMSession session=allSessions.get(i);
        	int size=session.getSize();
        	logger.fine("Thread.RepairPool......HSMSession["+i+"].size()="+size+"  curthread.getId="+ curthread.getId());
        	for(int j=0;j<size;j++){
        		HSMSocket socket =null;
        		socket = session.getHsmSocket();
        		
        		if(Objects.equals(socket.getIp(), hsmSocket.getIp())){
        			// Loops until the socket reads status 0; a CryptoException from repair is only
        			// logged and the attempt is retried.
        			while(socket.getStatus()!=0){           				
        				try
        				{
        					logger.fine("class RepairPool -> hsmSocket.repair() run...... , curthread.getId="
        						+ curthread.getId());
        					socket.repair(curthread.getId());
        				}
        				catch (CryptoException e)
        				{
        					logger.fine("class RepairPool -> hsmSocket.repair() CryptoException ,IP:"
        						+ hsmSocket.getIp() + " " + e.getMessage() + "  curthread.getId="
        						+ curthread.getId());
        				}
    						
        				// Sleeps only after a failed attempt, so a repaired socket moves on
        				// without delay.
        				if (socket.getStatus() != 0)
        				{
        					try
        					{
        						Thread.sleep(10000); // 10秒
        					}
        					catch (InterruptedException e)
        					{
        						logger.info("class RepairPool -> Thread.sleep InterruptedException ,IP:"
        							+ hsmSocket.getIp() + " " + e.getMessage()
        							+ "  curthread.getId=" + curthread.getId());
        					}
        				}
        			}
        			
        		}
        	}

        }
        
        // Frees the IP so a later failure can start a new task for it.
        RemoveHsmIP(hsmSocket.getIp());
        logger.info("class RepairPool -> hsmSocket.repair()   success......last line..... , curthread.getId=" + curthread.getId());
	}
	
	/**
	 * Returns 0 after removing the first listed match of the IP (case ignored), or 1 when the IP
	 * was not listed.
	 */
	public static synchronized int RemoveHsmIP(String IP)
	{
		 for(int i=0;i<repairHsmIP.size();i++)
		 {
			 if(repairHsmIP.get(i).equalsIgnoreCase(IP))
			 {
				repairHsmIP.remove(i); 
				return 0;
			 }	  
		 }
		 
		 return 1;
	}

}
