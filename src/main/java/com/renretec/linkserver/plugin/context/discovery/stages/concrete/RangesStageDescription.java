/*
 * Defines the ranges stage: at build time it resolves the seed routers definition through the
 * StageHolder and passes that stage to a new RangesStage. It supplies help text from Lres under
 * "rangesStageHelp", a Unitor merger for edits, the edit id "editRangesCommand" and an empty range
 * table as default input.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.misc.Unitor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public class RangesStageDescription extends AbstractStageDefinition<RangesStage>
{
    public RangesStageDescription(String stageNameString, AbstractStageDefinition<SeedRoutersStage> seedRoutersStageDescription)
    {
        super(stageNameString, Lres.get().getString("rangesStageHelp"));
        supplier = seedRoutersStageDescription;
    }
    
    /**
     * Assigned in the constructor; resolved into the upstream stage only in buildStage.
     */
    private AbstractStageDefinition<SeedRoutersStage> supplier;
    
    @Override
    public String getIdString()
    {
        return "editRangesCommand";
    }
    
    @Override
    protected EditDataMerger getMerger()
    {
        return new Unitor();
    }
    
    @Override
    protected RangesStage buildStage(StageHolder containerStagedAction)
    {
        return new RangesStage(stageName, containerStagedAction.getStage(supplier), this);
    }

    @Override
    public DataTable getDefaultInput(RequestIdentifier requestIdentifier)
    {
        return RangesStage.defaultDataTable();
    }
}
