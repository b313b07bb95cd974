package com.ws.util;

/**
 * Text checks of the WebSocket server.
 */
public class CacheUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Whether a reply is held in memory: true when it names no file to stream after its buffers.
	 */
	public static boolean isCached(String path) {
		return isEmpty(path);
	}
}
