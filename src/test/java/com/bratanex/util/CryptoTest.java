package com.bratanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

public class CryptoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void directoryFileRoundTripsOnlyWithItsPassword() throws Exception {
		byte[] plain = "Sales_20240101\n张三,801,13812345678,,,Sales,East,\n".getBytes("UTF-8");
		File src = tmp.newFile("Sales_20240101.ent");
		FileOutputStream os = new FileOutputStream(src);
		os.write(plain);
		os.close();
		String dst = new File(tmp.getRoot(), "Sales_20240101.irx").getPath();

		Crypto.encryptFile(src.getPath(), dst, "s3cret");
		assertFalse(Arrays.equals(plain, FileUtils.readBytes(dst)));
		assertArrayEquals(plain, Crypto.decryptFile(dst, "s3cret"));
		assertNull(Crypto.decryptFile(dst, "secret"));
		assertNull(Crypto.decryptFile(dst + ".missing", "s3cret"));
	}

	@Test
	public void replyIsReadWithTheClientAddressKey() throws Exception {
		byte[] reply = "{SIP_CFGS:line1}".getBytes("UTF-8");
		byte[] sent = Crypto.transform(reply, "/192:168:1:20:40312", true);
		assertArrayEquals(reply, Crypto.crypt(sent, "/192:168:1:20:40312", false));
		assertNull(Crypto.transform(sent, "/192:168:1:21:40312", false));
		assertNull(Crypto.transform(new byte[5], "k", false));
	}
}
