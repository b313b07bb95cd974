package com.ws.response;

import com.ws.response.api.Encoder;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One WebSocket client: its channel, handshake and login state, the decoded messages waiting for
 * the dispatcher and the encoded replies waiting to be written.
 */
public class Connection {
	private final SocketChannel channel;
	private final Encoder encoder;
	private final String ip;
	private final WsRespState state = new WsRespState();
	private final ConcurrentLinkedQueue<HashMap<String, String>> messages = new ConcurrentLinkedQueue<HashMap<String, String>>();
	private final ConcurrentLinkedQueue<WsRespWriter> responses = new ConcurrentLinkedQueue<WsRespWriter>();
	private volatile boolean authenticated = false;
	private volatile boolean handshaked = false;
	private volatile boolean closed = false;
	private int version = 0;

	public Connection(SocketChannel channel, Encoder encoder) {
		this.channel = channel;
		this.encoder = encoder;
		Socket socket = channel.socket();
		this.ip = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().getHostAddress();
	}

	public SocketChannel getSocketChannel() {
		return channel;
	}

	public String getIp() {
		return ip;
	}

	public WsRespState getState() {
		return state;
	}

	public ConcurrentLinkedQueue<HashMap<String, String>> getMessages() {
		return messages;
	}

	/**
	 * Encodes the reply for this connection and queues it for writing.
	 */
	public void addResponse(WsRespWriter writer) {
		encoder.encode(this, writer);
		responses.add(writer);
	}

	public ConcurrentLinkedQueue<WsRespWriter> getResponses() {
		return responses;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public boolean isHandshaked() {
		return handshaked;
	}

	public void setHandshaked(boolean handshaked) {
		this.handshaked = handshaked;
	}

	/**
	 * The Sec-WebSocket-Version of the handshake; 0 for the old (hixie) protocol.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = Integer.parseInt(version.trim());
	}

	/**
	 * Asks for the connection to be closed once the queued replies are written.
	 */
	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}
}
