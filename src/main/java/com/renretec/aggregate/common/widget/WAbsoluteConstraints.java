/*
 * Value object placing a component in an absolute layout; equals and hashCode both use x, y and
 * zOrder, so equal constraints hash alike.
 */
package com.renretec.aggregate.common.widget;

import java.io.Serializable;

/**
 * Constraints of a component in an absolute layout container: its position and its place in the
 * stacking order (components with a higher Z order are painted over the others).
 */
public class WAbsoluteConstraints implements WConstraints, Serializable
{
  private int x;
  private int y;
  private int zOrder;
  
  public WAbsoluteConstraints()
  {
  }
  
  public WAbsoluteConstraints(int x, int y, int zOrder)
  {
    this.x = x;
    this.y = y;
    this.zOrder = zOrder;
  }
  
  public boolean isAbsolute()
  {
    return true;
  }
  
  public int getX()
  {
    return x;
  }
  
  public void setX(int x)
  {
    this.x = x;
  }
  
  public int getY()
  {
    return y;
  }
  
  public void setY(int y)
  {
    this.y = y;
  }
  
  public int getZOrder()
  {
    return zOrder;
  }
  
  public void setZOrder(int zOrder)
  {
    this.zOrder = zOrder;
  }
  
  @Override
  public WAbsoluteConstraints clone()
  {
    try
    {
      // A field-by-field copy, which is complete because all three fields are ints.
      return (WAbsoluteConstraints) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // Reached only if Object.clone refuses this class; rethrown unchecked so clone needs no
      // throws clause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Uses instanceof, so a subclass instance with the same three values compares equal.
    if (!(obj instanceof WAbsoluteConstraints))
    {
      return false;
    }
    WAbsoluteConstraints o = (WAbsoluteConstraints) obj;
    return x == o.x && y == o.y && zOrder == o.zOrder;
  }
  
  @Override
  public int hashCode()
  {
    // For x=1, y=2, zOrder=3: (1*31+2)*31+3 = 1026.
    return (x * 31 + y) * 31 + zOrder;
  }
  
  @Override
  public String toString()
  {
    return "[" + x + ", " + y + ", z=" + zOrder + "]";
  }
}
