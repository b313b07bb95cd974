package com.pelvaro.http.server.config;

import com.pelvaro.http.server.core.Handler2;
import com.pelvaro.http.server.mvc.Router;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server settings: the port, the task (Handler2) classes run for each request, whether requests
 * are served in parallel, the router of controllers and the static mappings.
 * One class for both the launcher's and the web application's settings.
 */
public class Settings2 {
	private int port = 0;
	// Parallel by default: a browser opens several connections at once.
	private boolean parallel = true;
	private final List<Class<? extends Handler2>> taskClasses = new ArrayList<Class<? extends Handler2>>();
	private final Router router = new Router();
	// URL prefix -> classpath folder; none unless added.
	private final Map<String, String> staticMappings = new LinkedHashMap<String, String>();
	private String welcomeFile = "index.html";

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isParallel() {
		return parallel;
	}

	public List<Class<? extends Handler2>> getTaskClasses() {
		return taskClasses;
	}

	public void addTaskClass(Class<? extends Handler2> taskClass) {
		taskClasses.add(taskClass);
	}

	public Router getRouter() {
		return router;
	}

	public Map<String, String> getStaticMappings() {
		return staticMappings;
	}

	public String getWelcomeFile() {
		return welcomeFile;
	}
}
