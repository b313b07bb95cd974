package com.pelvaro.server.core;

import com.util.io.AppLogger;
import com.pelvaro.server.core.config.Callback;
import com.pelvaro.server.core.config.Reporter;
import com.pelvaro.http.server.config.Settings2;
import com.pelvaro.http.util.ServerInfo;
import com.pelvaro.http.server.mvc.RequestDispatcher;

import java.util.logging.Logger;

/**
 * 
 * Opens the configured worker and runs it as a background thread.
 * 
 * When no Task is set at settings, a default task will be set to this.
 *
 */
public class Launcher {
	private static final Logger LOGGER = AppLogger.getLogger(Launcher.class);

	private Reporter reporter;
	private Callback callback;
	private Settings2 settings;

	private SerialWorker worker;

	private Launcher(Launcher.Builder builder) {
		this.settings = builder.settings;
		this.callback = builder.callback;
		this.reporter = builder.reporter;
	}

	private boolean runWorker() {
		// A missing Settings2 is replaced by defaults. A supplied one is modified in place when
		// the default task class is added.
		if (settings == null)
			settings = new Settings2();
		if (settings.getTaskClasses().isEmpty())
			settings.addTaskClass(RequestDispatcher.class); // default Task class
		SerialWorker runner;
		if (settings.isParallel())
			runner = new ParallelWorker(settings, reporter, callback);
		else
			runner = new SerialWorker(settings, reporter, callback);
		boolean result = false;
		// A port of 0 means no explicit port, and the runner opens with its own choice.
		if (settings.getPort() != 0)
			result = runner.open(settings.getPort());
		else
			result = runner.open();
		if (result)
			worker = runner; // Set worker only if opening was successful
		return result;
	}

	/**
	 * It runs the worker as a background thread and returns the success of
	 * runner.
	 * 
	 * @return true if worker is running apparently.
	 */
	public boolean start2() {
		// The thread is only started after a successful open, so worker is non-null inside run.
		boolean result = runWorker();
		if (result)
			new Thread() {
				@Override
				public void run() {
					Thread.currentThread()
							.setName(ServerInfo.getName().toLowerCase() + "-main-thread");
					// The worker loop runs on the new thread, so start2 returns without waiting
					// for it.
					worker.runWorker();
				}
			}.start();
		return result;
	}

	public static class Builder {

		private Reporter reporter;
		private Callback callback;
		private Settings2 settings;

		public Builder setSettings(Settings2 settings) {
			this.settings = settings;
			return this;
		}

		public Launcher build() {
			return new Launcher(this);
		}

	}
}
