/*
 * Device driver for the http device type that hands almost all its work to an HttpService built
 * from HttpServiceDefinition. setupDeviceContext registers the connection properties variable,
 * creates the service, applies the definition's default synchronization options to the device
 * context, and sets the synchronization period and device type. Reads of variable definitions and
 * values, function definitions and calls, setting changes, the end of synchronization and
 * disconnection all forward to the service. The driver adds only bookkeeping, such as the device's
 * online flag. connect does nothing, so requests are made by the service during reads rather than
 * over a held connection.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpDeviceDriver extends AbstractDeviceDriver
{
    public static final String DEVICE_TYPE = "http";
    public static final String V_CONNECTION_PROPERTIES = "connectionProperties";
    public static final String VF_CONNECTION_PROPERTIES_ADDRESS = "address";
    
    public static final TableFormat VFT_CONNECTION_PROPERTIES = HttpServiceDefinition.VFT_CONNECTION_PROPERTIES.clone();

    static
    {
        // Inserts the address field at index 1, with its default text taken from Cres under the
        // address key. The enabled field is set to default true and hidden.
        VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_ADDRESS + "><S><D=" + Cres.get().getString("address") + ">"), 1);
        VFT_CONNECTION_PROPERTIES.getField("enabled").setDefault(true).setHidden(true);
    }

    private HttpService service;

    public HttpDeviceDriver()
    {
        // The description text comes from Lres under urlMonitor. The connection properties format
        // passed here is the one prepared in the static block.
        super(Lres.get().getString("urlMonitor"), HttpServiceDefinition.SERVICE_DESCRIPTION, VFT_CONNECTION_PROPERTIES);
    }

    public boolean isUsesAssets()
    {
        return false;
    }

    public boolean isUsesConnections()
    {
        return false;
    }

    @Override
    public void setupDeviceContext(DeviceContext aDeviceContext) throws ContextException
    {
        // The superclass call comes first because every later step works on getDeviceContext, and
        // createHttpService passes that context to the new service.
        super.setupDeviceContext(aDeviceContext);

        // Setting up connection parameters
        getDeviceContext().addVariableDefinition(createConnectionPropertiesVariableDefinition());

        // Initializing service
        setService(createHttpService());

        // Applying default settings synchronization options
        for (Map.Entry<String, SettingSynchronizationOptions> entry : getService().getDefinition().getDefaultSynchronizationOptions().entrySet())
        {
            getDeviceContext().setDefaultSynchronizationOptions(entry.getKey(), entry.getValue().clone());
        }
        
        getDeviceContext().setDefaultSynchronizationPeriod(600000L);
        
        getDeviceContext().setDeviceType(DEVICE_TYPE);
    }

    @Override
    public void connect() throws DeviceException
    {
        // No connection is established here
    }

    @Override
    public void disconnect() throws DeviceException
    {
        // The service is disconnected before the superclass. getService creates a service when
        // none exists, so this call never meets a null service.
        getService().disconnect();
        super.disconnect();
    }

    public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
    {
        // This reads the field directly rather than through getService, so setupDeviceContext must
        // have run first or the call throws NullPointerException. The synchronization handlers
        // paired with each definition are dropped, and only the definitions are returned, in the
        // service's order.
        List<VariableDefinitionWithSynchronizationHandler> variableDefinitionsAndHandlers = service.readVariableDefinitionsWithHandlers();
        List<VariableDefinition> variableDefinitions = new LinkedList<VariableDefinition>();

        for (VariableDefinitionWithSynchronizationHandler each : variableDefinitionsAndHandlers)
        {
            variableDefinitions.add(each.getVariableDefinition());
        }

        return variableDefinitions;
    }

    public String getDeviceContextAsString()
    {
        return getService().getDeviceContextAsString();
    }

    @Override
    public DataTable readVariableValue(VariableDefinition aVariableDefinition) throws DeviceException, ContextException, DisconnectionException
    {
        // Starts false, so that when the service throws, the finally block marks the device
        // offline and the exception still propagates. When the result's successful field is true,
        // the device is set online. The cast in finally requires the context to be a
        // DefaultDeviceContext.
        boolean isConnected = false;
        try
        {
            DataTable value = getService().readVariableValue(aVariableDefinition, true);
            isConnected = value.rec().getBoolean("successful");
            return value;
        } finally
        {
            ((DefaultDeviceContext) getDeviceContext()).setOnline(isConnected);
        }
    }

    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) throws ContextException, DeviceException, DisconnectionException
    {
        return getService().readFunctionDefinitions(groups);
    }

    public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws ContextException, DeviceException, DisconnectionException
    {
        return getService().executeFunction(aFunctionDefinition, parametersDataTable);
    }

    @Override
    public void accessSettingUpdated(String nameString)
    {
        getService().accessSettingUpdated(nameString);
        super.accessSettingUpdated(nameString);
    }

    @Override
    public void finishSynchronization() throws DeviceException, DisconnectionException
    {
        getService().finishSynchronization();
        super.finishSynchronization();
    }

    private void setService(HttpService aService)
    {
        service = aService;
    }

    public HttpService getService()
    {
        // Creates the service lazily when setupDeviceContext has not done so yet, using whatever
        // device context is current at that moment.
        if (service == null)
            setService(createHttpService());

        return service;
    }

    private HttpService createHttpService()
    {
        // Each call builds a new definition and a new service. The callers store the result
        // through setService.
        return new HttpServiceDefinition(V_CONNECTION_PROPERTIES, true).createService(getDeviceContext());
    }

    public VariableDefinition createConnectionPropertiesVariableDefinition()
    {
        // The variable uses the connection properties format, the localized connectionProperties
        // description and the access group. Only holders of manager permissions may write it.
        VariableDefinition variableDefinition = new VariableDefinition(
                V_CONNECTION_PROPERTIES, getConnectionPropertiesFormat(), true, true,
                Cres.get().getString("connectionProperties"), "access"
        );

        variableDefinition.setIconId("var_connection");
        variableDefinition.setHelpId("ls_drivers_http");
        variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

        return variableDefinition;
    }
}
