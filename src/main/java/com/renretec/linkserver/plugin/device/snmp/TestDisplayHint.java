/*
 * JUnit 4 tests for DisplayHint. They check that malformed hint strings raise InvalidDisplayHint
 * and that well-formed ones construct. They also check that represent renders OctetString bytes as
 * text, decimal, IPv4, IPv6, IPv4 with a zone number, and MAC addresses. Inputs come from SNMP4J's
 * OctetString.fromHexString, or fromString with a separator character and a radix.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.linkserver.plugin.device.snmp.displayhint.DisplayHint;
import com.renretec.linkserver.plugin.device.snmp.displayhint.InvalidDisplayHint;
import com.renretec.linkserver.plugin.device.snmp.displayhint.UnsupportedDisplayHintFormat;

import java.io.IOException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.smi.OctetString;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestDisplayHint {

	@Test
	public void testInvalidFormats() throws UnsupportedDisplayHintFormat, IllegalArgumentException, SecurityException {
		
		checkIsInvalidHint("255z");
		checkIsInvalidHint("1a*");
		checkIsInvalidHint("1a1");
		checkIsInvalidHint("x");
	}
	
	@Test
	public void testValidFormats() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IllegalArgumentException, SecurityException {

		MatcherAssert.assertThat(new DisplayHint("1d"), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(new DisplayHint("1d1d"), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(new DisplayHint("1a:"), Matchers.is(Matchers.notNullValue()));
		MatcherAssert.assertThat(new DisplayHint("1d.1d.1d.1d"), Matchers.is(Matchers.notNullValue()));
	}

	@Test
	public void testIpFormatParsing() throws UnsupportedOperationException, UnsupportedDisplayHintFormat, InvalidDisplayHint, IllegalArgumentException, SecurityException {

		//	see if anything goes wrong:
		MatcherAssert.assertThat(new DisplayHint("1d.1d.1d.1d"), Matchers.is(Matchers.notNullValue()));
	}

	@Test
	public void testPresentsChars() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		// Thirteen bytes end in 00, and the expected text has twelve characters. The trailing zero
		// byte is not rendered, as testZeroBytes also expects.
		OctetString input = OctetString.fromHexString("6e:77:6d:69:69:76:69:65:30:31:30:31:00");
		// "255a" renders up to 255 bytes as text characters.
		DisplayHint hint = new DisplayHint("255a");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("nwmiivie0101")));
	}

	@Test
	public void testPresentsCharsWithoutHint() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		OctetString input = OctetString.fromHexString("6e:77:6d:69:69:76:69:65:30:31:30:31:00");
		DisplayHint hint = new DisplayHint("255a");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("nwmiivie0101")));
	}

	@Test
	public void testPresentsDecimal() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		// Radix 10 with '.' gives the four bytes 192, 168, 1, 1. The single "1d" is reapplied to
		// each byte with no separator, giving "19216811".
		OctetString input = OctetString.fromString("192.168.1.1", '.', 10);
		DisplayHint hint = new DisplayHint("1d");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("19216811")));
	}

	@Test
	public void testPresentsIPv4() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		OctetString input = OctetString.fromString("192.168.1.1", '.', 10);
		// Each "1d" renders one byte in decimal and is followed by its '.' separator; the last has
		// none.
		DisplayHint hint = new DisplayHint("1d.1d.1d.1d");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("192.168.1.1")));
	}

	@Test
	public void testPresentsIPv6() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		// Sixteen bytes. Each "2x" renders two bytes as four hex digits and keeps leading zeros,
		// for example 0d,18 becomes "0d18".
		OctetString input = OctetString.fromString("76-28-0d-18-11-a3-09-d7-1f-34-8a-2e-07-a0-76-5d", '-', 16);
		DisplayHint hint = new DisplayHint("2x:2x:2x:2x:2x:2x:2x:2x");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("7628:0d18:11a3:09d7:1f34:8a2e:07a0:765d")));
	}

	@Test
	public void testPresentsIPv4z() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		OctetString input = OctetString.fromString("192.168.1.1.0.1.2.3", '.', 10);
		DisplayHint hint = new DisplayHint("1d.1d.1d.1d%4d");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("192.168.1.1%66051")));
	}
	
	@Test
	public void testZeroBytes() throws UnsupportedDisplayHintFormat, InvalidDisplayHint, IOException, IllegalArgumentException, SecurityException {

		// A single zero byte under "255a" is expected to render as an empty string.
		OctetString input = OctetString.fromHexString("00");
		DisplayHint hint = new DisplayHint("255a");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("")));
	}

	/**
	 * Passes only when InvalidDisplayHint is thrown. The AssertionError from Assert.fail and any
	 * other exception propagate, so the test fails.
	 */
	private void checkIsInvalidHint(String hintString) throws UnsupportedDisplayHintFormat, IllegalArgumentException, SecurityException {

		try {
			new DisplayHint(hintString).toString();
			Assert.fail();
		}
		catch (InvalidDisplayHint hint) {
		}
	}
	
	@Test
	public void testPresentsMacAddressSimple() throws Exception {

		OctetString input = OctetString.fromString("12:34:56:78:9a:b0", ':', 16);
		DisplayHint hint = new DisplayHint("1x:1x:1x:1x:1x:1x");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("12:34:56:78:9a:b0")));
	}
	
	@Test
	public void testPresentsMacAddress() throws Exception {

		OctetString input = OctetString.fromString("12:34:56:78:9a:b0", ':', 16);
		// One "1x:" is reapplied to all six bytes, and the expected output has no ':' after the
		// last byte.
		DisplayHint hint = new DisplayHint("1x:");
		String result = hint.represent(input);

		MatcherAssert.assertThat(result, Matchers.is(Matchers.equalTo("12:34:56:78:9a:b0")));
	}
	
}
