package com.renretec.web;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.web.Desktop;
import com.renretec.web.resource.FilePatternMask;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.security.SecurityPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton that tracks live sessions and fires session events to copy-on-write
 * listeners.
 */
public class WebDesktop
{
  public static final String WEB_DESKTOP = "webDesktop";
  
  private static WebDesktop webDesktop = new WebDesktop();

  public static final String INDEX_PAGE = "index";
  public static final String LOGOUT_PAGE = "logout";

  private transient Vector sessionListeners = new Vector();

  private SecurityPolicy securityPolicy;

  private transient LinkedHashSet<SessionContext> sessions = new LinkedHashSet();

  private ResourceManager resourceManager;
  


  protected WebDesktop()
  {
    this.securityPolicy = new SecurityPolicy();
    resourceManager = ResourceManager.DEFAULT_RESOURCE_MANAGER;
    
    getSecurityPolicy().getPageAccess().addPublicResource(new FilePatternMask("/style/img/*"));
  }

  public static WebDesktop getWebDesktop()
  {
    return webDesktop;
  }

  public void addSession(SessionContext sc)
  {
    if (sc == null) throw new NullPointerException();
    sessions.add(sc);
    fireSessionCreated(new SessionEvent(sc));
  }

  /**
   * Logout listeners run before the context is stopped, so they can still use it.
   */
  public void removeSession(SessionContext sc)
  {
    if (sc == null) throw new NullPointerException();
    sessions.remove(sc);
    fireUserLogout(new SessionEvent(sc));
    sc.stop();
  }

  public synchronized void addSessionListener(SessionListener l)
  {
    // Copy-on-write: the fire methods iterate a snapshot without locking, and duplicate listeners
    // are ignored.
    Vector v = sessionListeners == null ? new Vector(2) : (Vector) sessionListeners.clone();
    if (!v.contains(l))
    {
      v.addElement(l);
      sessionListeners = v;
    }
  }

  public synchronized void removeSessionListener(SessionListener l)
  {
    if (sessionListeners != null && sessionListeners.contains(l))
    {
      Vector v = (Vector) sessionListeners.clone();
      v.removeElement(l);
      sessionListeners = v;
    }
  }

  protected void fireSessionCreated(SessionEvent event)
  {
    if (null != sessionListeners)
    {
      Vector listeners = sessionListeners;
      int count = listeners.size();

      SessionContext sc = event.getSource();
      // Title is set before listeners run, and only when a listener list exists.
      sc.setWindowTitle(Desktop.WEB_DESKTOP_APP_TITLE);

      for (int i = 0; i < count; i++)
        ((SessionListener) listeners.elementAt(i)).sessionCreated(event);
    }
  }

  protected void fireAuthenticationRequested(SessionEvent event)
  {
    SessionContext sc = event.getSource();
    String username = sc.getUsername();

    // No username means no login attempt and no listener calls.
    if (null == username) return;

    try
    {
      sc.login();
    } catch (ContextException ex)
    {
      // Only a ContextException marks the login as failed; other exceptions are logged, and in
      // both cases listeners are still notified.
      sc.setLoginFailed(true);
    } catch (Exception ex)
    {
      Logger.getLogger("ag.web").info("Not authenticated: " + username, ex);
    }

    if (null != sessionListeners)
    {
      Vector listeners = sessionListeners;
      int count = listeners.size();

      for (int i = 0; i < count; i++)
        ((SessionListener) listeners.elementAt(i)).authenticationRequested(event);
    }
  }

  protected void fireUserLogout(SessionEvent event)
  {
    event.getSource().setAuthenticated(false);

    if (null != sessionListeners)
    {
      Vector listeners = sessionListeners;
      int count = listeners.size();

      for (int i = 0; i < count; i++)
        ((SessionListener) listeners.elementAt(i)).userLogout(event);
    }
  }

  public Set<SessionContext> getSessions()
  {
    return Collections.unmodifiableSet(sessions);
  }

  public SecurityPolicy getSecurityPolicy()
  {
    return securityPolicy;
  }

  public ResourceManager getResourceManager()
  {
    return resourceManager;
  }

  public Collection<SessionListener> getSessionListeners()
  {
    // Read-only view of the current list; later add or remove calls replace the list, so this view
    // can go stale.
    return Collections.unmodifiableCollection(sessionListeners);
  }

  public void setSecurityPolicy(SecurityPolicy securityPolicy)
  {
    if (securityPolicy == null) throw new NullPointerException();
    this.securityPolicy = securityPolicy;
  }

  public void setResourceManager(ResourceManager resourceManager)
  {
    this.resourceManager = resourceManager;
  }

  /**
   * Stops the contexts but leaves them in the session set.
   */
  public void stopSessions()
  {
    for (SessionContext sc : getSessions())
      sc.stop();
  }
}
