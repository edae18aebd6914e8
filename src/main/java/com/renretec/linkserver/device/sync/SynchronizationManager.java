/*
 * Keeps one timer future for the full synchronization and one per distinct custom period; all of
 * them are guarded by the object's monitor. Every timer only hands a synchronization to the sync
 * threads pool through createTask. synchronize then takes the target's lock, so runs from the main
 * task, the custom tasks and requests never overlap on one device. start must come before anything
 * runs: while the manager is stopped, requests are dropped and new custom tasks are only recorded,
 * then scheduled by the next start.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.Server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Schedules the synchronizations of one device: the periodic full synchronization, the periodic
 * tasks of variables that have their own sync period (variables sharing a period share one task),
 * and the synchronizations requested at once. Timers run in the server's sync timers pool, each
 * synchronization in the sync threads pool under the device's synchronization lock.
 */
public class SynchronizationManager
{
    private final String name;
    
    private final Synchronizable<SynchronizationParameters> target;
    
    /**
     * Null before the first start and after stop.
     */
    private RunnableScheduledFuture mainTask;
    
    /**
     * Period given to the last start; setMainSynchronizationPeriod compares against it to skip
     * needless rescheduling.
     */
    private long mainPeriod;
    
    /**
     * Custom periodic tasks by their period.
     */
    private final Map<Long, SyncTaskInfo> periodicTasks = new LinkedHashMap<Long, SyncTaskInfo>();
    
    /**
     * Period of each variable that has a custom periodic task.
     */
    private final Map<String, Long> variablePeriods = new LinkedHashMap<String, Long>();
    
    /**
     * Volatile because isStarted, requestSynchronization and pool threads read it without holding
     * the monitor.
     */
    private volatile boolean started;
    
    public SynchronizationManager(String name, Synchronizable<SynchronizationParameters> target)
    {
        this.name = name;
        this.target = target;
    }
    
    /**
     * Starts the periodic full synchronization: the first run after firstSyncDelay, then every
     * syncPeriod milliseconds. A period of zero or less leaves only the first run.
     */
    public synchronized void start(long syncPeriod, long firstSyncDelay)
    {
        // Cancels the previous main timer first, so a restart never leaves two full
        // synchronizations scheduled.
        cancelMainTask();
        
        started = true;
        mainPeriod = syncPeriod;
        
        Runnable task = createTask(new SynchronizationParameters());
        
        // With a fixed delay, the next run counts from the end of the previous timer run, and that
        // run only submits work to the pool.
        if (syncPeriod > 0)
        {
            mainTask = (RunnableScheduledFuture) Server.getSyncTimersPool().scheduleWithFixedDelay(task, firstSyncDelay, syncPeriod, TimeUnit.MILLISECONDS);
        }
        else
        {
            mainTask = (RunnableScheduledFuture) Server.getSyncTimersPool().schedule(task, firstSyncDelay, TimeUnit.MILLISECONDS);
        }
        
        // Iterates over a copy because the map is written inside the loop. Tasks cancelled by
        // stop, or stored with a null future while stopped, are all scheduled again here.
        for (Map.Entry<Long, SyncTaskInfo> entry : new LinkedHashMap<Long, SyncTaskInfo>(periodicTasks).entrySet())
        {
            SyncTaskInfo info = entry.getValue();
            // Harmless for a task that is already cancelled or null.
            cancel(info.getTask());
            periodicTasks.put(entry.getKey(), new SyncTaskInfo(schedulePeriodic(info.getParameters(), info.getPeriod()), info.getParameters(), info.getPeriod()));
        }
        
        Log.DEVICE_SYNCHRONIZATION.debug("Synchronization manager of '" + name + "' started, period " + syncPeriod + " ms, first synchronization in " + firstSyncDelay + " ms");
    }
    
    public synchronized void stop()
    {
        started = false;
        
        cancelMainTask();
        
        for (SyncTaskInfo info : periodicTasks.values())
        {
            cancel(info.getTask());
        }
        
        Log.DEVICE_SYNCHRONIZATION.debug("Synchronization manager of '" + name + "' stopped");
    }
    
    /**
     * Changes the period of the full synchronization of a started manager; the next run follows
     * one new period from now. The same period keeps the schedule, so a device that sets it again
     * as it starts still has its first synchronization.
     */
    public synchronized void setMainSynchronizationPeriod(long syncPeriod)
    {
        // Ignored while stopped, and the period is then not recorded. Example: a manager started
        // with 60000 that is given 30000 restarts with its first run after 30000 ms; if given
        // 60000 again, nothing changes.
        if (started && syncPeriod != mainPeriod)
        {
            start(syncPeriod, syncPeriod);
        }
    }
    
