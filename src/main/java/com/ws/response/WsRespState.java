/*
 * Holds the mutable state of one response (a file transfer, headers, byte chunks, a delay, a
 * deadline and an attachment) behind plain accessors; reset() clears it for reuse, and isReady()
 * combines the pending count, delay and transfer.
 */
package com.ws.response;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class WsRespState{
	private Boolean done = false;
	private Boolean sent = false;
	private Integer pending = 0;
	private FileTransfer channel = null;
	private long delay = 0;
	private ArrayList<byte[]> chunks = null;
	private boolean closed = false;
	private HashMap<String, String> headers = null;
	private long deadline = 0;
	private Object attachment = null;
	private ByteBuffer buffer = null;
	
	public WsRespState(){
	}
	
	/**
	 * Restores all eleven fields to their declared defaults, so a reused instance carries nothing
	 * over from the previous response.
	 */
	public void reset(){
		channel = null;
		headers = null;
		done = false;
		sent = false;
		pending = 0;
		buffer = null;
		delay = 0;
		chunks = null;
		closed = false;
		deadline = 0;
		attachment = null;
	}
	
	public void setDelay(long time){
		this.delay = time;
	}
	
	public void setAttachment(Object data){
		this.attachment = data;
	}
	
	public void setChunks(ArrayList<byte[]> data){
		chunks = data;
	}
	
	public void setHeaders(HashMap<String, String> headers){
		this.headers = headers;
	}
	
	public void setDeadline(long timestamp){
		deadline = timestamp;
	}
	
	public boolean isReady(){
		// The ternary binds loosest: pending work, a positive delay or no transfer yields false,
		// and only otherwise does the transfer's own completion decide.
		return pending > 0 || delay > 0 || channel == null ? false : channel.isComplete();
	}
	
	public FileTransfer getChannel(){
		return channel;
	}
	
	public HashMap<String, String> getHeaders(){
		return headers;
	}
	
	public boolean hasChannel(){
		return channel != null;
	}
	
	public ArrayList<byte[]> getChunks(){
		return this.chunks;
	}
	
	public long getDelay(){
		return this.delay;
	}
	
	public long getDeadline(){
		return deadline;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getAttachment(){
		return (T) attachment;
	}
}
