package com.ws.response.impl;

class HandshakeRequest {
	private String path;
	private String host;
	private String origin;
	private String cookie;

	private Long key1;
	private Long key2;
	private String acceptKey;
	private Integer version;
	
	private Boolean upgrade = false;
	private Boolean connection = false;

	public HandshakeRequest() {
		this.version = 0;
	}

	public void setConnection(Boolean connection) {
		this.connection = connection;
	}

	public void setVersion(Integer ver){
		this.version = ver;
	}
	
	public String getCookie() {
		return cookie;
	}

	public void setKey1(Long key1) {
		this.key1 = key1;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Long getKey1() {
		return key1;
	}

	public void setUpgrade(Boolean upgrade) {
		this.upgrade = upgrade;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setKey2(Long key2) {
		this.key2 = key2;
	}

	public Long getKey2() {
		return key2;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHost() {
		return host;
	}

	public String getOrigin() {
		return this.origin;
	}

	public String getAcceptKey() {
		return acceptKey;
	}

	public void setAcceptKey(String acceptKey) {
		this.acceptKey = acceptKey;
	}

	public String getPath() {
		return path;
	}

	public Integer getVersion() {
		return this.version;
	}

}
