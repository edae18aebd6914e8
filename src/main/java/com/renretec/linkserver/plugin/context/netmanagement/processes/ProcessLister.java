/*
 * Defines the column layout of the per-device process list and registers a management function
 * that queries it. The static block builds both formats. The function's input names a device, a
 * process name, a request type and an optional filter. installFunctions attaches the function to
 * the given context. When called, the function resolves the device by name and walks its
 * processList variable. For each matching process it returns either the path or the parameters as
 * selection values.
 */
package com.renretec.linkserver.plugin.context.netmanagement.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import org.apache.log4j.Logger;

public class ProcessLister {

    public static final String ALERT = "processAlert";
    public static final String F_PROCESS_INFO = "getProcessInfo";
    private static final String FIF_CONTEXT_NAME = "contextName";
    private static final String FIF_PROCESS_NAME = "processName";
    private static final String FIF_REQUEST_TYPE = "requestType";
    private static final String FIF_PROCESS_FILTER = "processFilter";
    /**
     * Input format for the function. The process filter field is the optional one, and a null
     * value disables filtering.
     */
    private static final TableFormat FIFT_PROCESS_INFO = new TableFormat(1, 1);
    /**
     * Column order here matches the positional order in which the process list getter fills its
     * rows: index, name, path, parameters, type, status, CPU, memory, relative memory.
     */
    public static final TableFormat VFT_PROCESS_LIST = new TableFormat();
    public static final String VF_PROCESS_LIST_MEMORY_RELATIVE = "hrSWRunPerfMemRelative";

    static {
        FIFT_PROCESS_INFO.addField("<" + FIF_CONTEXT_NAME + "><S>");
        FIFT_PROCESS_INFO.addField("<" + FIF_PROCESS_NAME + "><S>");
        FIFT_PROCESS_INFO.addField("<" + FIF_REQUEST_TYPE + "><I>");
        FIFT_PROCESS_INFO.addField("<" + FIF_PROCESS_FILTER + "><S><F=N>");
        
        VFT_PROCESS_LIST.addField("<hrSWRunIndex><I><F=NH>");
        VFT_PROCESS_LIST.addField("<hrSWRunName><S><F=N><D=" + Lres.get().getString("processName") + ">");
        VFT_PROCESS_LIST.addField("<hrSWRunPath><S><F=N><D=" + Lres.get().getString("processPath") + ">");
        VFT_PROCESS_LIST.addField("<hrSWRunParameters><S><F=N><D=" + Lres.get().getString("processParameters") + ">");
        // Type and status are stored as integers 1 to 4, and the selection values attach localized
        // labels to them for display.
        FieldFormat ff = FieldFormat.create("<hrSWRunType><I><F=N><D=" + Lres.get().getString("processType") + ">");
        ff.addSelectionValue(1, Lres.get().getString("processUnknown"));
        ff.addSelectionValue(2, Lres.get().getString("processOs"));
        ff.addSelectionValue(3, Lres.get().getString("processDriver"));
        ff.addSelectionValue(4, Lres.get().getString("processApplication"));
        VFT_PROCESS_LIST.addField(ff);
        ff = FieldFormat.create("<hrSWRunStatus><I><F=N><D=" + Lres.get().getString("processStatus") + ">");
        ff.addSelectionValue(1, Lres.get().getString("processRunning"));
        ff.addSelectionValue(2, Lres.get().getString("processRunnable"));
        ff.addSelectionValue(3, Lres.get().getString("processNotRunnable"));
        ff.addSelectionValue(4, Lres.get().getString("processInvalid"));
        VFT_PROCESS_LIST.addField(ff);
        VFT_PROCESS_LIST.addField("<hrSWRunPerfCPU><L><F=N><D=" + Lres.get().getString("processCpu") + ">");
        VFT_PROCESS_LIST.addField("<hrSWRunPerfMem><L><F=N><D=" + Lres.get().getString("processMemory") + ">");
        VFT_PROCESS_LIST.addField("<" + VF_PROCESS_LIST_MEMORY_RELATIVE + "><L><F=N><D=" + Lres.get().getString("processMemoryRel") + ">");
    }

    /**
     * Must be called on the target context before the function can be invoked there.
     */
    public static void installFunctions(Context netmanagementContext) {
        FunctionDefinition fd = new FunctionDefinition(F_PROCESS_INFO, FIFT_PROCESS_INFO, DataTableUtils.SELECTION_VALUES_FORMAT, Lres.get().getString("getProcessInfo"));
        // Only callers with manager permissions may invoke the function.
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        
        fd.setImplementation(new FunctionImplementation() {
            
            @Override
            public DataTable execute(Context aContext, FunctionDefinition def, CallerController aCallerController, RequestController aRequestController, DataTable parametersDataTable) throws ContextException {
                // Each result record holds a value and its display description.
                DataTable result = new DataTable(DataTableUtils.SELECTION_VALUES_FORMAT);
                
                try {
                    DataRecord parametersRecord = parametersDataTable.rec();
                    String deviceContextName = parametersRecord.getString(FIF_CONTEXT_NAME);
                    // The device is looked up within the device context of the calling user, under
                    // that caller's rights.
                    Context deviceContext = Server.getDeviceManager().getDevicesContext(aCallerController.getUsername()).get(deviceContextName, aCallerController);
                    String processName = parametersRecord.getString(FIF_PROCESS_NAME);
                    Integer requestType = parametersRecord.getInt(FIF_REQUEST_TYPE);
                    String filter = parametersRecord.getString(FIF_PROCESS_FILTER);
                    // Request type 0 filters on parameters and returns paths. Any other value
                    // filters on paths and returns parameters. Example: type 0, name "java",
                    // filter "-server" returns the path of every process named "java" whose
                    // parameters are exactly "-server".
                    String filteredFieldName = requestType == 0 ? "hrSWRunParameters" : "hrSWRunPath";
                    String resultFieldName = requestType == 0 ? "hrSWRunPath" : "hrSWRunParameters";
                    
                    for (DataRecord each : deviceContext.getVariable("processList", aCallerController)) {
                        String eachProcessName = each.getString("hrSWRunName");
                        String eachToBeFiltered = each.getString(filteredFieldName);
                        
                        // Both comparisons are exact and case-sensitive. Duplicate matches each
                        // add their own record.
                        if (eachProcessName.equals(processName) && (filter == null || eachToBeFiltered.equals(filter))) {
                            String path = each.getString(resultFieldName);
                            // An empty string is kept as the value, but its description is
                            // replaced by a localized label so it still shows readable text.
                            result.addRecord(new Object[]{ path, path.isEmpty() ? Lres.get().getString("emptyString") : path });
                        }
                    }
                    
                    return result;
                } catch (Exception ex) {
                    Logger.getLogger("ag.netmanagement").error("Exception while executing " + def.getName() + " with " + parametersDataTable + " for " + aContext.toString(), ex);
                    
                    return null;
                }
            }
        });
        // Registration happens only after the implementation is set, so the function is complete
        // once it is added.
        netmanagementContext.addFunctionDefinition(fd);
    }
}
