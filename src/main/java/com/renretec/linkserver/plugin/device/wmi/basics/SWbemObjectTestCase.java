/*
 * Base for tests that need a connected proxy. The constructor connects it, and subclasses keep
 * their object under test in sWbemObject.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class SWbemObjectTestCase extends WmiProxyToChaetalTestCase {
    
    protected WmiObject sWbemObject;
    
    public SWbemObjectTestCase() throws Exception {
        getProxy().connect();
    }
    
}
