/*
 * Supplies per-request settings to context calls: the originator object, an optional lock wait
 * time and an evaluator.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.expression.Evaluator;

/**
 * Options of one request to a context: who started it, how long to wait for locks and the
 * evaluator whose environment applies.
 */
public interface RequestController
{
  Object getOriginator();
  
  /**
   * Milliseconds to wait for a lock, null for the default.
   */
  Long getLockTimeout();
  
  Evaluator getEvaluator();
}
