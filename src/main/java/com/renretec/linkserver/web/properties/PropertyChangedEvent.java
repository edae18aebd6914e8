/*
 * Immutable holder of two flags set once at construction: whether a property changed and whether
 * it should be saved.
 */
package com.renretec.linkserver.web.properties;

public class PropertyChangedEvent
{
  private final boolean isChanged;
  /**
   * Independent of isChanged; the constructor accepts any combination of the two.
   */
  private final boolean shouldSave;

  public PropertyChangedEvent(boolean isChanged, boolean shouldSave)
  {
    this.isChanged = isChanged;
    this.shouldSave = shouldSave;
  }

  public boolean isChanged()
  {
    return isChanged;
  }

  public boolean shouldSave()
  {
    return shouldSave;
  }
}
