/*
 * Stage definition whose stage yields a fixed set of discovery options: one thread, existing
 * devices updated, and no name resolution. Execution ignores its environment, and the stage never
 * asks the process to finish.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.linkserver.plugin.context.discovery.stages.AbstractNonInteractiveStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

public final class ConstantOptionsStageDescription
        extends AbstractNonInteractiveStageDefinition<ProcessStage<DiscoveryOptions>>
{

    public ConstantOptionsStageDescription(String name)
    {
        super(name, null);
    }

    @Override
    protected ProcessStage<DiscoveryOptions> buildStage(StageHolder stageHolder)
    {
        return new ProcessStage<DiscoveryOptions>()
        {

            @Override
            public DiscoveryOptions execute(StageExecutionEnvironment environment)
            {
                // The environment is not consulted, so the options never depend on earlier stages.
                return getResult();
            }

            @Override
            public DiscoveryOptions getResult()
            {
                // A new options object is built on each call, so a caller that changes the
                // returned options does not affect later results.
                DiscoveryOptions options = new DiscoveryOptions();
                options.setThreadCount(1);
                options.setUpdateExistingDevices(true);
                options.setResolveNames(false);
                return options;
            }

            @Override
            public boolean shouldFinishProcess()
            {
                // Returning false lets the process go on to the next stage after this one.
                return false;
            }
        };
    }

    @Override
    public String getIdString()
    {
        return null;
    }

}
