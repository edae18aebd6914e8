/*
 * Keeps a map of tool specifications keyed by their id and exposes a manager-only context function
 * that returns the parameter table for one named tool on one device. `register` fills the map, and
 * `install` adds the function to the given context; the function reads the map on every call, so
 * specifications registered later are still found. Each call looks up the device context by path
 * for the caller and asks the matching specification for its default parameters. It returns the
 * caller's current parameters instead when both tables have the same format. The class also holds
 * the four built-in tool types and the function's input format.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ToolSpecificationRegistry {
    public static final ToolType ALERT = new ToolType("alerts",
            Lres.get().getString("createAlerts"), "st_alert", Lres.get().getString("alertConfigure"));
    public static final ToolType CHART = new ToolType("charts",
            Lres.get().getString("createCharts"), "cm_chart", Lres.get().getString("chartConfigure"));
    public static final ToolType TRACKER = new ToolType("trackers",
            Lres.get().getString("createTrackers"), "st_tracker", Lres.get().getString("trackerConfigure"));
    public static final ToolType QUERY = new ToolType("queries",
            Lres.get().getString("createQueries"), "st_query", Lres.get().getString("queryConfigure"));

    /**
     * The built-in tool types, kept in this order; a LinkedList subclass is initialised in
     * place so the list is filled when the class loads.
     */
    public static List<ToolType> TOOL_TYPES = new LinkedList<ToolType>() {
        {
            add(ALERT);
            add(CHART);
            add(TRACKER);
            add(QUERY);
        }
    };

    public static final String F_GET_TOOL_PARAMETERS = "getToolParameters";
    public static final String IF_DEVICE_CONTEXT = "deviceContext";
    public static final String IF_TOOL_NAME = "toolName";
    public static final String IF_TOOL_CURRENT_PARAMETERS = "currentParameters";

    /**
     * Built with (1, 1); the static block below then adds the three input fields, so the format is
     * complete before any function definition uses it.
     */
    public static final TableFormat INPUT_FORMAT =
            new TableFormat(1, 1);

    static {
        // Field type codes: the device path and tool name are strings (S), while the current
        // parameters field holds a nested table (T) that the function reads with `getDataTable`.
        INPUT_FORMAT.addField(FieldFormat.create("<" + IF_DEVICE_CONTEXT + "><S>"));
        INPUT_FORMAT.addField(FieldFormat.create("<" + IF_TOOL_NAME + "><S>"));
        INPUT_FORMAT.addField(FieldFormat.create("<" + IF_TOOL_CURRENT_PARAMETERS + "><T>"));
    }

    /**
     * Keyed by the id each specification reports; registering a second specification with the same
     * id replaces the first.
     */
    protected Map<String, NetworkManagementToolSpecification> registry = new HashMap<String, NetworkManagementToolSpecification>();

    public void createAndAddFunctionDefinition(Context ownerContext) {
        // The output format is null, since the result is either the caller's table or a freshly
        // built default table whose format varies per tool; the function name doubles as its
        // description.
        FunctionDefinition fd = new FunctionDefinition(F_GET_TOOL_PARAMETERS, INPUT_FORMAT, null, F_GET_TOOL_PARAMETERS);
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        fd.setImplementation(new FunctionImplementation() {
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {

                try {
                    // The path is resolved with the caller's controller; a context of another
                    // class fails the cast, and the catch block below wraps that failure.
                    DefaultDeviceContext deviceContext = (DefaultDeviceContext) Server.getContextManager().get(parameters.rec().getString("deviceContext"),caller);
                    String toolName = parameters.rec().getString("toolName");
                    NetworkManagementToolSpecification alertType = registry.get(toolName);
                    // An unknown tool name gives a null result rather than an error.
                    if (alertType == null)
                        return null;
                    DataTable newParameters = alertType.getDefaultParametersDataTable(deviceContext, caller);
                    DataTable currentParameters = parameters.rec().getDataTable("currentParameters");
                    // The formats are compared by their string forms. If the caller's table has
                    // the same format as the defaults, the caller's values are kept; if the tool's
                    // fields have changed, the defaults replace them.
                    return currentParameters.getFormat().toString().equals(newParameters.getFormat().toString()) ? currentParameters : newParameters;
                } catch (Exception ex) {
                    // Every failure, including a failed cast or a missing current-parameters
                    // table, surfaces as a ContextException that carries the cause.
                    throw new ContextException(Lres.get().getString("unableToExecuteWakeOnLan"), ex);
                }
            }
        });
        ownerContext.addFunctionDefinition(fd);
    }

    public void install(Context netmanagementContext) {
        createAndAddFunctionDefinition(netmanagementContext);
    }

    public void register(NetworkManagementToolSpecification aToolType) throws ToolRegistryError {
        String id = aToolType.getId();

        registry.put(id, aToolType);
    }
}
