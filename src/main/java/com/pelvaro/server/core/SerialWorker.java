package com.pelvaro.server.core;

import com.util.io.AppLogger;
import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.server.core.Handler2;
import com.pelvaro.http.server.core.Response;
import com.pelvaro.http.server.request.Request;
import com.pelvaro.server.core.config.Callback;
import com.pelvaro.server.core.config.Reporter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP accept loop: one request per connection, answered by the settings' task classes in
 * order, on the accepting thread.
 */
public class SerialWorker {
	private static final Logger LOGGER = AppLogger.getLogger(SerialWorker.class);
	/** The port used by open() without one. */
	static final int DEFAULT_PORT = 8080;
	/** A connection that sends nothing for this long is closed. */
	private static final int READ_TIMEOUT_MS = 30000;

	protected final Settings2 settings;
	protected final Reporter reporter;
	protected final Callback callback;
	private final List<Handler2> tasks = new ArrayList<Handler2>();
	private ServerSocket serverSocket;

	public SerialWorker(Settings2 settings, Reporter reporter, Callback callback) {
		this.settings = settings;
		this.reporter = reporter;
		this.callback = callback;
		for (Class<? extends Handler2> taskClass : settings.getTaskClasses()) {
			try {
				tasks.add(taskClass.newInstance());
			} catch (InstantiationException | IllegalAccessException e) {
				LOGGER.log(Level.WARNING, "Task " + taskClass.getName() + " not made", e);
			}
		}
	}

	/**
	 * Binds the port on all interfaces; false when it can't be bound.
	 */
	public boolean open(int port) {
		try {
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(port));
			serverSocket = socket;
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Port " + port + " not opened", e);
			return false;
		}
	}

	public boolean open() {
		return open(DEFAULT_PORT);
	}

	/**
	 * Accepts connections until the server socket is closed.
	 */
	public void runWorker() {
		while (!serverSocket.isClosed()) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "accept", e);
				continue;
			}
			handleConnection(socket);
		}
	}

	protected void handleConnection(Socket socket) {
		serve(socket);
	}

	/**
	 * Reads one request, runs the tasks until one returns true or the response is sent, then
	 * finishes the response and closes the connection.
	 */
	protected void serve(Socket socket) {
		try {
			socket.setSoTimeout(READ_TIMEOUT_MS);
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			Request request;
			try {
				request = Request.read(new BufferedInputStream(socket.getInputStream()), out, settings);
			} catch (IOException | IllegalArgumentException e) {
				LOGGER.log(Level.INFO, "Bad request from " + socket.getInetAddress(), e);
				Response bad = new Response(out, null);
				bad.setStatus(400);
				bad.finish();
				return;
			}
			if (request == null) {
				return;
			}
			Response response = new Response(out, request);
			try {
				for (Handler2 task : tasks) {
					if (task.handle(request, response) || response.isCommitted()) {
						break;
					}
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				LOGGER.log(Level.SEVERE, request.getMethod() + " " + request.getUri(), e);
				if (!response.isCommitted()) {
					response.setStatus(500);
				}
			}
			response.finish();
		} catch (IOException | RuntimeException e) {
			LOGGER.log(Level.WARNING, "Connection " + socket.getInetAddress(), e);
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
