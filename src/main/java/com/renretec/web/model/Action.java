/*
 * Interface for a user action with display text, an icon, enabled and immediate flags, handlers
 * for both a JSF ActionEvent and a WebActionEvent, and an optional final effect that Button uses
 * in place of its default pulse.
 */
package com.renretec.web.model;

import com.icesoft.faces.context.effects.Effect;

import javax.faces.event.ActionEvent;

public interface Action
{
   String getTitle();
   String getDescription();
   String getIcon();
 
   boolean isEnabled();
   boolean isImmediate();

   void actionPerformed(WebActionEvent e);
   void processJSFEvent(ActionEvent e);
   Effect getFinalEffect();
}
