/*
 * Tracks one caller's running actions in a map from random identifiers to their context and
 * action. initAction creates and registers an action. service feeds it responses and drops the
 * entry once the action returns null or reports it has finished. destroyAction and destroyAll
 * remove entries and then destroy the actions. All map access is synchronized on the map itself,
 * while calls into actions happen outside that lock.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the running actions of one caller. An action is registered when it is started and
 * forgotten when it has ended (or was destroyed); stepping an unknown action gives null.
 */
public class ActionManager
{
  private final ActionDirectory actionDirectory;
  
  /**
   * Insertion order is kept, so destroyAll destroys actions in the order they were registered.
   */
  private final Map<ActionIdentifier, Registration> actions = new LinkedHashMap<ActionIdentifier, Registration>();
  
  public ActionManager(ActionDirectory actionDirectory)
  {
    this.actionDirectory = actionDirectory;
  }
  
  public ActionDirectory getActionDirectory()
  {
    return actionDirectory;
  }
  
  /**
   * Creates the action of the definition of actionContext, prepares it with its input and registers
   * it. It starts running at its first step.
   */
  public ActionIdentifier initAction(ActionContext actionContext, ServerActionInput input, ActionExecutionMode mode)
  {
    // Instantiation and init happen before registration, so an action whose init throws is never
    // placed in the map.
    Action action = actionContext.getActionDefinition().instantiate();
    action.init(actionContext, input, mode);
    return registerAction(actionContext, action, mode);
  }
  
  protected ActionIdentifier registerAction(ActionContext actionContext, Action action, ActionExecutionMode mode)
  {
    // A random UUID makes a clash with an existing key practically impossible, so put does not
    // replace another action.
    ActionIdentifier id = new ActionIdentifier(UUID.randomUUID().toString());
    synchronized (actions)
    {
      actions.put(id, new Registration(actionContext, action));
    }
    Log.CONTEXT_ACTIONS.debug("Registered action '" + actionContext.getActionDefinition().getName() + "' as " + id + (mode != null ? ", mode " + mode.getCode() : ""));
    return id;
  }
  
  public ActionContext getActionContext(ActionIdentifier actionId)
  {
    Registration registration = getRegistration(actionId);
    return registration != null ? registration.actionContext : null;
  }
  
  public Action getAction(ActionIdentifier actionId)
  {
    Registration registration = getRegistration(actionId);
    return registration != null ? registration.action : null;
  }
  
  /**
   * Hands the answer to the action and returns its next command; null when the action has ended or
   * is unknown.
   */
  public ActionCommand service(ActionIdentifier actionId, ActionResponse response)
  {
    Registration registration = getRegistration(actionId);
    
    if (registration == null)
    {
      Log.CONTEXT_ACTIONS.debug("Action " + actionId + " not found");
      return null;
    }
    
    // The action's service call runs without the map lock, so other actions of this manager can be
    // looked up or stepped meanwhile.
    ActionCommand command = registration.action.service(response);
    
    // Either a null command or isFinished() ends the action. The final command is still returned
    // so the caller receives it.
    if (command == null || registration.action.isFinished())
    {
      unregister(actionId);
    }
    
    return command;
  }
  
  public void destroyAction(ActionIdentifier actionId)
  {
    // Removing first means a repeated destroyAction for the same id finds nothing, so destroy() is
    // not called twice by this method.
    Registration registration = unregister(actionId);
    if (registration != null)
    {
      registration.action.destroy();
    }
  }
  
  public void destroyAll()
  {
    List<Registration> all;
    synchronized (actions)
    {
      // The map is copied and cleared under the lock, and destroy() runs afterwards outside it, so
      // action callbacks never run while the map is locked.
      all = new ArrayList<Registration>(actions.values());
      actions.clear();
    }
    for (Registration registration : all)
    {
      registration.action.destroy();
    }
  }
  
  private Registration getRegistration(ActionIdentifier actionId)
  {
    // A null id yields null, the same result as an unknown one.
    if (actionId == null)
    {
      return null;
    }
    synchronized (actions)
    {
      return actions.get(actionId);
    }
  }
  
  private Registration unregister(ActionIdentifier actionId)
  {
    synchronized (actions)
    {
      return actions.remove(actionId);
    }
  }
  
  private static class Registration
  {
    private final ActionContext actionContext;
    private final Action action;
    
    Registration(ActionContext actionContext, Action action)
    {
      this.actionContext = actionContext;
      this.action = action;
    }
  }
}
