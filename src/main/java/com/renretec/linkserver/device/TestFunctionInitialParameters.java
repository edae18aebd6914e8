/*
 * Checks that a function's concurrency flag and permissions, set on its definition before it is
 * added to a virtual device, reach the implementation unchanged. Each implementation copies these
 * values from the definition it receives into result fields. The test calls both functions,
 * deletes the device, and then compares the copies with the values it set.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestFunctionInitialParameters extends DriverTestCase {
    private static final String TEST_RESOURCE_NAME = "test1";
    private static final String FUNCTION1 = "test1Function1";
    private static final String FUNCTION2 = "test1Function2";

    /**
     * Expected values set on the definitions: FUNCTION1 is concurrent and FUNCTION2 is not.
     */
    private final boolean actualConcurrent1_1 = true;
    private final boolean actualConcurrent1_2 = false;
    /**
     * These are written only inside execute; until then they hold false and null.
     */
    private boolean resultConcurrent1_1;
    private boolean resultConcurrent1_2;

    /**
     * Observer permissions go to FUNCTION1 and engineer permissions to FUNCTION2, so mixing up the
     * two definitions would fail the permission checks.
     */
    private final Permissions actualPermissions1_1 = ServerPermissionChecker.getObserverPermissions();
    private final Permissions actualPermissions1_2 = ServerPermissionChecker.getEngineerPermissions();
    private Permissions resultPermissions1_1 = null;
    private Permissions resultPermissions1_2 = null;

    public TestFunctionInitialParameters() {
        super(ServerTestCase.SetupType.FULL);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testContextFunctionDefinitionInitialParameters() throws Exception {
        DeviceContext deviceContext = createVirtualDevice("admin", TEST_RESOURCE_NAME);

        FunctionDefinition fd1 = new FunctionDefinition(FUNCTION1, null, null);
        fd1.setConcurrent(actualConcurrent1_1);
        fd1.setPermissions(actualPermissions1_1);
        fd1.setImplementation(new FunctionImplementation() {
            // Reads the flags from the def argument rather than from fd1, so the check covers the
            // definition the device hands to the call.
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
                    throws ContextException {
                resultConcurrent1_1 = def.isConcurrent();
                resultPermissions1_1 = def.getPermissions();
                return null;
            }
        });
        FunctionDefinition fd2 = new FunctionDefinition(FUNCTION2, null, null);
        fd2.setConcurrent(actualConcurrent1_2);
        fd2.setPermissions(actualPermissions1_2);
        fd2.setImplementation(new FunctionImplementation() {
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
                    throws ContextException {
                resultConcurrent1_2 = def.isConcurrent();
                resultPermissions1_2 = def.getPermissions();
                return null;
            }
        });

        deviceContext.addFunctionDefinition(fd1);
        deviceContext.addFunctionDefinition(fd2);

        // The calls run in order, and each one fills only the result fields of its own
        // implementation.
        deviceContext.callFunction(FUNCTION1, getCallerController());
        deviceContext.callFunction(FUNCTION2, getCallerController());

        // Deletion uses the owner's user name and the device name. It comes before the asserts, so
        // a failing assertion does not leave the device behind.
        Server.getDeviceManager().delete(((DefaultDeviceContext) deviceContext).getUserContext().getName(), deviceContext.getName());

        // The values were captured into fields during the calls, so they do not depend on the
        // device still existing.
        assertEquals(resultConcurrent1_1, true);
        assertEquals(resultConcurrent1_2, false);
        assertEquals(resultPermissions1_1, actualPermissions1_1);
        assertEquals(resultPermissions1_2, actualPermissions1_2);
    }
}
