/*
 * Ties container session lifecycle to the WebDesktop stored in the servlet context. Creation
 * builds a SessionContext for the new session and registers it; destruction logs that context out
 * and unregisters it.
 */
package com.renretec.web;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class ContainerSessionListener implements HttpSessionListener
{

  // ------------------------------------------------------------------------
  // HttpSessionListener interface
  // ------------------------------------------------------------------------

  public void sessionCreated(HttpSessionEvent se)
  {
    HttpSession httpSession = se.getSession();
    WebDesktop webDesktop = this.getWebDesktop(httpSession);
    SessionContext sessionContext = SessionContext.create(httpSession, webDesktop);
    webDesktop.addSession(sessionContext);
  }

  public void sessionDestroyed(HttpSessionEvent se)
  {
    HttpSession httpSession = se.getSession();

    // Sessions without a "sessionContext" attribute are skipped, so nothing is logged out or
    // removed for them.
    if (httpSession.getAttribute("sessionContext") != null)
    {
      SessionContext sessionContext = SessionContext.getSessionContext(httpSession);
      sessionContext.logout();
      WebDesktop webDesktop = this.getWebDesktop(httpSession);
      webDesktop.removeSession(sessionContext);
    }
  }

  /**
   * Both callbacks depend on this; a context without the attribute makes them throw
   * IllegalStateException.
   */
  private WebDesktop getWebDesktop(HttpSession httpSession) throws IllegalStateException
  {
    ServletContext servletContext = httpSession.getServletContext();
    WebDesktop webDesktop = (WebDesktop) servletContext.getAttribute(WebDesktop.WEB_DESKTOP);

    if (webDesktop == null)
    {
      throw new IllegalStateException("No WebDesktop instance is associated with a current application");
    }
    return webDesktop;
  }

}
