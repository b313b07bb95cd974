package com.pelvaro.http.server.request;

import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.util.ServerPaths;
import com.util.io.ByteArrays;
import com.util.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request read from a connection: request line, headers, query parameters and the body
 * (Content-Length bytes). parseBody() splits a multipart/form-data body: file parts are saved under
 * the temp dir (getFilePath), the other parts are added to the parameters.
 */
public class Request {
	public enum Method {
		GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, PATCH, CONNECT
	}

	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] CRLF2 = { '\r', '\n', '\r', '\n' };
	private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

	private final Settings2 settings;
	private final long requestTime = System.currentTimeMillis();
	private Method method;
	private String uri;
	private String path;
	private final Map<String, String> headers = new HashMap<String, String>();
	private final Map<String, String[]> params = new LinkedHashMap<String, String[]>();
	private final Map<String, String> files = new HashMap<String, String>();
	private byte[] body = new byte[0];
	private boolean bodyParsed = false;

	private Request(Settings2 settings) {
		this.settings = settings;
	}

	/**
	 * Reads one request from in. Returns null when the connection ends before a request line.
	 * "Expect: 100-continue" is answered on out before the body is read.
	 */
	public static Request read(InputStream in, OutputStream out, Settings2 settings) throws IOException {
		String line = readLine(in);
		while (line != null && line.isEmpty()) {
			line = readLine(in);
		}
		if (line == null) {
			return null;
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			throw new IOException("Bad request line: " + line);
		}
		Request request = new Request(settings);
		request.method = Method.valueOf(parts[0].toUpperCase(Locale.US));
		request.uri = parts[1];
		String query = null;
		int q = request.uri.indexOf('?');
		if (q >= 0) {
			query = request.uri.substring(q + 1);
			request.path = decode(request.uri.substring(0, q).replace("+", "%2B"));
		} else {
			request.path = decode(request.uri.replace("+", "%2B"));
		}
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
				String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
				request.addParam(key, value);
			}
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
						line.substring(colon + 1).trim());
			}
		}
		String length = request.getHeader("Content-Length");
		if (length != null) {
			int size = Integer.parseInt(length);
			if (size < 0) {
				throw new IOException("Bad Content-Length: " + length);
			}
			if ("100-continue".equalsIgnoreCase(request.getHeader("Expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			// The buffer grows with the bytes that arrive, not with the announced length.
			ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, 8192));
			byte[] chunk = new byte[8192];
			int read = 0;
			while (read < size) {
				int n = in.read(chunk, 0, Math.min(chunk.length, size - read));
				if (n < 0) {
					throw new EOFException("Body ended after " + read + " of " + size + " bytes");
				}
				data.write(chunk, 0, n);
				read += n;
			}
			request.body = data.toByteArray();
		}
		return request;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}

	private void addParam(String key, String value) {
		String[] old = params.get(key);
		String[] values;
		if (old == null) {
			values = new String[] { value };
		} else {
			values = new String[old.length + 1];
			System.arraycopy(old, 0, values, 0, old.length);
			values[old.length] = value;
		}
		params.put(key, values);
	}

	/**
	 * A header by name, any case; null when absent.
	 */
	public String getHeader(String name) {
		return headers.get(name.toLowerCase(Locale.US));
	}

	public Settings2 getConfig() {
		return settings;
	}

	public Settings2 getContext() {
		return settings;
	}

	public Method getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * The decoded path of the URI, without the query.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The folder of the files served by path: the base dir, ending in a separator.
	 */
	public String getRootPath() {
		String base = ServerPaths.getBaseDir();
		return base.endsWith(File.separator) ? base : base + File.separator;
	}

	public long getRequestTime() {
		return requestTime;
	}

	/**
	 * The query parameters, and after parseBody() the non-file multipart fields.
	 */
	public Map<String, String[]> getParams() {
		return params;
	}

	/**
	 * The raw body, or null when the request has none.
	 */
	public ByteBuffer getBody() {
		return body.length > 0 ? ByteBuffer.wrap(body) : null;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}

	/**
	 * The saved file of the multipart file field name, or null.
	 */
	public String getFilePath(String name) {
		return files.get(name);
	}

	/**
	 * Splits a multipart/form-data body into its fields; other bodies stay as they are.
	 */
	public void parseBody() {
		if (bodyParsed) {
			return;
		}
		bodyParsed = true;
		String type = getHeader("Content-Type");
		if (type == null || !type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
			return;
		}
		Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
		if (!m.find()) {
			return;
		}
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ByteArrays.concat(CRLF, delimiter);
		int pos = ByteArrays.indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			// "--" after the delimiter closes the body.
			if (ByteArrays.regionMatches(body, new byte[] { '-', '-' }, start)) {
				break;
			}
			start += CRLF.length;
			int headEnd = ByteArrays.indexOf(body, CRLF2, start);
			if (headEnd < 0) {
				break;
			}
			int dataStart = headEnd + CRLF2.length;
			int next = ByteArrays.indexOf(body, nextDelimiter, dataStart);
			if (next < 0) {
				break;
			}
			addPart(new String(body, start, headEnd - start, StandardCharsets.UTF_8), dataStart, next - dataStart);
			pos = next + CRLF.length;
		}
	}

	private void addPart(String partHeaders, int offset, int length) {
		String disposition = null;
		for (String line : partHeaders.split("\r\n")) {
			if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
				disposition = line.substring(line.indexOf(':') + 1);
			}
		}
		if (disposition == null) {
			return;
		}
		Matcher name = NAME.matcher(disposition);
		if (!name.find()) {
			return;
		}
		Matcher filename = FILENAME.matcher(disposition);
		if (filename.find()) {
			// Some browsers send the client's whole path; only the last part is kept.
			String fileName = filename.group(1).replaceAll(".*[/\\\\]", "");
			if (fileName.isEmpty()) {
				return;
			}
			File dir = new File(ServerPaths.getTempDir(), "upload");
			dir.mkdirs();
			File file = new File(dir, System.currentTimeMillis() + "_" + fileName);
			FileUtils.writeBytesRange(body, offset, length, file);
			files.put(name.group(1), file.getPath());
		} else {
			addParam(name.group(1), new String(body, offset, length, StandardCharsets.UTF_8));
		}
	}
}
