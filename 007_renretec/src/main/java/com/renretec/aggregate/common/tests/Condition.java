package com.renretec.aggregate.common.tests;

/**
 * Polled repeatedly by TestUtils.wait until it returns true or the wait runs out.
 */
public interface Condition
{
  public boolean check();  
}
