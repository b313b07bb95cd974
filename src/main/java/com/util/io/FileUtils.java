/*
 * Writes files and reads streams, logging IOExceptions through AppLogger instead of throwing, so a
 * failure shows only in the log.
 */
package com.util.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {
	
	private static final Logger logger = 
			AppLogger.getLogger(FileUtils .class);
	
	public static void writeString(String str, File file) {
		// getBytes() with no argument uses the platform default charset.
		writeBytes(str.getBytes(), file);
	}
	
	public static void writeBytesRange(byte[] bytes, int offset, int length,
			File file) {
		FileOutputStream fos = null;
		
		try {
			// Opened without append, so any existing content is replaced.
			fos = new FileOutputStream(file);
			fos.write(bytes, offset, length);
			fos.close();
			
		} catch (IOException e) {
			logger.log(Level.SEVERE, "", e);
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.log(Level.SEVERE, "", e);
				}
			}
		}
	}

	public static void writeBytes(byte[] bytes, File file) {
		writeBytesRange(bytes, 0, bytes.length, file);
	}
	
	public static byte[] readAllBytes(InputStream is) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[1024];
		
		try {
			// Reads 1024-byte chunks until read returns -1; after an IOException the bytes read so
			// far are still returned.
			while ((nRead = is.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
		} catch(IOException e) {
			logger.log(Level.SEVERE, "", e);
			
		}
		finally {
			try {
				// The caller's stream is closed here whether or not reading succeeded.
				is.close();
			} catch (IOException e) {
				logger.log(Level.SEVERE, "", e);
			}
		}
		
		return buffer.toByteArray();
	}
}
