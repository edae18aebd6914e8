/*
 * Runs a one-variable synchronization with the device in the calling thread, using direction 1 for
 * reads and direction 2 for writes. The caller must already hold the variable's read lock or write
 * lock. Each method releases that lock and waits a limited time for the device's synchronization
 * lock. It then runs executeSynchronization, and in finally blocks releases the synchronization
 * lock and takes back the variable lock. The caller's lock state is restored on every path.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ServerSynchronizationHelper
{
    /**
     * Given in milliseconds. Reads use it when the request gives no timeout of its own, and writes
     * always use it.
     */
    private static final int DEFAULT_LOCK_TIMEOUT = 10000;
    
    public static SynchronizationResult readSynchronously(DeviceContext devctx, String vid, CallerController caller, RequestController request) throws ContextException
    {
        // A request from the device controller gets null instead of a nested synchronization, and
        // DirectSynchronizationHandler treats null as nothing to check.
        if (request == DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST)
        {
            return null;
        }
        
        if (!devctx.isOnline())
        {
            throw new ContextException(Lsres.get().getString("devDevIsOffline"));
        }
        
        // The current thread must hold this read lock, because unlocking a read lock it does not
        // hold throws IllegalMonitorStateException.
        ReentrantReadWriteLock.ReadLock readLock = devctx.getVariableData(vid).getReadWriteLock().readLock();
        
        // The variable lock is released while the device synchronization runs
        readLock.unlock();
        
        try
        {
            try
            {
                // For example, a request timeout of 3000 waits up to 3 seconds. A null request or
                // a null timeout falls back to 10000 ms.
                long lockTimeout = request != null && request.getLockTimeout() != null ? request.getLockTimeout().longValue() : DEFAULT_LOCK_TIMEOUT;
                if (!devctx.getSynchronizationLock().tryLock(lockTimeout, TimeUnit.MILLISECONDS))
                {
                    throw new ContextException(Cres.get().getString("devAccessNotPossible"));
                }
            }
            catch (InterruptedException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
            
            try
            {
                SynchronizationParameters parameters = new SynchronizationParameters(vid, 1);
                return devctx.executeSynchronization(parameters);
            }
            catch (Exception ex)
            {
                // Any exception from the synchronization, checked or unchecked, becomes a
                // ContextException.
                throw new ContextException(ex.getMessage(), ex);
            }
            finally
            {
                // This unlock runs only after tryLock has succeeded, because this try block starts
                // after the acquisition.
                devctx.getSynchronizationLock().unlock();
            }
        }
        finally
        {
            // The lock is taken back even when getting the synchronization lock timed out or was
            // interrupted.
            readLock.lock();
        }
    }
    
    public static SynchronizationResult writeSynchronously(DeviceContext devctx, String vid, CallerController caller, RequestController request, DataTable value)
            throws ContextException
    {
        if (!devctx.isOnline())
        {
            throw new ContextException(Lsres.get().getString("devDevIsOffline"));
        }
        
        // As with reads, the caller must hold this write lock before it is released.
        ReentrantReadWriteLock.WriteLock writeLock = devctx.getVariableData(vid).getReadWriteLock().writeLock();
        
        // The variable lock is released while the device synchronization runs
        writeLock.unlock();
        
        try
        {
            try
            {
                // Writes ignore any lock timeout in the request and always wait
                // DEFAULT_LOCK_TIMEOUT.
                if (!devctx.getSynchronizationLock().tryLock(DEFAULT_LOCK_TIMEOUT, TimeUnit.MILLISECONDS))
                {
                    throw new ContextException(Cres.get().getString("devAccessNotPossible"));
                }
            }
            catch (InterruptedException ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
            
            try
            {
                SynchronizationParameters parameters = new SynchronizationParameters(vid, 2);
                return devctx.executeSynchronization(parameters);
            }
            catch (Exception ex)
            {
                throw new ContextException(ex.getMessage(), ex);
            }
            finally
            {
                devctx.getSynchronizationLock().unlock();
            }
        }
        finally
        {
            writeLock.lock();
        }
    }
}
