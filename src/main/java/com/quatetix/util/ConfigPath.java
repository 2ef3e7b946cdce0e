/*
 * Looks for swsds.ini first in the working directory, then beside the JAR located through JarUtil,
 * returning the first existing path or null.
 */
package com.quatetix.util;

import java.io.File;

public class ConfigPath
{
  public static String findCoinfigFilePath()
  {
    String path = "./swsds.ini";

    File file = new File(path);
    if (file.exists()) {
      return path;
    }

    JarUtil jarutil = new JarUtil(JarUtil.class);
    path = jarutil.getJarPath() + "/" + "swsds.ini";

    file = new File(path);
    if (file.exists()) {
      return path;
    }

    return null;
  }
}
