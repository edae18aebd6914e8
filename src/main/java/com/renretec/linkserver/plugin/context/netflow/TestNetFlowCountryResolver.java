/*
 * Checks NetFlowHelper's IPv4 conversions. Each address is treated as a 32-bit unsigned number
 * held in a Long. The first group of assertions pins the boundaries of the 192.168, 10 and 172.16
 * to 172.31 private ranges. The second group checks that converting to a long and back returns the
 * original dotted string.
 */
package com.renretec.linkserver.plugin.context.netflow;

import org.junit.Assert;
import org.junit.Test;

public class TestNetFlowCountryResolver
{

    @Test
    public void testIpLocalRange() 
    {
        // 192*2^24 + 168*2^16 = 3221225472 + 11010048 = 3232235520, which needs a long because it
        // exceeds the int range.
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("192.168.0.0"),  new Long(3232235520L));
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("192.168.255.255"),  new Long(3232301055L));
        
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("10.0.0.0"),     new Long(167772160L));
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("10.255.255.255"), new Long(184549375L));
        
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("172.16.0.0"),     new Long(2886729728L));
        Assert.assertEquals(NetFlowHelper.ipAddressToLong("172.31.255.255"), new Long(2887778303L));
        
        String address = "192.168.0.0";
        Assert.assertEquals(address, NetFlowHelper.ipAddressToString(NetFlowHelper.ipAddressToLong(address)));
        address = "192.168.255.255";
        Assert.assertEquals(address, NetFlowHelper.ipAddressToString(NetFlowHelper.ipAddressToLong(address)));
        
        address = "1.0.0.0";
        Assert.assertEquals(address, NetFlowHelper.ipAddressToString(NetFlowHelper.ipAddressToLong(address)));
        // The all-255 address, 4294967295, checks that the top bit survives the round trip without
        // turning negative.
        address = "255.255.255.255";
        Assert.assertEquals(address, NetFlowHelper.ipAddressToString(NetFlowHelper.ipAddressToLong(address)));        
    }
    
}
