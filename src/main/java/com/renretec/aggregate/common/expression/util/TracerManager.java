/*
 * Static, process-wide slot for one tracer, replaced whole on each set.
 */
package com.renretec.aggregate.common.expression.util;

/**
 * Holds the tracer that the "trace" function of expressions reports to.
 */
public class TracerManager
{
  /**
   * Volatile so a set is seen across threads; null until set.
   */
  private static volatile Tracer defaultTracer;
  
  public static Tracer getDefaultTracer()
  {
    return defaultTracer;
  }
  
  public static void setDefaultTracer(Tracer tracer)
  {
    defaultTracer = tracer;
  }
}
