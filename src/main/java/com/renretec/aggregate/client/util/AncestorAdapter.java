/*
 * Gives every ancestor-listener callback an empty body, so a subclass overrides only the events it
 * reacts to. Being abstract, it is used only through such subclasses.
 */
package com.renretec.aggregate.client.util;

import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Empty ancestor listener, for listeners that need only some of the callbacks.
 */
public abstract class AncestorAdapter implements AncestorListener
{
  @Override
  public void ancestorAdded(AncestorEvent event)
  {
  }
  
  @Override
  public void ancestorRemoved(AncestorEvent event)
  {
  }
  
  @Override
  public void ancestorMoved(AncestorEvent event)
  {
  }
}
