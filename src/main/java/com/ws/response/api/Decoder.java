package com.ws.response.api;

import com.ws.response.Connection;

import java.nio.ByteBuffer;

public interface Decoder {

	public void decode(ByteBuffer in, Connection conn);

}
