package com.ws;

import com.bratanex.tele.TeleModes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratanex.desk.DeskDevice;
import com.bratanex.tele.TeleService;
import com.bratanex.tele.pstn.PstnConfig;
import com.bratanex.util.LogUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The WebSocket channel that TeleService starts in device mode, on the configured port (9090), with a real client. */
@RunWith(RobolectricTestRunner.class)
public class WsServerTest {
	private ServiceController<TeleService> service;

	/** Collects the text replies, then "closed" when the server ends the connection. */
	private static class Replies implements WebSocket.Listener {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			queue.add(data.toString());
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
			queue.add("closed");
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			queue.add("closed");
		}

		JSONObject send(WebSocket ws, String text) throws Exception {
			ws.sendText(text, true).get(10, TimeUnit.SECONDS);
			return new JSONObject(queue.poll(10, TimeUnit.SECONDS));
		}
	}

	private static DeskDevice desk;

	@BeforeClass
	public static void startDesk() throws Exception {
		desk = DeskDevice.start(Files.createTempDirectory("desk").toFile());
	}

	@AfterClass
	public static void stopDesk() {
		desk.stop();
		System.clearProperty("tele.dev.dir");
		System.clearProperty("tele.relay.host");
	}

	@Before
	public void startDeviceMode() throws Exception {
		// The mode is found once per process.
		TeleModes.forget();
		service = Robolectric.buildService(TeleService.class).create();
	}

	@After
	public void stop() {
		service.destroy();
	}

	private WebSocket connect(Replies replies) throws Exception {
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + Config.getInteger("port") + "/"), replies)
				.get(10, TimeUnit.SECONDS);
	}

	/** One masked text frame out (a zero mask key), one unmasked reply frame in. */
	private static String exchange(OutputStream out, DataInputStream in, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] frame = Arrays.copyOf(new byte[] {(byte) 0x81, (byte) (0x80 | data.length), 0, 0, 0, 0}, 6 + data.length);
		System.arraycopy(data, 0, frame, 6, data.length);
		out.write(frame);                                          // in one piece: the server decodes each read on its own
		in.readUnsignedByte();
		int len = in.readUnsignedByte();
		byte[] reply = new byte[len == 126 ? in.readUnsignedShort() : len];
		in.readFully(reply);
		return new String(reply, StandardCharsets.UTF_8);
	}

	// Over a plain socket: the JDK's WebSocket client at times misses a close that follows a reply at once.
	@Test
	public void commandsBeforeLoginAndLoginsWithoutValidTokenAreRefused() throws Exception {
		try (Socket s = new Socket("127.0.0.1", Config.getInteger("port"))) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			for (int crlf = 0; crlf < 4; ) {                       // the 101 head, up to its empty line
				int c = in.read();
				crlf = (c == '\r' || c == '\n') ? crlf + 1 : 0;
			}
			assertEquals(403, new JSONObject(exchange(out, in, "{\"cmd\":\"getlocal:pstn\"}")).getInt("ret"));
			// A package token that LicenseUtil.checkToken does not accept: refused, then closed.
			String login = "{\"cmd\":\"connect\",\"auth\":\"0123abcd\",\"pkg\":\"com.bratanex.dialer\"}";
			assertEquals(400, new JSONObject(exchange(out, in, login)).getInt("ret"));
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void pairedPhoneLogsInWithNonceAndSendsCommand() throws Exception {
		TeleService tele = service.get();
		// The record pairing leaves for a phone.
		tele.getSharedPreferences(tele.getPackageName(), Context.MODE_MULTI_PROCESS).edit()
				.putString("subId_0", "phone-42").putString("token_0", "t0k3n").commit();
		PstnConfig.setAreaCode(tele, "020");
		Replies replies = new Replies();
		WebSocket ws = connect(replies);
		JSONObject nonce = replies.send(ws, "{\"cmd\":\"connect\",\"rand\":\"1\"}");
		assertEquals(0, nonce.getInt("ret"));
		assertTrue(nonce.getString("rand").matches("\\d{4}"));
		String auth = LogUtil.md5("phone-42" + nonce.getString("rand"));
		assertEquals(200, replies.send(ws, "{\"cmd\":\"connect\",\"auth\":\"" + auth + "\"}").getInt("ret"));
		JSONObject reply = replies.send(ws, "{\"cmd\":\"getlocal:pstn\"}");
		assertEquals(200, reply.getInt("ret"));
		assertEquals("020", reply.getString("message"));
	}
}
