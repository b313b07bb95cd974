package com.ws.response.impl;

public class FrameHeader{
	
	private byte fin;
	private byte masked;
	private byte rsv1 = 0;
	private byte rsv2 = 0;
	private byte rsv3 = 0;
	private byte opcode = 1;//default is text
	private byte lengthCode = 0;
	private short shortLength = 0;
	private long longLength = 0;
	
	private byte[] maskKey = null;
	
	public void setFin(byte fin){
		this.fin = fin;
	}
	
	public void setPayloadLength(long length){
		if(length < 126){
			this.lengthCode = (byte)length;
			this.shortLength = 0;
			this.longLength = 0;
		}else if(length < 65536){
			this.lengthCode = 126;
			this.shortLength =  (short)length;
			this.longLength = 0;
		}else{
			this.lengthCode = 127;
			this.shortLength = 0;
			this.longLength =  length;
		}
	}
	
	public void setMaskKey(byte... maskKey){
		this.maskKey = maskKey;
	}
	
	public boolean isMasked(){
		return (masked ^ (byte)0x80) == 0;
	}
	
	public void setMask(byte masked){
		this.masked = masked;
	}

	public byte[] getMaskKey() {
		return maskKey;
	}

	public byte getLengthCode() {
		return lengthCode;
	}

	public void setOpcode(byte opcode) {
		this.opcode = opcode;
	}

	public short getShortLength() {
		return shortLength;
	}
	
	public void setRsv1(byte rsv1) {
		this.rsv1 = rsv1;
	}
	
	public long getLongLength() {
		return longLength;
	}

	public void setRsv2(byte rsv2) {
		this.rsv2 = rsv2;
	}

	public byte getRsv1() {
		return rsv1;
	}

	public void setRsv3(byte rsv3) {
		this.rsv3 = rsv3;
	}

	public byte getRsv2() {
		return rsv2;
	}

	public byte getRsv3() {
		return rsv3;
	}
	
	
}
