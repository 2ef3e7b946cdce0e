package com.quatetix.util;

import java.io.File;

/**
 * Finds the folder that holds a class's jar, or its classes folder when it is not in a jar.
 */
public class JarUtil {

	private Class<?> clazz;

	public JarUtil(Class<?> clazz) {
		this.clazz = clazz;
	}

	public String getJarPath() {
		try {
			File file = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
			// A jar file gives its folder, and a class folder gives itself. Any failure, such as a
			// missing code source, gives ".".
			return file.isFile() ? file.getParent() : file.getPath();
		} catch (Exception e) {
			return ".";
		}
	}
}
