package com.renretec.web;

import java.util.EventObject;

/**
 * Event whose source is always a SessionContext, so getSource needs no cast by callers.
 */
public class SessionEvent extends EventObject
{

  /**
   * Creates a SessionEvent instance.
   * 
   * @param source
   *    A SessionContext instance
   *    
   */
  public SessionEvent(SessionContext source)
  {
    super(source);
  }

  /** {@inheritDoc} */
  @Override
  public SessionContext getSource()
  {
    return (SessionContext)super.getSource();
  }

}
