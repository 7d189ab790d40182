package com.galnemex.server.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The input checks that rest on the text helpers (FindTextInContent) and Lib.ipToLong.
 */
public class VerifyBasicInputTest {

	@Test
	public void htmlMarkupBalanceAndIpAddressRanges() {
		// A lone br is accepted without a closing tag, unlike b, ul, li and i.
		assertTrue(VerifyBasicInput.verifySimpleHtmlMarkup("plain <b>bold</b> <ul><li>1</li><li><i>2</i></li></ul> <br>"));
		assertTrue(VerifyBasicInput.verifySimpleHtmlMarkup("<table><tr><td>x</td></tr></table><b></b>"));
		assertFalse(VerifyBasicInput.verifySimpleHtmlMarkup("<b>open"));
		// The td closes, but the tr is never closed.
		assertFalse(VerifyBasicInput.verifySimpleHtmlMarkup("<table><tr><td>x</td></table>"));
		// The extra closing li has no matching open tag.
		assertFalse(VerifyBasicInput.verifySimpleHtmlMarkup("<li></li></li>"));

		assertTrue(VerifyBasicInput.verifyIPV4AddressRange("10.0.0.1", "10.0.0.1"));
		assertTrue(VerifyBasicInput.verifyIPV4AddressRange("127.255.255.255", "128.0.0.0"));
		assertTrue(VerifyBasicInput.verifyIPV4AddressRange("1.2.3.4", "255.255.255.255"));
		assertFalse(VerifyBasicInput.verifyIPV4AddressRange("192.168.1.2", "192.168.1.1"));
		assertFalse(VerifyBasicInput.verifyIPV4AddressRange("200.0.0.0", "100.0.0.0"));
	}
}
