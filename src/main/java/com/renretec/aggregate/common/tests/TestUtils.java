package com.renretec.aggregate.common.tests;

import com.renretec.aggregate.common.context.ContextException;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class TestUtils
{
  private static final int DEFERRED_ASSERT_TIMEOUT = 5000;
  private static final int DEFERRED_ASSERT_PERIOD = 100;
  
  /**
   * Checks cond up to timeout / period times, sleeping period ms between checks. For example, 1000
   * and 100 give at most 10 checks, the last at about 900 ms. If timeout < period, it never checks
   * and returns false. A period of 0 throws ArithmeticException. An interrupt ends the wait with
   * false.
   */
  public static boolean wait(int timeout, int period, Condition cond)
  {
    for (int i = 0; i < timeout / period; i++)
    {
      if (check(cond))
      {
        return true;
      }
      
      try
      {
        Thread.sleep(period);
      }
      catch (InterruptedException ignored)
      {
        return false;
      }
      
    }
    
    return false;
  }

  /**
   * Like wait(timeout, period, cond), but a condition still unmet at the end fails the test with
   * message.
   */
  public static void wait(int timeout, int period, String message, Condition cond)
  {
    if (!wait(timeout, period, cond))
    {
      throw new AssertionError(message);
    }
  }
  
  /**
   * A ContextException thrown by the condition ends the wait as an IllegalStateException.
   */
  private static boolean check(Condition cond)
  {
    try
    {
      return cond.check();
    }
    catch (ContextException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Runs the assertions in check on the Swing event thread, again and again until they pass or
   * DEFERRED_ASSERT_TIMEOUT ms have gone; then the last failure is thrown.
   */
  public static void deferredAssert(Runnable check) throws Throwable
  {
    long deadline = System.currentTimeMillis() + DEFERRED_ASSERT_TIMEOUT;
    
    while (true)
    {
      Throwable failure = runOnEventThread(check);
      
      if (failure == null)
      {
        return;
      }
      
      if (System.currentTimeMillis() >= deadline)
      {
        throw failure;
      }
      
      Thread.sleep(DEFERRED_ASSERT_PERIOD);
    }
  }
  
  private static Throwable runOnEventThread(Runnable check) throws InterruptedException
  {
    try
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        check.run();
      }
      else
      {
        SwingUtilities.invokeAndWait(check);
      }
      
      return null;
    }
    catch (InvocationTargetException ex)
    {
      return ex.getCause();
    }
    catch (RuntimeException ex)
    {
      return ex;
    }
    catch (AssertionError ex)
    {
      return ex;
    }
  }
}
