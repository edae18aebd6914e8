/*
 * Pairs a binding provider with the evaluator that computes its results, running between start()
 * and stop().
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.expression.Evaluator;

/**
 * Evaluates the bindings of a provider and writes their results through it.
 */
public interface BindingProcessor
{
  void start();
  
  void stop();
  
  BindingProvider getProvider();
  
  Evaluator getEvaluator();
}
