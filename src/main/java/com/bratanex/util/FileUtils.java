/*
 * Static helpers that read, write and copy whole files by path. Byte reads go through readStream,
 * which loops in 2048-byte chunks until end of stream. Every method except readStream catches
 * IOException and reports failure as null or false. detectEncoding sniffs at most the first 2048
 * bytes and hands them to StringUtil.decodeBytes.
 */
package com.bratanex.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	
	public static String readFile(String filename){
		try{
			StringBuffer content= new StringBuffer();
			FileReader file = new FileReader(new File(filename));
			BufferedReader reader = new BufferedReader(file);
			try {
				String line = null;
				// Every line, including the last, gets CRLF appended. So "a\nb" comes back as
				// "a\r\nb\r\n", and an empty file gives "".
				while((line=reader.readLine())!=null){
					content.append(line);
					content.append("\r\n");
				}
			} finally {
				reader.close();
			}
			return content.toString();
		}catch (IOException e) {
			Log.e("Util.readFile", "ERR " + e.getLocalizedMessage());
		}
		return null;
	}
	
	public static boolean writeFile(String filename, String data){
		if (filename != null) {
			try {
				File file = new File(filename);
				// false opens in overwrite mode, so an existing file is truncated, not appended
				// to.
				FileWriter fstream = new FileWriter(file,false);
				BufferedWriter writer = new BufferedWriter(fstream);
				try {
					writer.write(data);
					writer.flush();
				} finally {
					writer.close();
				}
				return true;
			} catch (IOException e) {
			}
		}
		// Reached for a null filename or on any IOException.
		return false;
	}
	
	/**
	 * Reads until read returns -1 and closes the stream itself, so callers must not reuse it. An
	 * empty stream yields a zero-length array.
	 */
	public static byte[] readStream(InputStream is) throws IOException {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    byte[] data = new byte[2048];
	    int nRead;
	    while ((nRead = is.read(data, 0, data.length)) != -1) {
	      buffer.write(data, 0, nRead);
	    }
	    is.close();
	    data = buffer.toByteArray();
	    buffer.close();
	    return data;
	}

	public static boolean copyFile(String filefrom, String fileto) {
		try {
			// Nested finally blocks close the destination before the source, even if the copy
			// throws. An existing destination is overwritten.
			BufferedInputStream from = new BufferedInputStream(new FileInputStream(new File(filefrom)));
			try {
				BufferedOutputStream to = new BufferedOutputStream(new FileOutputStream(new File(fileto)));
				try {
					byte[] buffer = new byte[2048];
					int nLen;
					while ((nLen = from.read(buffer, 0, buffer.length)) != -1) {
						to.write(buffer, 0, nLen);
					}
					to.flush();
				} finally {
					to.close();
				}
			} finally {
				from.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null if the file cannot be opened or fully read.
	 */
	public static byte[] readBytes(String filename) {
		try {
			FileInputStream is = new FileInputStream(new File(filename));
			return FileUtils.readStream(is);
		} catch (IOException e) {
			return null;
		}
	}
	
	// guesses the charset from the first bytes of the file, "utf-8" by default
	public static String detectEncoding(String filename) {
		String encoding = "utf-8";
		try {
			FileInputStream fis = new FileInputStream(new File(filename));
			byte[] buff = new byte[2048];
			int cb;
			try {
				// A single read may return fewer than 2048 bytes, so only cb bytes are passed on.
				cb = fis.read(buff, 0, buff.length);
			} finally {
				fis.close();
			}
			// An empty file makes read return -1, which keeps the default.
			if (cb > 0) {
				encoding = StringUtil.decodeBytes(buff, cb);
			}
		} catch(IOException e) {
		}
		return encoding;
	}
}
