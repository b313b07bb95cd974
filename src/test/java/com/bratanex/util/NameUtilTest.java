package com.bratanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NameUtilTest {

	@Test
	public void chineseNamesGetTheirPinyinAfterTheName() {
		assertEquals("ZS, ZhangSan", NameUtil.toPinyin("张三", ""));
		// other characters stay one upper-case character each, so positions line up with the name
		assertEquals("LAnn, LiANN", NameUtil.normalize("李Ann", null));
		assertEquals("Ann Lee", NameUtil.normalize("Ann Lee", null));
		assertNull(NameUtil.toSortKey("", ""));
	}

	@Test
	public void providerSortKeyPicksTheReading() {
		// 单 reads "dan" by default; the contacts provider's sort key says "shan"
		assertEquals("DT, DanTian", NameUtil.parseName("单田", null, false));
		assertEquals("ST, ShanTian", NameUtil.putSortKey("单田", "SHAN 单 TIAN 田"));
		// the stored form is what later look-ups get
		assertEquals("ST, ShanTian", NameUtil.normalizeName("单田", null));
	}
}
