/*
 * Presents discovery results as an editable table. TableFromResultsRepository takes the repository
 * from the discovery stage and builds the table with asResultsTable, passing the caller
 * controller, the options stage's current result and the user name. Edit commands use the fixed id
 * "editResultsCommand" and carry a CurrentValueGetter merger.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.context.discovery.misc.CurrentValueGetter;
import com.renretec.linkserver.plugin.context.discovery.stages.DependentStageInput;
import com.renretec.linkserver.plugin.context.discovery.stages.DiscoveryActionStage;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;

public class ResultsStage extends DiscoveryActionStage<DataTable, DataTable>
{
    public static class TableFromResultsRepository extends DependentStageInput<DiscoveryResultRepository>
    {
        /**
         * Read only at conversion time, so the options stage's current result is what
         * asResultsTable receives.
         */
        private ProcessStage<DiscoveryOptions> optionsStage;
        
        public TableFromResultsRepository(ProcessStage<DiscoveryResultRepository> stage, ProcessStage<DiscoveryOptions> anOptionsStage)
        {
            super(stage);
            optionsStage = anOptionsStage;
        }
        
        @Override
        protected DataTable convert(DiscoveryResultRepository aRepository, CallerController aCallerController, String userName)
        {
            return aRepository.asResultsTable(aCallerController, optionsStage.getResult(), userName);
        }
    }
    
    public ResultsStage(String titleString, ProcessStage<DiscoveryResultRepository> supplierStage, ProcessStage<DiscoveryOptions> optionsStage, StageDefinition aDescription)
    {
        // No output converter is passed here, unlike the other stages in this package.
        super(titleString, new TableFromResultsRepository(supplierStage, optionsStage), aDescription);
    }
    
    @Override
    public RequestIdentifier getEditCommandRequestId()
    {
        return new RequestIdentifier("editResultsCommand");
    }
    
    @Override
    public EditData getEditCommand(CallerController aCallerController, String userName)
    {
        // The base class builds the command; only its merger is then replaced.
        EditData command = super.getEditCommand(aCallerController, userName);
        command.setMerger(new CurrentValueGetter());
        return command;
    }
}
