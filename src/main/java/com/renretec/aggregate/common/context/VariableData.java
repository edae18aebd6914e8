/*
 * Holds the run-time state of one variable of a context. This covers the in-memory value, a
 * read-write lock, cached reflective getter and setter methods, and read and write counters. Each
 * cached method has a volatile flag set after it, as in FunctionData, so a method looked up as
 * null can be told from one not yet looked up.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A variable of one context: its definition, the value kept in memory by the default getter and
 * setter, the lock that serializes writes, and read and write counters.
 */
public class VariableData implements Comparable<VariableData>
{
  private final VariableDefinition definition;
  
  /**
   * Volatile so a value set in one thread is seen by readers that take no lock.
   */
  private volatile DataTable value;
  private volatile boolean getterCached;
  private volatile boolean setterCached;
  private java.lang.reflect.Method getterMethod;
  private java.lang.reflect.Method setterMethod;
  
  /**
   * One lock pair per variable; getValue and setValue do not take it themselves.
   */
  private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  
  private final AtomicLong reads = new AtomicLong();
  private final AtomicLong writes = new AtomicLong();
  
  public VariableData(VariableDefinition definition)
  {
    this.definition = definition;
  }
  
  public VariableDefinition getDefinition()
  {
    return definition;
  }
  
  public DataTable getValue()
  {
    return value;
  }
  
  public void setValue(DataTable value)
  {
    this.value = value;
  }
  
  public ReentrantReadWriteLock getReadWriteLock()
  {
    return readWriteLock;
  }
  
  java.lang.reflect.Method getGetterMethod()
  {
    return getterMethod;
  }
  
  boolean isGetterCached()
  {
    return getterCached;
  }
  
  void setGetterMethod(java.lang.reflect.Method getterMethod)
  {
    this.getterMethod = getterMethod;
    // Set after the method, so a thread that sees the volatile flag also sees the method.
    getterCached = true;
  }
  
  java.lang.reflect.Method getSetterMethod()
  {
    return setterMethod;
  }
  
  boolean isSetterCached()
  {
    return setterCached;
  }
  
  void setSetterMethod(java.lang.reflect.Method setterMethod)
  {
    this.setterMethod = setterMethod;
    // Same ordering as for the getter.
    setterCached = true;
  }
  
  public void registerRead()
  {
    reads.incrementAndGet();
  }
  
  public void registerWrite()
  {
    writes.incrementAndGet();
  }
  
  public long getGetCount()
  {
    return reads.get();
  }
  
  public long getSetCount()
  {
    return writes.get();
  }
  
  public int compareTo(VariableData other)
  {
    return AbstractContext.compareDefinitions(definition, other.definition);
  }
  
  @Override
  public String toString()
  {
    return definition.toString();
  }
}
