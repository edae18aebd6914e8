/*
 * Checks that getCurrentOid returns the requested number of sub-identifiers starting at the cursor
 * and advances the cursor by that many.
 */
package com.renretec.linkserver.plugin.device.snmp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.smi.OID;

@RunWith(BlockJUnit4ClassRunner.class)
public class DataInIndexGetCurrentOidTests {

	private DataInIndex data;

	@Before
	public void setUp() {
		// The index begins with the sub-identifiers 1, 4, 127, 0, 0, 1, which the tests read at
		// different offsets.
		data = new DataInIndex("1.4.127.0.0.1.3050.1.4.127.0.0.1.62635");
	}

	@Test
	public void testSimple() {
		OID result = data.getCurrentOid(1);

		assertThat(result.getValue(), is(equalTo(new int[] { 1 })));
		assertThat(data.getPosition(), is(equalTo(1)));
	}

	@Test
	public void testAdvanced() {
		data.setPosition(2);
		OID result = data.getCurrentOid(4);

		assertThat(result.getValue(), is(equalTo(new int[] { 127, 0, 0, 1 })));
		assertThat(data.getPosition(), is(equalTo(6)));
	}

}
