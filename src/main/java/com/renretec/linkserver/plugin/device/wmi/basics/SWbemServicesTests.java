/*
 * Live tests of SWbemServices through the proxy from WmiProxyToChaetalTestCase. The constructor
 * connects and takes the services object. The tests then run a WQL query, call Get by object path
 * through callMethodA, and look a queried object up again by its ID.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemServices;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import java.util.List;

import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SWbemServicesTests extends WmiProxyToChaetalTestCase {
    
    /**
     * Interface ID that SWbemSinkTests uses for its queryInterface and connection-point tests.
     */
    public static final String ISWBEM_SINK_EVENTS_IID = "75718CA0-F029-11D1-A1AC-00C04FB6C223";
    
    protected SWbemServices services;
    
    public SWbemServicesTests() throws Exception {
        getProxy().connect();
        
        // Fetched only after connect, so every test uses the services of the open connection.
        services = getProxy().getServices();
    }
    
    @Test
    public void testExecQuery() throws WmiException {
        // 48 = wbemFlagReturnImmediately | wbemFlagForwardOnly
        List<SWbemObject> actualResults = services.execQuery(new Object[] { new JIString("SELECT Name FROM Win32_ComputerSystem"), JIVariant.OPTIONAL_PARAM(),
                new JIVariant(48) });
        
        // The query must return exactly one Win32_ComputerSystem object, with the name given
        // below.
        Assert.assertEquals("Incorrect number of requested objects", 1, actualResults.size());
        Assert.assertEquals("Incorrect name", "workstation.example", actualResults.get(0).getName());
    }
    
    @Test
    public void testGet() throws WmiException {
        // Get with the singleton path Win32_WMISetting=@ must return exactly one variant.
        WmiVariant[] actualResults = services.callMethodA("Get", new Object[] { new JIString("Win32_WMISetting=@") });
        
        Assert.assertEquals("Incorrect number of requested objects", 1, actualResults.length);
    }
    
    @Test
    public void testGettingById() throws Exception {
        List<SWbemObject> temp = services.execQuery(new Object[] { new JIString("SELECT * FROM Win32_Printer"), JIVariant.OPTIONAL_PARAM(),
                new JIVariant(48) });
        // Needs at least one printer on the host; if there is none, get(0) throws
        // IndexOutOfBoundsException.
        WmiObject expectedObject = temp.get(0);
        String path = expectedObject.getId();
        WmiObject actualObject = services.getObject(path);
        // Round trip: the ID of the queried printer must resolve back to an object with the same
        // ID.
        Assert.assertEquals(expectedObject.getId(), actualObject.getId());
    }
}
