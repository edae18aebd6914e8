/*
 * Holds a stage's definition and its latest result, which starts as null; the stage reports that
 * the process should finish whenever no result is present, including before it has executed.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

public abstract class AbstractProcessStage<OutputType> implements ProcessStage<OutputType> {

    protected StageDefinition<AbstractProcessStage<OutputType>> description;
    protected OutputType result;

    public AbstractProcessStage(StageDefinition<AbstractProcessStage<OutputType>> aDescription) {
        description = aDescription;
        result = null;
    }

    @Override
    public OutputType getResult() {
        return result;
    }

    @Override
    public boolean shouldFinishProcess() {
        if (result == null) {
            return true;
        }
        return false;
    }

}
