/*
 * Tests that run against live hosts. Each test builds a WmiProxy for a host, credentials and the
 * ROOT\\CIMV2 namespace, calls connect, and checks isConnected. The wrong-password test expects
 * connect to fail with WmiException and the proxy to stay disconnected.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import jcifs.Config;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SWbemLocatorConnectionTests extends JInteropTestCase {
    
    @Test
    public void testSuccefullToRedLaptop() throws Exception {
        
        WmiProxy locator = new WmiProxy("192.168.1.124", "", "User", "<password>", "ROOT\\CIMV2", 500000);
        
        locator.connect();
        Assert.assertTrue(locator.isConnected());
    }
    
    @Test
    public void testSuccefullToChaetal() throws Exception {
        
        // jcifs Config properties are global, so these SMB authentication settings stay in force
        // for every test that runs later in the same JVM.
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        Config.setProperty("jcifs.smb.lmCompatibility", "0");
        
        WmiProxy locator = new WmiProxy("192.168.1.122", "", "dcom", "<password>", "ROOT\\CIMV2", 500000);
        
        locator.connect();
        Assert.assertTrue(locator.isConnected());
    }
    
    @Ignore
    @Test
    public void testSuccefullToWindows2008() throws Exception {
        
        Config.setProperty("jcifs.smb.client.useExtendedSecurity", "false");
        Config.setProperty("jcifs.smb.lmCompatibility", "0");
        
        WmiProxy locator = new WmiProxy("192.168.1.69", "TVER", "testuser", "<password>", "ROOT\\CIMV2", 500000);
        
        locator.connect();
        Assert.assertTrue(locator.isConnected());
    }
    
    @Test
    public void testUnsuccefullByIncorrectPassword() throws Exception {
        // Only the catch block sets this flag. Any exception other than WmiException propagates
        // out of the test and fails it.
        boolean expectedExceptionOccured = false;
        
        WmiProxy locator = new WmiProxy("192.168.1.124", "", "User", "<wrong-password>", "ROOT\\CIMV2", 500000);
        
        try {
            locator.connect();
        } catch (WmiException ex) {
            expectedExceptionOccured = true;
        }
        
        Assert.assertTrue("JIException expected", expectedExceptionOccured);
        // A failed connect must also leave the proxy reporting that it is not connected.
        Assert.assertFalse(locator.isConnected());
    }
}
