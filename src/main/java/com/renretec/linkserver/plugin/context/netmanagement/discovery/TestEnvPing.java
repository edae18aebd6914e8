package com.renretec.linkserver.plugin.context.netmanagement.discovery;

import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.plugin.device.ip.ping.PingDiscoverableService;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Date;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvPing extends ServerTestCase {
    
    public TestEnvPing() throws Exception {
        // Sends log4j 1 output to the console, then casts the ag.device.ip logger to the log4j 2
        // core Logger so the AggreGateEventAppender can be attached. The cast throws
        // ClassCastException if log4j 2 core is not the active implementation.
        super(SetupType.LOGGING);
        BasicConfigurator.configure();
        ((org.apache.logging.log4j.core.Logger)org.apache.logging.log4j.LogManager.getLogger("ag.device.ip")).addAppender(new AggreGateEventAppender());
    }

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
    }
    
    @Test
    public void testSelf() {
        PingDiscoverableService ping = new PingDiscoverableService();
        assertNotNull(ping.check(null, "localhost", 200L, 1));
    }
    
    @Test
    public void testRouter() {
        PingDiscoverableService ping = new PingDiscoverableService();
        assertNotNull(ping.check(null, "192.168.1.3", 200L, 1));
    }
    
    @Test
    public void testTimeout() {
        PingDiscoverableService ping = new PingDiscoverableService();
        Date start = new Date();
        int timeout = 3000;
        
        // Passes only when check returns null for this address within the 3000 ms timeout.
        assertNull(ping.check(null, "192.168.1.219", (long) timeout, 1));
        
        Date finish = new Date();
        
        long actualTimeout = finish.getTime() - start.getTime();
        // Returning null faster than 3000 ms also fails, so this checks that check waits out the
        // full timeout.
        assertTrue("Actual timeout (" + actualTimeout + ") is less than expected (" + timeout + ")", actualTimeout >= timeout);
    }
    
}
