/*
 * Defines the seed-routers stage for the stage framework: it supplies the help text from Lres, the
 * fixed id "seedRoutersCommand", and a factory that creates a SeedRoutersStage named by stageName
 * with this definition. Its default input is the empty seed table, while a built stage starts with
 * addresses taken from the interfaces.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.Lres;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public class SeedRoutersStageDescription extends AbstractStageDefinition<SeedRoutersStage>
{
    public SeedRoutersStageDescription(String stageNameString) {
        super(stageNameString, Lres.get().getString("seedRoutersStageHelp"));
    }
    
    @Override
    public String getIdString() {
        return "seedRoutersCommand";
    }
    
    @Override
    protected SeedRoutersStage buildStage(StageHolder containerStagedAction) {
        return new SeedRoutersStage(stageName, this);
    }
    
    @Override
    public DataTable getDefaultInput(RequestIdentifier editCommandRequestIdentifier) {
        return SeedRoutersStage.buildDefaultSeedRoutersTable();
    }
    
}
