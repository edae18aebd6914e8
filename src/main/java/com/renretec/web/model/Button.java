/*
 * Renderable button that takes title, description and icon from its Action, showing empty strings
 * when none is set, and uses button-facelet.xhtml as its view. On a JSF action it forwards the JSF
 * event to the action, picks the effect to show, then runs the action with a WebActionEvent for
 * the current session.
 */
package com.renretec.web.model;

import com.icesoft.faces.context.effects.Effect;
import com.icesoft.faces.context.effects.Pulsate;
import com.renretec.web.SessionContext;

import javax.faces.event.ActionEvent;

public class Button extends AbstractRenderable
{
   /**
    * Hides the inherited FACELET field; getFacelet is overridden below so this value is the one
    * returned.
    */
   public static final String FACELET = "button-facelet.xhtml";

   private Action action;
   private Effect effect;
   
   public Button(SessionContext sessionContext)
   {
      super(sessionContext);
   }
   
   public Button(SessionContext sessionContext, Action action)
   {
      super(sessionContext);
      setAction(action);
   }

   public String getTitle()
   {
      return action == null ? "" : action.getTitle();
   }
   
   public String getDescription()
   {
      return action == null ? "" : action.getDescription();
   }
    
   public String getFacelet()
   {
      return FACELET;
   }

   public String getIcon()
   {
      return action == null ? "" : action.getIcon();
   }

   public Action getAction()
   {
      return action;
   }
   
   public Effect getEffect()
   {
      return effect;
   }

   public void setAction(Action action)
   {
      this.action = action;
   }

   public void setEffect(Effect effect)
   {
      this.effect = effect;
   }

   public void actionPerformed(ActionEvent e)
   {
      processJSFevent(e);
      
      // Comes from the static SessionContext.getSessionContext lookup rather than from the
      // sessionContext field set at construction.
      SessionContext sc = SessionContext.getSessionContext();
      
      // With no action set, the default effect is used, and the helper methods do nothing.
      if (action == null || action.getFinalEffect() == null) 
      {
         // The fallback is a fresh Pulsate with duration 0.75 made on each click; the action's own
         // final effect replaces it whenever getFinalEffect returns non-null.
         Pulsate pulsate = new Pulsate();
         pulsate.setDuration(0.75F);
         effect = pulsate;      
      } else effect = action.getFinalEffect();      

      // The JSF event has already reached the action before this WebActionEvent does.
      actionPerformed(new WebActionEvent(sc));
   }
   
   private void processJSFevent(ActionEvent e)
   {
      if (action != null)
         action.processJSFEvent(e);
   }
   
   private void actionPerformed(WebActionEvent e)
   {
      if (action != null)
         action.actionPerformed(e);
   }
   
   

}
