package com.ws.response.api;

import com.ws.response.Connection;
import com.ws.response.WsRespWriter;

public interface Encoder {

	void encode(Connection conn, WsRespWriter writer);

}
