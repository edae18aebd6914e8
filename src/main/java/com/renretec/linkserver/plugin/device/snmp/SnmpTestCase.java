/*
 * Base class for SNMP tests that sets up logging in its constructor and gives each test a fresh
 * SNMP connection record. The constructor configures the log4j 1.x root, attaches an event
 * appender to the ag.device.snmp logger through the log4j 2 core API, and quiets library loggers.
 * setUp then fills the record with version 1 and a timeout of 100.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;

public abstract class SnmpTestCase extends ServerTestCase {

    /**
     * Rebuilt in every setUp, so changes made by one test do not reach the next.
     */
    protected DataRecord connectionProperties;
    
    public SnmpTestCase()
    {
        super(ServerTestCase.SetupType.LOGGING);
        BasicConfigurator.configure();
        ((org.apache.logging.log4j.core.Logger)org.apache.logging.log4j.LogManager.getLogger("ag.device.snmp")).addAppender(new AggreGateEventAppender());
        LogManager.getLogger("ag").setLevel(Level.WARN);
        LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
        LogManager.getLogger("com.mchange").setLevel(Level.OFF);
        LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
        LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
        LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
        LogManager.getLogger("org.quartz").setLevel(Level.OFF);
        LogManager.getLogger("net.sf").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.security").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.transport").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.agent").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.Snmp").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.log").setLevel(Level.OFF);
        // Set explicitly, so this logger's level holds even if the broader ag setting above
        // changes.
        LogManager.getLogger("ag.device.snmp").setLevel(Level.WARN);
      }
    
    @Override
    public void setUp() throws ContextException, IOException
    {
        connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SNMP_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100l);
    }
}
