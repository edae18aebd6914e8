/*
 * Keeps one shared registry of SessionContext objects and one list of SessionListener callbacks,
 * and routes calls keyed by an HTTP session ID to the matching session. addSession and
 * removeSession change the set under its own lock, then fire created or logout events.
 * fireAuthenticationRequested logs the session's user in before notifying listeners. Every
 * ID-based method finds its session through getSession, which scans a copy of the set. The
 * controller, executor and thread-group lookups throw IllegalArgumentException when no session
 * matches, while the widget table and template methods return null or do nothing.
 */
package com.renretec.web;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.linkserver.web.Desktop;
import com.renretec.linkserver.web.SessionContextManager;
import com.renretec.linkserver.web.WebDesktopManager;
import com.renretec.linkserver.web.WebReferredActionExecutor;
import com.renretec.web.controller.Dashboard;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.controller.InternalFrame;
import com.renretec.web.controller.WebWidget;
import com.renretec.web.model.Renderable;
import com.renretec.web.resource.FilePatternMask;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.security.SecurityPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Process-wide singleton that tracks live sessions and fires session events to copy-on-write
 * listeners. As the WebDesktopManager of the web application it gives the per-session resources,
 * looked up by HTTP session ID.
 */
public class WebDesktop implements WebDesktopManager
{
  public static final String WEB_DESKTOP = "webDesktop";
  
  /**
   * Created eagerly when the class loads, so getWebDesktop never returns null and needs no locking
   * of its own.
   */
  private static WebDesktop webDesktop = new WebDesktop();

  public static final String INDEX_PAGE = "index";
  public static final String LOGOUT_PAGE = "logout";

  /**
   * Holds SessionListener elements. A published Vector is never changed after that; add and remove
   * replace it with a new one.
   */
  private transient Vector sessionListeners = new Vector();

  private SecurityPolicy securityPolicy;

