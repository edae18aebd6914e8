/*
 * Tests the HTTP driver through the generic driver test harness against a single remote address.
 * setUp loads the driver by package name, points connectionProperties at that address, connects
 * and starts synchronization, and tearDown stops it. Each test reads the HTTP result variable and
 * checks its 'successful' flag, and on the normal path also a 200 reply code. Tests that
 * reconfigure the driver stop synchronization first and start it again afterwards.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.tests.DriverTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestHttpDevice extends DriverTestCase {
	
	private static final String DEVICE_ADDRESS = "www.vendor.example";
	/**
	 * Port used to force a connection failure; the test relies on nothing answering on this port
	 * at the device address.
	 */
	private static final int BAD_PORT = 81;
	
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		setUpDriver("com.renretec.linkserver.plugin.device.http");
		setProperties();
		getDriver().connect();
		startSync(true);
	}
	
	@After
	public void tearDown() throws DeviceException, DisconnectionException {
		stopSync();
	}
	
	@Test
	public void testIsConnected() throws DeviceException, ContextException, DisconnectionException {
		// Replaces the harness synchronization with a direct startSynchronization on the driver
		// before the read.
		stopSync();
		getDriver().startSynchronization();
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		DataTable result = null;
		result = getDriver().readVariableValue(vd);
		if (result == null) {
			fail();
		} else {
			Boolean success = result.rec().getBoolean("successful");
			
			if (success == null) {
				success = Boolean.valueOf(false);
			}
			assertTrue(success);
		}
	}
	
	@Test
	public void testSuccessful() throws Exception {
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		DataTable result = getDriver().readVariableValue(vd);
		assertNotNull(result);
		assertTrue(result.rec().getBoolean("successful"));
		assertEquals(new Integer(200), result.rec().getInt("replyCode"));
	}
	
	@Test
	public void testUnsuccessfullWhenUnableToConnect() throws Exception {
		stopSync();
		// A timeout of 500 keeps the failed connection attempt short.
		final int timeout = 500;
		changeHttpSetting("port", BAD_PORT);
		changeHttpSetting("timeout", timeout);
		// Tells the driver that connectionProperties changed, so the new port and timeout take
		// effect before synchronization restarts.
		getDriver().accessSettingUpdated("connectionProperties");
		getDriver().startSynchronization();
		VariableDefinition vd = new VariableDefinition(
				"http",
				HttpService.VFT_HTTP_RESULT,
				true,
				false,
				Lres.get().getString("httpServer"),
				"remote");
		DataTable result = null;
		result = getDriver().readVariableValue(vd);
		if (result == null) {
			fail();
		} else {
			assertFalse(result.rec().getBoolean("successful"));
		}
	}
	
	public void setProperties() throws ContextException {
		DataTable connProps = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
		connProps.rec().setValue("address", DEVICE_ADDRESS);
		getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), connProps);
	}
	
	/**
	 * Same read-modify-write as setProperties, but for any field of the first connectionProperties
	 * record.
	 */
	public void changeHttpSetting(String settingNameString, Object settingValueObject) throws ContextException {
		DataTable settings = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
		settings.rec().setValue(settingNameString, settingValueObject);
		getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), settings);
	}
	
}
