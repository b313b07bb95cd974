package com.pelvaro.http.server.core;

import com.pelvaro.http.server.request.Request;

import java.lang.reflect.InvocationTargetException;

/**
 * A task run by the server worker for each request. The default task is RequestDispatcher.
 */
public interface Handler2 {
	boolean handle(Request request, Response response)
			throws IllegalAccessException, InstantiationException, InvocationTargetException;
}
