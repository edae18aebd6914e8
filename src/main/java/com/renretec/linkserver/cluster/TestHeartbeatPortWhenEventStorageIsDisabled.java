/*
 * Runs the heartbeat port check with a master config whose event history storage value is 0.
 */
package com.renretec.linkserver.cluster;

public class TestHeartbeatPortWhenEventStorageIsDisabled extends HeartbeatPortAvailabilityTestCase {

    @Override
    public void setUp() throws Exception {
        fixture.setUpMinimalWithCluster(createClusterConfig(0));
    }
    
}
