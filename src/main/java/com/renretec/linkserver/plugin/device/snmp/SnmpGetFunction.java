/*
 * Exposes an SNMP get as a server function and a matching action, and builds expression strings
 * that call it. install registers the function definition on the given context and, on the root
 * context, an action that invokes it. Each call builds a SnmpGetFunction from the parameter table,
 * which collects one OID per record; execute then queries the device named in the first record's
 * settings. An exception from that work comes back as an error response table rather than being
 * thrown, so callers test the error cell, as callIsSuccessfulExpression does.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.BaseServerContext;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class SnmpGetFunction
{
    private static final String F_NAME = "snmpGet";
    
    /**
     * Appends ".0" to the given OID and passes the literal '{}' as the second argument, so
     * "1.3.6.1.2.1.1.5" gives {netmanagement:snmpGet("1.3.6.1.2.1.1.5.0", '{}')}. The OID is
     * inserted without escaping, so it must not contain a double quote.
     */
    public static String callExpression(String oidString)
    {
        return "{" + "netmanagement" + ":" + F_NAME + "(\"" + oidString + ".0" + "\", '{}')" + "}";
    }
    
    public static String callAndGetValueExpression(String oidString)
    {
        // Wraps the call in cell(...) to take the "value" field of the returned response table.
        return "cell(" + callExpression(oidString) + ", " + "\"" + "value" + "\"" + ")";
    }
    
    public static String callIsSuccessfulExpression(String oidString)
    {
        // Compares the response's "error" cell with an empty string literal, so the expression is
        // true only when that cell holds no text.
        return "cell(" + callExpression(oidString) + ", " + "\"" + "error" + "\"" + ")" + " == \"\"";
    }
    
    // SNMP Response variables format - inherits SnmpData.FOFT_SNMP_RESPONSE
    static final TableFormat FOFT_SNMP_RESPONSE = SnmpData.FOFT_SNMP_RESPONSE.clone();
    
    protected static final String FIF_SNMP_CONNECTION_PROPERTIES = "settings";
    
    protected static final String FIF_SNMP_GET_PARAMETERS = "parameters";
    
    public static final String FIF_SNMP_OID = "oid";
    
    public static final TableFormat FIFT_SNMP_GET_PARAMETERS = new TableFormat() {
        {
            addField("<" + FIF_SNMP_OID + ">" + "<S>" + "<D=" + Lres.get().getString("snmpFunctionOid") + ">");
        }
    };
    
    /**
     * Input format of snmpGet: the OID string is inserted at field index 0, followed by a nested
     * "settings" table. Its default holds one record of BuildSnmpParametersFunction.FOFT with
     * timeout set to 1000, so a call that leaves settings unchanged still carries connection
     * properties.
     */
    public static final TableFormat FIFT_SNMP_GET = new TableFormat(1, 1) {
        {
            addField(FieldFormat.create("<" + FIF_SNMP_OID + ">" + "<S>" + "<D=" + Lres.get().getString("snmpFunctionOid") + ">"), 0);
            DataTable defaultSnmpProperties = new DataTable(BuildSnmpParametersFunction.FOFT, 1);
            defaultSnmpProperties.rec().setValue("timeout", 1000);
            addField('T', FIF_SNMP_CONNECTION_PROPERTIES, Lres.get().getString("snmpFunctionConnectionProperties"), defaultSnmpProperties);
        }
    };
    
    public static void install(final BaseServerContext netmanagementContext)
    {
        installFunction(netmanagementContext);
        installAction(netmanagementContext);
    }
    
    public static void installFunction(final BaseServerContext netmanagementContext)
    {
        FunctionDefinition fd = new FunctionDefinition(F_NAME, FIFT_SNMP_GET, FOFT_SNMP_RESPONSE, Lres.get().getString("functionSnmpGet"));
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        // Every Exception, including ContextException, from reading parameters or querying the
        // device is caught here and turned into SnmpData.errorResponse with a localized message,
        // so it is not propagated to the caller.
        fd.setImplementation(new FunctionImplementation() {
            
            @Override
            public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
            {
                try
                {
                    return new SnmpGetFunction(parameters).execute();
                }
                catch (Exception ex)
                {
                    return SnmpData.errorResponse(MessageFormat.format(Lres.get().getString("snmpGetError"), ex.getMessage()));
                }
            }
        });
        netmanagementContext.addFunctionDefinition(fd);
    }
    
    /**
     * The action is added to the root context, but it calls F_NAME on netmanagementContext. It
     * shows a parameter dialog before the call, displays the returned table afterwards, and uses
     * the same manager permissions as the function.
     */
    public static void installAction(BaseServerContext netmanagementContext)
    {
        ServerContext rootContext = Server.getContextManager().getRoot();
        CallFunctionAction action = new CallFunctionAction(F_NAME, Lres.get().getString("functionSnmpGet"), netmanagementContext, F_NAME);
        action.setGroup(Lres.get().getString("networkManagementActionsGroup"));
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setPermissions(ServerPermissionChecker.getManagerPermissions());
        rootContext.addActionDefinition(action);
    }
    
    protected DataTable parameters;
    
    protected List<String> variableOids;
    
    public SnmpGetFunction(DataTable parameters)
    {
        this.parameters = parameters;
        this.variableOids = extractVariableOids(parameters);
    }
    
    /**
     * Only the first record's settings table supplies connection properties, even when parameters
     * has several records. All OIDs from all records are fetched in one getVariables call on a
     * proxy created for this request alone.
     */
    public DataTable execute() throws DisconnectionException, IOException, IncorrectResponseException, ContextException
    {
        DataRecord properties = parameters.rec().getDataTable(FIF_SNMP_CONNECTION_PROPERTIES).rec();
        String address = properties.getString("address");
        
        SnmpDeviceProxy tempProxy = new SnmpDeviceProxy(address, properties, false);
        
        SnmpData responseData = new SnmpData();
        tempProxy.getVariables(variableOids, responseData);
        
        DataTable result = responseData.asDataTable();
        
        // The response is copied into a new table of FOFT_SNMP_RESPONSE so that the returned table
        // uses the output format declared for the function.
        DataTable correctResult = new DataTable(FOFT_SNMP_RESPONSE);
        DataTableReplication.copy(result, correctResult);
        
        return correctResult;
    }
    
    /**
     * Returns OIDs in record order; duplicates are kept, and an empty table yields an empty list.
     */
    protected List<String> extractVariableOids(DataTable parameters)
    {
        List<String> variablesByNameMap = new LinkedList<String>();
        
        for (DataRecord eachRecord : parameters)
        {
            String oid = eachRecord.getString(FIF_SNMP_OID);
            variablesByNameMap.add(oid);
        }
        return variablesByNameMap;
    }
    
}
