/*
 * Exercises DhcpClient against a live network. Each test gets a fresh client with a zero MAC
 * string and a 3000 ms timeout. tearDown closes it so the next setUp can bind port 67 again.
 * Results depend on which hosts answer DHCP at the fixed addresses.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.BasicConfigurator;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Test to check DHCP client.
 */
@RunWith(BlockJUnit4ClassRunner.class)
public class EnvDhcpSandboxTest {
    
    private final static String MAC_ADDRESS = "00:00:00:00:00:00";

    private DhcpClient client;
    
    public EnvDhcpSandboxTest() {
        // Sets up console logging for log4j so the LOGGER warnings in setUp and tearDown are
        // printed.
        BasicConfigurator.configure();
    }
    
    @Before
    public void setUp() throws SocketException {
        IpHostDeviceDriver.LOGGER.warn("Creating client");
        client = new DhcpClient(MAC_ADDRESS, 3000L);
    }
    
    @After
    public void tearDown() {
        if (client != null) {
            IpHostDeviceDriver.LOGGER.warn("Stopping client");
            client.stop();
        }
    }
    
    public void testSuccessfulDiscover() throws IOException {
        String dhcpAddress = "192.168.1.1";
        boolean result = client.discover(dhcpAddress);
        MatcherAssert.assertThat("Unable to discover DHCP at " + dhcpAddress, result, Matchers.is(true));
    }

    @Test
    public void testFailedDiscover() throws IOException {
        String dhcpAddress = "192.168.1.2";
        boolean result = client.discover(dhcpAddress);
        MatcherAssert.assertThat(result, Matchers.is(false));
    }
}
