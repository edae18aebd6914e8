package com.renretec.web;

import java.util.EventListener;

/**
 * Callbacks fired by WebDesktop on session creation, login attempts and logout.
 */
public interface SessionListener extends EventListener
{
  /**
   * This method is called when some Session is created.
   * 
   * @param se
   *      The SessionEvent instance describing created session
   */
  public void sessionCreated(SessionEvent se);

  /**
   * This method is called when authentication (login) is being performed.
   * 
   * @param event
   *      The SessionEvent instance describing the session being authenticated
   */
  public void authenticationRequested(SessionEvent event);

  /**
   * This method is called when some Session is being destroyed, i.e. user has
   * logged out or user's session timed out.
   * 
   * @param se
   *      The SessionEvent instance describing the session being destroyed
   */
  public void userLogout(SessionEvent se);

}
