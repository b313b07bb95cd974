/*
 * Hands out java.util.logging loggers at level ALL that also write to one shared file named after
 * the date at class load, under the log directory in the ServerPaths temp directory. The static
 * block builds that handler once; every later getLogger call attaches it. If the file cannot be
 * opened, loggers work without it.
 */
package com.util.io;

import com.pelvaro.http.util.ServerPaths;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * 负责提供Logger到:  
 *  1. 终端
 *  2. 日志文件
 * Should never throw exception
 */
public class AppLogger {
	private static final SimpleDateFormat dateFormat =
			new SimpleDateFormat("yyyy-MM-dd");
	private static final Logger logger;
	private static FileHandler fileHandler = null;
	
	static {
		// This runs while fileHandler is still null, so this class's own logger gets no file
		// handler and setup failures go only to its other handlers.
		logger = getLogger(AppLogger.class);
		try {
			File logging = new File(getLogFilePath());
			if(!logging.exists())
				logging.getParentFile().mkdirs(); 

			// true opens the file for appending, so restarts on the same day add to one file.
			fileHandler = new FileHandler(logging.toString(), true);
			fileHandler.setFormatter(new SimpleFormatter());
		} catch (IOException e) {
			logger.log(Level.SEVERE, "", e);
		}
	}
	
	//Utils class
	private AppLogger() {
		
	}
	
	private static synchronized String getLogFilePath() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(ServerPaths.getTempDir());
		strBuilder.append(File.separatorChar);
		strBuilder.append("log"); //log files dir
		
		File logsDir = new File(strBuilder.toString());
		if(!logsDir.exists()) {
			logsDir.mkdir();
		}
		
		strBuilder.append(File.separatorChar);
		strBuilder.append(dateFormat.format(new Date()));
		strBuilder.append(".log");
		
		return strBuilder.toString();
	}
	
	public static String stackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.getBuffer().toString();
	}
	
	public static Logger getLogger(Class clazz) {
		Logger logger = Logger.getLogger(clazz.getName());

		try {
			if (fileHandler != null)
				logger.addHandler(fileHandler);
			logger.setLevel(Level.ALL);
		} catch (Exception e) {
			AppLogger.logger.log(Level.SEVERE, stackTraceToString(e));
		}

		return logger;
	}
}
