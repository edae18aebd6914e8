package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.WmiDeviceDriver;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.runner.RunWith;

/**
 * WMI device driver test case which creates driver with {@link WmiService}
 * mocked up as {@link #service}
 * 
 */
@RunWith(JMock.class)
public abstract class WmiDeviceDriverWithMockServiceTestCase
{

    /**
     * A new mockery per test instance. The JMock runner verifies its expectations after each test.
     */
    protected JUnit4Mockery mockery = new JUnit4Mockery()
    {
        {
            // Class imposteriser allows mocking classes, not only interfaces
            setImposteriser(ChaetalClassImposteriser.INSTANCE);
        }
    };

    protected WmiDeviceDriver driver;

    protected WmiService service;

    public WmiDeviceDriverWithMockServiceTestCase() 
    {
        service = mockery.mock(WmiService.class);
        // The driver takes its service through the constructor, so every test talks to the mock
        // instead of a real connection.
        driver = new WmiDeviceDriver(service);
    }
}
