/*
 * Exploratory tests that read the host's network interfaces through java.net and check the display
 * name, addresses and prefix lengths of one interface looked up by the fixed name eth8. The
 * helpers chain: the interface lookup feeds the address list, which the IPv4 and IPv6 finders scan
 * for the first address of their family. Expected values are tied to one machine's configuration,
 * so outcomes depend on the host that runs them.
 */
package com.renretec.linkserver.plugin.context.discovery.sandbox;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class NetworkPrefixSandboxTests extends TestCase {
    
    @Test
    public void testNetworkInterfaces() throws SocketException {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        assertNotNull(interfaces);
    }
    
    @Test
    public void testWorkingNetworkInterface() throws SocketException {
        NetworkInterface networkInterface = getWorkingNetworkInteface();
        assertNotNull(networkInterface);
        assertEquals("MAC Bridge Miniport", networkInterface.getDisplayName());
    }

    public void testWorkingIp4InterfaceAddress() throws SocketException {
        InterfaceAddress address = getWorkingIp4InterfaceAddress();
        assertNotNull(address);
        assertEquals("/192.168.1.122/24 [/192.168.1.255]", address.toString());
    }
    
    public void testWorkingIp6InterfaceAddress() throws SocketException {
        InterfaceAddress address = getWorkingIp6InterfaceAddress();
        // There is no null check here, so a missing IPv6 address shows up as a
        // NullPointerException from toString rather than as an assertion failure.
        assertEquals("/fe80:0:0:0:7c52:6062:67fc:e326%11/64 [null]", address.toString());
    }
    
    public void testIp6PrefixLength() throws SocketException {
        InterfaceAddress address = getWorkingIp6InterfaceAddress();
        short prefixLength = address.getNetworkPrefixLength();
        // An IPv6 prefix length counts bits of the 128-bit address, so 64 leaves the lower 64 bits
        // for the host part; the IPv4 test below does the same with 24 of 32 bits.
        assertEquals(64, prefixLength);
    }

    public void testIp4PrefixLength() throws SocketException {
        InterfaceAddress address = getWorkingIp4InterfaceAddress();
        short prefixLength = address.getNetworkPrefixLength();
        assertEquals(24, prefixLength);
    }
    
    /**
     * Returns the first IPv6 entry in the interface's address list order, or null when the
     * interface has none; the IPv4 finder below works the same way for Inet4Address.
     */
    public InterfaceAddress getWorkingIp6InterfaceAddress() throws SocketException {
        Iterator<InterfaceAddress> iterator = getWorkingInterfaceAddresses().iterator();
        while (iterator.hasNext()) {
            InterfaceAddress each = iterator.next();
            if (each.getAddress() instanceof Inet6Address) {
                return each;
            }
        }
        return null;
    }
    
    public InterfaceAddress getWorkingIp4InterfaceAddress() throws SocketException {
        Iterator<InterfaceAddress> iterator = getWorkingInterfaceAddresses().iterator();
        while (iterator.hasNext()) {
            InterfaceAddress each = iterator.next();
            if (each.getAddress() instanceof Inet4Address) {
                return each;
            }
        }
        return null;
    }
    
    public List<InterfaceAddress> getWorkingInterfaceAddresses() throws SocketException {
        // If no interface is named eth8 the lookup yields null, and this call then throws
        // NullPointerException instead of returning an empty list.
        return getWorkingNetworkInteface().getInterfaceAddresses();
    }
    
    public NetworkInterface getWorkingNetworkInteface() throws SocketException {
        // NetworkInterface.getByName returns null, not an exception, when the host has no
        // interface with this name.
        NetworkInterface networkInterface = NetworkInterface.getByName("eth8");
        return networkInterface;
    }
}
