package com.bratanex.util;

import java.math.BigInteger;

// raw RSA with a fixed public key; input and key are hex strings
public class RsaEncryptor {

	private BigInteger publicExponent;
	private BigInteger modulus;

	public RsaEncryptor() {
		publicExponent = new BigInteger("07", 16);
		modulus = new BigInteger("161bcca712f39c3257a360a12363a7d4dbadb22d4df9245551723926b28a29b7", 16);
	}

	private byte[] hexToBytes(String hexStr) {
		int len = hexStr.length() / 2;
		byte[] bt = new byte[len];
		for (int i = 0; i < len; ++i) {
			bt[i] = Integer.valueOf(hexStr.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return bt;
	}

	public byte[] encrypt(String dataStr) {
		byte[] datas = hexToBytes(dataStr);
		byte[] base2 = new byte[datas.length + 1];
		base2[0] = 0;
		for (int i = 0; i < datas.length; ++i) {
			base2[i + 1] = datas[i];
		}
		BigInteger b2 = new BigInteger(base2);
		BigInteger ss = b2.modPow(publicExponent, modulus);
		byte[] bytes = ss.toByteArray();
		if (0 == bytes[0]) {
			byte[] tt = new byte[bytes.length - 1];
			for (int i = 0; i < tt.length; ++i) {
				tt[i] = bytes[i + 1];
			}
			bytes = tt;
		}
		return bytes;
	}
}
