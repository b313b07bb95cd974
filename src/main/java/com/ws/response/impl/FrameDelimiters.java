package com.ws.response.impl;

public class FrameDelimiters {
	public final static String FRAME_START = String.valueOf((char) 0x00);
	public final static String FRAME_END = String.valueOf((char) 0xff);
}
