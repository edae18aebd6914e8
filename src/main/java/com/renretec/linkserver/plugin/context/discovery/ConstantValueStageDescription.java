/*
 * Stage definition whose stage always yields the single value given at construction. The stage
 * ignores the execution environment and never ends the process.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.plugin.context.discovery.stages.AbstractNonInteractiveStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public class ConstantValueStageDescription<T> extends AbstractNonInteractiveStageDefinition<ProcessStage<T>>
{

    /**
     * Returned by reference by every stage built from this definition, unlike the options stage,
     * which builds a fresh object.
     */
    T value;

    public ConstantValueStageDescription(String name, T value)
    {
        super(name, null);
        this.value = value;
    }

    @Override
    protected ProcessStage<T> buildStage(StageHolder stageHolder)
    {
        // Each build makes a new stage object, but all such stages read the same value field of
        // this definition.
        return new ConstantAddressStage();
    }

    @Override
    public String getIdString()
    {
        return null;
    }

    /**
     * Declared as an inner (non-static) class so that it can read the enclosing definition's
     * value.
     */
    public final class ConstantAddressStage implements ProcessStage<T>
    {

        @Override
        public T execute(StageExecutionEnvironment environment)
        {
            return getResult();
        }

        @Override
        public T getResult()
        {
            // The field is read at call time, so a change to value after the stage was built is
            // seen here.
            return value;
        }

        @Override
        public boolean shouldFinishProcess()
        {
            return false;
        }

    }

}
