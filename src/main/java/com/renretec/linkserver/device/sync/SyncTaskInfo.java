package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.concurrent.RunnableScheduledFuture;

/**
 * Bundles a scheduled sync task with the variables it covers and its period, so variables sharing
 * a period share one task.
 */
class SyncTaskInfo
{
    private final RunnableScheduledFuture task;
    private final SynchronizationParameters parameters;
    private final long period;
    
    public SyncTaskInfo(RunnableScheduledFuture task, SynchronizationParameters parameters, long period)
    {
        this.task = task;
        this.parameters = parameters;
        this.period = period;
    }
    
    public RunnableScheduledFuture getTask()
    {
        return task;
    }
    
    public SynchronizationParameters getParameters()
    {
        return parameters;
    }
    
    /**
     * Add one variable ID to the list of variables synchronized by this task.
     */
    public void addVariable(String vid)
    {
        // Mutates the shared parameters, so the next run of the task includes this variable.
        parameters.addVariable(vid);
    }
    
    /**
     * Removes given variable ID from the list of variables synchronized by this task, and returns whether there are other variables left to be synchronized.
     *
     * @return true if no variables left to be synchronized during next invocation, false otherwise.
     */
    public boolean removeVariable(String vid)
    {
        parameters.removeVariable(vid);
        // True tells the owner the task has no variables left and can be cancelled.
        return parameters.getVariables().isEmpty();
    }
    
    public long getPeriod()
    {
        return period;
    }
}
