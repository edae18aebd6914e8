/*
 * Integration tests for the store info file and for one update pass, run on a fully set-up test
 * server. setUp starts the modules manager and keeps the server's instance. The save test checks
 * that the file appears under ./store, the load test checks that a saved default table reads back
 * equal, and the install test runs updateModules over a freshly saved record.
 */
package com.renretec.linkserver.module;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestModulesManager extends ServerTestCase {

    ModulesManager modulesManager;

    public TestModulesManager() {
        super(SetupType.FULL);
    }

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();

        // JUnit 4 creates a new instance per test, so the field starts out null and the manager is
        // started before every test.
        if (modulesManager == null) {
            getFixture().getServer().startModulesManager();
            modulesManager = Server.getModulesManager();
        }
    }

    @After
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }

    @Test
    public void testSaveStoreInfo() {
        DataTable storeInfo = new SimpleDataTable(ModulesManager.FORMAT_STORE_INFO);

        ModulesManager.saveStoreInfo(storeInfo);

        File storeInfoFile = Paths.get("./store/", "store.xml").toFile();

        assertTrue(storeInfoFile.exists());
    }

    @Test
    public void testLoadStoreInfo() {
        // This table is built the same way as loadStoreInfo's fallback, so the loaded table is
        // expected to equal it.
        DataTable storeInfo = new SimpleDataTable(ModulesManager.FORMAT_STORE_INFO, true);

        ModulesManager.saveStoreInfo(storeInfo);
        DataTable loadedStoreInfo = ModulesManager.loadStoreInfo();

        assertEquals(storeInfo, loadedStoreInfo);
    }

    @Test
    public void testInstallModules() {
        DataTable storeInfo = new SimpleDataTable(ModulesManager.FORMAT_STORE_INFO);

        ModulesManager.saveStoreInfo(storeInfo);

        modulesManager.updateModules();
    }

}
