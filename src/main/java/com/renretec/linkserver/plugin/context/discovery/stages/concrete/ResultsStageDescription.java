/*
 * Defines the results stage and wires it to the discovery and options definitions, both resolved
 * through the same StageHolder at build time. Its id matches the one ResultsStage uses for its
 * edit command, and its merger is the same CurrentValueGetter type that ResultsStage sets on that
 * command. There is no default input table.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.misc.CurrentValueGetter;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public class ResultsStageDescription extends AbstractStageDefinition<ResultsStage>
{
    private DiscoveryStageDescription discoverySupplier;
    private AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsSupplier;
    
    public ResultsStageDescription(String stageNameString, DiscoveryStageDescription discoveryStageDescription, AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription)
    {
        super(stageNameString, null);
        discoverySupplier = discoveryStageDescription;
        optionsSupplier = optionsStageDescription;
    }
    
    @Override
    public String getIdString()
    {
        return "editResultsCommand";
    }
    
    @Override
    protected ResultsStage buildStage(StageHolder containerStagedAction)
    {
        // Argument order must match ResultsStage's constructor: discovery stage, then options
        // stage.
        return new ResultsStage(stageName, containerStagedAction.getStage(discoverySupplier),
                containerStagedAction.getStage(optionsSupplier), this);
    }
    
    @Override
    protected EditDataMerger getMerger()
    {
        return new CurrentValueGetter();
    }

    @Override
    public DataTable getDefaultInput(RequestIdentifier requestIdentifier)
    {
        // Returns null rather than an empty table, since the data comes only from discovery
        // results.
        return null;
    }
}
