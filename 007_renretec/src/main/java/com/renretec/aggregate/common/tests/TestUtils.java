package com.renretec.aggregate.common.tests;

public class TestUtils
{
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
      if (cond.check())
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
}
