/*
 * Represents one session, holding its id and a synchronized attribute map that starts empty.
 */
package com.pelvaro.http.server.mvc.session;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Session {
	private Map<String,Object> attributes=Collections.synchronizedMap(new HashMap<String,Object>());
	private String id;
	public Session(String id) {
		this.id=id;
	}
}
