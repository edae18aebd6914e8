package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceException;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks how the WMI driver reports a failed connection of its service.
 */
public class TestWmiDeviceDriverWhenUnableToConnect extends WmiDeviceDriverWithMockServiceTestCase
{

    /** The expected cause message. */
    String expectedCauseMessage = "some message";

    /** The expected cause exception. */
    DeviceException expectedCauseException = new DeviceException(expectedCauseMessage,
            new ContextException("inner message"));

    /** The actual exception. */
    DeviceException actualException = null;

    /**
     * Makes the service fail on connect and tries to connect the driver.
     * 
     * @throws Exception
     *             the exception
     */
    @Before
    public void setUp() throws Exception
    {
        // The service must be connected exactly once. A second call, or none, fails the test
        // through the JMock runner.
        mockery.checking(new Expectations() {
            {
                oneOf(service).connect();
                // The service's own DeviceException is thrown, so the driver has to pass it on
                // rather than wrap it.
                will(throwException(expectedCauseException));
            }
        });

        // The exception is caught here instead of expected by each test, so the three tests can
        // inspect it separately. If connect succeeds, actualException stays null.
        try
        {
            driver.connect();
        }
        catch (DeviceException ex)
        {
            actualException = ex;
        }
    }

    /**
     * Test generates device exception.
     * 
     * @throws Exception
     *             the exception
     */
    @Test
    public void testGeneratesDeviceException() throws Exception
    {
        Assert.assertNotNull(actualException);
    }

    /**
     * Test exception has correct message.
     * 
     * @throws Exception
     *             the exception
     */
    @Test
    public void testExceptionHasCorrectMessage() throws Exception
    {
        // The driver keeps the service's message exactly as given, with no prefix.
        Assert.assertEquals(expectedCauseMessage, actualException.getMessage());
    }

    /**
     * Test exception has correct cause.
     * 
     * @throws Exception
     *             the exception
     */
    @Test
    public void testExceptionHasCorrectCause() throws Exception
    {
        // The cause must be the exception thrown by the service itself. The inner ContextException
        // is one level further down.
        Assert.assertEquals(expectedCauseException, actualException.getCause());
    }

}
