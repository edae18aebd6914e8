/*
 * Forwards waits unchanged to TestUtils.wait, so callers of this class get the same polling and
 * the same boolean result.
 */
package com.renretec.aggregate.common.tests;

/**
 * Older name of the test helpers; the waiting itself is done by TestUtils.
 */
public class AggreGateTestingUtils
{
  /**
   * Same contract as TestUtils.wait: checks cond up to timeout / period times, period ms apart.
   */
  public static boolean wait(int timeout, int period, Condition cond)
  {
    return TestUtils.wait(timeout, period, cond);
  }
}
