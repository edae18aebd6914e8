/*
 * Keeps one value that anyone holding the box can replace or read; it starts as null unless a
 * value is given.
 */
package com.renretec.aggregate.common.util;

/**
 * A mutable box, for handing a value out of an inner class or a listener.
 */
public class Holder<T>
{
  /**
   * Volatile, so a value put on one thread is seen by get() on another.
   */
  private volatile T value;
  
  public Holder()
  {
  }
  
  public Holder(T value)
  {
    this.value = value;
  }
  
  public T get()
  {
    return value;
  }
  
  public void put(T value)
  {
    this.value = value;
  }
  
  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