    public boolean isStarted()
    {
        return started;
    }
    
    /**
     * Runs a synchronization with the given parameters as soon as a sync thread is free.
     */
    public void requestSynchronization(SynchronizationParameters parameters)
    {
        // Checked without the monitor; the volatile flag is enough for this early exit.
        if (!started)
        {
            Log.DEVICE_SYNCHRONIZATION.debug("Synchronization of '" + name + "' requested while its synchronization manager is stopped");
            return;
        }
        
        // Runs the hand-off directly on the caller's thread, so the caller only submits the work
        // and does not wait for the synchronization.
        createTask(parameters).run();
    }
    
    /**
     * Moves the variable to the periodic task of the given period, creating that task if none
     * exists. A null or non-positive period removes the variable's custom task, so it is
     * synchronized with the device only.
     */
    public synchronized void updatePeriodicSyncTask(String variable, SynchronizationParameters parameters, Long period)
    {
        Long oldPeriod = variablePeriods.get(variable);
        
        // Example: a period of 0, -5 or null becomes null, which only removes the variable.
        Long newPeriod = (period != null && period > 0) ? period : null;
        
        // A variable asked for again at its current period, for example 5000 then 5000, leaves the
        // tasks untouched.
        if (oldPeriod != null && oldPeriod.equals(newPeriod))
        {
            return;
        }
        
        if (oldPeriod != null)
        {
            SyncTaskInfo old = periodicTasks.get(oldPeriod);
            
            // When removeVariable reports true, the shared task for the old period is cancelled
            // and its map entry dropped.
            if (old != null && old.removeVariable(variable))
            {
                cancel(old.getTask());
                periodicTasks.remove(oldPeriod);
            }
            
            variablePeriods.remove(variable);
        }
        
        if (newPeriod == null)
        {
            return;
        }
        
        SyncTaskInfo info = periodicTasks.get(newPeriod);
        
        if (info != null)
        {
            // An existing task for this period keeps the parameters it was created with; the given
            // parameters are used only when a new task is made.
            info.addVariable(variable);
        }
        else
        {
            // While stopped, the task is stored with a null future so that start can schedule it
            // later.
            periodicTasks.put(newPeriod, new SyncTaskInfo(started ? schedulePeriodic(parameters, newPeriod) : null, parameters, newPeriod));
        }
        
        variablePeriods.put(variable, newPeriod);
    }
    
    private RunnableScheduledFuture schedulePeriodic(SynchronizationParameters parameters, long period)
    {
        // The first run comes one full period after scheduling.
        return (RunnableScheduledFuture) Server.getSyncTimersPool().scheduleWithFixedDelay(createTask(parameters), period, period, TimeUnit.MILLISECONDS);
    }
    
    /**
     * The timer thread hands the synchronization over to the sync threads pool, so a slow device
     * does not hold the timers of the other devices.
     */
    private Runnable createTask(final SynchronizationParameters parameters)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                Server.getSyncThreadsPool().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronize(parameters);
                    }
                });
            }
        };
    }
    
    private void synchronize(SynchronizationParameters parameters)
    {
        // Checked again because a run can already be queued in the pool when stop is called;
        // cancel(false) does not recall work already handed off.
        if (!started)
        {
            return;
        }
        
        ReentrantLock lock = target.getSynchronizationLock();
        
        // Blocks this pool thread while another synchronization of the same target holds the lock.
        lock.lock();
        
        try
        {
            target.executeSynchronization(parameters);
        }
        catch (Exception ex)
        {
            // Exceptions are logged rather than thrown, so one failed run does not affect later
            // runs. Errors still propagate after the unlock.
            Log.DEVICE_SYNCHRONIZATION.error("Error synchronizing '" + name + "'", ex);
        }
        finally
        {
            lock.unlock();
        }
    }
    
    private void cancelMainTask()
    {
        cancel(mainTask);
        // Cleared so a later cancel or stop does not act on a finished future.
        mainTask = null;
    }
    
    private static void cancel(RunnableScheduledFuture task)
    {
        if (task != null)
        {
            // false lets a hand-off already in progress finish. remove then drops the future from
            // the timers pool queue so cancelled timers do not pile up.
            task.cancel(false);
            Server.getSyncTimersPool().remove(task);
        }
    }
}
