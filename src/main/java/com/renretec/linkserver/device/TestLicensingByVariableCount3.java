/*
 * Runs device checks under a license that lists plugins directly through addPlugin, with no plugin
 * groups and no max_variables property. One test confirms that a virtual device still reaches its
 * status under such a license. The other compares variable definitions read fresh from the driver,
 * after giving each one operator write permissions, with the remote variables held by the device
 * context.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.List;

public class TestLicensingByVariableCount3 extends ServerTestCase
{
	public static final String DEVICE_1 = "device1";
	
	public static final String PLUGIN_GROUP_1 = "pluginGroup1";
	
	DevicesContext devicesContext;
	
	DeviceManager deviceManager;
	
	public TestLicensingByVariableCount3()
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
				
				license.addPlugin("com.renretec.linkserver.plugin.persistence.sql");
				license.addPlugin("com.renretec.linkserver.plugin.device.virtual");
				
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
		
		((ServerContext)getContextManager().getRoot()).removeChild(devicesContext);
	}
	
	public void testConditionForDevSettingCacheUpdDuringDevSync() throws Exception
	{
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_1, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		
		waitForStatus(virtualDeviceContext, 10000, 21);
		
		// Reads definitions straight from the driver with an empty descriptor list, separately
		// from the context's own copy.
		List<VariableDefinition> vars = virtualDeviceContext.getDriver().readVariableDefinitions(new DeviceEntityDescriptorList());
		
		// Each fresh definition is given operator write permissions before the comparison, so the
		// assertion expects the context's remote variables to match them with those permissions
		// applied.
		for (VariableDefinition vd : vars)
		{
			vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
		}
		
		// The cast requires the created context to be a DefaultDeviceContext; any other type would
		// throw ClassCastException.
		List<VariableDefinition> curVars = ((DefaultDeviceContext)virtualDeviceContext).getRemoteVariables();
		
		assertTrue(vars.equals(curVars));
	}
	
	public void testDevCreationUsingLicenseWithoutPluginGroups() throws Exception
	{
		DeviceContext virtualDeviceContext = deviceManager.create(devicesContext, DEVICE_1, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
		
		// The test passes if the status wait succeeds; there is no assertion beyond it.
		waitForStatus(virtualDeviceContext, 10000, 21);
	}
	
}
