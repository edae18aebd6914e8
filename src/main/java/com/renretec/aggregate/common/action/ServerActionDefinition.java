/*
 * Collects the commands an action may send, keyed by the string form of their request id and kept
 * in registration order, so getCommands can list them for answers to be prepared in advance.
 * Subclasses may fill the map late by overriding registerCommands, which getCommands runs before
 * every listing. Every read and write of the map is synchronized on the map itself.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Definition of a server action run by a ServerAction class. It lists the commands its action may
 * send that can be answered in advance (registered by request id), so that the answers can be
 * prepared, e.g. for an action started by a job or placed on a dashboard.
 */
public class ServerActionDefinition extends BasicActionDefinition implements ActionCommandList
{
  /**
   * A LinkedHashMap keeps registration order, so getCommands lists the commands in the order they
   * were first registered.
   */
  private final Map<String, ActionCommand> commands = new LinkedHashMap<String, ActionCommand>();
  
  /**
   * For a definition that overrides instantiate().
   */
  public ServerActionDefinition(String name, String description)
  {
    super(name);
    setDescription(description);
  }
  
  public ServerActionDefinition(String name, Class<? extends ServerAction> actionClass)
  {
    super(name, actionClass);
  }
  
  public ServerActionDefinition(String name, String description, Class<? extends ServerAction> actionClass)
  {
    super(name, actionClass);
    setDescription(description);
  }
  
  /**
   * A command with the request id of one already registered replaces it. One without a request id
   * cannot be answered in advance and is left out.
   */
  public void registerCommand(ActionCommand command)
  {
    if (command.getRequestId() == null)
    {
      Log.CONTEXT_ACTIONS.debug("Command without request id not registered for action '" + getName() + "': " + command);
      return;
    }
    synchronized (commands)
    {
      // The key is requestId.toString(), so two ids with the same string form count as one, and
      // the later command takes the earlier one's place.
      commands.put(command.getRequestId().toString(), command);
    }
  }
  
  public void unregisterCommand(String requestId)
  {
    synchronized (commands)
    {
      commands.remove(requestId);
    }
  }
  
  /**
   * Called before the commands are listed, for definitions whose commands depend on things known
   * only when the action is about to run.
   */
  protected void registerCommands()
  {
  }
  
  public List<ActionCommand> getCommands()
  {
    // This runs on every call and outside the lock, so an override may call registerCommand, which
    // takes the lock itself.
    registerCommands();
    synchronized (commands)
    {
      // Returns a copy made under the lock, so callers can iterate it while other threads register
      // or unregister commands.
      return new ArrayList<ActionCommand>(commands.values());
    }
  }
}
