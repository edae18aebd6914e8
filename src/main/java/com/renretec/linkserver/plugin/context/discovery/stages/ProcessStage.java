/*
 * A process step: it runs in an environment, exposes its result and signals whether the process
 * should end.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

public interface ProcessStage<OutputType> {
    
    public boolean shouldFinishProcess();

    public OutputType execute(StageExecutionEnvironment aExecutionEnvironment);

    public OutputType getResult();

}