  /**
   * Insertion-ordered, so getSession and stopSessions visit sessions oldest first. Equality of
   * SessionContext decides duplicates, and adds and removes synchronize on this set itself.
   */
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
    // Null is rejected before the set is touched, so the set never holds null and getSession can
    // call methods on every element.
    if (sc == null) throw new NullPointerException();
    synchronized (sessions) { sessions.add(sc); }
    // The event fires outside the set lock, so slow listeners do not keep other threads out of the
    // set.
    fireSessionCreated(new SessionEvent(sc));
  }

  /**
   * Logout listeners run before the context is stopped, so they can still use it.
   */
  public void removeSession(SessionContext sc)
  {
    if (sc == null) throw new NullPointerException();
    synchronized (sessions) { sessions.remove(sc); }
    fireUserLogout(new SessionEvent(sc));
    sc.stop();
  }

  public synchronized void addSessionListener(SessionListener l)
  {
    // Copy-on-write: the fire methods iterate a snapshot without locking, and duplicate listeners
    // are ignored.
    Vector v = sessionListeners == null ? new Vector(2) : (Vector) sessionListeners.clone();
    // Vector.contains compares with equals, so an equal listener counts as already registered and
    // the list is left as it was.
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
      // The field is read once into a local, so an add or remove during the loop does not affect
      // this round; count is fixed to that snapshot's size.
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
    // Login runs on the caller's thread before any listener is called. Listeners get the same
    // event whether login succeeded or not, and they can read the outcome from the session, such
    // as the login-failed flag set after a ContextException.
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
    // The flag is cleared before any listener runs, so every listener already sees the session as
    // logged out.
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
    // A live read-only view, not a copy, so later adds and removes show through it.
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
    // Null is refused here, so getSecurityPolicy never returns null once construction is done.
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

  /**
   * The live session with the given HTTP session ID, or null.
   */
  public SessionContext getSession(String sessionId)
  {
    if (sessionId == null)
      return null;
    
    LinkedList<SessionContext> snapshot;
    // The copy is taken under the set lock and scanned outside it, so getHttpSession calls do not
    // hold the lock. The first session whose HTTP session ID equals the argument is returned.
    synchronized (sessions) { snapshot = new LinkedList<SessionContext>(sessions); }
    for (SessionContext sc : snapshot)
    {
      if (sessionId.equals(sc.getHttpSession().getId()))
        return sc;
    }
    return null;
  }
  
  private SessionContext getExistingSession(String sessionId)
  {
    // Turns a missing session into an IllegalArgumentException that names the ID, for the lookups
    // that must return a non-null object.
    SessionContext sc = getSession(sessionId);
    if (sc == null)
      throw new IllegalArgumentException("No web desktop session with ID " + sessionId);
    return sc;
  }
  
  @Override
  public SessionContextManager getClientControllerBySessionId(String sessionId)
  {
    return getExistingSession(sessionId);
  }
  
  @Override
  public ReferredActionExecutor createReferredActionExecutor(String sessionId)
  {
    return new WebReferredActionExecutor(getExistingSession(sessionId));
  }
  
  /**
   * Closes the frames of the session's dashboards that show the named widget.
   */
  @Override
  public void closeWidgetContainer(String sessionId, final String containerName)
  {
    final SessionContext sc = getSession(sessionId);
    // An unknown session, or one with no frame model yet, has nothing to close, and no render is
    // pushed.
    if (sc == null || sc.getFrameModel() == null)
      return;
    
    sc.lockAndExecute(new Runnable()
    {
      @Override
      public void run()
      {
        FrameModel fm = sc.getFrameModel();
        // Each level iterates a LinkedList copy, so removeTable can change the live dashboard,
        // frame, table and tab lists without breaking these loops.
        for (Dashboard dashboard : new LinkedList<Dashboard>(fm.getDashboardsModel().getDirectTabs()))
        {
          for (InternalFrame frame : new LinkedList<InternalFrame>(dashboard.getFrames()))
          {
            for (InternalFrame.TableIndex tableIndex : new LinkedList<InternalFrame.TableIndex>(frame.getTables()))
            {
              for (Renderable r : new LinkedList<Renderable>(tableIndex.getTabs().getChildren()))
              {
                // With containerName "w1", every WebWidget whose getWidget() equals "w1" is
                // removed from its table index in its frame. A null name matches nothing.
                if (r instanceof WebWidget && containerName != null && containerName.equals(((WebWidget) r).getWidget()))
                  frame.removeTable(tableIndex.getIndex(), r);
              }
            }
          }
        }
      }
    });
    // One render is pushed after the locked block, even when no frame matched.
    sc.render();
  }
  
  @Override
  public ThreadPoolExecutor getWebActionExecutor(String sessionId)
  {
    return getExistingSession(sessionId).getWebActionExecutor();
  }
  
  @Override
  public ThreadPoolExecutor getWidgetActionExecutor(String sessionId)
  {
    return getExistingSession(sessionId).getWidgetActionExecutor();
  }
  
  @Override
  public ThreadGroup getThreadGroup(String sessionId)
  {
    return getExistingSession(sessionId).getThreadGroup();
  }
  
  @Override
  public DataTable getWidgetInputDataTable(String sessionId, String containerName)
  {
    SessionContext sc = getSession(sessionId);
    // A null ID, an unknown session or a null name all give null here rather than an exception,
    // unlike the executor lookups.
    return sc != null && containerName != null ? sc.getWidgetInputDataTables().get(containerName) : null;
  }
  
  @Override
  public void removeWidgetInputDataTable(String sessionId, String containerName)
  {
    SessionContext sc = getSession(sessionId);
    if (sc != null && containerName != null)
      sc.getWidgetInputDataTables().remove(containerName);
  }
  
  @Override
  public DataTable getWidgetSettingsDataTable(String sessionId, String containerName)
  {
    SessionContext sc = getSession(sessionId);
    return sc != null && containerName != null ? sc.getWidgetSettingsDataTables().get(containerName) : null;
  }
  
  @Override
  public void removeWidgetSettingsDataTable(String sessionId, String containerName)
  {
    SessionContext sc = getSession(sessionId);
    if (sc != null && containerName != null)
      sc.getWidgetSettingsDataTables().remove(containerName);
  }
  
  @Override
  public Object getDefaultWidgetTemplate(String sessionId, String linkContext)
  {
    SessionContext sc = getSession(sessionId);
    return sc != null && linkContext != null ? sc.getDefaultWidgetTemplates().get(linkContext) : null;
  }
  
  @Override
  public void removeDefaultWidgetTemplate(String sessionId, String linkContext)
  {
    SessionContext sc = getSession(sessionId);
    if (sc != null && linkContext != null)
      sc.getDefaultWidgetTemplates().remove(linkContext);
  }
}
