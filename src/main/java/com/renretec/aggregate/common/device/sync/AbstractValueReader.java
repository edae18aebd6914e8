/*
 * Gives ValueReader implementations an optional name, fixed at construction, that toString returns
 * in place of the default object text.
 */
package com.renretec.aggregate.common.device.sync;

/**
 * Reader with a name, shown in synchronization logs.
 */
public abstract class AbstractValueReader implements ValueReader
{
  private final String name;
  
  public AbstractValueReader()
  {
    this(null);
  }
  
  public AbstractValueReader(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
    return name;
  }
  
  @Override
  public String toString()
  {
    // Without a name, it falls back to Object.toString, which gives the class name and hash.
    return name != null ? name : super.toString();
  }
}
