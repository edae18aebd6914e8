/*
 * Test fixture that adds a persistence plugin to load, then brings up a minimal server with
 * clustering: logging, the given config, the plugin director, the database, then the cluster.
 */
package com.renretec.linkserver.cluster;

import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerFixture;

public class ClusterServerFixture extends ServerFixture {
    
    public ClusterServerFixture() {
        addPluginToLoad("com.renretec.linkserver.plugin.persistence.nosql");
    }

    void setUpMinimalWithCluster(DefaultServerConfig config) throws Exception {
        setUpLogging();
        getServer().setConfig(config);
        getServer().startPluginDirector();
        getServer().startDatabase();
        getServer().startCluster();
    }

}
