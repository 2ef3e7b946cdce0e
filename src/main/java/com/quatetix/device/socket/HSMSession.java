/*
 * Holds one connection per security module in a fixed array and hands them out in turn. The
 * constructor and addHSMSession create each socket and log it in. On a login failure they mark the
 * socket status 1 and start a RepairPool thread for it. maxSocketCount counts every created
 * socket, failed or not, and bounds the cursor, repair and close.
 */
package com.quatetix.device.socket;

import com.quatetix.device.bean.GlobalData;
import com.quatetix.device.bean.config.Profile;
import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.HSMInfo;

import java.util.List;
import java.util.logging.Logger;

public class HSMSession {
	private Logger logger = GlobalData.logger;
	private HSMSocket sockets[] = null;
	/**
	 * Round-robin cursor shared by all callers of this session; after each getHsmSocket call it is
	 * below getSize().
	 */
	private int cnt = 0;
	private int maxSocketCount=0;
	
	/**
	 * 创建Session,会产生多个安全模块会话
	 * 
	 * @param allHsm
	 *            安全模块信息
	 * @param connectTimeout
	 *            连接报文超时时间（秒）
	 * @param serviceTimeout
	 *            业务报文超时时间（秒）
	 * @param firstSession
	 *            非Pool产生
	 * @throws CryptoException
	 */
	public HSMSession(List allHsm, int connectTimeout, int serviceTimeout, HSMSession firstSession) throws CryptoException {		
		sockets = new HSMSocket[Profile.MAX_HSM_COUNT];
		boolean connect = false;
		// With firstSession given, its socket at the same index decides the path: status 0 there
		// means log in here, anything else means mark 1 and skip with no login and no repair
		// thread. This needs firstSession to hold a socket at every index of allHsm.
		for (int i = 0; i < allHsm.size(); i++) {
			HSMInfo info = (HSMInfo) allHsm.get(i);
			try {
				if (firstSession == null){
					logger.fine("new HSMSocket["+i+"] -- IP地址( "+info.getIp()+" ) 开始创建Socket......firstSession == null");				
					sockets[i] = new HSMSocket(info.getIp(), info.getConnectPwd(), info.getPort(), connectTimeout,serviceTimeout);
					logger.fine("new HSMSocket -- IP地址( "+info.getIp()+" ) 完成创建Socket......firstSession == null");
					// Counted before login, so a socket whose login then fails still takes part in
					// rotation.
					maxSocketCount++;
					logger.fine("当前 maxSocketCount +1  后= " + maxSocketCount);
					//连接控制密码								
					logger.fine("HSMSocket["+i+"].login -- IP地址( "+info.getIp()+" ) 开始login......firstSession == null");				
					sockets[i].setStatus(0);
					logger.fine("HSMSocket["+i+"].setStatus = ( 0 ) --default Value--firstSession == null");
					sockets[i].login();
					logger.fine("HSMSocket["+i+"].login -- IP地址( "+info.getIp()+" ) 完成login......firstSession == null");
					connect = true;
				}else{ 
						logger.fine("new HSMSocket["+i+"] -- IP地址( "+info.getIp()+" ) 开始创建Socket......firstSession != null");				
						sockets[i] = new HSMSocket(info.getIp(), info.getConnectPwd(), info.getPort(), connectTimeout,serviceTimeout);
						logger.fine("new HSMSocket -- IP地址( "+info.getIp()+" ) 完成创建Socket......firstSession != null");
						maxSocketCount++;
						logger.fine("当前 maxSocketCount +1  后= " + maxSocketCount);
						if (firstSession.sockets[i].getStatus() == 0){
							//连接控制密码								
							logger.fine("HSMSocket["+i+"].login -- IP地址( "+info.getIp()+" ) 开始login......firstSession != null");				
							sockets[i].setStatus(0);
							logger.fine("HSMSocket["+i+"].setStatus = ( 0 ) ----firstSession != null");
							sockets[i].login();
							logger.fine("HSMSocket["+i+"].login -- IP地址( "+info.getIp()+" ) 完成login......firstSession != null");
							connect = true;
						}else{
							sockets[i].setStatus(1);
							logger.warning("HSMSocket["+i+"].setStatus = ( 1 ) ----firstSession != null");
							logger.warning( "Skip sockets["+i+"].login() ...... Bacause Hsm Error, IP地址( "+info.getIp()+" )" );
						}
				}				
			} catch (Exception e) {
				//连接错误
				logger.warning("初始化 -- IP地址( "+info.getIp()+" )密码机连接不上");
				// A failed login keeps the socket counted with status 1 and hands it to a separate
				// RepairPool thread, so the constructor goes on with the next module.
				sockets[i].setStatus(1);
				logger.fine("HSMSocket["+i+"].setStatus = ( 1 ) --bacause Exception: login Error.");
				//启动修复线程
				try {
					logger.fine("info: new Thread.RepairPool(hsmSocket)).start(), ip="+sockets[i].getIp()+" status="+sockets[i].getStatus());
			    	RepairPool rt = new RepairPool(sockets[i]);
					Thread t1 = new Thread(rt);//重连线程
					t1.setName("RepairPool");
					logger.fine("info: 开始启动Thread.RepairPool......t1.start()");
					t1.start();	
				} catch (Exception e1) {
					logger.severe("error: create RepairPool Thread failed! ip=" + sockets[i].getIp() + e1.getMessage());	
					throw new CryptoException(e1.getMessage());
				}
			}
		}
		// One working module is enough: with two modules and one refusing, a session is still
		// built; with both refusing this throws.
		if (!connect){
			throw new CryptoException("初始化 -- 所有密码机连接不上");
		}
	}

