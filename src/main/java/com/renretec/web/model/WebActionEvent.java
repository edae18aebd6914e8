/*
 * An event that carries the session it belongs to. Its source is always a fresh Object, and the
 * no-argument form leaves the session null.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;

import java.util.EventObject;

public class WebActionEvent extends EventObject
{

private SessionContext sessionContext;

public WebActionEvent()
{
  super(new Object());
}

public WebActionEvent(SessionContext sessionContext)
{
  super(new Object());
  this.sessionContext = sessionContext;
}

public SessionContext getSessionContext()
{
  return sessionContext;
}

}
