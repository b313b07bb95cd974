/*
 * Keeps a process-wide concurrent map from session id to Session; getSession returns null for
 * unknown ids.
 */
package com.pelvaro.http.server.mvc.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
	public static Map<String,Session> sessions=new ConcurrentHashMap<String,Session>();
	public static Session getSession(String sessionId) {
		return sessions.get(sessionId);
	}
}
