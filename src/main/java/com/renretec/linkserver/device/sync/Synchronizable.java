/*
 * Contract for something that runs a synchronization described by parameters of type P and exposes
 * the reentrant lock that guards those runs.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;

import java.util.concurrent.locks.ReentrantLock;

public interface Synchronizable<P extends SynchronizationParameters>
{
    public ReentrantLock getSynchronizationLock();
    
    public SynchronizationResult executeSynchronization(P parameters);
}
