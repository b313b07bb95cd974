package com.pelvaro.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.server.mvc.Controller;
import com.pelvaro.http.server.request.Request;
import com.pelvaro.http.util.ServerPaths;
import com.pelvaro.server.core.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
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

/** The embedded server on a free loopback port: parsing, routing, files and error answers. */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers with what the server parsed: method, query, multipart field, body and uploaded file. */
	public static class EchoController extends Controller {
		public void index() throws Exception {
			Request request = getRequest();
			request.parseBody();
			String file = request.getFilePath("file");
			String[] pwd = request.getParams().get("pwd");
			getResponse().sendText(request.getMethod().name() + "|" + request.getParams().get("funcId")[0]
					+ "|" + (pwd != null ? pwd[0] : "") + "|" + (request.getBody() == null ? "" : new String(readAll(request.getInputStream()), StandardCharsets.UTF_8)).length()
					+ "|" + (request.getBody() != null && file == null ? new String(readAll(request.getInputStream()), StandardCharsets.UTF_8) : "")
					+ "|" + (file != null ? new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8) : ""));
		}
	}

	private int startServer() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ServerPaths.setDataDir(tmp.newFolder("data").getPath());
		ServerPaths.setBaseDir(tmp.newFolder("www").getPath());
		Settings2 settings = new Settings2();
		settings.setPort(port);
		settings.getRouter().addRoute("/echo.go", EchoController.class);
		assertTrue(new Launcher.Builder().setSettings(settings).build().start2());
		return port;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static String call(int port, String method, String path, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod(method);
		conn.setReadTimeout(10000);
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		int code = conn.getResponseCode();
		InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
		String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		String location = conn.getHeaderField("Location");
		return code + (location != null ? " " + location : "") + " " + text;
	}

	private static String raw(int port, String request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
			String reply = new String(readAll(socket.getInputStream()), StandardCharsets.ISO_8859_1);
			return reply.substring(0, reply.indexOf("\r\n"));
		}
	}

	@Test
	public void parsesQueryJsonBodyAndMultipartFileAndRoutesToController() throws Exception {
		int port = startServer();
		assertEquals("200 GET|get Lang||0||", call(port, "GET", "/echo.go?funcId=get%20Lang", null, null));
		String json = "{\"account\":\"admin\",\"pwd\":\"x\"}";
		assertEquals("200 POST|loginCommit||" + json.length() + "|" + json + "|",
				call(port, "POST", "/echo.go?funcId=loginCommit", "application/json", json.getBytes(StandardCharsets.UTF_8)));
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"pwd\"\r\n\r\n1234\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\dir\\black.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n13800000000\r\n13900000000\r\n--XyZ--\r\n";
		String reply = call(port, "POST", "/echo.go?funcId=ImportBlacklist", "multipart/form-data; boundary=XyZ",
				multipart.getBytes(StandardCharsets.UTF_8));
		assertEquals("200 POST|ImportBlacklist|1234|" + multipart.length() + "||13800000000\r\n13900000000", reply);
	}

	@Test
	public void servesFilesUnderRootAndAnswersErrors() throws Exception {
		int port = startServer();
		File root = new File(ServerPaths.getBaseDir());
		Files.write(new File(root, "index.html").toPath(), "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(tmp.getRoot(), "secret.txt").toPath(), "s".getBytes(StandardCharsets.UTF_8));
		assertEquals("200 <p>hi</p>", call(port, "GET", "/index.html", null, null));
		assertEquals("302 /index.html ", call(port, "GET", "/", null, null));
		assertEquals("404 404 Not Found", call(port, "GET", "/missing.css", null, null));
		assertEquals("HTTP/1.1 404 Not Found", raw(port, "GET /../secret.txt HTTP/1.1\r\nHost: x\r\n\r\n"));
		assertEquals("HTTP/1.1 400 Bad Request", raw(port, "BREW /pot HTTP/1.1\r\n\r\n"));
		// A controller that throws gives 500: the route exists but funcId is missing.
		assertEquals("HTTP/1.1 500 Internal Server Error", raw(port, "GET /echo.go HTTP/1.1\r\n\r\n"));
	}
}
