/*
 * Unit tests for SnmpDeviceProxy against localhost using v2c and a timeout of 100, each with a
 * fresh proxy and an empty SnmpData. They pin down how get and get-next differ on an OID without
 * the .0 instance suffix: get is expected to raise IncorrectResponseException, while get-next is
 * expected to return the instance OID.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SnmpDeviceProxyTests
{

    private SnmpDeviceProxy proxy;
    private SnmpData snmpData;

    @Before
    public void setUp() throws ContextException, IOException
    {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SNMP_SETTINGS);
        connectionProperties.setValue("snmpVersion", SnmpConstants.VERSION2C);
        connectionProperties.setValue("timeout", 100L);
        proxy = new SnmpDeviceProxy("localhost", connectionProperties, false);
        snmpData = new SnmpData();
    }

    @Test(expected = IncorrectResponseException.class)
    public void testUnableToObtainSysDescrUsingGet() throws IOException, DisconnectionException, IncorrectResponseException
    {
        proxy.getVariable("1.3.6.1.2.1.1.1", snmpData);
    }

    @Test
    public void testObtainingSysDescrUsingGetNext() throws IOException, DisconnectionException, IncorrectResponseException
    {
        String result = proxy.getNextVariable("1.3.6.1.2.1.1.1", snmpData);
        // Get-next returns the first instance after the requested prefix, here the prefix plus .0.
        Assert.assertEquals("1.3.6.1.2.1.1.1.0", result);
    }
}
