/*
 * Static request handlers for a web session, each finding the SessionContext stored for the
 * request. checkBrowser records the client's OS, browser, version and window size from request
 * parameters. login and logout drive the session's authentication, and autoregister sets up the
 * session environment, then shows the self-registration UI or falls back to login. Redirects to
 * the desktop page are sent only while the response is uncommitted.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.AutoregisterUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.integration.UserAgentInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class SessionController {

  /**
   * An URL of the main GUI page.
   */
  public static final String DESKTOP_JSF = "desktop.jsf";

  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";

  /**
   * Stores client browser information passed in request parameters into the session's user agent info.
   */
  public static void checkBrowser(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    // Throws IllegalStateException when the session holds no SessionContext, before any parameter
    // is read.
    SessionContext sessionContext = SessionContext.getSessionContext(request);

    if (sessionContext == null) {
      throw new IllegalStateException("SessionContext not found in HttpSession");
    }

    setupVersions(request, sessionContext);

    UserAgentInfo agent = sessionContext.getUserAgentInfo();

    boolean ie = "Explorer".equals(agent.getBrowser()) && agent.getBrowserVersion() >= 6f;
    boolean ff = "Firefox".equals(agent.getBrowser()) && agent.getBrowserVersion() >= 1.7;
    boolean gc = "Chrome".equals(agent.getBrowser()) && agent.getBrowserVersion() >= 2f;
  }

  private static void setupVersions(HttpServletRequest request, SessionContext sessionContext) {
    String osv = request.getParameter("OS");
    String bro = request.getParameter("browser");
    String verJS = request.getParameter("version");
    String clientWidth = request.getParameter("clientWidth");
    String clientHeight = request.getParameter("clientHeight");

    // A missing or non-numeric version makes parseFloat throw, which is swallowed so the stored
    // version stays unchanged; clientWidth and clientHeight have no such guard and throw
    // NumberFormatException out of this method.
    Float version = null;
    try {
      version = Float.parseFloat(verJS);
    } catch (Exception ex) {
    }

    // Each value is stored only when its parameter is present, so earlier values survive a request
    // that omits it.
    if (osv != null) {
      sessionContext.getUserAgentInfo().setOperatingSystem(osv);
    }

    if (bro != null) {
      sessionContext.getUserAgentInfo().setBrowser(bro);
    }

    if (version != null) {
      sessionContext.getUserAgentInfo().setBrowserVersion(version);
    }

    if (clientWidth != null) {
      sessionContext.getUserAgentInfo().setClientWidth(Integer.parseInt(clientWidth));
    }

    if (clientHeight != null) {
      sessionContext.getUserAgentInfo().setClientHeight(Integer.parseInt(clientHeight));
    }
  }

  public static void autoregister(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, ContextException, IllegalArgumentException {
    SessionContext sessionContext = SessionContext.getSessionContext(request);

    // The environment is set before the self-registration check, so the login fallback also runs
    // with it in place.
    sessionContext.setupSessionEnv((AbstractCallerController) Server.getCallerController());

    if(!isAutoregisterEnabled()){
      login(request, response);
      return;
    }

    sessionContext.setMainRenderable(new AutoregisterUIProducer(sessionContext).execute());
    redirectToPage(response, DESKTOP_JSF);
  }

  public static void redirectToPage(HttpServletResponse response, String page) throws IOException {
    // The servlet API's sendRedirect throws IllegalStateException on a committed response, so that
    // case is only logged.
    if(!response.isCommitted()){
      response.sendRedirect(page);
    }else{
      Logger.getLogger("ag.web").error("Can not redirect to page: " + page);
    }
  }

  public static void login(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    String username = request.getParameter(USERNAME);
    String password = request.getParameter(PASSWORD);
    final SessionContext sessionContext = SessionContext.getSessionContext(request);
    // Clearing the flag first lets the check after login reflect only this attempt.
    sessionContext.setLoginFailed(false);
    
    if(sessionContext.isAuthenticated()){
      redirectToPage(response, DESKTOP_JSF);
    }

    sessionContext.login(username, password);
    if (sessionContext.isLoginFailed()) {
      return;
    }

    if (sessionContext.isAuthenticated()) {
      redirectToPage(response, DESKTOP_JSF);
    }
  }

  public static boolean logout(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    SessionContext sessionContext = SessionContext.getSessionContext(request);

    if (sessionContext != null) {
      sessionContext.logout();

      // The HTTP session is invalidated only when logout left the user unauthenticated; the method
      // returns true then or when there was no SessionContext.
      if (!sessionContext.isAuthenticated()) {
        sessionContext.getHttpSession().invalidate();
      }
    }

    return sessionContext == null || !sessionContext.isAuthenticated();
  }

  public static boolean isAutoregisterEnabled(){
    return Server.getConfig().isUsersSelfRegistration();
  }


}
