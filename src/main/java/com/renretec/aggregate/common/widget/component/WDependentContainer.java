/*
 * Provides the base for containers kept inside a holder, such as a tab, frame or layer. Each one
 * carries an index that orders it among its siblings. Tree sorting is by the "index" property, and
 * greaterThan compares indexes between dependent containers.
 */
package com.renretec.aggregate.common.widget.component;

/**
 * A container that exists only inside a holder of dependent containers (a tab, a frame, a layer).
 * Its index orders it among the other containers of the holder.
 */
public class WDependentContainer extends WContainer
{
  public static final String V_INDEX = "index";
  
  /**
   * Index of the first container of a holder.
   */
  public static final int FIRST_INDEX_VALUE = 1;
  
  /**
   * New containers start at FIRST_INDEX_VALUE (1); setIndex accepts any int without checks.
   */
  private int index = FIRST_INDEX_VALUE;
  
  public WDependentContainer(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  @Override
  public boolean isDependentContainer()
  {
    return true;
  }
  
  /**
   * Dependent containers are created by their holder, never taken from the palette.
   */
  @Override
  public boolean isBasic()
  {
    return false;
  }
  
  public int getIndex()
  {
    return index;
  }
  
  public void setIndex(int index)
  {
    int old = this.index;
    this.index = index;
    firePropertyChange(V_INDEX, old, index);
  }
  
  @Override
  public String treeSortProperty()
  {
    // Names "index" as the property by which the component tree orders these containers.
    return V_INDEX;
  }
  
  @Override
  public boolean greaterThan(WComponent other)
  {
    // For example, an index of 3 against 2 gives true, and 2 against 2 gives false. Against a
    // component that is not a dependent container, the comparison falls back to the superclass
    // rule.
    return other instanceof WDependentContainer ? getIndex() > ((WDependentContainer) other).getIndex() : super.greaterThan(other);
  }
  
  @Override
  public WDependentContainer clone()
  {
    return (WDependentContainer) super.clone();
  }
}
