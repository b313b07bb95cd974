package com.pelvaro.http.server.core;

import com.pelvaro.http.server.request.Request;
import com.pelvaro.http.util.MimeTypes;
import com.pelvaro.http.util.ServerInfo;
import com.pelvaro.server.io.ChunkedOutputStream;
import com.pelvaro.server.io.GzipInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The answer to one request, written to the connection. Status and headers are set first; the
 * first send writes them with the body, and the connection is closed after the response.
 * When nothing was sent, finish() writes the status with an empty body.
 */
public class Response {
	private final OutputStream out;
	private final Request request;
	private int status = 200;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean committed = false;

	public Response(OutputStream out, Request request) {
		this.out = out;
		this.request = request;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public boolean isCommitted() {
		return committed;
	}

	public void sendText(String text) {
		if (!headers.containsKey("Content-Type")) {
			setHeader("Content-Type", "text/plain; charset=UTF-8");
		}
		sendBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the file; a missing file or a folder answers 404.
	 */
	public void sendFile(File file) {
		if (!file.isFile()) {
			status = 404;
			sendText("404 Not Found");
			return;
		}
		String name = file.getName();
		if (!headers.containsKey("Content-Type") && name.indexOf('.') > -1) {
			setHeader("Content-Type", MimeTypes.getMimeType(name.substring(name.lastIndexOf('.') + 1)));
		}
		setHeader("Content-Length", String.valueOf(file.length()));
		try (InputStream in = new FileInputStream(file)) {
			writeHead();
			copy(in, out);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Sends a stream of unknown length in chunks, gzip-compressed when the client accepts it.
	 */
	public void sendStream(InputStream input) {
		InputStream in = input;
		String accept = request != null ? request.getHeader("Accept-Encoding") : null;
		if (accept != null && accept.toLowerCase(Locale.US).contains("gzip")) {
			in = new GzipInputStream(input);
			setHeader("Content-Encoding", "gzip");
		}
		setHeader("Transfer-Encoding", "chunked");
		try {
			writeHead();
			// The last chunk is written on close; the connection itself stays open for the worker.
			ChunkedOutputStream chunked = new ChunkedOutputStream(new FilterOutputStream(out) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					flush();
				}
			});
			copy(in, chunked);
			chunked.close();
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	public void redirect(String location) {
		status = 302;
		setHeader("Location", location);
		sendBytes(new byte[0]);
	}

	/**
	 * Writes the status and headers with an empty body when nothing was sent yet.
	 */
	public void finish() {
		if (!committed) {
			sendBytes(new byte[0]);
		}
	}

	private void sendBytes(byte[] bytes) {
		setHeader("Content-Length", String.valueOf(bytes.length));
		try {
			writeHead();
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeHead() throws IOException {
		if (committed) {
			throw new IllegalStateException("Response already sent");
		}
		committed = true;
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
		head.append("Server: ").append(ServerInfo.getName()).append("\r\n");
		head.append("Connection: close\r\n");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void copy(InputStream in, OutputStream to) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			to.write(buffer, 0, n);
		}
	}

	private static String reason(int status) {
		switch (status) {
		case 200:
			return "OK";
		case 302:
			return "Found";
		case 400:
			return "Bad Request";
		case 404:
			return "Not Found";
		case 500:
			return "Internal Server Error";
		default:
			return "Status";
		}
	}
}
