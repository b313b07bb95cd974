package com.ws.response.impl;

import com.ws.response.Connection;
import com.ws.response.WsRespState;
import com.ws.response.api.Decoder;
import com.ws.util.ByteUtil;
import com.ws.util.CacheUtil;
import com.bratanex.util.Base64Util;
import com.bratanex.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * 		WebSocket Protocol Data Frame
 * 	   0				           16			                               31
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

public class FrameDecoder implements Decoder {
	
	private String md5Challenge(HandshakeRequest upgradeRequest, final byte[] challenge)
			 throws NoSuchAlgorithmException{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		
		for (Integer i = 0; i < 2; ++i) {
			final byte[] buffer = new byte[4];
			long number = 0;
			if (i == 0) {
				number = upgradeRequest.getKey1().intValue();
			} else {
				number = upgradeRequest.getKey2().intValue();
			}
			buffer[0] = (byte) (number >> 24);
			buffer[1] = (byte) ((number << 8) >> 24);
			buffer[2] = (byte) ((number << 16) >> 24);
			buffer[3] = (byte) ((number << 24) >> 24);
			md5.update(buffer);
		}
		md5.update(challenge);
		return new String(md5.digest(), Charset.forName("ISO-8859-1"));
	}
	
	public static String encodeBase64(final byte[] bytes) {
		return Base64Util.encode(bytes);
	}
	
