package com.pelvaro.server.core;

import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.util.ServerInfo;
import com.pelvaro.server.core.config.Callback;
import com.pelvaro.server.core.config.Reporter;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The accept loop of SerialWorker, with each connection served on a pool thread, so a slow or
 * idle connection does not hold up the others.
 */
public class ParallelWorker extends SerialWorker {
	private static final int POOL_SIZE = 4;

	private final ExecutorService pool;

	public ParallelWorker(Settings2 settings, Reporter reporter, Callback callback) {
		super(settings, reporter, callback);
		final AtomicInteger count = new AtomicInteger();
		pool = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, ServerInfo.getName().toLowerCase() + "-worker-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	@Override
	protected void handleConnection(final Socket socket) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				serve(socket);
			}
		});
	}
}
