/*
 * On construction binds itself to the HTTP session's SessionContext, adds the session to a push
 * group keyed by getGroupID, obtains a portable renderer and registers two listeners on the
 * default JSF lifecycle. ViewLocker holds the session's view update lock across RENDER_RESPONSE,
 * and both render methods take the same lock, so pushed renders and request rendering do not
 * overlap. PhaseLogger logs the duration of every phase. shutdown, run at @PreDestroy, removes the
 * listeners and the group membership again.
 */
package com.renretec.web;

import com.icesoft.faces.async.render.SessionRenderer;
import com.renretec.web.controller.ContextMenuBean;
import com.renretec.web.controller.PopupMenuBean;

import java.io.Serializable;

import javax.annotation.PreDestroy;
import javax.faces.FactoryFinder;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.faces.lifecycle.LifecycleFactory;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.icefaces.application.PortableRenderer;
import org.icefaces.application.PushRenderer;

public class SessionInitializerBean implements Serializable
{
  private Lifecycle lifecycle;
  
  private ViewLocker viewLocker;
  
  private ContextMenuBean contextMenuBean;
  
  private PopupMenuBean popupMenuBean;
  
  private SessionContext sessionContext;
  
  private PortableRenderer portableRenderer;
  
  private PhaseListener phaseLogger;
  
  public SessionInitializerBean()
  {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    LifecycleFactory factory = (LifecycleFactory) FactoryFinder.getFactory("javax.faces.lifecycle.LifecycleFactory");
    lifecycle = factory.getLifecycle(LifecycleFactory.DEFAULT_LIFECYCLE);
    // false means no session is created here; the existing session's SessionContext is looked up
    // next.
    HttpSession httpSession = (HttpSession) facesContext.getExternalContext().getSession(false);
    
    sessionContext = SessionContext.getSessionContext(httpSession);
    // Registers this bean on the session context.
    sessionContext.setSessionInitializerBean(this);
    
    // The same group id is used later by render and shutdown, so all three must agree.
    SessionRenderer.addCurrentSession(getGroupID());
    portableRenderer = PushRenderer.getPortableRenderer();
    
    viewLocker = new ViewLocker();
    // Added to the lifecycle taken from the factory; they stay there until shutdown removes them.
    lifecycle.addPhaseListener(viewLocker);
    
    phaseLogger = new PhaseLogger();
    lifecycle.addPhaseListener(phaseLogger);

    Logger.getLogger("ag.web").info("> New request scoped SessionInitializerBean created");
  }
  
  public String getString()
  {
    return null;
  }
  
  public Lifecycle getLifecycle()
  {
    return lifecycle;
  }
  
  public void render()
  {
    // Without a renderer no push is made and the lock is not taken.
    if (portableRenderer == null)
      return;
    
    sessionContext.getViewUpdateLock().lock();
    try
    {
      portableRenderer.render(getGroupID());
      Logger.getLogger("ag.web").debug("-- General rendering tool executed for groupId: " + getGroupID());
    }
    finally
    {
      // The unlock is in a finally block, so an exception from render does not leave the lock held.
      sessionContext.getViewUpdateLock().unlock();
    }
  }
  
  /**
   * Pushes a render to the views of the given push group, under the view lock like render().
   */
  public void render(String groupId)
  {
    if (portableRenderer == null || groupId == null)
      return;
    
    sessionContext.getViewUpdateLock().lock();
    try
    {
      portableRenderer.render(groupId);
    }
    finally
    {
      sessionContext.getViewUpdateLock().unlock();
    }
  }
  
  /**
   * The push group whose views show this session's system tree: the session's own group, since
   * the tree lives in the session's desktop page.
   */
  public String getSystemTreeGroup()
  {
    return getGroupID();
  }
  
  public class ViewLocker implements PhaseListener
  {
    @Override
    public void afterPhase(PhaseEvent event)
    {
      // Runs before the unlock, so alert handling happens while the view lock is still held.
      sessionContext.provideAlertHandling();
      
      Logger.getLogger("ag.web").debug("Releasing view lock for: " + getPhaseEventDescription(event));
      sessionContext.getViewUpdateLock().unlock();
    }

    @Override
    public void beforePhase(PhaseEvent event)
    {
      // Paired with the unlock in afterPhase; the lock is held for the whole render response
      // phase.
      sessionContext.getViewUpdateLock().lock();
      Logger.getLogger("ag.web").debug("Acquiring view lock for: " + getPhaseEventDescription(event));
    }

    @Override
    public PhaseId getPhaseId()
    {
      //This is the last phase during request processing
      return PhaseId.RENDER_RESPONSE;
    }
  }
  
  public class PhaseLogger implements PhaseListener
  {
    /**
     * One field reused for every phase: beforePhase at 1000 ms and afterPhase at 1035 ms logs "35
     * millis".
     */
    private long phaseStarted;
    
    @Override
    public void afterPhase(PhaseEvent event)
    {      
      Logger.getLogger("ag.web").debug("afterPhase event: " + getPhaseEventDescription(event) + ", phase time: " + (System.currentTimeMillis() - phaseStarted) + " millis");
    }

    @Override
    public void beforePhase(PhaseEvent event)
    {
      phaseStarted = System.currentTimeMillis();
      Logger.getLogger("ag.web").debug("beforePhase event: " + getPhaseEventDescription(event));
    }

    @Override
    public PhaseId getPhaseId()
    {
      return PhaseId.ANY_PHASE;
    }
  }
  
  public static String getPhaseEventDescription(PhaseEvent event)
  {
    // Uses the FacesContext's current phase id rather than the event's.
    return event.getFacesContext().getCurrentPhaseId().toString();
  }
  
  public ContextMenuBean getContextMenuBean()
  {
    return contextMenuBean;
  }
  
  public void setContextMenuBean(ContextMenuBean contextMenuBean)
  {
    this.contextMenuBean = contextMenuBean;
  }
  
  public PopupMenuBean getPopupMenuBean()
  {
    return popupMenuBean;
  }
  
  public void setPopupMenuBean(PopupMenuBean popupMenuBean)
  {
    this.popupMenuBean = popupMenuBean;
  }
  
  public String getGroupID()
  {
    // Decimal string of the SessionContext hash code, e.g. 305419896 becomes "305419896".
    return Integer.toString(sessionContext.hashCode());
  }
  
  @PreDestroy
  public void shutdown()
  {
    // Without these removals the listeners and the group membership would stay registered after
    // the bean is destroyed.
    lifecycle.removePhaseListener(viewLocker);
    lifecycle.removePhaseListener(phaseLogger);
    SessionRenderer.removeCurrentSession(getGroupID());
  }

}
