/*
 * Decides a device's connection status from a table of user-editable expressions stored in a
 * device context variable. install adds that variable, with a default built from every registered
 * service definition. The constructor reads the variable through the driver's device context and
 * turns its rows into ConnectionStatusExpression beans once. evaluate checks each bean's enabled
 * expression and combines the status of the enabled ones into true, false or null. Failures while
 * reading the table or evaluating an expression surface as ConnectionStatusEvaluationException.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.util.List;

public class ConnectionStatusEvaluator {
    
    /**
     * Name of the variable holding the expression table; install registers it and the constructor
     * reads it under this name.
     */
    public static final String V_CONNECTION_STATUS_EXPRESSIONS = "connectionStatusExpressions";
    private static final TableFormat FORMAT = ConnectionStatusExpression.FORMAT;
    IpHostDeviceDriver driver;
    List<ConnectionStatusExpression> expressions;
    
    /**
     * Adds the connection status expressions variable to the given device context
     */
    public static void install(DeviceContext aDeviceContext) {
        // Write access is limited to manager permissions, and the description text comes from the
        // Lres resource lookup.
        VariableDefinition connectionStatusExpressions = new VariableDefinition(V_CONNECTION_STATUS_EXPRESSIONS, FORMAT, true, true, Lres.get().getString("variableConnectionStatusExpressions"), "access");
        connectionStatusExpressions.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        connectionStatusExpressions.setDefaultValue(buildDefaultValue());
        aDeviceContext.addVariableDefinition(connectionStatusExpressions);
    }
    
    /**
     * Each service definition appends its own rows, so the default table holds the entries of
     * every registered service.
     */
    private static DataTable buildDefaultValue() {
        DataTable dataTable = new DataTable(FORMAT);
        for (ServiceDefinition sd : ServiceDefinitionRepository.getServiceDefinitions()) {
            sd.addConnectionStatusRecordsTo(dataTable);
        }
        return dataTable;
    }
    
    public ConnectionStatusEvaluator(IpHostDeviceDriver anIpHostDeviceDriver) throws ConnectionStatusEvaluationException {
        driver = anIpHostDeviceDriver;
        try {
            // The rows are converted once here; evaluate works on this list and does not reread
            // the variable.
            expressions = DataTableConversion.beansFromTable(getConnectionStatusExpressions(), ConnectionStatusExpression.class, FORMAT, false);
        } catch (DataTableException ex) {
            throw new ConnectionStatusEvaluationException("Unable to obtain status expressions", ex);
        }
    }
    
    /**
     * Returns false when no expression is enabled, null when any enabled expression yields no
     * boolean, and otherwise the AND of all results. Example: statuses true, null, false give
     * null; true, false give false; true, true give true.
     */
    public Boolean evaluate() throws ConnectionStatusEvaluationException {
        boolean undefined = false;
        boolean success = true;
        boolean hasEnabled = false;
        Evaluator evaluator = new Evaluator(getDeviceContext().getContextManager(), getDeviceContext(), null, getDeviceContext().getCallerController());
        for (ConnectionStatusExpression statusExpression : expressions) {
            // An evaluation error in either expression propagates and ends the loop, so later rows
            // are not checked.
            if (!statusExpression.isEnabled(evaluator)) {
                continue;
            }
            hasEnabled = true;
            Boolean serviceStatus = statusExpression.isOnline(evaluator);
            if (serviceStatus == null) {
                undefined = true;
            } else {
                success &= serviceStatus;
            }
        }
        // An empty table, or one where every row is disabled, reports false rather than null.
        if (!hasEnabled) {
            return false;
        }
        // Undefined takes precedence over a false result from another row.
        if (undefined) {
            return null;
        }
        return success;
    }
    
    protected DeviceContext getDeviceContext() {
        return driver.getDeviceContext();
    }
    
    /**
     * The variable is read with the context manager's caller controller, and a ContextException is
     * rethrown as ContextRuntimeException rather than as a checked exception.
     */
    private DataTable getConnectionStatusExpressions() {
        try {
            return getDeviceContext().getVariable(V_CONNECTION_STATUS_EXPRESSIONS, getDeviceContext().getContextManager().getCallerController());
        } catch (ContextException ex) {
            throw new ContextRuntimeException(ex);
        }
    }
}
