/*
 * Keeps the value both in a field, which holds it firmly, and as the soft referent, so release
 * turns it from firmly into softly reachable.
 */
package com.renretec.aggregate.common.context;

import java.lang.ref.SoftReference;

/**
 * Holds a cached value firmly until the watchdog releases it under memory pressure; after that
 * the value stays only softly reachable and may be collected.
 */
public class WatchDogReference<T> extends SoftReference<T>
{
  private volatile T value;
  
  public WatchDogReference(T value)
  {
    super(value);
    this.value = value;
  }
  
  @Override
  public T get()
  {
    // Reads the volatile field once; after a release, falls back to the soft referent until the
    // collector clears it.
    T v = value;
    return v != null ? v : super.get();
  }
  
  /**
   * Drops the firm hold; the value remains available until the garbage collector takes it.
   */
  public void release()
  {
    value = null;
  }
  
  public boolean isReleased()
  {
    return value == null;
  }
  
  @Override
  public void clear()
  {
    value = null;
    super.clear();
  }
}
