/*
 * Checks that the variables of different device plugins are summed when the license places both
 * plugins in one plugin group. The license holds a general group with the SQL persistence plugin,
 * and PLUGIN_GROUP_1 covers both the folder and the virtual device plugins under a single
 * max_variables cap. setUp installs that license through a fixture and attaches a DevicesContext
 * to the server root; tearDown deletes both device names and detaches the context. The tests
 * compare the group's count in PluginGroupVariableRegistry with the running sum of each device's
 * remote variable definitions.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByVariableCount2 extends ServerTestCase
{
	public static final String DEVICE_1 = "device1";
	
	public static final String DEVICE_2 = "device2";
	
	public static final String PLUGIN_GROUP_1 = "pluginGroup1";
	
	public static final String PATH = "path";
	
	public static final int MAX_VARIABLES = 30;
	
	DevicesContext devicesContext;
	
	DeviceManager deviceManager;
	
	public TestLicensingByVariableCount2()
	{
		super(SetupType.LOGGING);
	}
	
	@Override
	public void setUp() throws Exception
	{
		fixture = new ServerFixture()
		{
			@Override
			protected License initLicense()
			{
				License license = new License();
				
				LinkedHashMap<String, PluginGroup> pluginGroups = new LinkedHashMap<String, PluginGroup>();
				pluginGroups.put("general", new PluginGroup("General", Collections.singleton("com.renretec.linkserver.plugin.persistence.sql"), null));
				
				// Putting both device plugins in one set makes them share PLUGIN_GROUP_1 and its
				// single limit.
				Set<String> plugins = new HashSet<>(Arrays.asList("com.renretec.linkserver.plugin.device.folder", "com.renretec.linkserver.plugin.device.virtual"));
				pluginGroups.put(PLUGIN_GROUP_1, new PluginGroup("Virtual and Folder Devices", plugins, Collections.singletonMap("max_variables", String.valueOf(MAX_VARIABLES))));
				
				license.setPluginGroups(pluginGroups);
				
				return license;
			}
		};
		super.setUp();
		
		createContextManager();
		devicesContext = new DevicesContext(null);
		deviceManager = new DeviceManager(devicesContext.getContextManager());
		
		((ServerContext)getContextManager().getRoot()).addChild(devicesContext);
	}
	
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
		
		deviceManager.delete(devicesContext, DEVICE_1);
		deviceManager.delete(devicesContext, DEVICE_2);
		
		((ServerContext)getContextManager().getRoot()).removeChild(devicesContext);
	}
	
	public void testVariableCountForDifferentDevicesInOneGroup() throws Exception
	{
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_1, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		
		waitForStatus(virtualDeviceContext, 10000, 21);
		
		int expected = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_1).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expected)));
		
		DeviceContext folderDeviceContext = deviceManager.create(devicesContext, DEVICE_2, "Folder Device", "com.renretec.linkserver.plugin.device.folder");
		// The caller controller here comes from the folder device's own context manager rather
		// than the test's getCallerController(); the path is set to the home directory and written
		// back before the status wait.
		DataTable connProps = folderDeviceContext.getVariable("connectionProperties", folderDeviceContext.getContextManager().getCallerController());
		
		connProps.rec().setValue(PATH, Server.getRuntimeConfig().getHomeDirectory());
		folderDeviceContext.setVariable("connectionProperties", folderDeviceContext.getContextManager().getCallerController(), connProps);
		
		waitForStatus(folderDeviceContext, 10000, 21);
		
		// Accumulates with += because both devices count toward the same group: the expected total
		// is the virtual device's remote variables plus the folder device's.
		expected += folderDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_1).size();
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expected)));
	}
	
	public void testVariableCountAfterDevicesRemoving() throws Exception
	{
		// Creates both devices and checks the summed count first, so the deletions below start
		// from a known total.
		testVariableCountForDifferentDevicesInOneGroup();
		
		deviceManager.delete(devicesContext, DEVICE_1);
		deviceManager.delete(devicesContext, DEVICE_2);
		
		int currentVariableCount = PluginGroupVariableRegistry.getPluginGroupNameToVariables().get(PLUGIN_GROUP_1).size();
		
		// Deleting both devices must bring the shared group back to zero, so the variables of each
		// device are removed from the group, not those of only one.
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(0)));
	}
	
}
