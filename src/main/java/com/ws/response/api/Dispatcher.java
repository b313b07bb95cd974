package com.ws.response.api;

import com.ws.response.Connection;

public interface Dispatcher {

	public void dispatch(Connection conn);
	
}
