/*
 * Runs the master/failover handover three times with a 5000 ms failure detection time. Each cycle
 * starts a master, then connects a failover node on a background thread. The failover must stay
 * unconnected while the master runs, must connect once the master is interrupted, and must not
 * restart afterwards. Latches signal the connection and the restart, and a holder carries any
 * exception from the worker thread back to the test thread.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestFailoverCluster extends ServerTestCase {
    
    /**
     * In milliseconds. Used both as the cluster failure detection time and as the base wait for
     * each latch.
     */
    private static final int PERIOD = 5000;
    
    public TestFailoverCluster() {
        super(ServerTestCase.SetupType.LOGGING);
    }


    public void testFailover() throws Exception {
        Server.getConfig().setClusterFailureDetectionTime(PERIOD);
        createContextManager();
        cycleFailoverNodes();
        cycleFailoverNodes();
        cycleFailoverNodes();
    }

    private void cycleFailoverNodes() throws AggreGateException, Exception, InterruptedException {
        Log.TEST.info("Performing failover nodes test cycle");
        ClusterMasterController master = new ClusterMasterController(getContextManager().getDaoFactory());
        if (!master.connect()) {
            fail("Master node failed to connect to the cluster");
        }
        master.start();
        final Holder<Exception> error = new Holder<Exception>();
        final CountDownLatch failoverConnectionLatch = new CountDownLatch(1);
        final CountDownLatch failoverRestartLatch = new CountDownLatch(1);
        // Passed to the failover controller. If it ever runs, the restart latch opens, and the
        // last check counts that as a failure.
        final Runnable restarter = new Runnable() {
            @Override
            public void run() {
                failoverRestartLatch.countDown();
            }
        };
        final ClusterFailoverController failover = new ClusterFailoverController(getContextManager().getDaoFactory(), restarter);
        // connect runs off the test thread, so the test can time when it finishes against the
        // master's state.
        Thread failoverConnector = new Thread() {
            @Override
            public void run() {
                try {
                    if (!failover.connect()) {
                        error.put(new Exception("Failover node failed to connect to the cluster"));
                        return;
                    }
                    failoverConnectionLatch.countDown();
                } catch (Exception ex) {
                    error.put(ex);
                }
            }
        };
        failoverConnector.start();
        // Errors from the connector thread are rethrown on the test thread at each checkpoint.
        if (error.get() != null) {
            throw error.get();
        }
        // Waiting the full 5000 ms with no connection shows the failover held back while the
        // master was running.
        if (failoverConnectionLatch.await(PERIOD, TimeUnit.MILLISECONDS)) {
            fail("Failover has connected successfully despite master is running");
        }
        master.interrupt();
        if (error.get() != null) {
            throw error.get();
        }
        // After the interrupt the failover gets two periods, 10000 ms, to connect.
        if (!failoverConnectionLatch.await(PERIOD * 2, TimeUnit.MILLISECONDS)) {
            fail("Failover did not connect dispite master was stopped");
        }
        if (error.get() != null) {
            throw error.get();
        }
        failover.start();
        // The latch opening within 5000 ms would mean the restarter ran.
        if (failoverRestartLatch.await(PERIOD, TimeUnit.MILLISECONDS)) {
            fail("Failover node was restarted while master is not running");
        }
        failover.interrupt();
    }
    
}
