/*
 * Base class for request handlers: it holds the current Request and Response, which are set either
 * by the two-argument constructor or, after no-argument construction, directly by
 * RequestDispatcher.
 */
package com.pelvaro.http.server.mvc;

import com.pelvaro.http.server.request.Request;
import com.pelvaro.http.server.core.Response;

public class Controller {
	protected Request request;
	protected Response response;

	public Controller(){
	}
	
	public Controller(Request request,Response response){
		this.request=request;
		this.response=response;
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}
	
}
