package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;
import com.renretec.linkserver.plugin.context.discovery.stages.UserInteractionStage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the user pick which discoverable services to use and tune their discovery settings. execute
 * sends an edit command whose data is built from the initial definitions and runs it through the
 * environment's processor. If no table comes back, result becomes null. Otherwise result is a new
 * LinkedHashMap copy of the initial map, so the initial order is kept. Each returned record then
 * updates the definition with the same service id.
 */
public final class ServicesSelectionStage extends UserInteractionStage<Map<String, DiscoverableServiceDefinition>> 
{
    
    public static final String CMD_EDIT_SERVICES = "editServicesCommand";
    
    private Map<String, DiscoverableServiceDefinition> initialServiceDefinitions;
    
    public ServicesSelectionStage(String titleString, StageDefinition stageDefinition, Map<String, DiscoverableServiceDefinition> initialServiceDefinitionsMap) {
        super(titleString, stageDefinition);
        initialServiceDefinitions = initialServiceDefinitionsMap;
    }
    
    @Override
    public Map<String, DiscoverableServiceDefinition> execute(StageExecutionEnvironment anEnvironment) {
        DataTable servicesTable = executeCommand(getEditCommand(), anEnvironment.getProcessor());
        if (servicesTable == null) {
            result = null;
            return null;
        }
        // The map is new, but its definition objects are the same ones held in
        // initialServiceDefinitions, so the setters below change those too.
        result = new LinkedHashMap<String, DiscoverableServiceDefinition>(initialServiceDefinitions);
        accordResultWith(servicesTable);
        return result;
    }
    
    private EditData getEditCommand() {
        // Rebuilds the command's data from initialServiceDefinitions on every call, so the user
        // always starts from the initial settings.
        EditData command = description.getCommand(getEditCommandRequestId());
        command.setData(ServicesSelectionStageDefinition.createServicesDataTable(initialServiceDefinitions));
        return command;
    }
    
    private void accordResultWith(DataTable servicesTable) {
        for (DataRecord each : servicesTable.getRecords()) {
            Boolean useService = each.getBoolean(ServicesSelectionStageDefinition.FIELD_USE_SERVICE);
            // The use flag is set for deselected services as well, so turning a service off is
            // recorded.
            result.get(each.getString(ServicesSelectionStageDefinition.FIELD_SERVICE_ID)).setUseService(useService);
            // Timeout, retries and options are applied only to selected services.
            if (useService) {
                DiscoverableServiceDefinition sd = result.get(each.getString(ServicesSelectionStageDefinition.FIELD_SERVICE_ID));
                sd.setDiscoveryTimeout(each.getLong(ServicesSelectionStageDefinition.FIELD_SERVICE_TIMEOUT));
                sd.setDiscoveryRetries(each.getInt(ServicesSelectionStageDefinition.FIELD_SERVICE_RETRIES));
                sd.setConnectionOptions(each.getDataTable(ServicesSelectionStageDefinition.FIELD_SERVICE_OPTIONS));
            }
        }
    }
    
    /**
     * Delegates to the stage description, which owns the request id used for the edit command.
     */
    public RequestIdentifier getEditCommandRequestId() {
        return description.getEditCommandRequestId();
    }
    
}
