/*
 * Callbacks for elements added to and removed from an observed collection.
 */
package com.renretec.aggregate.common.widget;

import java.util.EventListener;

public interface CollectionChangeListener extends EventListener
{
  public void collectionElementAdded(CollectionElementAddedEvent evt);

  public void collectionElementRemoved(CollectionElementRemovedEvent evt);
}
