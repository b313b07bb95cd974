/*
 * Tracks a file being written through an output stream and its channel. It reports completion when
 * the remaining count reaches zero or below, and closes both handles, optionally deleting the
 * file.
 */
package com.ws.response;

import com.bratanex.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FileTransfer {
	private Long remaining;//大小
	private File file;//文件
	private FileOutputStream outputStream;//文件输出流
	private FileChannel channel;//文件通道
	
	//是否完成
	public boolean isComplete() {
		return remaining <= 0;
	}
	
	//关闭
	public void close() {
		// If either close fails, both closes are tried once more and any second failure is only
		// logged.
		try {
			channel.close();
			outputStream.close();
		} catch (Exception e) {
			LogUtil.logException("Acme.WsFileTrfr", e);
			try {
				channel.close();
				outputStream.close();
			} catch (Exception e1) {
				LogUtil.logException("Acme.WsFileTrfr", e1);
			}
		}
	}
	
	//关闭并删除
	public void closeAndDelete() {
		try {
			channel.close();
			outputStream.close();
		} catch (Exception e) {
			LogUtil.logException("Acme.WsFileTrfr", e);
			try {
				channel.close();
				outputStream.close();
			} catch (Exception e1) {
				LogUtil.logException("Acme.WsFileTrfr", e1);
			}
		} finally {
			// Deletion runs in finally, so the file is removed whether or not closing succeeded.
			file.delete();
		}
	}
}
