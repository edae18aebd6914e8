/*
 * PropertyChangeEvent for an insertion into a collection property: the old value is always null,
 * the new value carries the element, and addedIndex records where it went.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;

/**
 * An element was added to a collection property: the new value of the event is the added element.
 */
public class CollectionElementAddedEvent extends PropertyChangeEvent
{
  private final int addedIndex;
  
  public CollectionElementAddedEvent(Object source, String propertyName, Object addedValue, int addedIndex)
  {
    super(source, propertyName, null, addedValue);
    this.addedIndex = addedIndex;
  }
  
  public Object getAddedValue()
  {
    return getNewValue();
  }
  
  public int getAddedIndex()
  {
    return addedIndex;
  }
}
