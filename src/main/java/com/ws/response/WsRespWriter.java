/*
 * Builds a response as a queue of pooled ByteBuffers, sends it over the connection's
 * SocketChannel, then streams a file with transferTo unless CacheUtil reports the path cached.
 * Content comes either from head and body strings, turned into buffers on the first flushTo, or
 * from write(), which fills buffers through nextBuffer and skips the string path. flushTo is
 * called repeatedly until isFileDone() is true, while writeCount caps the writes through
 * isOverLimit.
 */
package com.ws.response;

import com.ws.util.ByteUtil;
import com.ws.util.CacheUtil;
import com.bratanex.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class WsRespWriter {
	/**
	 * Since the test is count > maxWrites, isOverLimit first reports true on the 100,001st
	 * increment.
	 */
	private static int maxWrites = 100 * 1000;
	private String head = null;
	private String body = null;
	private String filePath = null;
	private ConcurrentLinkedQueue<ByteBuffer> buffers = null;
	private boolean headerWritten = false;
	private boolean fileDone = false;
	private long fileOffset = 0;
	private FileInputStream fileStream = null;
	private FileChannel fileChannel = null;
	private volatile AtomicInteger writeCount = new AtomicInteger(0);
	private ByteBuffer currentBuffer = null;
	
	public static WsRespWriter create(String head){
		WsRespWriter ins = new WsRespWriter();
		ins.setBody(head);
		return ins;
	}
	
	// Appends the string's bytes, queueing every buffer that fills up; returns the last, partly filled buffer.
	private ByteBuffer putString(ByteBuffer buffer, String str){
		if(str == null){
			return buffer;
		}
		// Example: with 4 bytes free and a 10-byte string, 4 bytes fill and queue the buffer, and
		// 6 go into a fresh pooled one that is returned unqueued for the caller to queue; the
		// buffers queue must already exist.
		byte[] bytes = ByteUtil.toBytes(str);
		int length = bytes.length;
		if(buffer == null){
			buffer = BufferPool.getInstance().acquire();
		}
		int offset = 0;
		do{
			int minVal = length - offset < buffer.remaining()?length - offset : buffer.remaining();
			buffer.put(bytes, offset, minVal);
			offset += minVal;
			if(offset >= length){
				break;
			}
			buffers.add(buffer);
			buffer = BufferPool.getInstance().acquire();
		}while(length > offset);
		return length <= offset ? buffer : null;
	}
	
	private ByteBuffer toBuffer(String str){
		return putString(null, str);
	}
	
	private boolean openFile(){
		File targetFile = new File(filePath);
		if(!targetFile.exists()){
			return false;
		}
		
		try{
			fileStream = new FileInputStream(targetFile);
			fileChannel = fileStream.getChannel();
		}catch(IOException ex){
			LogUtil.logException("Acme.WsResp", ex);
			closeFile();
		}
		return true;
	}
	
	private void closeFile(){
		try{
			if(fileStream != null){
				fileStream.close();
				fileStream = null;
			}
			if(fileChannel != null){
				fileChannel.close();
				fileChannel = null;
			}
		}catch(IOException ex){
			LogUtil.logException("Acme.WsResp", ex);
		}
	}
	
	private void initBuffers(){
		buffers = new ConcurrentLinkedQueue<ByteBuffer>();
		// The queue is created first because putString queues filled buffers into it; body
		// continues in the buffer head ended in.
		ByteBuffer temp = putString(toBuffer(head), body);
		if(temp != null){
			buffers.add(temp);
		}
		headerWritten = true;
	}
	
	public ByteBuffer nextBuffer(){
		if(buffers == null){
			buffers = new ConcurrentLinkedQueue<ByteBuffer>();
		}
		// Buffers are queued when acquired, so later puts into currentBuffer still reach the
		// socket; a full one stays queued and a fresh one is appended.
		if(currentBuffer == null || currentBuffer.remaining() <= 0){
			currentBuffer = BufferPool.getInstance().acquire();
			buffers.add(currentBuffer);
		}
		return currentBuffer;
	}
	
	public void write(byte... param){
		headerWritten = true;
		ByteBuffer buffer = this.nextBuffer();
		// Example: with 3 bytes free and 8 to write, 3 go here and then min(remaining, 5) into the
		// next buffer.
		if(buffer.remaining() < param.length){
			int offset = 0;
			int size = buffer.remaining();
			do{
				buffer.put(param, offset, size);
				offset += size;
				if(offset >= param.length){
					break;
				}
				buffer = this.nextBuffer();
				size = buffer.remaining() > (param.length - offset) ? (param.length - offset) : buffer.remaining(); 
			}while(true);
		}else{
			buffer.put(param);
		}
	}
	
	public boolean flushTo(Connection conn){
		SocketChannel channel = conn.getSocketChannel();
		if(headerWritten == false){
			initBuffers();
		}
		ByteBuffer buffer = buffers.peek();
		if(buffer != null){
			// Queued buffers sit in write mode and are flipped only to send; after a partial write
			// compact() restores write mode with the unsent bytes first, so the next call flips
			// and resumes, and a buffer returns to the pool only once fully sent.
			buffer.flip();
			try{
				while(buffer != null){
					channel.write(buffer);
					writeCount.incrementAndGet();
					if(buffer.hasRemaining()){
						// partial write: the rest is sent on a later call
						buffer.compact();
						return true;
					}
					
					buffer.clear();
					BufferPool.getInstance().release(buffer);
					buffers.poll();
					buffer = buffers.peek();
					if(buffer != null){
						buffer.flip();
					}
				}
			}catch(IOException ex){
				LogUtil.logException("Acme.WsResp", ex);
				closeFile();
				conn.close();
				return false;
			}
		}
		
		// The file is reached only after the queue drains, so its bytes follow the head. Example
		// for a 1000-byte file: transfers of 600 and 400 bring fileOffset to 1000, and a third
		// call closes it and sets fileDone.
		if(!CacheUtil.isCached(filePath)){
			try{
				if(fileChannel == null){
					openFile();
				}
				if(fileOffset < fileChannel.size()){
					Long size = fileChannel.transferTo(fileOffset, fileChannel.size() - fileOffset, channel);
					fileOffset += size;
				}else{
					closeFile();
					fileDone = true;
				}
				writeCount.incrementAndGet();
			}catch(IOException ex){
				LogUtil.logException("Acme.WsResp", ex);
				closeFile();
				conn.close();
				return false;
			}
		}else{
			fileDone = true;
		}
		return true;
	}
	
	public void setBody(String body){
		this.body = body;
	}
	
	public boolean isOverLimit(){
		// The check itself counts as a write, and exceeding the cap closes any open file.
		int count = writeCount.incrementAndGet();
		if(count > maxWrites){
			closeFile();
			return true;
		}
		return false;
	}

	public String getBody() {
		return body;
	}
	
	public boolean isFileDone(){
		return fileDone;
	}
}
