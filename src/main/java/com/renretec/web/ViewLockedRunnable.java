/*
 * Runs the subclass's execute() inside the session's lockAndExecute, then pushes a render of the
 * session's views.
 */
package com.renretec.web;

public abstract class ViewLockedRunnable implements Runnable
{
  private SessionContext sessionContext;
  
  public ViewLockedRunnable(SessionContext sessionContext)
  {
    this.sessionContext = sessionContext;
  }

  @Override
  public void run()
  {
    sessionContext.lockAndExecute(new Runnable()
    {
      @Override
      public void run()
      {
        execute();
      }
    });
    sessionContext.render();
  }
  
  public abstract void execute();

}
