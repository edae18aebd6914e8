/*
 * Base class for the WMI tests: its constructor sends log4j output to the console, limits
 * bean-conversion and j-Interop logging, turns on automatic registration in JISystem, and opens
 * full logging for the ag.device.wmi logger.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JISystem;

public class JInteropTestCase {
    
    public JInteropTestCase() {
        BasicConfigurator.configure();
        
        Logger.getLogger("org.apache.commons.beanutils.converters").setLevel(Level.INFO);
        Logger.getLogger("org.apache.commons.beanutils.converters.BooleanConverter").setLevel(Level.INFO);
        
        java.util.logging.Logger.getLogger("org.jinterop").setLevel(java.util.logging.Level.WARNING);
        JISystem.setAutoRegisteration(true);
        
        Logger.getLogger("ag.device.wmi").setLevel(Level.ALL);
    }
    
}
