/*
 * Logs any uncaught exception, then tries to show an error dialog in the current session under its
 * lock and push a render.
 */
package com.renretec.web;

import com.renretec.web.action.Utilities;

import org.apache.log4j.Logger;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler
{
  @Override
  public void uncaughtException(Thread t, final Throwable e)
  {
    Logger.getLogger("ag.web").error("Internal error in thread " + t.getName(), e);
    
    try
    {
      final SessionContext sessionContext = SessionContext.getSessionContext();
      
      sessionContext.lockAndExecute(new Runnable()
      {
        @Override
        public void run()
        {
          Utilities.showError(sessionContext, e, sessionContext.getStyleManager().getResourceString("webDesktop_DefaultExceptionHandler_title"), false);
        }
      });
      
      sessionContext.render();
    } catch (Throwable ex)
    {
      Logger.getLogger("ag.web").error("Error showing error dialog", ex);
    }
  }
}
