package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

/**
 * WMI driver should check for connected state by asking the service
 * 
 */
public class TestWmiDriverConnectionState extends WmiDeviceDriverWithMockServiceTestCase
{

    /**
     * Needed because the superclass constructor builds the mock and the driver. It throws nothing
     * itself.
     */
    public TestWmiDriverConnectionState() throws Exception
    {
    }

    /**
     * Test asks service.
     */
    @Test
    public void testAsksService()
    {
        mockery.checking(new Expectations() {
            {
                // Exactly one query is expected, so the driver must not cache the state or ask
                // twice.
                oneOf(service).isConnected();
                will(returnValue(false));
            }
        });

        // The driver returns the service's answer directly.
        Assert.assertFalse(driver.isConnected());
    }

}
