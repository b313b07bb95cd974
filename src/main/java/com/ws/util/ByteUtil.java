package com.ws.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Conversions between text, numbers (big-endian, network order) and bytes for the WebSocket frames.
 */
public class ByteUtil {

	public static byte[] toBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] stringToBytes(String str) {
		return toBytes(str);
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] longToBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}

	/**
	 * The unsigned 16-bit value of two bytes, high byte first (a frame's extended length).
	 */
	public static int bytesToShort(byte high, byte low) {
		return ((high & 0xff) << 8) | (low & 0xff);
	}

	/**
	 * The value of the first eight bytes, high byte first.
	 */
	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (bytes[i] & 0xff);
		}
		return value;
	}

	/**
	 * The UTF-8 text of the bytes left in the buffer; they are consumed.
	 */
	public static String bufferToString(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
