package com.ws.response.impl;

import com.ws.response.Connection;
import com.ws.response.WsRespWriter;
import com.ws.response.api.Encoder;
import com.ws.util.ByteUtil;
import com.bratanex.util.LogUtil;

import java.io.IOException;

/*
 *  WebSocket Protocol Data Frame
 *    0				           16			                               31
 *    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *   |F|R|R|R| opcode|M| Payload len |    Extended payload length    |
 *   |I|S|S|S|  (4)  |A|     (7)     |             (16/64)           |
 *   |N|V|V|V|       |S|             |   (if payload len==126/127)   |
 *   | |1|2|3|       |K|             |                               |
 *   +-+-+-+-+-------+-+-------------+ - - - - - - - - - - - - - - - +
 *   |     Extended payload length continued, if payload len == 127  |
 *   + - - - - - - - - - - - - - - - +-------------------------------+
 *   |                               |Masking-key, if MASK set to 1  |
 *   +-------------------------------+-------------------------------+
 *   | Masking-key (continued)       |          Payload Data         |
 *   +-------------------------------- - - - - - - - - - - - - - - - +
 *   :                     Payload Data continued ...                :
 *   + - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - +
 *   |                     Payload Data continued ...                |
 *   +---------------------------------------------------------------+
 */
public class FrameEncoder implements Encoder {
	
	private void writeText(Connection conn, final WsRespWriter writer) throws IOException {
		if(conn.getVersion() <= 0){
			writer.setBody(FrameDelimiters.FRAME_START + writer.getBody() + FrameDelimiters.FRAME_END);
		}else{
			this.writeFrame(conn, writer);
		}
	}
	
	private void writeFrame(Connection conn, final WsRespWriter writer){
		byte[] byteTxt = ByteUtil.stringToBytes(writer.getBody());
		FrameHeader head = (FrameHeader) conn.getState().getAttachment();
		
		if(head == null){
			head = new FrameHeader();
		}
		
		head.setPayloadLength(byteTxt.length);
		byte[] heading = new byte[2];
		
		heading[0] = (byte) 0x80;
		heading[0] |= head.getRsv1() | head.getRsv2() | head.getRsv3() | 0x01;
		
		heading[1] = 0x0;
		heading[1] |= 0x0 | head.getLengthCode();
		writer.write(heading);
		
		if(head.getLengthCode() == 126){				
			writer.write(ByteUtil.shortToBytes(head.getShortLength()));
		}else if(head.getLengthCode() == 127) {
			writer.write(ByteUtil.longToBytes(head.getLongLength()));
		}
		writer.write(byteTxt);
		conn.getState().reset();
	}
	
	@Override
	public void encode(Connection conn, WsRespWriter writer) {
		try{
			if(conn.isHandshaked()){
				this.writeText(conn, writer);
			}else{
				conn.setHandshaked(true);
			}
		}catch(IOException e){
			LogUtil.logException("BrataNex.WsCoder", e);
		}
	}

}
