/*
 * Presents a server-side action definition as a web menu action. It is built either from one
 * context plus one definition, both required, or from a set of context-action holders, which
 * leaves context null and takes the definition from the first holder. actionPerformed hands the
 * context, the holder set, the definition and the parameter table to ActionHelper.executeAction.
 * Title, description, icon and enabled state are plain values set by whoever builds the proxy, and
 * enabled starts false until setEnabled is called.
 */
package com.renretec.linkserver.web;

import com.icesoft.faces.context.effects.Effect;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.EntityGroupMember;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.linkserver.web.executor.ContextActionHolder;
import com.renretec.web.model.Action;
import com.renretec.web.model.WebActionEvent;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.faces.event.ActionEvent;

public class WebActionProxy implements Action, EntityGroupMember
{

  private ActionDefinition actionDefinition;

  /**
   * Null when the proxy is built from a set of holders.
   */
  private ServerContext context;

  private String title;

  private String description;

  private String icon;

  private boolean enabled;

  private DataTable parameters;

  private boolean defaultAction;

  /**
   * Set from the definition only by the first constructor and not updated by setActionDefinition,
   * whereas getName always reads the current definition.
   */
  private String actionName;

  private Set<ContextActionHolder> contextActions;

  public WebActionProxy(ServerContext context, ActionDefinition actionDefinition, String title, String icon)
  {
    // A missing context or definition fails at construction instead of when the action runs.
    if (context == null)
      throw new NullPointerException();

    if (actionDefinition == null)
      throw new NullPointerException();

    this.context = context;
    this.actionDefinition = actionDefinition;
    this.setTitle(title);
    this.setIcon(icon);
    this.setActionName(actionDefinition.getName());
  }

  public ServerContext getContext()
  {
    return context;
  }

  public void setContext(ServerContext context)
  {
    this.context = context;
  }

  public WebActionProxy(Set<ContextActionHolder> contextActions, String title, String icon)
  {
    this.contextActions = contextActions;
    this.setTitle(title);
    this.setIcon(icon);
    // Takes the first holder in iteration order; an empty set makes iterator().next() throw
    // NoSuchElementException, and actionName stays null in this mode.
    ContextActionHolder next = contextActions.iterator().next();
    this.actionDefinition = next.getActionDefinition();
  }

  @Override
  public boolean isImmediate()
  {
    // Always false, unlike the built-in menu actions in VariableRecordStyleSupport.
    return false;
  }

  public DataTable getParameters()
  {
    return parameters;
  }

  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    // Passes both the holder set and the single context, either of which may be null depending on
    // the constructor used.
    ActionHelper.executeAction(e.getSessionContext(), contextActions, context, actionDefinition, parameters);
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setIcon(String icon)
  {
    this.icon = icon;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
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
  public String getTitle()
  {
    return title;
  }

  @Override
  public boolean isEnabled()
  {
    return enabled;
  }

  public ActionDefinition getActionDefinition()
  {
    return actionDefinition;
  }

  public void setActionDefinition(ActionDefinition actionDefinition)
  {
    this.actionDefinition = actionDefinition;
  }

  /**
   * JSF action events are ignored; the action runs only through actionPerformed.
   */
  @Override
  public void processJSFEvent(ActionEvent e)
  {
  }

  public boolean isDefaultAction()
  {
    return defaultAction;
  }

  public void setDefaultAction(boolean defaultAction)
  {
    this.defaultAction = defaultAction;
  }

  public String getActionName()
  {
    return actionName;
  }

  public void setActionName(String actionName)
  {
    this.actionName = actionName;
  }

  @Override
  public String getName()
  {
    return actionDefinition.getName();
  }

  public String getGroup()
  {
    // Throws NullPointerException if the definition was cleared through setActionDefinition(null).
    return actionDefinition.getGroup();
  }

  public String getIconId()
  {
    return getIcon();
  }

  @Override
  public Effect getFinalEffect()
  {
    return null;
  }

  public Set<ContextActionHolder> getContextActions()
  {
    return contextActions;
  }

  /**
   * The setter requires an insertion-ordered LinkedHashSet, while the constructor accepts any Set.
   */
  public void setContextActions(LinkedHashSet<ContextActionHolder> contextActions)
  {
    this.contextActions = contextActions;
  }

}
