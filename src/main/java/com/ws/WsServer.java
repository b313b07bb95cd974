package com.ws;

import com.bratanex.tele.TeleService;
import com.bratanex.util.LogUtil;
import com.ws.response.Connection;
import com.ws.response.WsRespWriter;
import com.ws.response.api.Decoder;
import com.ws.response.api.Dispatcher;
import com.ws.response.impl.FrameDecoder;
import com.ws.response.impl.FrameEncoder;
import com.ws.response.impl.MessageDispatcher;
import com.ws.response.impl.WsService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The WebSocket server on Config's port: accepts clients and, for each read, runs the decoder,
 * the dispatcher (WsService) and writes the encoded replies, on one selector thread.
 */
public class WsServer implements Runnable {
	private static final String TAG = "BrataNex.WsServer";
	private static WsServer instance;

	private final Selector selector;
	private final ServerSocketChannel server;
	private final Decoder decoder = new FrameDecoder();
	private final Dispatcher dispatcher = new MessageDispatcher();
	private final FrameEncoder encoder = new FrameEncoder();
	private final ByteBuffer readBuffer;

	private WsServer(int port) throws IOException {
		Integer kb = Config.getInteger("readBuffer");
		readBuffer = ByteBuffer.allocate((kb != null && kb > 0 ? kb : 1) * 1024);
		selector = Selector.open();
		server = ServerSocketChannel.open();
		server.socket().setReuseAddress(true);
		server.socket().bind(new InetSocketAddress(port));
		server.configureBlocking(false);
		server.register(selector, SelectionKey.OP_ACCEPT);
	}

	/**
	 * Hands the service to WsService and starts the server once; false when the port can't be opened.
	 */
	public static synchronized boolean start(TeleService service) {
		WsService.getInstance().setTeleService(service);
		if (instance != null) {
			return true;
		}
		try {
			instance = new WsServer(Config.getInteger("port"));
		} catch (IOException e) {
			LogUtil.logException(TAG, e);
			return false;
		}
		Thread thread = new Thread(instance, "ws-server");
		thread.setDaemon(true);
		thread.start();
		return true;
	}

	@Override
	public void run() {
		while (server.isOpen()) {
			try {
				selector.select();
			} catch (IOException e) {
				LogUtil.logException(TAG, e);
				return;
			}
			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			while (keys.hasNext()) {
				SelectionKey key = keys.next();
				keys.remove();
				try {
					if (!key.isValid()) {
						continue;
					}
					if (key.isAcceptable()) {
						accept();
					} else {
						Connection conn = (Connection) key.attachment();
						if (key.isReadable()) {
							read(key, conn);
						}
						if (key.isValid() && key.isWritable()) {
							flush(key, conn);
						}
					}
				} catch (IOException | RuntimeException e) {
					LogUtil.logException(TAG, e);
					closeChannel(key);
				}
			}
		}
	}

	private void accept() throws IOException {
		SocketChannel channel = server.accept();
		if (channel == null) {
			return;
		}
		channel.configureBlocking(false);
		channel.register(selector, SelectionKey.OP_READ, new Connection(channel, encoder));
	}

	private void read(SelectionKey key, Connection conn) throws IOException {
		// All bytes waiting now form one decoder input.
		ByteArrayOutputStream input = new ByteArrayOutputStream();
		int n;
		while ((n = conn.getSocketChannel().read(readBuffer)) > 0) {
			input.write(readBuffer.array(), 0, readBuffer.position());
			readBuffer.clear();
		}
		if (input.size() > 0) {
			decoder.decode(ByteBuffer.wrap(input.toByteArray()), conn);
			HashMap<String, String> message = conn.getState().getHeaders();
			if (message != null) {
				conn.getState().setHeaders(null);
				conn.getMessages().add(message);
				dispatcher.dispatch(conn);
			}
			flush(key, conn);
		}
		if (n < 0) {
			closeChannel(key);
		}
	}

	/**
	 * Writes the queued replies; waits for the channel to be writable when one is not all out,
	 * and closes the connection when it asked to be closed and nothing is left.
	 */
	private void flush(SelectionKey key, Connection conn) {
		WsRespWriter writer;
		while ((writer = conn.getResponses().peek()) != null) {
			if (!writer.flushTo(conn)) {
				closeChannel(key);
				return;
			}
			if (writer.isFileDone()) {
				conn.getResponses().poll();
			} else if (writer.isOverLimit()) {
				closeChannel(key);
				return;
			} else {
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				return;
			}
		}
		if (conn.isClosed()) {
			closeChannel(key);
		} else if (key.isValid()) {
			key.interestOps(SelectionKey.OP_READ);
		}
	}

	private void closeChannel(SelectionKey key) {
		key.cancel();
		try {
			key.channel().close();
		} catch (IOException e) {
			LogUtil.logException(TAG, e);
		}
	}
}
