/*
 * Holds a request's originator, lock timeout and evaluator for callers to read. Every field stays
 * null until a constructor or setter sets it, and nothing here acts on them.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.expression.Evaluator;

public class DefaultRequestController implements RequestController
{
  private Object originator;
  /**
   * A Long, so a timeout that was never given (null) stays distinct from zero.
   */
  private Long lockTimeout;
  private Evaluator evaluator;
  
  public DefaultRequestController()
  {
  }
  
  public DefaultRequestController(Object originator)
  {
    this.originator = originator;
  }
  
  public DefaultRequestController(Object originator, Long lockTimeout)
  {
    this.originator = originator;
    this.lockTimeout = lockTimeout;
  }
  
  public Object getOriginator()
  {
    return originator;
  }
  
  public void setOriginator(Object originator)
  {
    this.originator = originator;
  }
  
  public Long getLockTimeout()
  {
    return lockTimeout;
  }
  
  public void setLockTimeout(Long lockTimeout)
  {
    this.lockTimeout = lockTimeout;
  }
  
  public Evaluator getEvaluator()
  {
    return evaluator;
  }
  
  public void setEvaluator(Evaluator evaluator)
  {
    this.evaluator = evaluator;
  }
}
