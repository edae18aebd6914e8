/*
 * PropertyChangeEvent for a removal from a collection property: the removed element travels as the
 * old value, the new value is always null, and removedIndex tells where it was.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;

/**
 * An element was removed from a collection property: the old value of the event is the removed
 * element.
 */
public class CollectionElementRemovedEvent extends PropertyChangeEvent
{
  private final int removedIndex;
  
  public CollectionElementRemovedEvent(Object source, String propertyName, Object removedValue, int removedIndex)
  {
    super(source, propertyName, removedValue, null);
    this.removedIndex = removedIndex;
  }
  
  public Object getRemovedValue()
  {
    return getOldValue();
  }
  
  public int getRemovedIndex()
  {
    return removedIndex;
  }
}
