/*
 * Provides the base for a container whose only allowed children are dependent containers of one
 * component key. Subclasses name that key, and isAcceptedChildComponentKey admits only children
 * with exactly that key.
 */
package com.renretec.aggregate.common.widget.component;

/**
 * A container whose children are all dependent containers of one type (tabs, frames, layers).
 */
public abstract class WDependentContainersHolder extends WContainer
{
  public WDependentContainersHolder(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  /**
   * Component type of the dependent containers this holder accepts.
   */
  public abstract String getDependentContainersKey();
  
  @Override
  public boolean isDependentContainerHolder()
  {
    return true;
  }
  
  @Override
  public boolean isAcceptedChildComponentKey(String key)
  {
    // Exact, case-sensitive match; a null key gives false. getDependentContainersKey must not
    // return null, or this call throws.
    return getDependentContainersKey().equals(key);
  }
  
  @Override
  public WDependentContainersHolder clone()
  {
    return (WDependentContainersHolder) super.clone();
  }
}
