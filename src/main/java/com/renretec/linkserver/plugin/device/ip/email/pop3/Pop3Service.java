/*
 * Exposes a device's POP3 mailbox status as one remote variable. While the service's enabled flag
 * is set, it publishes the pop3 variable definition with a synchronization handler. On each read
 * it fetches the current pop3Settings variable from the device context and wraps it in a
 * Pop3DiscoverableService. It returns that service's result and passes any error text to the
 * operation status.
 */
package com.renretec.linkserver.plugin.device.ip.email.pop3;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class Pop3Service extends SimpleService
{
    private static final String LOG = "ag.device.ip";
    
    public Pop3Service(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
    }
    
    @Override
    public String getEnabledFieldName()
    {
        return "enabled";
    }
    
    @Override
    public String getServiceVariableName()
    {
        return Pop3ServiceDefinition.V_POP3_SETTINGS;
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
    {
        // A disabled service publishes no variables, so the device gets no pop3 variable until it
        // is enabled.
        if (!isEnabled())
        {
            return Collections.emptyList();
        }
        
        // The value format is the shared mail folder info format, the same format the discoverable
        // service fills when reading.
        VariableDefinition vd = new VariableDefinition(Pop3ServiceDefinition.V_POP3, EmailHelper.VFT_MAIL_FOLDER_INFO, true, false, Lres.get().getString(
                "pop3Server"), "remote");
        vd.setHelpId("ls_drivers_ip_host_pop3_results");
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
        
    }
    
    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
    {
        // Only the pop3 variable is served here, and any other name yields null.
        if (!vd.getName().equals(Pop3ServiceDefinition.V_POP3))
        {
            return null;
        }
        status.startOperation("Reading value of " + vd.getName());
        
        // Settings are read fresh on every call, so edits to port, credentials or timeout take
        // effect on the next read without rebuilding the service.
        DataTable settings = getDeviceContext().getVariable(Pop3ServiceDefinition.V_POP3_SETTINGS, Server.getCallerController());
        
        Pop3DiscoverableService service = new Pop3DiscoverableService(settings);
       
        DataTable dt = service.readPop3VariableValue(getAddress());
        if (isError(dt))
        {
            // The error record is still returned after reporting, so callers receive the failure
            // details as the variable's value.
            status.reportError(dt.rec().getString("error"));
        }
        
        return dt;
    }
    
    @Override
    protected Logger getLog()
    {
        return Logger.getLogger(LOG);
    }

}
