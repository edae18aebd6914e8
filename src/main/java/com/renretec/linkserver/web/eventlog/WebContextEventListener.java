/*
 * Abstract context event listener that takes its caller controller from a web session; a null
 * session throws IllegalArgumentException.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.web.SessionContext;

public abstract class WebContextEventListener extends DefaultContextEventListener
{
  public WebContextEventListener(SessionContext sessionContext)
  {
    if (sessionContext == null)
    {
      throw new IllegalArgumentException();
    }
    setCallerController(sessionContext.getCallerController());
  }
}