	public static String computeAcceptKey(String key) {
		key += "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		try {
			final MessageDigest shalMd = MessageDigest.getInstance("SHA-1");
			shalMd.update(key.getBytes("iso-8859-1"), 0, key.length());
			key = encodeBase64(shalMd.digest());
		} catch (final NoSuchAlgorithmException ex) {
			LogUtil.logErrorThrowable("BrataNex.WsDecoder", "getKey", ex);
		} catch (final UnsupportedEncodingException ex) {
			LogUtil.logWarnThrowable("BrataNex.WsDecoder", "getKey", ex);
		}
		return key;
	}

	private HandshakeRequest parseHandshake(String handshake) throws UnsupportedEncodingException {
		String line;
		String[] splits;
		String field;
		String value;
		HandshakeRequest upgrade = new HandshakeRequest();
		String[] headers = handshake.split("\r\n");
		if (headers.length < 0) {
			upgrade = null;
		} else {
			line = headers[0];
			splits = line.split(" ");
			if (splits.length >= 2) {
				upgrade.setPath(splits[1]);
				for (int i = 1; i < headers.length; i++) {
					line = headers[i];
					if (line.equalsIgnoreCase("") && (i + 1) < headers.length) {
						++i;
						final byte[] challenge = headers[i].getBytes();
						try {
							upgrade.setAcceptKey(md5Challenge(upgrade, challenge));
						} catch (final NoSuchAlgorithmException ex) {
							LogUtil.logErrorThrowable("BrataNex.WsDecoder", "parserRequest", ex);
						}
						break;
					}
					splits = line.split(": ", 2);
					if (splits.length == 2) {
						// Field : Value
						field = splits[0].toLowerCase();
						value = splits[1].toLowerCase();
						if (field.equals("upgrade")) {
							if (value.equals("websocket")) {
								upgrade.setUpgrade(true);
							} else {
								LogUtil.logDebug("BrataNex.WsDecoder", "Wrong value of upgrade field: " + line);
								return null;
							}
						} else if (field.equals("connection")) {
							if (!value.equals("upgrade")) {
								LogUtil.logDebug("BrataNex.WsDecoder", "Wrong value of connection field: " + line);
							}
							upgrade.setConnection(true);
						} else if (field.equals("host")) {
							upgrade.setHost(value);
						} else if (field.equals("origin")) {
							upgrade.setOrigin(value);
						} else if (field.equals("sec-websocket-key1")
								|| field.equals("sec-websocket-key2")) {
							LogUtil.logDebug("BrataNex.WsDecoder", field + ":" + value);
							Integer spaces = new Integer(0);
							Long number = new Long(0);
							for (final Character c : splits[1].toCharArray()) {
								if (c.equals(' ')) {
									spaces = spaces + 1;
								}
								if (Character.isDigit(c)) {
									number = number * 10 + Character.digit(c, 10);
								}
							}

							final Long finalNumber = number / spaces;
							if (field.endsWith("key1")) {
								upgrade.setKey1(finalNumber);
							} else {
								upgrade.setKey2(finalNumber);
							}
						} else if (field.equals("cookie")) {
							upgrade.setCookie(splits[1]);
						} else if (field.equals("sec-websocket-key")) {
							upgrade.setAcceptKey(computeAcceptKey(splits[1]));
						} else if (field.equals("sec-websocket-version")) {
							upgrade.setVersion(Integer.valueOf(value));
						} else if (field.equals("sec-websocket-extensions")) {
							LogUtil.logDebug("BrataNex.WsDecoder", value);
						} else {
							LogUtil.logDebug("BrataNex.WsDecoder", "Unexpected header field: " + line);
						}
					} else {
						LogUtil.logDebug("BrataNex.WsDecoder", "Wrong field format: " + line);
						return null;
					}
				}
			} else {
				LogUtil.logDebug("BrataNex.WsDecoder", "Wrong Request-Line format: " + line);
				upgrade= null;
			}
		}
		return upgrade;
	}
	
	private void parseFrame(ByteBuffer buffer, Connection conn){
		byte[] bytes;
		byte byte0;
		int length;
		WsRespState state = conn.getState();
		FrameHeader head = (FrameHeader) state.getAttachment();
		if (head == null) {
			head = new FrameHeader();
			state.setAttachment(head);
			state.setChunks(new ArrayList<byte[]>(2));

			bytes = new byte[8];
			buffer.get(bytes, 0, 2);
			byte0 = bytes[0];
			head.setFin((byte) (byte0 & 0x80));
			head.setRsv1((byte) (byte0 & 0x40));
			head.setRsv2((byte) (byte0 & 0x20));
			head.setRsv3((byte) (byte0 & 0x10));
			head.setOpcode((byte) (byte0 & 0x0f));

			byte0 = bytes[1];
			head.setMask((byte) (byte0 & 0x80));
			length = byte0 & 0x7f;
			if (length == 126) {
				buffer.get(bytes, 0, 2);
				head.setPayloadLength(ByteUtil.bytesToShort(bytes[0], bytes[1]));
			} else if (length == 127) {
				buffer.get(bytes, 0, 8);
				head.setPayloadLength(ByteUtil.bytesToLong(bytes));
			} else {
				head.setPayloadLength(length);
			}
			state.setDelay(head.getLengthCode() == 126 ? head.getShortLength() & 0xffff
					: head.getLengthCode() == 127 ? head.getLongLength() : head.getLengthCode());
			if (head.isMasked()) {
				buffer.get(bytes, 0, 4);
				head.setMaskKey(bytes[0], bytes[1], bytes[2], bytes[3]);
			}
		}

		if (!state.isReady()) {
			length = buffer.limit() - buffer.position();
			bytes = new byte[length];
			buffer.get(bytes);
			if (head.isMasked()) {
				for (int i = 0; i < length; i++) {
					bytes[i] ^= head.getMaskKey()[(int) (state.getDeadline() % 4)];
					state.setDeadline(state.getDeadline() + 1);
				}
				state.setDelay(state.getDelay() - length);
			} else {
				state.setDelay(state.getDelay() - length);
				state.setDeadline(state.getDeadline() + length);
			}
			

			state.getChunks().add(bytes);
			try{
				String msg = new String(bytes, "utf-8");
				HashMap<String, String> headers = new HashMap<String, String>();
				conn.getState().setHeaders(headers);
				headers.put("msg", msg);
			}catch(UnsupportedEncodingException e){
				LogUtil.logWarnThrowable("BrataNex.WsDecoder", "parserVersion6", e);
			}
		}
	}
	
	public String buildHandshakeResponse(HandshakeRequest upgrade) {
		StringBuilder builder = new StringBuilder();
		if(upgrade.getVersion() < 4){
			builder.append("HTTP/1.1 101 WebSocket Protocol Handshake").append("\r\n");
			builder.append("Upgrade: WebSocket").append("\r\n");
			builder.append("Connection: Upgrade").append("\r\n");
			builder.append("Sec-WebSocket-Origin: " + upgrade.getOrigin()).append("\r\n");
			builder.append(
					"Sec-WebSocket-Location: ws://"
					+ upgrade.getHost() + upgrade.getPath()).append("\r\n");
			if(upgrade.getCookie() != null){
				builder.append("cookie" + ": " + upgrade.getCookie()).append("\r\n");
			}
			builder.append("\r\n");
			builder.append(upgrade.getAcceptKey());
		}else{
			builder.append("HTTP/1.1 101 Switching Protocols").append("\r\n");
			builder.append("Upgrade: websocket").append("\r\n");
			builder.append("Connection: Upgrade").append("\r\n");
			builder.append("Sec-WebSocket-Accept: " + upgrade.getAcceptKey()).append("\r\n");
			builder.append("Sec-WebSocket-Origin: " + upgrade.getOrigin()).append("\r\n");
			builder.append(
					"Sec-WebSocket-Location: ws://"
					+ upgrade.getHost() + upgrade.getPath()).append("\r\n");
			builder.append("\r\n");
		}	
		return builder.toString();
	}
	
	@Override
	public void decode(ByteBuffer buffer, Connection conn) {
		if (conn.isHandshaked()) {
			if (conn.getVersion() < 6) {
				String msg = ByteUtil.bufferToString(buffer);
				if (!CacheUtil.isEmpty(msg)) {
					LogUtil.logDebug("BrataNex.WsDecoder", "RCV: " + msg);
					HashMap<String, String> headers = new HashMap<String, String>();
					conn.getState().setHeaders(headers);
					headers.put("msg", msg);
				}
			} else {
				this.parseFrame(buffer, conn);
			}
		} else {
			String msg = ByteUtil.bufferToString(buffer);
			if (!CacheUtil.isEmpty(msg)) {
				HashMap<String, String> headers = new HashMap<String, String>();
				conn.getState().setHeaders(headers);
				try {
					HandshakeRequest upgrade = this.parseHandshake(msg);
					String rspHandshake = this.buildHandshakeResponse(upgrade);
					headers.put("msg", rspHandshake);
					headers.put("handshake", "handshake");
					conn.setVersion(upgrade.getVersion().toString());
				} catch (final UnsupportedEncodingException ex) {
					LogUtil.logException("BrataNex.WsDecoder", ex);
				}
			}
		}
	}
	
}
