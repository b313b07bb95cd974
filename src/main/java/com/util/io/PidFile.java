/*
 * Detects an Android runtime by loading android.app.Application, and writes the process id to a
 * file.
 */
package com.util.io;

import java.io.File;

public class PidFile {

	private static final boolean androidPresent;
	
	static {
		Class clazz = null;
		try {
			clazz = Class.forName("android.app.Application");
		} catch(ClassNotFoundException e) {
			
		}
		
		androidPresent = (clazz != null);
	}
	
	public static boolean isAndroidPresent() {
		return androidPresent;
	}
	
	public void writePidFile(String pathToPid) {
		// myPid needs the Android classes that isAndroidPresent checks for.
		int pid = android.os.Process.myPid();
		
		File pidFile = new File(pathToPid);
		if(pidFile.exists())
			pidFile.delete();
		// The id is written as decimal text, and deleteOnExit removes the file at normal JVM exit.
		FileUtils.writeString("" + pid, pidFile);
		pidFile.deleteOnExit();
	}
}
