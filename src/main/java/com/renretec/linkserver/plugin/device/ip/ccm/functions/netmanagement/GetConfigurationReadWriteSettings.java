/*
 * Defines a function, limited to manager permissions, that finds the IP host device driver for a
 * device path and asks that driver's CCM component for the read/write settings of a device type.
 * The input format carries the path, the type and a nested settings table. No output format is
 * declared, and the result is whatever the CCM call returns.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class GetConfigurationReadWriteSettings extends FunctionDefinition
{
    public static final String NAME = "getConfigurationReadWriteSettings";

    public static TableFormat FIFT = new TableFormat(1, 1);
    public static final TableFormat FOFT;

    static
    {
        // Field types match how execute reads them: the two 'S' fields through getString and the
        // 'T' field through getDataTable. The labels come from the plugin's resource bundle.
        FieldFormat ff = FieldFormat.create("ccmDevicePath", 'S', Lres.get().getString("ccmDevicePath"));
        FIFT.addField(ff);

        ff = FieldFormat.create("ccmDeviceType", 'S', Lres.get().getString("ccmDeviceType"));
        FIFT.addField(ff);

        ff = FieldFormat.create("ccmReadWriteSettings", 'T', Lres.get().getString("ccmReadWriteSettings"));
        FIFT.addField(ff);

        FOFT = null;
    }

    public GetConfigurationReadWriteSettings()
    {
        super(NAME, FIFT, FOFT);

        setPermissions(ServerPermissionChecker.getManagerPermissions());
        setImplementation(new Implementation());
    }

    private class Implementation implements FunctionImplementation
    {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
            DataRecord rec = parameters.rec();
            IpHostDeviceDriver driver = NetManagementFunctions.getDriver(rec.getString("ccmDevicePath"));
            // getDriver returns null in three cases: the path resolves to no context, it resolves
            // to a non-device context, or the driver's class is not exactly IpHostDeviceDriver.
            if (driver == null)
                throw new ContextException("Function " + NAME + " supported only for IpHostDeviceDriver context");

            String deviceType = rec.getString("ccmDeviceType");
            DataTable deviceSettings = rec.getDataTable("ccmReadWriteSettings");

            // Both the device type and the nested settings table are passed on unchanged, and the
            // CCM component builds the returned table.
            return driver.getCcm().getDeviceConfigurationReadWriteSettings(deviceType, deviceSettings);
        }
    }
}
