package com.bratanex.util;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient {
	public final static String LOG_TAG = "BrataNex.HttpClient";
	public static List<Object> items = new ArrayList<Object>(); 

	//读取、发送文件
	public static String uploadFile(String weburl, String filename, String key){
	    String httpResponse = null;
	    LogUtil.logDebug(LOG_TAG, "httpPostFile: "+filename+", "+key);

	    final String BOUNDARY = "---------7d4a6d158c9"; //数据分隔线
	    final String MULTIPART_FROM_DATA = "multipart/form-data"; 
	    final String PREFIX = "--", LINE_END = "\r\n";
	    final String CONTENT_TYPE = "application/octet-stream"; // 内容类型

	    File fl = new File(filename);
	    int count0 = 0;
	    String fName = key + "_" + fl.getName();

		if (filename.indexOf("/cid_fsk.dat")>0)
			fName = key + "_" + System.currentTimeMillis() + ".dat";
	    
	    try {
	        URL url = new URL(weburl); 
	        HttpURLConnection httpUrl = (HttpURLConnection) url.openConnection();
	        httpUrl.setDoOutput(true); 
	        httpUrl.setDoInput(true); 
	        httpUrl.setUseCaches(false);
	        httpUrl.setRequestMethod("POST");
	        httpUrl.setRequestProperty("connection", "Keep-Alive");
	        httpUrl.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
	        httpUrl.setRequestProperty("Charsert", "UTF-8");
	        httpUrl.setRequestProperty("Content-Type", MULTIPART_FROM_DATA + "; boundary=" + BOUNDARY);
	        
	        OutputStream outputSteam = new DataOutputStream(httpUrl.getOutputStream()); 
	        
	        byte[] end_data = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
	        StringBuilder chunks = new StringBuilder();
	        chunks.append(PREFIX).append(BOUNDARY).append(LINE_END); 	// 设置分离线
	        chunks.append("Content-Disposition: form-data;" + "name=\"file\";" + "filename=\""+ fName + "\""+LINE_END);
	        chunks.append("Content-Type:" + CONTENT_TYPE + LINE_END+LINE_END);
	        outputSteam.write(chunks.toString().getBytes());
	        
	        DataInputStream fStream = new DataInputStream(new FileInputStream(fl));
	        
	        int bytes = 0; 
	        byte[] bufferOut = new byte[1024];
	        while ((bytes = fStream.read(bufferOut)) != -1) {
	            outputSteam.write(bufferOut, 0, bytes); 
	            count0 += bytes; 
	        }

	        fStream.close(); 
	        
	        //发送多媒体分隔线
	        outputSteam.write(end_data); 
	        outputSteam.flush(); 
	        outputSteam.close();
	        
	        int respCode = httpUrl.getResponseCode();
	        if (respCode != 200) {
	    		LogUtil.logError(LOG_TAG, "ERR "+respCode+"; header="+httpUrl.getHeaderFields());
	    	}
	        chunks.setLength(0);
	        
	        InputStream in = (respCode < 400)? httpUrl.getInputStream() : null;
	        if (in==null){
	        	httpUrl.disconnect();
	        	return "ERR "+respCode;
	        }
	        BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = rd.readLine()) != null) { // 一行一行的读取
			    chunks.append(line);
			}

			chunks.append(" " + count0);
	        httpUrl.disconnect(); 
	        
	        httpResponse = chunks.toString();
	        LogUtil.logDebug(LOG_TAG, "resp: "+httpResponse);

	    } catch (Exception ee){
	        LogUtil.logException(LOG_TAG, ee);
	        httpResponse = null;
	    }

	    return httpResponse;
	}
	
	//发起数据请求(get / post)
	public static String requestString(boolean isPost, String url, String param) {
		byte[] bytes = requestBytes(isPost, url, param, null);

		return bytesToString(bytes, null);
	}
	//字节转换为字符串
	private static String bytesToString(byte[] bytes, String charSet) {
		String res = null;

		if (bytes != null)
			try {
				if (charSet == null)
					charSet = "UTF-8";
				res = new String(bytes, charSet);
			} catch (UnsupportedEncodingException e) {
				LogUtil.logException(LOG_TAG, e);
			}
		return res;
	}
	//创建http连接
	private static HttpURLConnection openConnection2(boolean isPost, String url, String param, String cookie) throws IOException {
		Proxy p = null;
		
		if ("MMS".equals(param)){
			p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
			LogUtil.logDebug(LOG_TAG, "Proxy: "+p.toString());
		}

		if (!isPost && param != null && !"MMS".equals(param))
			url += "?" + param;

		HttpURLConnection httpCon = null;
		URL _url = new URL(url);

		if ("https".equals(_url.getProtocol().toLowerCase())) {
			initTlsContext();

			HttpsURLConnection con = null;
			if (p!=null){
				con = (HttpsURLConnection) _url.openConnection(p);
			} else {
				con = (HttpsURLConnection) _url.openConnection();
			}
			con.setHostnameVerifier(defaultHostnameVerifier);
			httpCon = con;
		} else
		if (p!=null){
			httpCon = (HttpURLConnection) _url.openConnection(p);
			LogUtil.logDebug(LOG_TAG, "proxy openConnection ...");
		} else {
			httpCon = (HttpURLConnection) _url.openConnection();
		}

		httpCon.setRequestMethod(isPost ? "POST" : "GET"); // POST or GET
		httpCon.setReadTimeout(5000);
		if (_url.getHost().endsWith("fetion.com.cn"))
			httpCon.setRequestProperty("User-Agent", "IIC2.0/PC 4.0.0000"); // fetion request
		if (cookie != null)
			httpCon.setRequestProperty("Cookie", cookie);
		httpCon.setRequestProperty("Host", _url.getHost());
		httpCon.setRequestProperty("Accept-Encoding", "gzip, deflate");
		httpCon.setRequestProperty("Charset", "UTF-8");
		httpCon.setRequestProperty("Accept-Language", "zh-cn");
		httpCon.setRequestProperty("Accept", "*/*");

		return httpCon;
	}

	final static HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	private static void initTlsContext() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS"); // 使用系统默认的证书校验
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			LogUtil.logException(LOG_TAG, e);
		}
	}

	//读取字节流
	private static byte[] readResponseBytes(HttpURLConnection con, Handler progressHandler) throws IOException {
		int respCode = con.getResponseCode(), hSiz=con.getHeaderFields().toString().length();

		if (respCode != 200) {
			LogUtil.logError(LOG_TAG, "ERR "+respCode+"; header="+con.getHeaderFields());
		}

		//如果字节字段编码为gzip类型
		String hd = con.getHeaderField("Content-Encoding");
		if (hd == null)
			hd = con.getHeaderField("content-encoding");

		String cl = con.getHeaderField("Content-Length");
		if (cl == null)
			cl = con.getHeaderField("content-length");
		int oSiz = (cl==null) ? 0 : Integer.parseInt(cl);

		//读取流
		InputStream in = (respCode < 400)? con.getInputStream() : null;
		if (in == null)
			in = con.getErrorStream();
		
		if ("gzip".equals(hd)){
			in = new GZIPInputStream(in);
			oSiz = 0;
		}

		Message _msg = null;
		if (progressHandler!=null){
			_msg = new Message();
			_msg.what = -9191; // 下载进度
			_msg.arg2 = oSiz;
			if (respCode != 200) {
				_msg.arg1 = -respCode;
				progressHandler.sendMessage(_msg);
			}
		}
		
		byte[] bytes = null;
		if (in != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bufferOut = new byte[1024 * 1]; // 1k
			int bytesRead = 0;
			int n = 0;
			
			while ((n = in.read(bufferOut, 0, bufferOut.length)) != -1) {
				baos.write(bufferOut, 0, n);
				bytesRead += n;
				
				if (_msg!=null) {
					_msg.arg1 = bytesRead;
					progressHandler.sendMessage(_msg);
				}
			}
			
			bytes = baos.toByteArray();
			baos.close();
			
			if (oSiz > 0 && bytesRead < oSiz) {
				LogUtil.logError(LOG_TAG, "  Size error! oSiz:"+oSiz+", done:" + bytesRead);
			}

			if (_msg!=null) {
				_msg.arg1 = 100;
				_msg.arg2 = 100;
				progressHandler.sendMessage(_msg);
			}
		}

		con.disconnect();

		LogUtil.logDebug(LOG_TAG, "HTTP " + respCode 
			+ ", " + (hd==null ? "" : "gzip, ") 
			+hSiz+ "+" + cl + "/" + (bytes!=null?bytes.length:0) + " bytes."
		);
		if (respCode >= 400) {
			LogUtil.logError(LOG_TAG, "HTTP " + respCode + ", " + (bytes!=null ? new String(bytes) : "?"));
		}

		return bytes;
	}

	// 发起http请求，取字节数据
	public static byte[] requestBytes(boolean isPost, String url, String param, Handler progressHandler) {
		return request(isPost, url, param, null, progressHandler);
	}
	
	// 发起http请求
	public static byte[] request(boolean isPost, String url, String param, String cookie, Handler progressHandler) {
		LogUtil.logDebug(LOG_TAG, (isPost ? "POST " : "GET ") + url + "?" + param);

		if (url == null)
			return null;

		byte[] bytes = null;
		try {
			HttpURLConnection con = openConnection2(isPost, url, param, cookie);

			DataOutputStream dos=null;
			
			// Send POST data request
			if (isPost) {
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				
				con.setDoOutput(true);
				con.setDoInput(true);
				con.setUseCaches(false);
				
				dos = new DataOutputStream(con.getOutputStream());
				dos.write(param.getBytes("UTF-8"));
				dos.flush();
			}

			bytes = readResponseBytes(con, progressHandler);
			
			if (dos!=null)
				dos.close();

		} catch (IOException e) {
			bytes = null;
		}
		
		return bytes;
	}
	
}
