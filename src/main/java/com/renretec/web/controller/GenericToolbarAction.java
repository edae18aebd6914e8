/*
 * Base Action whose description, icon, title and enabled flag are plain settable fields, with
 * enabled true by default. actionPerformed and processJSFEvent do nothing, isImmediate is false
 * and there is no final effect. The menu actions in FrameModel subclass it anonymously, set their
 * fields in an instance initializer and override actionPerformed.
 */
package com.renretec.web.controller;

import com.icesoft.faces.context.effects.Effect;
import com.renretec.web.model.Action;
import com.renretec.web.model.WebActionEvent;

import javax.faces.event.ActionEvent;

public class GenericToolbarAction implements Action
{
  private String description;
  private String icon;
  private String title;
  /**
   * Starts true, so an action is usable unless it is explicitly disabled.
   */
  private boolean enabled = true;

  @Override
  public void actionPerformed(WebActionEvent e)
  {
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public String getIcon()
  {
    return icon;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public String getTitle()
  {
    return title;
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  @Override
  public void processJSFEvent(ActionEvent e)
  {
  }

  @Override
  public Effect getFinalEffect()
  {
    return null;
  }  
}
