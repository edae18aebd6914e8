package com.renretec.aggregate.common.util;

/**
 * Makes a name that is not taken yet: the base itself if free, else the base followed by the
 * smallest number from 1 up that gives a free name ("alert", "alert1", "alert2", ...).
 */
public abstract class UniqueNameMaker
{
  protected abstract boolean exists(String name);
  
  public String makeUniqueName(String base)
  {
    if (base == null || !exists(base))
    {
      return base;
    }
    
    for (int i = 1;; i++)
    {
      String name = base + i;
      if (!exists(name))
      {
        return name;
      }
    }
  }
}
