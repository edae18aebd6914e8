/*
 * Checks that applyProperties throws ContextException when xff or step differs from the settings
 * the Statistics was built with, while prop keeps its protection setting. A heartbeat change goes
 * through without error. Both protected changes together also go through when protection is
 * switched off before construction. Each test builds a fresh Statistics and applies a copy of prop
 * with one or more fields edited.
 */
package com.renretec.linkserver.statistics;

import com.renretec.aggregate.common.context.ContextException;

import java.io.IOException;

import org.junit.Test;

public class TestStatsProtection extends BaseTestStats {

    @Test(expected = ContextException.class)
    public void testChangeProtectedXff() throws ContextException, IOException {

        Statistics stats = new Statistics("some.context.variable.id", prop);
        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setXff(0.1f);
        stats.applyProperties(cloneProp);
    }

    @Test(expected = ContextException.class)
    public void testChangeProtectedStep() throws ContextException, IOException {

        Statistics stats = new Statistics("some.context.variable.id", prop);
        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setStep(123l);
        stats.applyProperties(cloneProp);
    }

    /**
     * Test.None is JUnit's marker for expecting no exception, so the test passes just by
     * completing.
     */
    @Test(expected = Test.None.class)
    public void testChangeNotProtectedProperties() throws ContextException, IOException {

        Statistics stats = new Statistics("some.context.variable.id", prop);
        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setHeartbeat(100000L);
        stats.applyProperties(cloneProp);
    } //implicit check of exception absence

    @Test(expected = Test.None.class)
    public void testNoProtection() throws ContextException, IOException {

        // Protection is cleared on prop before both the Statistics and the copy are made, so the
        // copy carries false as well.
        prop.setProtectStatistics(false);
        Statistics stats = new Statistics("some.context.variable.id", prop);
        ChannelProperties cloneProp = new ChannelProperties(prop.toDataRecord());
        cloneProp.setXff(0.1f);
        cloneProp.setStep(123l);
        stats.applyProperties(cloneProp);
    } //implicit check of exception absence
}
