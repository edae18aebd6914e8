/*
 * Implemented by ContextExpressionTracer, which forwards each traced value as an event.
 */
package com.renretec.aggregate.common.expression.util;

/**
 * Receives the values that expressions trace with the "trace" function.
 */
public interface Tracer
{
  void trace(Object value, String message);
}
