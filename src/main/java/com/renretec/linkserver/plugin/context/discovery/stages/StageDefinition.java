/*
 * Describes a stage: its name, its request identifier, the edit commands it offers, and a factory
 * that creates its stage inside a given StageHolder.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.EditData;

import java.util.Collection;

public interface StageDefinition<StageClass extends ProcessStage<? extends Object>> {

    public Collection<EditData> getCommands();
    
    public EditData getCommand(RequestIdentifier editCommandRequestIdentifier);

    public RequestIdentifier getEditCommandRequestId();

    public String getStageName();

    public StageClass createStage(StageHolder aStageHolder);
    
}
