/*
 * Reads the device settings from swsds.ini in a single pass. Each [hsm...] section may give ip,
 * port and passwd, while the timeouts and the pool size come from their own sections. A section's
 * values are flushed into the HSM list when the next header or the end of the file arrives, so a
 * section without an ip adds nothing. Any read or number-parsing error becomes a CryptoException
 * naming the file, and an empty HSM list is rejected.
 */
package com.quatetix.device.bean.config;

import com.quatetix.device.crypto.CryptoException;
import com.quatetix.device.socket.bean.HSMInfo;
import com.quatetix.device.util.StringEx;
import com.quatetix.util.ConfigPath;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取配置文件swsds.ini: [HSM1], [HSM2]...中的ip, port, passwd, [Timeout]中的connect, service(秒),
 * [ConnectionPool]中的poolsize.
 */
public class Profile {

	/**
	 * HSM sections beyond the 16th are dropped without an error.
	 */
	public static final int MAX_HSM_COUNT = 16;

	private List<HSMInfo> hsmList = new ArrayList<HSMInfo>();
	/**
	 * These defaults apply when the file omits the settings: 30 s to connect, 60 s for service,
	 * and one pooled session.
	 */
	private int connectTimeout = 30;
	private int serviceTimeout = 60;
	private int poolSize = 1;

	public Profile() throws CryptoException {
		String path = ConfigPath.findCoinfigFilePath();
		if (path == null) {
			throw new CryptoException("没有找到配置文件swsds.ini");
		}
		String section = "";
		String ip = null, port = null, passwd = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			for (String raw = reader.readLine(); raw != null; raw = reader.readLine()) {
				StringEx line = new StringEx(raw.trim());
				if (line.startsWith("[")) {
					// Flushes the section that just ended before switching, then clears its values
					// so they cannot carry into the next section.
					addHsm(section, ip, port, passwd);
					section = line.toString();
					ip = port = passwd = null;
					continue;
				}
				// The value is everything after the first '=', so passwd=a=b gives a=b. Lines
				// without '=' or starting with # or ; are skipped, and a repeated key keeps its
				// last value.
				int eq = raw.indexOf('=');
				if (eq < 0 || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				String value = raw.substring(eq + 1).trim();
				String key = new StringEx(raw.substring(0, eq).trim()).toString();
				if (key.equals("ip")) {
					ip = value;
				} else if (key.equals("port")) {
					port = value;
				} else if (key.equals("passwd")) {
					passwd = value;
				} else if (section.equals("[timeout]") && key.equals("connect")) {
					connectTimeout = Integer.parseInt(value);
				} else if (section.equals("[timeout]") && key.equals("service")) {
					serviceTimeout = Integer.parseInt(value);
				} else if (section.equals("[connectionpool]") && key.equals("poolsize")) {
					poolSize = Integer.parseInt(value);
				}
			}
			// Flushes the last section, since no later header closes it.
			addHsm(section, ip, port, passwd);
		} catch (Exception e) {
			throw new CryptoException("读取配置文件错误( " + path + " ): " + e.getMessage(), e);
		}
		if (hsmList.isEmpty()) {
			throw new CryptoException("配置文件中没有密码机( " + path + " )");
		}
	}

	private void addHsm(String section, String ip, String port, String passwd) {
		if (new StringEx(section).startsWith("[hsm") && ip != null && hsmList.size() < MAX_HSM_COUNT) {
			// A missing port defaults to 8008 and a missing passwd to an empty string. A
			// non-numeric port throws, and that error is wrapped by the constructor.
			hsmList.add(new HSMInfo(ip, port == null ? 8008 : Integer.parseInt(port), passwd == null ? "" : passwd));
		}
	}

	public List<HSMInfo> getHsmList() {
		return hsmList;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getServiceTimeout() {
		return serviceTimeout;
	}

	public int getPoolSize() {
		return poolSize;
	}
}
