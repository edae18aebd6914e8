/*
 * Checks single driver operations against the local agent: the connected state, and reading a
 * result variable named "snmp" in the VFT_SNMP_RESULT format with and without beBraker, whose
 * record must report successful. It also checks a scalar read done directly through
 * SnmpDeviceProxy.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import org.junit.Test;
import org.snmp4j.smi.OctetString;

public class SnmpDeviceUnsortedTests extends SnmpDeviceForLocalAgentTestCase {

	@Test
	public void testIsConnected() {
		assertTrue(getDriver().isConnected());
	}

	@Test
	public void testDoesNotRaiseExceptionsWhenSucceeded() throws Exception {
		VariableDefinition vd = new VariableDefinition("snmp", SnmpServiceDefinition.VFT_SNMP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
		DataTable result = getDriver().readVariableValue(vd);
		assertNotNull(result);
		assertTrue(result.rec().getBoolean("successful"));
	}

	@Test
	public void testDoesNotRaiseExceptionsWhenSucceeded1() throws Exception {
		// Same read as above, but after beBraker with 3000 and an unexpected value; the result
		// must still be marked successful.
		snmpAgent.beBraker(3000L, new OctetString("unexpected value"));
		VariableDefinition vd = new VariableDefinition("snmp", SnmpServiceDefinition.VFT_SNMP_RESULT, true, false, Lres.get().getString("httpServer"), "remote");
		DataTable result = getDriver().readVariableValue(vd);
		assertNotNull(result);
		assertTrue(result.rec().getBoolean("successful"));
	}

	@Test
	public void testAgentAnswers() throws Exception {
		DataRecord connectionProperties = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController()).rec();
		// The proxy is built from the context's own connection properties, so this read goes
		// around the driver.
		SnmpDeviceProxy proxy = new SnmpDeviceProxy("localhost", connectionProperties, false);
		// The expected string is the sysDescr value of the local test agent, which depends on that
		// agent's build and host.
		assertEquals(snmpAgent.getSysDescr().toString(), proxy.readScalarVariable("1.3.6.1.2.1.1.1.0", new SnmpData()));
	}
}
