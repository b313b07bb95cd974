package com.bratanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void splitKeepsEmptyFields() {
		assertArrayEquals(new String[] { "a", "", "c", "" }, StringUtil.split("a,,c,", ','));
		assertArrayEquals(new String[] { "N", "Lee;Ann" }, StringUtil.split("N;;Lee;Ann", ";;"));
	}

	@Test
	public void numberChecks() {
		assertTrue(StringUtil.isNumeric("-12"));
		assertFalse(StringUtil.isNumeric("1.5"));
		assertFalse(StringUtil.isDigits(""));
		assertTrue(StringUtil.isNumericString("+8613812345678"));
		assertTrue(StringUtil.isTimestamp("1700000000000"));
		assertFalse(StringUtil.isTimestamp("170000000000"));
		assertTrue(StringUtil.isValidPrefix("*86#"));
		// a reply role is a status word or the dialled number
		assertTrue(StringUtil.isErrorCode("ATHENABLE"));
		assertFalse(StringUtil.isErrorCode("13812345678"));
	}

	@Test
	public void charsetAndEscapes() throws Exception {
		byte[] utf8 = "姓名,电话".getBytes("UTF-8");
		byte[] gbk = "姓名,电话".getBytes("GBK");
		assertEquals("utf-8", StringUtil.detectCharset(utf8, utf8.length));
		assertEquals("GBK", StringUtil.detectCharset(gbk, gbk.length));
		// a character cut by the end of the sample still counts as UTF-8
		assertEquals("utf-8", StringUtil.decodeBytes(utf8, 4));
		assertEquals("中A\\u12", StringUtil.unescapeUnicode("\\u4e2dA\\u12"));
		assertEquals("Brand_4142", "Brand_" + StringUtil.encode(new byte[] { 0x41, 0x42 }, 0, 2, false));
	}
}
