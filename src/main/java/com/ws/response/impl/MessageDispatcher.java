package com.ws.response.impl;

import com.ws.response.Connection;
import com.ws.response.WsRespWriter;
import com.ws.response.api.Dispatcher;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageDispatcher implements Dispatcher{
	
	@Override
	public void dispatch(Connection conn) {		
		ConcurrentLinkedQueue<HashMap<String, String>> messages = conn.getMessages();
		if(!messages.isEmpty()){
			HashMap<String, String> request = messages.poll();
			while(request != null){
				request.put("ip", conn.getIp());
				WsRespWriter rspWriter = WsService.getInstance().handleRequest(conn, request);
				if(rspWriter != null){
					conn.addResponse(rspWriter);
				}
				request = messages.poll();
			}
		}
	}

}
