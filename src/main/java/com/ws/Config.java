/*
 * Holds fixed server settings as strings in a static map filled at class load. getInteger converts
 * a setting to a number, and BufferPool reads its sizes this way.
 */
package com.ws;

import com.bratanex.util.StringUtil;

import java.util.HashMap;

public class Config {

	private static HashMap<String,String> settings=new HashMap<String,String>();
		
	static {
		//服务器监听端口
		settings.put("port", "9090");
		//请求优先级
		settings.put("maxPriority", "5");
		//临时根路径
		settings.put("tmpRoot", "/sdcard/IR2CO/");
		//请求处理线程数
		settings.put("requestWorker", "1");
		//网络处理线程数
		settings.put("monitorWorker", "1");
		//读缓存大小
		settings.put("readBuffer", "1");
		//写缓存大小(Kb)
		settings.put("writeBuffer", "1");
		//套接字发送缓冲区大小
		settings.put("sockectSendBufferSize", "1");
		//套接字接收缓存区大小
		settings.put("sockectReceiveBufferSize", "1");
		//keep-alive标志
		settings.put("keepConnect", "1");
		settings.put("zoreFetchCount", "10");
		//缓冲池先初始大小
		settings.put("minBufferPoolSize", "100");
		//缓冲池最大大小
		settings.put("maxBufferPoolSize", "100");
		settings.put("broadSwitch", "");
		//超时时间
		settings.put("timeOut", "0");
	}

	/**
	 * Returns null when the trimmed value is not numeric. The key must be one set in the static
	 * block, since a missing key gives null from the map and trim then throws.
	 */
	public static Integer getInteger(String key) {
		String value = settings.get(key).trim();
		if(StringUtil.isNumeric(value)) {
			return Integer.valueOf(value);
		}
		return null;
	}
}
