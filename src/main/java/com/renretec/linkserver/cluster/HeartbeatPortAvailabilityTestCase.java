/*
 * Ignored base test that checks a cluster master's heartbeat port accepts a TCP connection once
 * setup is done. Subclasses override setUp to start the fixture with a config from
 * createClusterConfig, varying only the event history storage setting. The test then reads the
 * host and port back from the server config.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.net.Socket;

import org.junit.Ignore;

@Ignore
public class HeartbeatPortAvailabilityTestCase extends ServerTestCase {

    protected ClusterServerFixture fixture = new ClusterServerFixture();
    
    public HeartbeatPortAvailabilityTestCase() {
        super(ServerTestCase.SetupType.MINIMAL);
    }

    public void testHeartbeatPort() throws AggreGateException, IOException {
        assertTrue(isPortUsed(Server.getConfig().getClusterHeartbeatInterfaceAddress(), Server.getConfig().getClusterHeartbeatPort()));
    }

    /**
     * Gives true if a TCP connect succeeds and false on any IOException. The socket is closed in
     * finally only when it was opened.
     */
    private boolean isPortUsed(String host, int portNumber) throws IOException {
        Log.TEST.info("Testing port " + portNumber + " at host " + host);
        Socket s = null;
        try {
            s = new Socket(host, portNumber);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }
    
    /**
     * Starts from the fixture's default config and sets the master role. The argument goes
     * unchanged into the event history storage setting.
     */
    protected DefaultServerConfig createClusterConfig(Integer databaseEventHistoryStorage) { 
        DefaultServerConfig config = fixture.createConfig();
        config.setClusterRole(DefaultServerConfig.CLUSTER_ROLE_MASTER);
        config.setDatabaseEventHistoryStorage(databaseEventHistoryStorage);
        return config;
    }
}
