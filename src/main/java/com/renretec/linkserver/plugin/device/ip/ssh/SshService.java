/*
 * Exposes SSH access to a device as one result variable and one script-running function, both
 * offered only while isEnabled() holds. Reading the result variable runs the script stored in the
 * SSH settings variable; the function runs a script passed in its parameter table. Both paths read
 * address, port, credentials, key and timeouts from the settings variable, call
 * SSHHelper.executeScript, and wrap the returned SSHResult in a one-record table of
 * VFT_SSH_RESULT. Functions are built once in the constructor into a name-keyed map that listing,
 * capability checks and execution all consult.
 */
package com.renretec.linkserver.plugin.device.ip.ssh;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.DataFieldFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.ServiceFunction;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SshService extends SimpleService
{
    private static final String LOG = "ag.device.ip";
    
    /**
     * Output format shared by the result variable and the script function: one record with a
     * success flag, error text and command output. It is filled in the static block below, so it
     * must not be used before class initialization finishes.
     */
    public static TableFormat VFT_SSH_RESULT = new TableFormat(1, 1);
    public static final String VF_SSH_RESULT = "result";
    public static final String F_SSH_EXECUTE_SCRIPT = "sshExecuteScript";
    
    /**
     * Keyed by function name, and looked up with FunctionDefinition.getName(), so each key must
     * equal the name its ServiceFunction puts in its own definition.
     */
    private Map<String, ServiceFunction> functionsByName;
    
    public static final TableFormat FIFT_SSH_EXECUTE_SCRIPT;
    
    static
    {
        VFT_SSH_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
        VFT_SSH_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
        FieldFormat sshResF = FieldFormat.create("<result><S><D=" + Lres.get().getString("result") + "><F=N>");
        sshResF.setEditor("textarea");
        VFT_SSH_RESULT.addField(sshResF);
        // The record's display name comes from this expression: the localized "ok" text when error
        // is null, otherwise the error text itself.
        VFT_SSH_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{error}"));
        
        // Parameter format for sshExecuteScript, built as an anonymous subclass whose instance
        // initializer adds one script field with the same shell-script text editor as the settings
        // script field.
        FIFT_SSH_EXECUTE_SCRIPT = new TableFormat(1, 1)
        {{
                FieldFormat scriptF = FieldFormat.create("<script><A><D=" + Lres.get().getString("scriptFile") + "><E=dtext>");
                scriptF.setEditorOptions(DataFieldFormat.encodeTextEditorOptions("shellscript"));
                addField(scriptF);
        }};
    }
    
    public SshService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
    {
        super(aDeviceContext, aServiceDefinition);
        // Functions must be registered here, before any listing or execution call reaches
        // functionsByName.
        initializeFunctions();
    }
    
    public String getEnabledFieldName()
    {
        return "enabled";
    }
    
    public String getServiceVariableName()
    {
        return SshServiceDefinition.V_SSH_SETTINGS;
    }
    
    @Override
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException 
    {
        // Returning an empty list while disabled hides the result variable; when enabled, exactly
        // one definition is returned, paired with a synchronization handler.
        if(!isEnabled()){
            return Collections.emptyList();
        }
        
        VariableDefinition vd = new VariableDefinition(SshServiceDefinition.V_SSH, VFT_SSH_RESULT, true, false, Lres.get().getString("ssh"), "remote");
        vd.setHelpId("ls_drivers_ip_host_ssh_results");
        
        return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
    }
    
    @Override
    public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
    {
        // Only the ssh result variable is served; any other name yields null.
        if(!vd.getName().equals(SshServiceDefinition.V_SSH))
        {
            return null;
        }
        
        // The script runs over SSH before the status operation is started, and its error field is
        // then copied into the status so failures are reported.
        DataTable dt = sshCheck(getDeviceContext());
        
        status.startOperation("Reading value of " + vd.getName());
        
        if(isError(dt))
        {
            status.reportError(dt.rec().getString("error"));
        }
        
        return dt;
    }
    
    @Override
    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException
    {
        return readFunctionDefinitions();
    }
    
    /**
     * One definition per registered function, or none while disabled; the asset-aware overload
     * above ignores its asset list and delegates here.
     */
    public List<FunctionDefinition> readFunctionDefinitions() 
    {
        if(!isEnabled()){
            return Collections.emptyList();
        }
        
        List<FunctionDefinition> defs = new LinkedList<>();
        
        for (ServiceFunction eachFunction : functionsByName.values())
        {
            defs.add(eachFunction.getFunctionDefinition());
        }
        
        return defs;
    }
    
    @Override
    public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException
    {
        // The name is looked up in the same map that canExecuteFunction checks, so only names it
        // accepts resolve to a function here.
        return functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
    }
    
    @Override
    public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition)
    {
        return functionsByName.get(aFunctionDefinition.getName()) != null;
    }
    
    protected void initializeFunctions()
    {
        functionsByName = new HashMap<>();
        
        functionsByName.put(F_SSH_EXECUTE_SCRIPT, new ServiceFunction()
        {
            @Override
            public FunctionDefinition getFunctionDefinition()
            {
                return new FunctionDefinition(F_SSH_EXECUTE_SCRIPT, FIFT_SSH_EXECUTE_SCRIPT, RemoteScript.getOutputFormat(), Lres.get().getString(F_SSH_EXECUTE_SCRIPT), "remote");
            }
            
            @Override
            public DataTable execute(DataTable dt) throws DeviceException
            {
                // Any exception from the script run is rethrown as a DeviceException that keeps
                // the original message and cause.
                try
                {
                    return SshService.this.executeScript(dt);
                }
                catch (Exception ex)
                {
                    throw new DeviceException(ex.getMessage(), ex);
                }
            }
        });
    }
    
    /**
     * Settings are read under the caller's controller; the script comes from the "script" field of
     * the single parameter record, while connection details come from the settings variable, as in
     * sshCheck.
     */
    protected DataTable executeScript(DataTable dtParams) throws ContextException
    {
        String address = getAddress();
        SSHResult result = new SSHResult();
        DataTable settings = getDeviceContext().getVariable(SshServiceDefinition.V_SSH_SETTINGS, Server.getCallerController());
        String userName = settings.rec().getString("userName");
        String password = settings.rec().getString("password");
        String privKey = settings.rec().getString(SshServiceDefinition.VF_SSH_SETTINGS_AUTH_PRIV_KEY);
        String privKeyPassword = settings.rec().getString(SshServiceDefinition.VF_SSH_SETTINGS_AUTH_PRIV_KEY_PASSWORD);
        int port = settings.rec().getInt("port");
        long connectionTimeout = settings.rec().getLong("connectionTimeout");
        long executionTimeout = settings.rec().getLong("executionTimeout");
        Data scriptData = dtParams.rec().getData("script");
        result = SSHHelper.executeScript(address, port, userName, password, privKey, privKeyPassword, connectionTimeout, scriptData, executionTimeout);
        DataTable dt = new DataTable(VFT_SSH_RESULT);
        DataRecord rec = dt.addRecord();
        rec.setValue("successful", result.isSuccessful());
        rec.setValue("error", result.getError());
        rec.setValue(VF_SSH_RESULT, result.getResult());
        return dt;
    }
    
    /**
     * Runs the script stored in the settings variable and returns its outcome as a result table,
     * which is the value of the ssh variable.
     */
    private DataTable sshCheck(DeviceContext aDeviceContext) throws ContextException
    {
        String address = getAddress();
        DataTable settings = aDeviceContext.getVariable(SshServiceDefinition.V_SSH_SETTINGS, Server.getCallerController());
        String userName = settings.rec().getString("userName");
        String password = settings.rec().getString("password");
        String privKey = settings.rec().getString(SshServiceDefinition.VF_SSH_SETTINGS_AUTH_PRIV_KEY);
        String privKeyPassword = settings.rec().getString(SshServiceDefinition.VF_SSH_SETTINGS_AUTH_PRIV_KEY_PASSWORD);
        int port = settings.rec().getInt("port");
        long connectionTimeout = settings.rec().getLong("connectionTimeout");
        long executionTimeout = settings.rec().getLong("executionTimeout");
        Data scriptData = settings.rec().getData(SshServiceDefinition.VF_SSH_SETTINGS_SCRIPT);
        // The script Data is fetched through the context manager under the caller's controller
        // before it is handed to SSHHelper, so its content is loaded at execution time.
        scriptData.fetchData(Server.getContextManager(), Server.getCallerController());
        SSHResult result = SSHHelper.executeScript(address, port, userName, password, privKey, privKeyPassword, connectionTimeout, scriptData, executionTimeout);
        DataTable dt = new DataTable(VFT_SSH_RESULT);
        DataRecord rec = dt.addRecord();
        rec.setValue("successful", result.isSuccessful());
        rec.setValue("error", result.getError());
        rec.setValue(VF_SSH_RESULT, result.getResult());
        return dt;
    }
    
    protected Logger getLog()
    {
        // Logger for the shared "ag.device.ip" category, looked up on each call.
        return Logger.getLogger(LOG);
    }
    
}
