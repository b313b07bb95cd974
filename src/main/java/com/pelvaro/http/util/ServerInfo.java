package com.pelvaro.http.util;

/**
 * The server's name, used for its thread names and the Server header.
 */
public class ServerInfo {
	public static String getName() {
		return "Pelvaro";
	}
}
