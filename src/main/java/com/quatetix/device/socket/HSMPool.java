package com.quatetix.device.socket;

import com.quatetix.device.bean.config.Profile;
import com.quatetix.device.crypto.CryptoException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one pool of HSM sessions. On first use it reads swsds.ini and opens poolsize sessions; a
 * caller waits while every session is lent out.
 */
public class HSMPool {

	private static final HSMPool pool = new HSMPool();

	// Every session the pool has opened; RepairPool keeps this list from class load.
	private final List<HSMSession> allSessions = new CopyOnWriteArrayList<HSMSession>();

	private final LinkedList<HSMSession> idle = new LinkedList<HSMSession>();

	private HSMPool() {
	}

	public static HSMPool getPool() {
		return pool;
	}

	/**
	 * The pool is filled on the first call. If Profile throws, nothing is kept and the next call
	 * tries again. Callers block while no session is idle.
	 */
	public synchronized HSMSession getSession() throws CryptoException {
		if (allSessions.isEmpty()) {
			Profile profile = new Profile();
			HSMSession first = new HSMSession(profile.getHsmList(), profile.getConnectTimeout(),
					profile.getServiceTimeout(), null);
			allSessions.add(first);
			idle.add(first);
			// The first session is passed to every later one. The loop runs poolsize - 1 times, so
			// a poolsize of 1 or less still opens one session.
			for (int i = 1; i < profile.getPoolSize(); i++) {
				HSMSession session = new HSMSession(profile.getHsmList(), profile.getConnectTimeout(),
						profile.getServiceTimeout(), first);
				allSessions.add(session);
				idle.add(session);
			}
		}
		while (idle.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new CryptoException("等待密码机会话被中断", e);
			}
		}
		return idle.removeFirst();
	}

	/**
	 * Each borrowed session must be returned exactly once, because nothing here checks for
	 * duplicates.
	 */
	public synchronized void release(HSMSession session) {
		idle.add(session);
		notifyAll();
	}

	/**
	 * The CopyOnWriteArrayList lets callers read this list without holding the pool lock.
	 */
	public List<HSMSession> getAllSessions() {
		return allSessions;
	}
}
