/*
 * Lets a CollectionChangeListener be registered wherever a PropertyChangeListener is expected, by
 * dispatching on the class of each event.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property change listener that hands the collection events of a component to a
 * CollectionChangeListener and ignores every other change.
 */
public class CollectionListenerAdapter implements PropertyChangeListener
{
  private final CollectionChangeListener listener;
  
  public CollectionListenerAdapter(CollectionChangeListener listener)
  {
    this.listener = listener;
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Dispatch goes by event class, not property name, so collection events of every property
    // reach the listener and plain changes are dropped.
    if (evt instanceof CollectionElementAddedEvent)
    {
      listener.collectionElementAdded((CollectionElementAddedEvent) evt);
    }
    else if (evt instanceof CollectionElementRemovedEvent)
    {
      listener.collectionElementRemoved((CollectionElementRemovedEvent) evt);
    }
  }
  
  public CollectionChangeListener getListener()
  {
    return listener;
  }
}
