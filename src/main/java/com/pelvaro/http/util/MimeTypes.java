package com.pelvaro.http.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Content type by file extension, for the files and resources the server sends.
 */
public class MimeTypes {
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		TYPES.put("html", "text/html; charset=UTF-8");
		TYPES.put("htm", "text/html; charset=UTF-8");
		TYPES.put("css", "text/css; charset=UTF-8");
		TYPES.put("js", "application/javascript; charset=UTF-8");
		TYPES.put("json", "application/json; charset=UTF-8");
		TYPES.put("txt", "text/plain; charset=UTF-8");
		TYPES.put("xml", "text/xml; charset=UTF-8");
		TYPES.put("csv", "text/csv; charset=UTF-8");
		TYPES.put("vcf", "text/x-vcard; charset=UTF-8");
		TYPES.put("png", "image/png");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("gif", "image/gif");
		TYPES.put("ico", "image/x-icon");
		TYPES.put("svg", "image/svg+xml");
		TYPES.put("woff", "font/woff");
		TYPES.put("woff2", "font/woff2");
		TYPES.put("ttf", "font/ttf");
		TYPES.put("amr", "audio/amr");
		TYPES.put("wav", "audio/wav");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("zip", "application/zip");
		TYPES.put("pdf", "application/pdf");
	}

	/**
	 * An unknown extension gives "application/octet-stream".
	 */
	public static String getMimeType(String ext) {
		String type = ext == null ? null : TYPES.get(ext.toLowerCase(Locale.US));
		return type != null ? type : "application/octet-stream";
	}
}
