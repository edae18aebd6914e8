/*
 * Checks that the per-plugin-group variable registry counts each device's remote variables against
 * the group it belongs to in the license. setUp builds a license with three plugin groups, in
 * which the folder and virtual device plugins sit in separate groups, each capped by a
 * max_variables property of MAX_VARIABLES. It then attaches a new DevicesContext under the server
 * root so that DeviceManager can create devices there. Each test creates devices, waits for a
 * status code, and compares the count that PluginGroupVariableRegistry holds for a group with the
 * size of the device's remote variable definitions. tearDown deletes both device names and
 * detaches the devices context.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.PluginGroup;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByVariableCount1 extends ServerTestCase
{
	public static final String DEVICE_1 = "device1";
	
	public static final String DEVICE_2 = "device2";
	
	public static final String PLUGIN_GROUP_1 = "pluginGroup1";
	
	public static final String PLUGIN_GROUP_2 = "pluginGroup2";
	
	public static final String PATH = "path";
	
	/**
	 * Cap written into both device plugin groups as the max_variables property;
	 * testExceedingLimitOfVariables expects the registry count to stop at exactly this value.
	 */
	public static final int MAX_VARIABLES = 30;
	
	DevicesContext devicesContext;
	
	DeviceManager deviceManager;
	
	public TestLicensingByVariableCount1()
	{
		super(SetupType.LOGGING);
	}
	
	@Override
	public void setUp() throws Exception
	{
		// Replaced before super.setUp() runs, so the base setup sees this fixture and the license
		// built in initLicense.
		fixture = new ServerFixture()
		{
			@Override
			protected License initLicense()
			{
				License license = new License();
				
				LinkedHashMap<String, PluginGroup> pluginGroups = new LinkedHashMap<String, PluginGroup>();
				// The general group lists only the SQL persistence plugin and passes no properties
				// map, so it has no max_variables entry.
				pluginGroups.put("general", new PluginGroup("General", Collections.singleton("com.renretec.linkserver.plugin.persistence.sql"), null));
				pluginGroups.put(PLUGIN_GROUP_1, new PluginGroup("Folder Devices", Collections.singleton("com.renretec.linkserver.plugin.device.folder"),
						Collections.singletonMap("max_variables", String.valueOf(MAX_VARIABLES))));
				pluginGroups.put(PLUGIN_GROUP_2, new PluginGroup("Virtual Devices", Collections.singleton("com.renretec.linkserver.plugin.device.virtual"),
						Collections.singletonMap("max_variables", String.valueOf(MAX_VARIABLES))));
				
				license.setPluginGroups(pluginGroups);
				
				return license;
			}
		};
		super.setUp();
		
		createContextManager();
		// The devices context is built with a null argument and becomes reachable only once it is
		// added as a child of the server root below; deviceManager is bound to that context's own
		// context manager.
		devicesContext = new DevicesContext(null);
		deviceManager = new DeviceManager(devicesContext.getContextManager());
		
		((ServerContext)getContextManager().getRoot()).addChild(devicesContext);
	}
	
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
		
		// Both device names are deleted whether or not the test created them, and then the devices
		// context added in setUp is detached.
		deviceManager.delete(devicesContext, DEVICE_1);
		deviceManager.delete(devicesContext, DEVICE_2);
		
		((ServerContext)getContextManager().getRoot()).removeChild(devicesContext);
	}
	
	public void testVariableCountForOneDevice() throws Exception
	{
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_1, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		
		// Waits up to 10000 for status 21, so the counts compared below are read only after that
		// status is reached.
		waitForStatus(virtualDeviceContext, 10000, 21);
		
		// Expected value is the number of definitions in the device's remote group; the registry
		// entry for the virtual device's group (PLUGIN_GROUP_2) must match it.
		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_2).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));
	}
	
	public void testVariableCountForTwoDevicesInDifferentGroups() throws Exception
	{
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_1, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		waitForStatus(virtualDeviceContext, 10000, 21);
		
		int expected = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_2).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expected)));
		
		// The folder device has its path connection property set to the server home directory
		// before the status wait: the table is read, its first record is edited, and it is written
		// back.
		DeviceContext folderDeviceContext = deviceManager.create(devicesContext, DEVICE_2, "Folder Device", "com.renretec.linkserver.plugin.device.folder");
		DataTable connProps = folderDeviceContext.getVariable("connectionProperties", getCallerController());
		
		connProps.rec().setValue(PATH, Server.getRuntimeConfig().getHomeDirectory());
		folderDeviceContext.setVariable("connectionProperties", getCallerController(), connProps);
		
		waitForStatus(folderDeviceContext, 10000, 21);
		
		// Only the folder group is checked here, against the folder device's own remote variables,
		// because the two devices count toward separate groups.
		expected = folderDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_1).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expected)));
	}
	
	public void testVariableCountAfterDeviceRemoving() throws Exception
	{
		// Reuses the one-device test to create DEVICE_1 and assert its count before deleting it.
		testVariableCountForOneDevice();
		
		deviceManager.delete(devicesContext, DEVICE_1);
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_2).size();
		
		// After deletion the group's registry entry must still exist and hold zero variables; a
		// missing entry would make get return null and .size() throw NullPointerException.
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(0)));
	}
	
	public void testExceedingLimitOfVariables() throws Exception
	{
		testVariableCountForOneDevice();
		
		// A second virtual device adds to the same group; the test waits for status 41 instead of
		// 21 and then expects the registry to hold exactly MAX_VARIABLES, so the group total is
		// capped at the licensed limit.
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_2, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		waitForStatus(virtualDeviceContext, 10000, 41);
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_2).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(MAX_VARIABLES)));
	}
	
}
