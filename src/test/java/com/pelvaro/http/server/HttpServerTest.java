package com.pelvaro.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.server.mvc.Controller;
import com.pelvaro.http.util.ServerPaths;
import com.pelvaro.server.core.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The embedded server's default task on a free loopback port: files under the root, redirects and error answers. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A routed controller that fails. */
	public static class FailingController extends Controller {
		public void index() {
			throw new IllegalStateException("fails");
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String get(int port, String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setReadTimeout(10000);
		int code = conn.getResponseCode();
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		String location = conn.getHeaderField("Location");
		return code + (location != null ? " " + location : "") + " " + new String(readAll(in), StandardCharsets.UTF_8);
	}

	private static String statusLine(int port, String request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			String reply = new String(readAll(socket.getInputStream()), StandardCharsets.ISO_8859_1);
			return reply.substring(0, reply.indexOf("\r\n"));
		}
	}

	@Test
	public void servesFilesUnderRootRedirectsToWelcomeFileAndAnswersErrors() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		File root = tmp.newFolder("www");
		ServerPaths.setDataDir(tmp.newFolder("data").getPath());
		ServerPaths.setBaseDir(root.getPath());
		Settings2 settings = new Settings2();
		settings.setPort(port);
		settings.getRouter().addRoute("/fail.go", FailingController.class);
		assertTrue(new Launcher.Builder().setSettings(settings).build().start2());

		Files.write(new File(root, "index.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "s".getBytes(StandardCharsets.UTF_8));
		assertEquals("200 <p>hi</p>", get(port, "/index.html"));
		assertEquals("302 /index.html ", get(port, "/"));
		assertEquals("404 404 Not Found", get(port, "/missing.css"));
		assertEquals("HTTP/1.1 404 Not Found", statusLine(port, "GET /../secret.txt HTTP/1.1\r\nHost: x\r\n\r\n"));
		assertEquals("HTTP/1.1 400 Bad Request", statusLine(port, "BREW /pot HTTP/1.1\r\n\r\n"));
		assertEquals("HTTP/1.1 500 Internal Server Error", statusLine(port, "GET /fail.go HTTP/1.1\r\n\r\n"));
	}
}
