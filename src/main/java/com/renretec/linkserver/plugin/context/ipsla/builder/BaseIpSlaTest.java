/*
 * Test base that runs against a fully set up server and keeps one SNMP device, owned by the admin
 * user, in a field for subclasses. createSnmpDevice must run first: it either creates the device,
 * sets its connection address and waits for it to synchronise, or looks up the existing device.
 * Until then getSNMPDeviceContext returns null and deleteTestFromCisco cannot work.
 * deleteTestFromCisco reads the device's admin table, changes one row and writes the whole table
 * back.
 */
package com.renretec.linkserver.plugin.context.ipsla.builder;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.tests.ServerTestCase;

public class BaseIpSlaTest extends ServerTestCase
{
    final String USER_NAME = "admin";

    final String DEVICE_NAME = "snmp";

    /**
     * Null until createSnmpDevice has run; read by both getSNMPDeviceContext and
     * deleteTestFromCisco.
     */
    private DefaultDeviceContext dc = null;

    public BaseIpSlaTest()
    {
        super(ServerTestCase.SetupType.FULL);
    }

    protected void createSnmpDevice(String address) throws ContextException, InterruptedException
    {
        // When the device already exists, the address argument is ignored, so an existing device
        // keeps whatever address it had.
        if (!getServer().getDeviceManager().exists(USER_NAME, DEVICE_NAME))
        {
            dc = getServer().getDeviceManager().create(USER_NAME, DEVICE_NAME, "Test Cisco", "com.renretec.linkserver.plugin.device.snmp");
            assertNotNull(dc);
            DataTable connProps = dc.getVariable("connectionProperties", dc.getContextManager().getCallerController());
            connProps.rec().setValue("address", address);
            dc.setVariable("connectionProperties", dc.getContextManager().getCallerController(), connProps);
            // Blocks with a limit of 180000 so tests start only after the new device has
            // synchronised.
            waitForSync(dc, 180000);
        }
        else
        {
            dc = (DefaultDeviceContext) getServer().getDeviceManager().getDevicesContext(USER_NAME).getChild(DEVICE_NAME, getServer().getCallerController());
        }
    }

    protected DefaultDeviceContext getSNMPDeviceContext()
    {
        return dc;
    }

    protected void deleteTestFromCisco(int t) throws ContextException
    {
        DataTable rttMonCtrlAdminTable = getSNMPDeviceContext().getVariable("rttMonCtrlAdminTable", Server.getCallerController(), IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
        // Finds the row for test number t; if findRecordIn returns null, the next line throws a
        // NullPointerException.
        DataRecord deleteRecord = IpSlaUtils.findRecordIn(rttMonCtrlAdminTable, t);
        deleteRecord.setValue("rttMonCtrlAdminStatus", 6);
        // Writes the entire table back, not just the row, using the same controller as the read
        // above.
        getSNMPDeviceContext().setVariable("rttMonCtrlAdminTable", Server.getCallerController(), IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonCtrlAdminTable);
    }

}
