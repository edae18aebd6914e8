/*
 * Runs the inherited getEvents tests against the NoSQL persistence plugin, with its Cassandra
 * commit log, caches and storage all under one local test directory. The directory is deleted
 * before each setUp and again by a JVM shutdown hook, so every run starts without leftover data.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.linkserver.config.DefaultServerConfig;

import java.io.File;

public class TestNoSqlEventDaoGetEvents extends EventDaoGetEventsTestCase {

    private final static String NOSQL_DATA_PATH = "./test_nosql_data/";

    static {
        // Cleaning up the NoSQL data on JVM shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(TestNoSqlEventDaoGetEvents::deleteTestDataDirectory));
    }

    /**
     * Does nothing when the directory is absent, so it works from both setUp and the shutdown hook
     * even when nothing remains.
     */
    private static void deleteTestDataDirectory() {
        File directory = new File(NOSQL_DATA_PATH);

        if (directory.exists()) {
            FileUtils.deleteDirectory(directory);
        }
    }

    @Override
    protected void setUp() throws Exception {
        // Removing data left over from a previous run
        deleteTestDataDirectory();

        // Queued before super.setUp() so the plugin is on the load list when the inherited setup
        // runs.
        fixture.addPluginToLoad("com.renretec.linkserver.plugin.persistence.nosql");

        super.setUp();

        fireEvents();
    }

    @Override
    protected void patchConfig(DefaultServerConfig config) {
        // The parent patches first, and the three settings below then replace whatever it set for
        // the Cassandra directories.
        super.patchConfig(config);

        // Pointing Cassandra directories to the test data directory
        config.setDatabaseCassandraCommitlogDirectory(NOSQL_DATA_PATH);
        config.setDatabaseCassandraCachesDirectory(NOSQL_DATA_PATH);
        config.setDatabaseCassandraStorageDirectory(NOSQL_DATA_PATH);
    }

}
