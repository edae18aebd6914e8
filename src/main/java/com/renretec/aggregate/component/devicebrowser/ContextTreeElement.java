/*
 * Holds the display name, fixed kind and loading flags of one device browser tree node; the name
 * is also its toString text, which Swing's default tree renderer shows.
 */
package com.renretec.aggregate.component.devicebrowser;

public class ContextTreeElement
{
  /**
   * Kind codes for the type field; the tree renderer styles only FUNCTION and EVENT.
   */
  public static final int CONTEXT = 1;
  public static final int VARIABLE = 2;
  public static final int FUNCTION = 3;
  public static final int EVENT = 4;
  public static final int MESSAGE = 5;

  protected String name;
  protected int type;
  
  /**
   * Status flags with no logic here; callers set and read them.
   */
  protected boolean initialized = false;
  protected boolean beingUpdated = false;

  public ContextTreeElement(String name, int type)
  {
    this.name = name;
    this.type = type;
  }

  @Override
  public String toString()
  {
    return name;
  }
  
  public void setName(final String name)
  {
    this.name = name;
  }

  public void setInitialized(final boolean initialized)
  {
    this.initialized = initialized;
  }
  
  public void setBeingUpdated(final boolean beingUpdated)
  {
    this.beingUpdated = beingUpdated;
  }

  public String getName()
  {
    return name;
  }

  public boolean isInitialized()
  {
    return initialized;
  }
  
  public boolean isBeingUpdated()
  {
    return beingUpdated;
  }
  
  public int getType()
  {
    return type;
  }
}
