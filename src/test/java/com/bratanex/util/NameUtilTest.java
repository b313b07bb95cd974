package com.bratanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameUtilTest {

	@Test
	public void chineseNamesGetTheirPinyinAfterTheName() {
		assertEquals("ZS, ZhangSan", NameUtil.parseName("张三", "", true));
		// other characters stay one upper-case character each, so positions line up with the name
		assertEquals("LAnn, LiANN", NameUtil.parseName("李Ann", null, true));
		assertEquals("Ann Lee, ANN LEE", NameUtil.parseName("Ann Lee", null, true));
		assertNull(NameUtil.parseName("", "", true));
	}

	@Test
	public void providerSortKeyPicksTheReading() {
		// 单 reads "dan" by default; the contacts provider's sort key says "shan"
		assertEquals("DT, DanTian", NameUtil.parseName("单田", null, false));
		assertEquals("ST, ShanTian", NameUtil.parseName("单田", "SHAN 单 TIAN 田", true));
		// the stored form is what later look-ups get
		assertEquals("ST, ShanTian", NameUtil.parseName("单田", null, true));
	}
}
