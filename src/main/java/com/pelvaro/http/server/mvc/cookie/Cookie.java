/*
 * Parses Cookie request headers into name/value pairs, extracts the session id from them, and
 * builds Set-Cookie style strings with path, expiry, HttpOnly and Secure attributes.
 */
package com.pelvaro.http.server.mvc.cookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Cookie {
	
	/**
	 * The cookie name that getSessionId searches for.
	 */
	public static String SESSION_ID_KEY = "JSESSIONID";
	
	private String value;
	private String name;
	private String path = "/";
	private boolean secure;
	private boolean httpOnly;
	private Date expires;

	public Cookie() {
	}

	public Cookie(boolean secure) {
		setSecure(secure);
	}

	/**
	 * Splits the header on ";" and trims each piece, skipping pieces without "="; for example,
	 * "a=1; b=x=y; flag" yields a=1 and b="x=y".
	 */
	public static Cookie[] parse(String cookieString) {
		String[] s1 = cookieString.split(";");
		List<Cookie> list = new ArrayList<Cookie>();
		for (String s2 : s1) {
			s2 = s2.trim();
			if (s2.contains("=")) {
				Cookie cookie = new Cookie();
				cookie.setName(s2.split("=")[0]);
				// The value keeps everything after the first "=", including any later "="
				// characters.
				cookie.setValue(s2.substring(s2.indexOf("=")+1, s2.length()));
				list.add(cookie);
			}
		}
		return list.toArray(new Cookie[list.size()]);
	}
	
	/**
	 * Returns the value of the first cookie with the session key, or null when none is present.
	 */
	public static String getSessionId(String cookie) {
		for (Cookie c:parse(cookie)) {
			if (SESSION_ID_KEY.equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSecure() {
		return secure;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * For example, name JSESSIONID, value abc and secure set give "JSESSIONID=abc;Path=/;Secure".
	 */
	@Override
	public String toString() {
		String encodedCookie;
		if (expires == null) {
			encodedCookie = name + "=" + value + ";Path=" + path;
			if (httpOnly) {
				encodedCookie += ";HttpOnly";
			}
		}else {
			// Expires is written with Date.toString(), the default Java date text.
			encodedCookie = name + "=" + value + ";Path=" + path + ";Expires=" + expires;
			if (httpOnly) {
				encodedCookie += ";HttpOnly";
			}
		}
		if (secure) {
			encodedCookie += ";Secure";
		}
		return encodedCookie;
	}
}
