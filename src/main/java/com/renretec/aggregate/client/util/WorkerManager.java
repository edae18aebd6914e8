/*
 * Tracks the futures of one component's background jobs: SwingWorkers started by their own
 * executor, and callables submitted to ComponentHelper's shared IO pool. Finished entries are
 * purged each time a job is added. stopWorkers cancels whatever is still running.
 */
package com.renretec.aggregate.client.util;

import com.renretec.aggregate.component.ComponentHelper;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import javax.swing.SwingWorker;

/**
 * Runs the background work of one component and stops it all when the component closes.
 */
public class WorkerManager
{
  /**
   * A copy-on-write list, so purge and stopWorkers can iterate while other threads add entries
   * without a ConcurrentModificationException.
   */
  private final List<Future<?>> workers = new CopyOnWriteArrayList<Future<?>>();
  
  /**
   * Starts the worker and keeps it until it is done.
   */
  public <T, V> SwingWorker<T, V> addWorker(SwingWorker<T, V> worker)
  {
    purge();
    workers.add(worker);
    worker.execute();
    return worker;
  }
  
  /**
   * Runs the task in the client's input/output pool.
   */
  public <T> Future<T> addWorker(Callable<T> task)
  {
    purge();
    Future<T> f = ComponentHelper.getIoThreadPool().submit(task);
    workers.add(f);
    return f;
  }
  
  /**
   * Cancels every worker that has not finished, interrupting its thread.
   */
  public void stopWorkers()
  {
    for (Future<?> f : workers)
    {
      if (!f.isDone())
      {
        // Passing true interrupts the running thread; the job stops early only if it reacts to the
        // interrupt.
        f.cancel(true);
      }
    }
    workers.clear();
  }
  
  private void purge()
  {
    for (Iterator<Future<?>> it = workers.iterator(); it.hasNext();)
    {
      Future<?> f = it.next();
      if (f.isDone())
      {
        // Removes through the list because copy-on-write iterators do not support remove; the
        // iterator keeps walking its own snapshot.
        workers.remove(f);
      }
    }
  }
}
