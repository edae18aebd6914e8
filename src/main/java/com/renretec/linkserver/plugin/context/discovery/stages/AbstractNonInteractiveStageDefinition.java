/*
 * Base for stage definitions that supply no default input: every command that getCommand builds
 * for them starts with a null data table.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;

public abstract class AbstractNonInteractiveStageDefinition<StageClass extends ProcessStage<? extends Object>> extends AbstractStageDefinition<StageClass> {

    public AbstractNonInteractiveStageDefinition(String stageNameString, String helpString) {
        super(stageNameString, helpString);
    }

    @Override
    public DataTable getDefaultInput(RequestIdentifier editCommandRequestIdentifier) {
        return null;
    }

}
