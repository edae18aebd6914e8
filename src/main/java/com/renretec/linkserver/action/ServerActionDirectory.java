/*
 * Resolves ServerActionLocators to action definitions. It looks up the locator's context path
 * through the context manager for one fixed caller controller, then asks that context for the
 * named action. Null arguments raise NullPointerException, and an unknown context yields null.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

public class ServerActionDirectory implements ActionDirectory<ServerActionLocator> {

  private final CallerController callerController;
  private final ContextManager<ServerContext> contextManager;

  public ServerActionDirectory(final CallerController callerController, final ContextManager contextManager) {
    if (callerController == null) {
      throw new NullPointerException();
    }

    if (contextManager == null) {
      throw new NullPointerException();
    }

    this.callerController = callerController;
    this.contextManager = contextManager;
  }

  @Override
  public ActionDefinition getActionDefinition(final ServerActionLocator actionLocator) {
    if (actionLocator == null) {
      throw new NullPointerException();
    }

    // The context lookup and the action lookup both use the same caller controller, so that caller
    // decides what can be resolved.
    ServerContext ctx = contextManager.get(actionLocator.getContextPath(), callerController);
    if (ctx == null) {
      return null;
    }
    return ctx.getActionDefinition(actionLocator.getActionName(), callerController);
  }

}
