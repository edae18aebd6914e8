/*
 * Base for renderable view objects: holds the session context they belong to, an optional toolbar,
 * help text and id, tab tooltip and preferred size, and notifies registered listeners when the
 * object is closed. getFacelet returns the FACELET field, which a subclass can set, and
 * getResourceManager falls back to the default manager when the session has no style manager.
 */
package com.renretec.web.model;

import com.renretec.web.SessionContext;
import com.renretec.web.resource.ResourceManager;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractRenderable implements Renderable
{
   /**
    * Set once by the constructor and never null; it is public, so code can also read it directly.
    */
   public SessionContext sessionContext;
   /**
    * The view of a subclass that does not override getFacelet; set in its constructor.
    */
   protected String FACELET;
   private String help;
   
   private Toolbar toolbar;
   private String helpId;
   private String tabTooltip;
   private Integer width;
   private Integer height;
   
   /**
    * Listeners registered for close; close notifies them in registration order and then drops them
    * all.
    */
   private List<RenderableClosedListener> closeListeners = new LinkedList<RenderableClosedListener>();
   
   public AbstractRenderable(SessionContext sessionContext)
   {
      // Rejects a null context up front, so getResourceManager and subclasses can use it without
      // checks.
      if (sessionContext == null) throw new NullPointerException();
      this.sessionContext = sessionContext;
   }

   public SessionContext getSessionContext()
   {
      return sessionContext;
   }
   
   public ResourceManager getResourceManager()
   {
      // The session's style manager wins; only when it returns null is the shared default manager
      // used.
      ResourceManager rm = sessionContext.getStyleManager();
      if (rm != null) return rm;
      return ResourceManager.getDefaultResourceManager();
   }

   public Toolbar getToolbar()
   {
      return toolbar;
   }

   public void setToolbar(Toolbar toolbar)
   {
      this.toolbar = toolbar;
   }

   public String getHelp()
   {
      return help;
   }

   public String getHelpId()
   {
      return helpId;
   }

   public void setHelpId(String helpId)
   {
      this.helpId = helpId;
   }
   
   public void setHelp(String help)
   {
      this.help = help;
   }

   /**
    * Returns the instance field; a subclass that declares its own static FACELET, as Button does,
    * must also override this method for its value to be used.
    */
   public String getFacelet()
   {
      return FACELET;
   }

   /**
    * Preferred size in pixels, null when the view decides.
    */
   public Integer getWidth()
   {
      return width;
   }

   public void setWidth(Integer width)
   {
      this.width = width;
   }

   public Integer getHeight()
   {
      return height;
   }

   public void setHeight(Integer height)
   {
      this.height = height;
   }

   /**
    * Returns controller for every instance unless a subclass overrides it.
    */
   public String getParamName()
   {
      return "controller";
   }

   public String getTabTooltip()
   {
      return tabTooltip;
   }

   public void setTabTooltip(String tabTooltip)
   {
      this.tabTooltip = tabTooltip;
   }
   
   public void close()
   {
      // Listeners must not add or remove close listeners while being notified, since changing the
      // LinkedList during this loop throws ConcurrentModificationException.
      for (RenderableClosedListener listener : closeListeners)
         listener.renderableClosed();
      
      // Clearing after notifying means a second close call notifies no one unless listeners were
      // added again.
      closeListeners.clear();
   }

   public void addCloseListener(RenderableClosedListener listener)
   {
      closeListeners.add(listener);
   }

   public void removeCloseListener(RenderableClosedListener listener)
   {
      closeListeners.remove(listener);
   }

}
