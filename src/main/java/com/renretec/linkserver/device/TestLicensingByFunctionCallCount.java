/*
 * Checks the daily function-call count kept by the licensing statistics registry for virtual
 * devices. Each test creates a device through the base class and calls its "generateEvent"
 * function. It then reads the "function_calls_per_day" unit for the device's path from the
 * registry found through the device's driver. The cases cover one device, two devices counted
 * apart, device removal, and a run of thirty calls.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByFunctionCallCount extends BaseLicensingTest {

    public void testFunctionCallCountForOneDevice() throws Exception
    {
        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        int expectedFunctionCallCount = 10;
        for (int i=0; i<expectedFunctionCallCount; i++)
        {
            // Every callFunction here is expected to add one to the device's count.
            virtualDeviceContext.callFunction("generateEvent", getCallerController());
        }

        int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
        Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(10)));
    }

    public void testFunctionCallCountForTwoDevices() throws Exception
    {

        // The two devices get distinct names and descriptions, so both exist at the same time.
        DeviceContext virtualDevice1Context = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg1 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice1Context.getDriver());

        int expectedFunctionCallCount1 = 10;
        for (int i=0; i<expectedFunctionCallCount1; i++)
        {
            virtualDevice1Context.callFunction("generateEvent", getCallerController());
        }

        // This is read before device2 is created, so it holds only device1's ten calls.
        int currentFunctionCallCount1 = reg1.getLicensingUnitValue(virtualDevice1Context.getPath(), "function_calls_per_day");
        Assert.assertThat(currentFunctionCallCount1, Matchers.is(Matchers.equalTo(10)));


        DeviceContext virtualDevice2Context = createAndWaitVirtualDevice("device2", "Virtual Device 2");
        LicensedContextStatisticsRegistry reg2 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice2Context.getDriver());

        int expectedFunctionCallCount2 = 15;
        for (int i=0; i<expectedFunctionCallCount2; i++)
        {
            virtualDevice2Context.callFunction("generateEvent", getCallerController());
        }

        // A reading of 15 rather than 25 shows that each device path has its own count. The final
        // check adds the two readings: 10 + 15 = 25.
        int currentFunctionCallCount2 = reg2.getLicensingUnitValue(virtualDevice2Context.getPath(), "function_calls_per_day");
        Assert.assertThat(currentFunctionCallCount2, Matchers.is(Matchers.equalTo(15)));

        Assert.assertThat(currentFunctionCallCount1+currentFunctionCallCount2, Matchers.is(Matchers.equalTo(25)));
    }

    public void testFunctionCallCountAfterDeviceRemoving() throws Exception
    {

        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        int expectedFunctionCallCount = 10;
        for (int i=0; i<expectedFunctionCallCount; i++)
        {
            virtualDeviceContext.callFunction("generateEvent", getCallerController());
        }

        int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
        Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(10)));

        // Deletes device1 through the base class's device manager; the path captured earlier is
        // then expected to read 0.
        deviceManager.delete(devicesContext, "device1");

        currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
        Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(0)));
    }

    public void testExceedingLimitOfFunctionCall() throws Exception {

        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        final LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        // Makes thirty calls; any exception is swallowed, and the loop stops at the call that
        // threw.
        int expectedFunctionCallCount = 30;
        try {
            for (int i=0; i<expectedFunctionCallCount; i++)
            {
                virtualDeviceContext.callFunction("generateEvent", getCallerController());
            }
        }
        catch (Exception ignored){

        }

        int currentFunctionCallCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "function_calls_per_day");
        // The test passes only if the count reached exactly 30, whether or not a call threw.
        Assert.assertThat(currentFunctionCallCount, Matchers.is(Matchers.equalTo(30)));

    }

}
