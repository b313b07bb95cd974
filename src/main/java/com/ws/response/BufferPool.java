/*
 * Keeps a shared singleton pool of direct ByteBuffers. acquire takes a free buffer or allocates a
 * new one when the queue is empty, and release either requeues the buffer or drops it to shrink an
 * oversized pool. Two atomic counters track free and allocated totals, and pool sizes and buffer
 * size come from Config.
 */
package com.ws.response;

import com.ws.Config;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class BufferPool {
	
	private static int maxPoolSize = 1000;
	private static int minPoolSize = 1000;
	private static int bufferSizeKb = 64;
	

	private static BufferPool instance;

	//就绪数目
	private AtomicInteger freeCount = new AtomicInteger();
	//实例总数
	private AtomicInteger allocatedCount = new AtomicInteger();
	
	private ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<ByteBuffer>();
	
	/**
	 * Preallocates minPoolSize buffers of bufferSizeKb KB each; with the shown Config that is 100
	 * buffers of 1 KB.
	 */
	private BufferPool() {
		for(int i = 0; i < minPoolSize; i++) {
			pool.add(ByteBuffer.allocateDirect(bufferSizeKb * 1024));
		}
		freeCount.set(minPoolSize);
		allocatedCount.set(minPoolSize);
	}
	
	/**
	 * 获取单例
	 * @return
	 */
	public static BufferPool getInstance() {
		return instance;
	}
	
	/**
	 * 拿一个
	 * @return
	 */
	public ByteBuffer acquire() {
		//直接拿走，如果是空的就返回null
		ByteBuffer buffer = pool.poll();
		
		if(buffer != null) {
			freeCount.decrementAndGet();
		} else {
			// Growth is unbounded here; the new buffer counts as allocated but not free until it
			// is released.
			buffer = ByteBuffer.allocateDirect(bufferSizeKb * 1024);
			allocatedCount.incrementAndGet();
		}
		
		return buffer;
	}
	
	/**
	 * 释放一个
	 * @param buffer
	 */
	public void release(ByteBuffer buffer) {
		// A buffer is dropped only when the pool exceeds its maximum and over half of it is idle;
		// for example, max 100, allocated 150 and free 80 (more than 75) means the buffer is
		// discarded.
		if(allocatedCount.intValue() > maxPoolSize &&
				freeCount.intValue() > allocatedCount.intValue() / 2) {
			allocatedCount.decrementAndGet();
		} else {
			pool.add(buffer);
			freeCount.incrementAndGet();
		}
	}
	
	/**
	 * 读取配置
	 */
	static{
		Integer value = Config.getInteger("maxBufferPoolSize");
		if(value != null) {
			maxPoolSize = value;
		}
		
		value = Config.getInteger("minBufferPoolSize");
		if(value != null) {
			minPoolSize = value;
		}
		
		value = Config.getInteger("writeBuffer");
		if(value != null) {
			bufferSizeKb = value;
		}
		
		// The instance is created last so the constructor sees the sizes read from Config above.
		instance = new BufferPool();
	}
}
