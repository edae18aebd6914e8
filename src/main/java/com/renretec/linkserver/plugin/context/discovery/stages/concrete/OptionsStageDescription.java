/*
 * Defines the options stage: buildStage creates an OptionsStage named after this definition, and
 * the default input is built exactly as OptionsStage builds its starting table, so edit requests
 * start from the same table the stage has.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public class OptionsStageDescription extends AbstractStageDefinition<ProcessStage<DiscoveryOptions>>
{
    public OptionsStageDescription(String stageNameString)
    {
        super(stageNameString, null);
    }

    @Override
    public String getIdString()
    {
        // Fixed id of this stage's edit command.
        return "optionsCommand";
    }

    @Override
    protected OptionsStage buildStage(StageHolder containerStagedAction)
    {
        return new OptionsStage(stageName, this);
    }

    @Override
    public DataTable getDefaultInput(RequestIdentifier editCommandRequestIdentifier)
    {
        return new DataTable(DiscoveryOptions.tableFormat(), true);
    }
}
