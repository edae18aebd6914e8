/*
 * Checks that setValueOf decodes a variable from the index at the cursor, either deriving the
 * length from the variable's syntax or taking an explicit size.
 */
package com.renretec.linkserver.plugin.device.snmp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

import org.junit.Before;
import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

public class DataInIndexSetsVariableValueTests {

	private DataInIndex data;

	@Before
	public void setUp() {
		data = new DataInIndex("1.4.127.0.0.1.3050.1.4.127.0.0.1.62635");
	}

	@Test
	public void testSetsInteger32Value() {
		Integer32 variable = new Integer32();
		// Integer32 takes one sub-identifier at position 0, which is 1.
		data.setValueOf(variable, null);

		int result = variable.getValue();

		assertThat(result, is(equalTo(1)));
	}

	@Test
	public void testSetsOctetStringValue() {
		OctetString variable = new OctetString();
		// Position 1 holds 4, which is read as the octet-string length prefix, so the next four
		// sub-identifiers become the bytes.
		data.setPosition(1);
		data.setValueOf(variable, null);

		byte[] result = variable.getValue();

		assertThat(result, is(equalTo(new byte[] { 127, 0, 0, 1 })));
	}

	@Test
	public void testSetsOctetStringWithPredefinedSizeValue() {
		OctetString variable = new OctetString();
		// Starting past the prefix with an explicit size of 4 gives the same bytes without reading
		// a length.
		data.setPosition(2);
		data.setValueOf(variable, 4);

		byte[] result = variable.getValue();

		assertThat(result, is(equalTo(new byte[] { 127, 0, 0, 1 })));
	}

}
