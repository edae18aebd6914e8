/*
 * Checks that reading the HTTP result against an unreachable address gives back a failed result
 * table, whether or not connect was called first. Before each test, setUp stores the address, a
 * 500 timeout and port 80 in the settings variable. readAndCheckResult then expects a non-null
 * table with success false, a null reply code and the service offline. The class is abstract, and
 * the rest of the setup comes from HttpServiceTestCase.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import org.junit.Test;

public abstract class HttpServiceFailureTestCase extends HttpServiceTestCase {

    @Override
    public void setUp() throws Exception {
        super.setUp();
        this.setAddress("192.168.1.2192"); // non-existing address
        // The short timeout keeps each failing request from waiting out the 10000 default.
        this.changeVariable(this.serviceDefinition.getSettingsVariableName(), HttpServiceDefinition.VF_HTTP_SETTINGS_TIMEOUT, 500);
        this.changeVariable(this.serviceDefinition.getSettingsVariableName(), HttpServiceDefinition.VF_HTTP_SETTINGS_PORT, 80);
    }

    @Test
    public void testJustReadResult() throws Exception {
        this.readAndCheckResult();
    }

    @Test
    public void testConnectThenReadResult() throws Exception {
        // Any exception from connect fails this test. The read that follows runs its own request
        // again.
        this.service.connect();
        this.readAndCheckResult();
    }

    protected void readAndCheckResult() throws ContextException, DeviceException, DisconnectionException {
        // Mirrors the definition the service publishes, so the V_HTTP name check in
        // readVariableValue passes.
        VariableDefinition vd = new VariableDefinition(HttpServiceDefinition.V_HTTP, HttpService.VFT_HTTP_RESULT, true, false, Lres.get().getString("httpServer"),"remote");

        DataTable result = this.service.readVariableValue(vd, false);

        assertNotNull(result);
        assertFalse(result.rec().getBoolean(HttpService.VF_RESULT_SUCCESSFUL));
        assertNull(result.rec().getInt(HttpService.VF_HTTP_RESULT_REPLY_CODE));

        assertFalse(this.service.isOnline());
    }
}
