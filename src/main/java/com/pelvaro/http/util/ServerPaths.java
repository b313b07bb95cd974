package com.pelvaro.http.util;

import java.io.File;

/**
 * Folders of the server: the data dir (its temp dir holds the logs and the uploaded files) and
 * the base dir (the root of the files served by path).
 */
public class ServerPaths {
	private static String dataDir = System.getProperty("java.io.tmpdir");
	private static String baseDir = System.getProperty("user.dir");

	public static synchronized void setDataDir(String dir) {
		dataDir = dir;
	}

	public static synchronized void setBaseDir(String dir) {
		baseDir = dir;
	}

	public static synchronized String getBaseDir() {
		return baseDir;
	}

	/**
	 * The "temp" folder under the data dir, made when missing.
	 */
	public static synchronized String getTempDir() {
		File temp = new File(dataDir, "temp");
		if (!temp.exists()) {
			temp.mkdirs();
		}
		return temp.getPath();
	}
}
