/*
 * Checks the per-device variable counts kept by LicensedContextStatisticsRegistry, reached through
 * each device's driver and keyed by the device path and the "variable" licensing unit. License
 * setup, the createAndWaitVirtualDevice helper and the deviceManager and devicesContext fields are
 * inherited from BaseLicensingTest. Each test compares that unit value with the size of the
 * device's remote variable definitions: for one device, for two devices, and after deletion.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByVariableCount4 extends BaseLicensingTest
{
	public void testVariableCountForOneDevice() throws Exception
	{
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		
		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		// The registry is looked up per driver, and then the variable unit is read for this
		// device's path.
		int currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver()).getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));
	}
	
	public void testVariableCountForTwoDevices() throws Exception
	{
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		DeviceContext virtualDevice2Context = createAndWaitVirtualDevice("device2", "Virtual Device 2");
		
		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver()).getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));
		
		// The second device is checked against its own path, so each device keeps a separate
		// count.
		int expectedVariableCount2 = virtualDevice2Context.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount2 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice2Context.getDriver()).getLicensingUnitValue(virtualDevice2Context.getPath(), "variable");
		
		Assert.assertThat(currentVariableCount2, Matchers.is(Matchers.equalTo(expectedVariableCount2)));
		
		Assert.assertThat(currentVariableCount + expectedVariableCount2, Matchers.is(Matchers.equalTo(expectedVariableCount + currentVariableCount2)));
	}
	
	public void testVariableCountAfterDeviceRemoving() throws Exception
	{
		DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
		
		int expectedVariableCount = virtualDeviceContext.getVariableDefinitions(getCallerController(), "remote").size();
		
		int currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver()).getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(expectedVariableCount)));
		
		// The driver and path captured before deletion are reused afterwards to query the
		// registry.
		deviceManager.delete(devicesContext, "device1");
		
		currentVariableCount = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver()).getLicensingUnitValue(virtualDeviceContext.getPath(), "variable");
		
		// A deleted device's path must report a variable unit value of zero.
		Assert.assertThat(currentVariableCount, Matchers.is(Matchers.equalTo(0)));
	}
	
}