	/**
	 * Passes 0 as the thread id, used only in logs; the first login that fails propagates and
	 * leaves later sockets untouched.
	 */
	public void repair() throws CryptoException {
		logger.fine("repair");
		for (int i = 0; i < getSize(); i++) {
			sockets[i].repair(0);
		}
		logger.fine("repair->return");
	}

	public HSMSocket getHsmSocket() {
		HSMSocket socket = null;
		// With three sockets, calls return indexes 0, 1, 2, 0 and so on; the status is not checked
		// here, so callers must test getStatus.
		socket = sockets[cnt];
		cnt = (cnt + 1) % getSize();// 轮流使用通信socket
		return socket;
	}
	public HSMSocket getHsmSocket(int i) {
		HSMSocket socket = null;
		socket = sockets[i];		
		return socket;
	}
	// 获取密码机Session数目
	public int getSize() {
		return maxSocketCount;
	}

	// 关闭所有HSMSession
	public void close() {
		for (int i = 0; i < getSize(); i++) {
			sockets[i].close();
		}
	}
	
	//添加hsm地址
	public void addHSMSession(HSMInfo info, int connectTimeout, int serviceTimeout) throws CryptoException {
		// Appends after the sockets counted so far; unlike the constructor it does not preset
		// status 0, but a new HSMSocket starts at 1 and login sets 0 on success.
		int i = getSize();
			try {
				logger.fine("addHSMSession["+i+"] -- IP地址( "+info.getIp()+" ) 开始创建Socket......");				
				sockets[i] = new HSMSocket(info.getIp(), info.getConnectPwd(), info.getPort(), connectTimeout,serviceTimeout);
				logger.fine("addHSMSession["+i+"] -- IP地址( "+info.getIp()+" ) 完成创建Socket......");
				maxSocketCount++;
				logger.fine("addHSMSession["+i+"]当前 maxSocketCount +1  后= " + maxSocketCount);
				//连接控制密码								
				logger.fine("addHSMSession["+i+"].login -- IP地址( "+info.getIp()+" ) 开始login......");				
				sockets[i].login();
				logger.fine("addHSMSession["+i+"].login -- IP地址( "+info.getIp()+" ) 完成login......");
			} catch (Exception e) {
			//连接错误
			logger.warning("addHSMSession:初始化 -- IP地址( "+info.getIp()+" )密码机连接不上");
			//启动修复线程
				sockets[i].setStatus(1);//连接失败
				// As in the constructor, only a failure to start the repair thread makes this
				// method throw.
				try {
					logger.fine("addHSMSession:info: new Thread.RepairPool(hsmSocket)).start(), ip="+sockets[i].getIp()+" status="+sockets[i].getStatus());
			    	RepairPool rt = new RepairPool(sockets[i]);
					Thread t1 = new Thread(rt);//重连线程
					t1.setName("RepairPool");
					logger.fine("addHSMSession:info: 开始启动Thread.RepairPool......");
					t1.start();
				} catch (Exception e1) {
					logger.severe("error: addHSMSession:create RepairPool Thread failed! ip=" + sockets[i].getIp() + e1.getMessage());	
					throw new CryptoException(e1.getMessage());
				}
			}
	}	
}
