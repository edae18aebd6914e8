/*
 * Checks the per-device daily event count kept by the licensing statistics registry for virtual
 * devices. Each test creates a device through the base class and fires events on it. It then reads
 * the "events_per_day" unit for the device's path from the registry obtained through the device's
 * driver. The cases cover one device, two devices counted separately, removal of a device, the
 * start of a new day, and firing past a limit.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;

import java.time.LocalDateTime;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByEventCount extends BaseLicensingTest{

    public void testEventCountForOneDevice() throws Exception
    {
        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        // The registry is looked up by driver, while the count itself is read per device path.
        LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        int expectedEventCount = 10;
        for (int i=0; i<expectedEventCount; i++)
        {
            virtualDeviceContext.fireEvent("event1");
        }

        // Ten fire calls are expected to give ten, one per event fired.
        int currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(10)));
    }

    public void testEventCountForTwoDevices() throws Exception
    {

        DeviceContext virtualDevice1Context = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg1 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice1Context.getDriver());

        int expectedEventCount1 = 10;
        for (int i=0; i<expectedEventCount1; i++)
        {
            virtualDevice1Context.fireEvent("event1");
        }

        // This is read before the second device exists, so it holds only device1's events.
        int currentEventCount1 = reg1.getLicensingUnitValue(virtualDevice1Context.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount1, Matchers.is(Matchers.equalTo(10)));


        DeviceContext virtualDevice2Context = createAndWaitVirtualDevice("device2", "Virtual Device 2");
        LicensedContextStatisticsRegistry reg2 = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDevice2Context.getDriver());

        int expectedEventCount2 = 15;
        for (int i=0; i<expectedEventCount2; i++)
        {
            virtualDevice2Context.fireEvent("event2");
        }

        // Device2 reports its own 15 events rather than 25, so counts are kept per path. The sum
        // check adds the two separate readings: 10 + 15 = 25.
        int currentEventCount2 = reg2.getLicensingUnitValue(virtualDevice2Context.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount2, Matchers.is(Matchers.equalTo(15)));

        Assert.assertThat(currentEventCount1+currentEventCount2, Matchers.is(Matchers.equalTo(25)));
    }

    public void testEventCountAfterDeviceRemoving() throws Exception
    {

        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        int expectedEventCount = 10;
        for (int i=0; i<expectedEventCount; i++)
        {
            virtualDeviceContext.fireEvent("event1");
        }

        int currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(10)));

        // Removes device1 from the devices context held by the base class.
        deviceManager.delete(devicesContext, "device1");

        // The path captured before deletion is read again and is expected to show 0.
        currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(0)));
    }

    public void testEventCountPerDayForOneDevice() throws Exception
    {
        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());

        int expectedEventCount = 3;
        for (int i=0; i<expectedEventCount; i++) {
            virtualDeviceContext.fireEvent("event1");
        }

        int currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(expectedEventCount)));

        // Moving the last update back one day makes the next event fall on a new day, so the count
        // restarts instead of continuing from 3.
        reg.setCountableUnitLastUpdate(virtualDeviceContext.getPath(), "events_per_day", LocalDateTime.now().minusDays(1));

        expectedEventCount = 2;
        for (int i=0; i<expectedEventCount; i++) {
            virtualDeviceContext.fireEvent("event1");
        }

        currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        // The expected value is 2, not 3 + 2 = 5, because only the events after the day change
        // count.
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(expectedEventCount)));
    }

    public void testExceedingLimitOfEvents() throws Exception {

        DeviceContext virtualDeviceContext = createAndWaitVirtualDevice("device1", "Virtual Device");
        final LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry(virtualDeviceContext.getDriver());
        boolean error = false;
        // There are 40 attempts against an expected count of 30, so firing is expected to throw
        // somewhere past the 30th event.
        int expectedEventCount = 40;
        try {
            for (int i = 0; i < expectedEventCount; i++) {
                virtualDeviceContext.fireEvent("event1");
            }
        }
        catch (Exception ex)
        {
            // The exception ends the loop, and the remaining attempts are not made.
            error = true;
        }

        Assert.assertThat(error, Matchers.is(Matchers.equalTo(true)));
        final int currentEventCount = reg.getLicensingUnitValue(virtualDeviceContext.getPath(), "events_per_day");
        // The count is expected to stay at 30, so events rejected past that point are not counted.
        Assert.assertThat(currentEventCount, Matchers.is(Matchers.equalTo(30)));

    }

}
