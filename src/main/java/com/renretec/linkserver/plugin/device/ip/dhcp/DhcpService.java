/*
 * Exposes a DHCP query result as a device variable for an IP device.
 * readVariableDefinitionsWithHandlers declares that variable only while the service is enabled.
 * readVariableValue fills it by running DhcpDiscoverableService.execute against the device
 * context. Any error recorded in the returned table is also pushed to the service status. The
 * result variable shares the one-record VFT_RESULT format built in the static block.
 */
package com.renretec.linkserver.plugin.device.ip.dhcp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class DhcpService extends SimpleService
{
    /**
     * Logger category used by getLog for this service.
     */
    private static final String LOG = "ag.device.ip";
    
    /**
     * Exactly one record: successful flag, error text and reply.
     */
    public static TableFormat VFT_RESULT = new TableFormat(1, 1);

    /**
     * Fields are added in a fixed order: success flag, error text, then reply, so every result
     * record carries all three.
     */
    static
    {
        VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        // The reply is a nullable string field shown in a multi-line textarea editor.
        VFT_RESULT.addField(FieldFormat.create("<reply><S><F=N><D=" + Lres.get().getString("reply") + ">").setEditor("textarea"));
        // Records are named "ok" when there is no error, otherwise by the error text.
        VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{error}"));
    }

    public DhcpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
    }

    public String getEnabledFieldName()
    {
        return "enabled";
    }

    public String getServiceVariableName()
    {
        // Names the settings variable from DhcpServiceDefinition that holds this service's
        // configuration.
        return DhcpServiceDefinition.V_SETTINGS;
    }

    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
    {
        // A disabled service exposes no result variable, so no DHCP query is ever made for it.
        if (!isEnabled())
        {
            return Collections.emptyList();

        }

        // The result variable uses VFT_RESULT and is placed in the "remote" group.
        VariableDefinition vd = new VariableDefinition(DhcpServiceDefinition.V_DHCP, VFT_RESULT, true, false, Lres.get().getString(DhcpServiceDefinition.V_DHCP), "remote");
        vd.setHelpId("ls_drivers_ip_host_dhcp_results");

        // The variable is paired with a synchronization handler so it can be read through
        // readVariableValue.
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }

    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
    {
        // Only the result variable is served here; other names give null.
        if (!vd.getName().equals(DhcpServiceDefinition.V_DHCP))
        {
            return null;
        }

        // Marks a status operation before the query, so an error reported below falls inside it.
        status.startOperation("Reading value of " + vd.getName());

        DataTable dt = DhcpDiscoverableService.execute(getDeviceContext());

        // The table is still returned on error so the failure details stay visible in the
        // variable.
        if (isError(dt))
        {
            // The error text comes from the single result record.
            status.reportError(dt.rec().getString("error"));
        }

        return dt;
    }

    protected Logger getLog()
    {
        return Logger.getLogger(LOG);
    }

}
