package com.ws.response.impl;

import com.ws.response.Connection;
import com.ws.response.WsRespWriter;
import com.ws.util.CacheUtil;
import com.bratanex.tele.TcpServer;
import com.bratanex.tele.TeleService;
import com.bratanex.util.LicenseUtil;
import com.bratanex.util.LogUtil;

import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WsService {

	private static WsService instance = new WsService();
	private static final SecureRandom nonceRandom = new SecureRandom();
	private TeleService teleService;
	private HashMap<String, String> pendingNonces;
	
	private WsService() {
		this.pendingNonces = new HashMap<String, String>();
	}
	
	public static WsService getInstance() {
		return instance;
	}
	
	public WsRespWriter handleRequest(Connection conn, HashMap<String, String> request) {
		WsRespWriter rspWriter = null;
		String ip;
		String reqMsg;
		String replyMsg;
		do {
			try {
				if (request == null) {
					break;
				}
				if (CacheUtil.isEmpty(request.get("handshake"))) {
					ip = request.get("ip");
					reqMsg = request.get("msg");
					replyMsg = null;
					LogUtil.logDebug("BrataNex.WsService", "REQ: " + ip + ", " + reqMsg);
					try {
						JSONObject jsonReq = new JSONObject(reqMsg);
						String reqCmd = jsonReq.getString("cmd");

						if (!conn.isAuthenticated()) {
							Boolean identified = false;
							if ("connect".equals(reqCmd)) {
								String randReq = jsonReq.optString("rand", null);
								// 准备生成随机认证请求
								if (randReq != null) {
									String randAck = "000" + Integer.toString(nonceRandom.nextInt(10000));
									if (randAck.length() > 4) {
										randAck = randAck.substring(randAck.length() - 4);
									}
									if (this.pendingNonces.size() > 8) {
										this.pendingNonces.clear();
									}
									this.pendingNonces.put(ip, randAck);
									replyMsg = "{\"ret\":0,\"rand\":\"" + randAck + "\"}";
								} else {
									String zcUser = jsonReq.getString("auth");
									// 判断是否有本地登录权限
									if (TcpServer.isLocalAddress(ip)) {
										String pkgName = jsonReq.optString("pkg", null);
										identified = (pkgName != null && LicenseUtil.checkToken(pkgName, zcUser)) ? true : false;
										if (identified) {
											conn.setAuthenticated(true);
											LogUtil.logDebug("BrataNex.WsService", "Logon! " + pkgName);
											replyMsg = "{\"ret\":200,\"message\":\"Login Success!\"}";
										} else {
											replyMsg = "{\"ret\":" + 400 + ",\"message\":\"" + "Invalid request" + "\"}";
										}
									} else {
										replyMsg = "{\"ret\":" + 400 + ",\"message\":\"" + "Invalid request" + "\"}";
									}
									if (!identified) {
										String nonce = this.pendingNonces.remove(ip);
										if (nonce != null && TcpServer.callNumber(this.teleService, zcUser, nonce)) {
											conn.setAuthenticated(true);
											replyMsg = "{\"ret\":200,\"message\":\"Login Success!\"}";
										} else {
											LogUtil.logError("BrataNex.WsService", "Login failed, closed!");
											conn.close();
										}
									}
								}
							} else {
								replyMsg = "{\"ret\":" + 403 + ",\"message\":\"" + "Forbidden, login required" + "\"}";
							}
						} else {
							replyMsg = TcpServer.jsonDispatch(this.teleService, reqMsg);
							boolean isCmdClose = "CLOSE".equals(replyMsg);
							if (isCmdClose) {
								LogUtil.logError("BrataNex.WsService", "Connection closed");
								conn.close();
							}
						}

					} catch (JSONException e) {
						LogUtil.logWarnThrowable("BrataNex.WsService", "wsService", e);
						replyMsg = "{\"ret\":" + 404 + ",\"message\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
					}
					rspWriter = WsRespWriter.create(replyMsg);
					LogUtil.logDebug("BrataNex.WsService", "RES: " + replyMsg);
				} else {
					reqMsg = request.get("msg");
					LogUtil.logError("BrataNex.WsService", "REQ: " + conn.isHandshaked() + ", " + reqMsg);
					rspWriter = WsRespWriter.create(reqMsg);
				}
			} catch (Exception e) {
				LogUtil.logException("BrataNex.WsService", e);
				replyMsg = "{\"ret\":" + 500 + ",\"message\":" + JSONObject.quote(e.getLocalizedMessage()) + "}";
				rspWriter = WsRespWriter.create(replyMsg);
			}
		} while (false);
		return rspWriter;
	}

	public void setTeleService(TeleService service) {
		this.teleService = service;
	}
	
}
