/*
 * Runs a task on the Swing event thread and passes the result back through the shared volatile
 * field. executeWithExceptions does the event-thread check and unwraps the task's failure; execute
 * only sorts that outcome into unchecked exceptions.
 */
package com.renretec.aggregate.common.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * A task for the Swing event thread. run() does the work and may hand a result out through set().
 * execute() runs the task on the event thread and waits for it (running it at once when called on
 * that thread) and gives the result; start() only schedules it.
 */
public abstract class AggreGateSwingWorker<T>
{
  /**
   * Volatile, so a result set on the event thread is visible when another thread reads get() after
   * start().
   */
  private volatile T result;
  
  public abstract void run();
  
  public void set(T result)
  {
    this.result = result;
  }
  
  public T get()
  {
    return result;
  }
  
  /**
   * Runs the task on the event thread and waits for it. An error of the task is thrown as it is if
   * unchecked; an interrupted wait gives the result set so far.
   */
  public T execute()
  {
    try
    {
      return executeWithExceptions();
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupted status for the caller. The task may still run later on the event
      // thread, after the current result has been returned.
      Thread.currentThread().interrupt();
      return result;
    }
    catch (RuntimeException ex)
    {
      // Runtime exceptions and errors are rethrown before the general catch, so only checked
      // exceptions get wrapped in IllegalStateException.
      throw ex;
    }
    catch (Error ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * As execute(), but the interruption of the wait and any error of the task reach the caller.
   */
  public T executeWithExceptions() throws Exception
  {
    // invokeAndWait throws an Error when called from the event thread, so on that thread the task
    // runs directly.
    if (SwingUtilities.isEventDispatchThread())
    {
      run();
      return result;
    }
    
    try
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          AggreGateSwingWorker.this.run();
        }
      });
    }
    catch (InvocationTargetException ex)
    {
      // A task's exception or error comes out just as it was thrown in run(); any other cause
      // leaves the InvocationTargetException to be thrown as it is.
      Throwable cause = ex.getCause();
      if (cause instanceof Exception)
      {
        throw (Exception) cause;
      }
      if (cause instanceof Error)
      {
        throw (Error) cause;
      }
      throw ex;
    }
    
    return result;
  }
  
  /**
   * Runs the task at once on the event thread, otherwise schedules it there without waiting.
   */
  public void start()
  {
    if (SwingUtilities.isEventDispatchThread())
    {
      run();
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          AggreGateSwingWorker.this.run();
        }
      });
    }
  }
}
