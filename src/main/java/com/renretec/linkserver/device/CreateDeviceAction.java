/*
 * Interactive action that adds a device to a DevicesContext. It asks the user for a driver, name,
 * description and driver properties, and shows the editor again after each failed creation. For
 * drivers that use connections it then tries to connect, and on failure it lets the user fix the
 * connection properties and retry. For drivers that use assets it reads the assets and lets the
 * user edit them. Afterwards it always disconnects and starts the device, then redirects to the
 * device's "setup" action if one is defined.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CreateActionResult;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CreateDeviceAction extends ServerAction
{
    /**
     * An explicit defining context takes precedence. When it is null, getDefiningContext falls
     * back to the inherited lookup.
     */
    private final ServerContext definingContext;

    public CreateDeviceAction(ServerContext aServerContext)
    {
        definingContext = aServerContext;
    }

    public CreateDeviceAction()
    {
        this(null);
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        // The cast means the defining context must be a DevicesContext.
        DevicesContext ctx = (DevicesContext) getDefiningContext();

        DeviceContext deviceContext = null;

        // Null means every device driver is offered. Otherwise the first field of each non-empty
        // input record names an allowed driver id, so records "a" and "b" limit the choice to
        // those two. If every record has no fields, the set is empty and no driver is offered.
        Set<String> allowedDriverIds = null;
        if ((parameters != null))
        {
            DataTable parametersDataTable = parameters.getData();
            if (parametersDataTable != null && parametersDataTable.getRecordCount() > 0)
            {
                allowedDriverIds = new HashSet<>();
                for (DataRecord each : parametersDataTable)
                {
                    if (each.getFieldCount() > 0)
                    {
                        allowedDriverIds.add(each.getString(0));
                    }
                }
            }
        }

        TableFormat deviceCreationParametersFormat = getCreationFormat(allowedDriverIds);
        DataTable deviceCreationParametersTable = new SimpleDataTable(deviceCreationParametersFormat, true);

        boolean error;
        // The editor is shown again with the table from the last attempt until createDevice stops
        // throwing. Each failure is reported to the user first.
        do
        {
            error = false;
            deviceCreationParametersTable = getProcessor().editData(Lsres.get().getString("devAddDevice"), deviceCreationParametersTable,
                    false, false, "st_device", "ls_devices_adding", null, ctx, null, null, null, null);

            // A null table, or one without a "name" field, means the user backed out, and the
            // action returns null without creating anything.
            if (deviceCreationParametersTable == null || !deviceCreationParametersTable.getFormat().hasField("name")) return null;

            String name = deviceCreationParametersTable.rec().getString("name");

            // Description is optional and becomes an empty string when the format lacks the field.
            String description = deviceCreationParametersTable.getFormat().hasField("description") ? deviceCreationParametersTable.rec().getString("description")
                    : "";

            try
            {
                deviceContext = ctx.createDevice(name, description, getCallerController(), deviceCreationParametersTable, false);
            }
            catch (ContextException ex)
            {
                getProcessor().showError(ex);
                error = true;
            }
        }
        while (error);

        // Nothing further is done when createDevice returns null.
        if (deviceContext == null) return null;

        try
        {
            boolean connectionError;
            // Runs once when connect succeeds or the driver uses no connections. A failed connect
            // repeats the loop only while handleConnectionError returns true. Asset editing is
            // reached only after a successful connect or without connections, and a cancelled or
            // failed asset edit leaves the loop.
            do
            {
                connectionError = false;
                if (deviceContext.getDriver().isUsesConnections())
                {
                    try
                    {
                        getCallerController().sendFeedback(2, Lsres.get().getString("devConnectingToDevice"));
                        deviceContext.getDriver().connect();
                        getCallerController().sendFeedback(2, Lsres.get().getString("devConnectionSuccessful"));
                    }
                    catch (Exception ex)
                    {
                        connectionError = true;
                        if (!handleConnectionError(deviceContext, ex)) break;
                        else {
                            // Inside a do-while, continue jumps to the condition, which is true
                            // here, so connect is tried again with the updated properties.
                            continue;
                        }
                    }
                }
                if (deviceContext.getDriver().isUsesAssets() && !editDeviceAssets((DefaultDeviceContext) deviceContext))
                {
                    break;
                }
            }
            while (connectionError);
        }
        finally
        {
            // Disconnect is attempted even when connect failed or the user gave up. Its errors are
            // only logged, so the device is still started.
            if (deviceContext.getDriver().isUsesConnections())
            {
                try
                {
                    deviceContext.getDriver().disconnect();
                }
                catch (Exception ex)
                {
                    Log.DEVICE.error("Error disconnecting from device during account creation", ex);
                }
            }

            // The device is started whatever happened with the connection check and the asset
            // editing.
            deviceContext.start();
        }

        CreateActionResult result = new CreateActionResult(deviceContext);

        // Without a "setup" action the result is returned directly. Otherwise the caller is
        // redirected to that action with the original parameters first.
        ActionDefinition setupAction = deviceContext.getActionDefinition("setup");

        if (setupAction == null) return result;

        redirect(deviceContext, setupAction, parameters);

        return result;
    }

    /**
     * Returns true only after the edited asset table is stored in the "assets" variable. Returns
     * false when the user cancels, or after showing an error when reading, converting or storing
     * throws. The cast means the created device must be a DefaultDeviceContext.
     */
    private boolean editDeviceAssets(DefaultDeviceContext deviceContext)
    {
        try
        {
            getCallerController().sendFeedback(2, Lsres.get().getString("devReadingAssets"));

            DataTable assets = deviceContext.convertAssetsToDataTable(deviceContext.getDriver().readAssets());
            assets = getProcessor().editData(Cres.get().getString("assets"), assets, false, false, "st_device", "ls_devices_adding", null,
                    deviceContext, null, null, null, null);

            if (assets == null) return false;

            deviceContext.setVariable("assets", Server.getCallerController(), assets);
            return true;
        }
        catch (Exception ex)
        {
            getProcessor().showError(Cres.get().getString("error"), 4,
                    Lsres.get().getString("devErrReadingAssets") + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns false when the user cancels the edit or the device has no connection properties to
     * edit; true means retry.
     */
    private boolean handleConnectionError(DeviceContext deviceContext, Exception ex) throws ContextException
    {
        Log.DEVICE.error(Lsres.get().getString("devConnectionError"), ex);
        getProcessor().showMessage(Lsres.get().getString("devConnectionError"), ex.getMessage() != null ? ex.getMessage() : ex.toString(),
                4);
        DataTable connectionProperties = null;
        // Connection properties are edited only when the device defines that variable. Without it,
        // connectionProperties stays null and the method returns false, so no retry is offered.
        if (deviceContext.getVariableDefinition("connectionProperties", getCallerController()) != null)
        {
            connectionProperties = deviceContext.getVariable("connectionProperties", getCallerController());
        }
        if (connectionProperties != null)
        {
            connectionProperties = getProcessor().editData(Cres.get().getString("connectionProperties"), connectionProperties, false, false,
                    "st_device", "ls_devices_adding", Lsres.get().getString("devCancelToSkipConnCheck"), deviceContext, null, null, null, null);
            if (connectionProperties == null) return false;
            deviceContext.setVariable("connectionProperties", getCallerController(), connectionProperties);
        }
        return connectionProperties != null;
    }

    /**
     * Builds the creation form with a (1, 1) table format. The driver selection starts with a null
     * "select driver" entry and lists the plugin map entries in its iteration order, keeping only
     * allowed ids when a filter is given. With plugins x and y and the filter {x}, only x is
     * listed. The shared binding then adds the driver-specific properties.
     */
    private TableFormat getCreationFormat(Set<String> allowedDriverIds)
    {
        TableFormat format = new TableFormat(1, 1);

        FieldFormat ff = FieldFormat
                .create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + "><H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");
        ff.addSelectionValue(null, Lsres.get().getString("devSelectDriver"));

        Map<String, String> allDevicePluginsMap = Server.getPluginDirector().getDevicePluginsMap();
        Map<String, String> filteredDevicePluginsMap = new LinkedHashMap<>();
        for (String each : allDevicePluginsMap.keySet())
        {
            if (allowedDriverIds != null && !allowedDriverIds.contains(each)) continue;
            filteredDevicePluginsMap.put(each, allDevicePluginsMap.get(each));
        }

        ff.getSelectionValues().putAll(filteredDevicePluginsMap);
        format.addField(ff);
        DeviceHelper.addDevicePropertiesBinding(format);
        return format;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ServerContext<ServerContext, ServerContextManager> getDefiningContext()
    {
        if (definingContext != null) return definingContext;

        return super.getDefiningContext();
    }
}
