/*
 * Looks up an action definition in two steps: it fetches the server context at the locator's
 * context path through the context manager, using the stored caller controller, and then asks that
 * context for the action by its name. Both collaborators are required at construction and are
 * never reassigned.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Resolves action definitions from a context path and an action name, with access checked through
 * the stored caller controller.
 */
public class ServerActionDirectory implements ActionDirectory<ServerActionLocator> {
  
  /**
   * The same caller is passed to every context lookup this directory makes.
   */
  private final CallerController callerController;
  private final ContextManager<ServerContext> contextManager;
  
  @Override
  public ActionDefinition getActionDefinition(ServerActionLocator actionLocator) {
    // A null locator fails at once with NullPointerException instead of returning null.
    if (actionLocator == null)
      throw new NullPointerException();
    
    ServerContext ctx = contextManager.get(actionLocator.getContextPath(), callerController);
    
    // When the manager finds no context at the path, the result is null rather than an error.
    if (ctx == null)
      return null;
    
    return ctx.getActionDefinition(actionLocator.getActionName());
  }
  
  public ServerActionDirectory(CallerController callerController, ContextManager<ServerContext> contextManager) {
    // Both arguments are checked before either field is assigned.
    if (callerController == null)
      throw new NullPointerException();
    
    if (contextManager == null)
      throw new NullPointerException();
    
    this.callerController = callerController;
    this.contextManager = contextManager;
  }
}
