package com.bratanex.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a key derived (SHA-256) from a password or key text. Encrypted data is the
 * 12-byte IV followed by the cipher text and its tag. Decrypting with a wrong key, or data
 * that was changed, gives null.
 */
public class Crypto {
	private static final int IV_LEN = 12;

	// encrypt: true to encrypt, false to decrypt; null if decryption fails
	public static byte[] transform(byte[] data, String key, boolean encrypt) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			SecretKeySpec spec = new SecretKeySpec(md.digest(key.getBytes("UTF-8")), "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			if (encrypt) {
				byte[] iv = new byte[IV_LEN];
				new SecureRandom().nextBytes(iv);
				cipher.init(Cipher.ENCRYPT_MODE, spec, new GCMParameterSpec(128, iv));
				byte[] enc = cipher.doFinal(data);
				byte[] out = new byte[IV_LEN + enc.length];
				System.arraycopy(iv, 0, out, 0, IV_LEN);
				System.arraycopy(enc, 0, out, IV_LEN, enc.length);
				return out;
			}
			if (data.length < IV_LEN + 16)
				return null;
			cipher.init(Cipher.DECRYPT_MODE, spec, new GCMParameterSpec(128, data, 0, IV_LEN));
			return cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
		} catch (GeneralSecurityException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] crypt(byte[] data, String key, boolean encrypt) {
		return transform(data, key, encrypt);
	}

	public static void encryptFile(String srcPath, String dstPath, String password) throws IOException {
		byte[] plain = FileUtils.readBytes(srcPath);
		if (plain == null)
			throw new IOException("cannot read " + srcPath);
		byte[] enc = transform(plain, password, true);
		if (enc == null)
			throw new IOException("cannot encrypt " + srcPath);
		FileOutputStream os = new FileOutputStream(dstPath);
		try {
			os.write(enc);
		} finally {
			os.close();
		}
	}

	// null if the file cannot be read or the password is wrong
	public static byte[] decryptFile(String path, String password) {
		byte[] data = FileUtils.readBytes(path);
		return data == null ? null : transform(data, password, false);
	}
}
