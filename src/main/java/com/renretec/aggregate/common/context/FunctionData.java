/*
 * Holds the run-time state of one function of a context: its execution lock, a cached reflective
 * method and a count of calls. The cached flag lets a method looked up as null be told apart from
 * a method never looked up.
 */
package com.renretec.aggregate.common.context;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A function of one context: its definition, the lock that makes a non-concurrent function run
 * one call at a time, and a call counter.
 */
public class FunctionData implements Comparable<FunctionData>
{
  private final FunctionDefinition definition;
  
  /**
   * One lock per function, so separate functions never block each other on it.
   */
  private final ReentrantLock executionLock = new ReentrantLock();
  
  private volatile boolean implementationCached;
  private Method implementationMethod;
  
  private final AtomicLong executions = new AtomicLong();
  
  public FunctionData(FunctionDefinition definition)
  {
    this.definition = definition;
  }
  
  public FunctionDefinition getDefinition()
  {
    return definition;
  }
  
  public ReentrantLock getExecutionLock()
  {
    return executionLock;
  }
  
  Method getImplementationMethod()
  {
    return implementationMethod;
  }
  
  boolean isImplementationCached()
  {
    return implementationCached;
  }
  
  void setImplementationMethod(Method implementationMethod)
  {
    this.implementationMethod = implementationMethod;
    // Set after the method; because the flag is volatile, a thread that reads it as true also sees
    // the method.
    implementationCached = true;
  }
  
  public void registerExecution()
  {
    executions.incrementAndGet();
  }
  
  public long getExecutionCount()
  {
    return executions.get();
  }
  
  public int compareTo(FunctionData other)
  {
    return AbstractContext.compareDefinitions(definition, other.definition);
  }
  
  @Override
  public String toString()
  {
    return definition.toString();
  }
}
