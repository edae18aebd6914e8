/*
 * Builds a WMI service from WmiServiceDefinition over a FakeDeviceContext, then replaces its proxy
 * factory with one that returns a jMock WmiProxy, so the service's own connect logic runs against
 * the mock. The single test makes the proxy's connect throw a WmiException. It then checks that
 * the service reports a DeviceException with a localized prefix and the original message, keeps
 * the same exception as cause, reports offline and still holds the proxy.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.linkserver.plugin.device.wmi.Lres;
import com.renretec.linkserver.plugin.device.wmi.WmiProxyFactory;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.WmiServiceDefinition;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.text.MessageFormat;

import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests a real WMI service working over a mocked WMI proxy.
 */
@RunWith(JMock.class)
public class WmiServiceInWmiDriverTests
{

    protected JUnit4Mockery mockery = new JUnit4Mockery()
    {
        {
            // Class imposteriser allows mocking classes, not only interfaces
            setImposteriser(ChaetalClassImposteriser.INSTANCE);
        }
    };

    protected WmiService service;

    protected WmiProxy proxy;

    /**
     * The context supplies the "connectionProperties" record that the service is created with.
     */
    private DeviceContext deviceContext = new FakeDeviceContext();

    /**
     * Instantiates a new wmi service in wmi driver tests.
     */
    public WmiServiceInWmiDriverTests()
    {
        proxy = mockery.mock(WmiProxy.class);
        // The variable name given here is the one name FakeDeviceContext.getVariable answers with
        // data.
        service = new WmiServiceDefinition("connectionProperties", true).createService(deviceContext);
        service.setProxyFactory(new WmiProxyFactory()
        {
            @Override
            public WmiProxy create(String address, String domain, String username, String password, String namespace, Integer timeout)
            {
                // Every argument is ignored, so whatever address or credentials the service
                // derives, it receives this mock.
                return proxy;
            }
        });
    }

    /**
     * Test throws device exception when connecting unsuccessfully.
     * 
     * @throws Exception
     *             the exception
     */
    @Test
    public void testThrowsDeviceExceptionWhenConnectingUnsuccessfully() throws Exception
    {
        final String expectedMessage = "some message";
        final WmiException wmiException = new WmiException(expectedMessage, new ContextException("inner message"));

        mockery.checking(new Expectations() {
            {
                // jMock expects exactly one connect call. With the JMock runner, no call or a
                // second call fails the test.
                oneOf(proxy).connect();
                will(throwException(wmiException));
            }
        });

        DeviceException actualException = null;

        try
        {
            service.connect();
        }
        catch (DeviceException ex)
        {
            actualException = ex;
        }

        Assert.assertFalse(service.isOnline());
        Assert.assertSame(proxy, service.getWmiProxy());

        if (actualException == null)
        {
            Assert.fail("DeviceException wasn't thrown");
        }
        else
        {
            // The expected message is built from the same resources. With resources U and E it is
            // MessageFormat.format(U, E) + ": some message".
            Assert.assertEquals(MessageFormat.format(
                    Lres.get().getString("unableToConnect"),
                    Lres.get().getString("errorEstablishingConnection"))
                    + ": " + expectedMessage, actualException.getMessage());
            // The cause must be the very WmiException instance thrown by the mock, not a copy or a
            // wrapper.
            Assert.assertSame(wmiException, actualException.getCause());
        }
    }
}
