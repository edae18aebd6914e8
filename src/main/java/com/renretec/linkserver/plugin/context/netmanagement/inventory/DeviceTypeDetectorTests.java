/*
 * JUnit 4 tests that start a fully set-up test server and check two things: the model built by
 * DeviceTypeModelBuilder exists under the admin user's models, and it offers getType as a
 * function.
 */
package com.renretec.linkserver.plugin.context.netmanagement.inventory;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.apache.log4j.BasicConfigurator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class DeviceTypeDetectorTests extends ServerTestCase {

    public DeviceTypeDetectorTests() throws Exception {
        super(SetupType.FULL);
        // Sets up log4j with its basic console configuration so server logging is visible while
        // tests run.
        BasicConfigurator.configure();
    }
    
    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();  
    }
    
    @Test 
    public void testHasGlobalModel() throws Exception {
        // The last path element matches DeviceTypeModelBuilder.NAME; a null context means that
        // model was not built.
        ServerContext modelContext = getServerContext("users.admin.models.deviceTypeDetector");
        
        assertNotNull("The Device Type Detector model context should exist on server", modelContext);
    }
    
    @Test
    public void testHasGetTypeFunction() throws Exception {
        ServerContext modelContext = getServerContext("users.admin.models.deviceTypeDetector");        
        // "getType" is the name of the builder's main rule set, which this test expects to see as
        // a function definition.
        FunctionDefinition functionDefinition = modelContext.getFunctionDefinition("getType");
        
        assertNotNull("The Device Type Detector model context should have getType function", functionDefinition);
    }
    
}
