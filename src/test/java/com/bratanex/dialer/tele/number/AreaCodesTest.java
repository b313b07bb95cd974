package com.bratanex.dialer.tele.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AreaCodesTest {
	private final AreaCodes china = new AreaCodes();

	@Test
	public void areaLookups() {
		assertEquals("755", AreaCodes.findAreaCode(null, "075512345678"));
		assertEquals("10", AreaCodes.findAreaCode(null, "+861012345678"));
		assertNull(AreaCodes.findAreaCode(null, "0999"));
		assertEquals("深圳", AreaCodes.lookupDomesticLocation(null, "07551234"));
		assertEquals("212", AreaCodes.findUsAreaCode(null, "12125551234"));
		assertEquals("New York, NY", AreaCodes.getUsAreaLocation(null, "12125551234"));
		assertNull(AreaCodes.findUsAreaCode(null, "19995551234"));
	}

	@Test
	public void numberForms() {
		assertEquals("13812345678", AreaCodes.toLocalNumber(null, "008613812345678", null, false));
		assertEquals("07551234567", AreaCodes.toLocalNumber(null, "00867551234567", null, false));
		assertEquals("1234567", AreaCodes.toLocalNumber(null, "+867551234567", "0755", true));
		assertEquals("138****5678", AreaCodes.formatHiddenNumber("13812345678"));
		assertEquals("075582345678", AreaCodes.applyAreaCode(null, "82345678", "0755"));
		assertEquals("13812345678", AreaCodes.applyAreaCode(null, "13812345678", "0755"));
		assertEquals("00441234567", AreaCodes.qualifyNumber(null, "+441234567", "0755"));
		assertEquals("02112345678", AreaCodes.qualifyNumber(null, "+862112345678", "0755"));
		assertTrue(AreaCodes.needsTrunkPrefix(null, "2112345678", "0755"));
		assertFalse(AreaCodes.needsTrunkPrefix(null, "13812345678", "0755"));
		assertTrue(AreaCodes.canLookup("+8613812345678"));
		assertFalse(AreaCodes.canLookup("10086"));
	}

	@Test
	public void chinaFormatter() {
		assertTrue(china.isUsNumber("+8613812345678"));
		assertFalse(china.isUsNumber("+12125551234"));
		assertEquals("+86 138 1234 5678", china.formatNumber(null, "+8613812345678", '-', false));
		assertEquals("0755-1234 5678", china.formatNumber(null, "075512345678", '-', false));
		assertEquals("00861381234", china.toInternational("13812345678"));
		assertEquals("0086755", china.toInternational("+867551234567"));
		assertEquals("13812345678", china.normalizeNumber("008613812345678"));
	}
}
