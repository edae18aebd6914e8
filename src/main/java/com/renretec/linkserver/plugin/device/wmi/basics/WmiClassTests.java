/*
 * Checks, against a connected proxy, that requestClassOrNull returns null rather than throwing for
 * a class name that does not exist.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import org.junit.Assert;
import org.junit.Test;

public class WmiClassTests extends SWbemObjectTestCase {
    
    public WmiClassTests() throws Exception {
    }
    
    @Test
    public void testAbsentClass() throws Exception {
        sWbemObject = getProxy().requestClassOrNull("Abracadbra-NoClassWithSuchNameEverWillExist");
        Assert.assertNull(sWbemObject);
    }
    
}
