/*
 * Tests the store service against the store-server plugin inside the test server, through a
 * LocalStoreService bound to that plugin's global configuration context. The variables test needs
 * non-empty module and solution tables. The dependency test needs a module whose id contains
 * 'models' to resolve to more than one dependency row, including a row for itself. The archive
 * test needs that module's first content item to download as a named, non-empty archive.
 */
package com.renretec.linkserver.module;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.store.server.Content;
import com.renretec.aggregate.common.store.server.Module;
import com.renretec.linkserver.module.store.LocalStoreService;
import com.renretec.linkserver.module.store.StoreService;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestStoreService extends ServerTestCase {

    private StoreService storeService;

    public TestStoreService() {
        super(SetupType.FULL);

        // The plugin is registered in the constructor so the fixture already includes it when
        // super.setUp runs.
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.store-server");

    }

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();

        ServerContextManager contextManager = getContextManager();

        // The context is fetched with the context manager's own caller controller, and the service
        // reads the store through it.
        Context storeServerContext = contextManager.get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.context.store-server"), contextManager.getCallerController());

        storeService = new LocalStoreService(storeServerContext);
    }

    @After
    @Override
    public void tearDown() throws Exception {
        super.tearDown();

        // The service is closed after the base tear-down; setUp creates a new one for each test.
        storeService.disconnect();
    }

    @Test
    public void testGetVariables() throws Exception {
        DataTable modules = storeService.getModulesViaFunction();

        assertNotNull(modules);
        assertTrue(modules.getRecordCount() > 0);

        DataTable solutions = storeService.getSolutions();

        assertNotNull(solutions);
        assertTrue(solutions != null && solutions.getRecordCount() > 0);
    }

    @Test
    public void testGetDependencies() throws Exception {

        List<Module> modules = DataTableConversion.beansFromTable(storeService.getModulesViaFunction(), Module.class, Module.VFT_MODULES);

        // get() throws when no module id contains 'models', so the test fails instead of being
        // skipped.
        Module modelModule = modules.stream().filter(module -> module.getId().contains("models")).findFirst().get();
        
        DataTable deps = storeService.getModuleDependencies(Arrays.asList(modelModule));

        assertNotNull(deps);
        // More than one row means at least one dependency besides the module itself, whose row the
        // select below expects to find.
        assertTrue(deps.getRecordCount() > 1);

        assertNotNull(deps.select("id", modelModule.getId()));
        
    }
    
    @Test
    public void testGetContentArchive() throws Exception {
       
        List<Module> modules = DataTableConversion.beansFromTable(storeService.getModulesViaFunction(), Module.class, Module.VFT_MODULES);

        Module modelModule = modules.stream().filter(module -> module.getId().contains("models")).findFirst().get();
        
        List<Content> contents = modelModule.getLastVersion().getContent();
        
        assertFalse(contents.isEmpty());

        // Takes the last version's first content item whatever its platform, unlike
        // downloadModuleContent, which filters by platform.
        Data contentArchive = storeService.getContentArchive(modelModule, contents.get(0));
        
        assertNotNull(contentArchive);
        assertFalse(contentArchive.getName().isEmpty());
        assertTrue(contentArchive.getData().length > 0);
        
    }
    
}
