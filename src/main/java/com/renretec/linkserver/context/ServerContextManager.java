/*
 * Builds the server's context manager, which runs context operations on a thread pool sized from
 * the server configuration. It installs every context plugin into each added context and
 * deinstalls them when the context is removed. It fires contextAdded, contextRemoved and
 * contextInfoChanged on the root, but only when a root is set and defines that event. Setting the
 * root also fills the entity-related action lists through the helper, except in testing, and those
 * lists grow through the two add methods.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Server-side context manager: runs context operations in a thread pool, installs context plugins and fires context events.
 */
public class ServerContextManager extends DefaultContextManager<ServerContext> {

  /**
   * Idle time in seconds before a thread ends; because core threads may also time out, the pool
   * can shrink to no threads when idle.
   */
  private static final long THREAD_POOL_KEEPALIVE_TIME = 20;
  /**
   * Returned as the live list by getVariableActions, not a copy, and the LinkedList itself is not
   * synchronized.
   */
  private final List<EntityRelatedActionDescriptor> variableActions = new LinkedList<>();
  private final List<EntityRelatedActionDescriptor> eventActions = new LinkedList<>();

  public ServerContextManager() {
    super(true);
    // Core and maximum sizes are the same configured count, and the LinkedBlockingQueue is
    // unbounded, so extra tasks wait in the queue instead of starting more threads.
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(Server.getConfig().getExtCoreContextOperationThreads(),
        Server.getConfig().getExtCoreContextOperationThreads(), THREAD_POOL_KEEPALIVE_TIME, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    threadPool.allowCoreThreadTimeOut(true);
    setExecutorService(threadPool);
  }

  /**
   * @param newRoot the root to set
   */
  @Override
  public void setRoot(ServerContext newRoot) {
    // The superclass stores the root first, so the helper calls below and later getRoot() checks
    // see the new root.
    super.setRoot(newRoot);
    // Entity related actions are initialized once the root is set, unless testing.
    if (!Server.isTesting()) {
      EntityRelatedActionsHelper.initVariableActions();
      EntityRelatedActionsHelper.initEventActions();
    }
  }

  /**
   * Invoked when a context is added.
   * 
   * @param con the added context
   */
  @Override
  public void contextAdded(ServerContext con) {
    super.contextAdded(con);

    // con is already typed ServerContext, so this check is false only when con is null.
    if (con instanceof ServerContext) {
      for (ContextPlugin plugin : Server.getPluginDirector().getContextPlugins()) {
        try {
          // A plugin that throws is logged and skipped, so the remaining plugins are still
          // installed.
          plugin.install(con);
        } catch (Exception ex) {
          Logger.getLogger("ag.context").error("Error installing plugin '" + plugin + "' for context: " + con.getPath(), ex);
        }
      }
    }

    // The root may be unset, and the root may not define the event.
    if (getRoot() != null && getRoot().getEventDefinition("contextAdded") != null) {
      // The event payload is just the added context's path.
      getRoot().fireEvent("contextAdded", new Object[]{con.getPath()});
    }
  }

  /**
   * Invoked when a context is removed.
   * 
   * @param con the removed context
   */
  @Override
  public void contextRemoved(ServerContext con) {
    super.contextRemoved(con);

    if (con instanceof ServerContext) {
      for (ContextPlugin plugin : Server.getPluginDirector().getContextPlugins()) {
        try {
          // As with install, a failing deinstall is logged and the loop goes on to the next
          // plugin.
          plugin.deinstall(con);
        } catch (Exception ex) {
          Logger.getLogger("ag.context").error("Error deinstalling plugin '" + plugin + "' for context: " + con.getPath(), ex);
        }
      }
    }

    if (getRoot() != null && getRoot().getEventDefinition("contextRemoved") != null) {
      getRoot().fireEvent("contextRemoved", new Object[]{con.getPath()});
    }

  }

  @Override
  public void contextInfoChanged(ServerContext con) {
    super.contextInfoChanged(con);

    if (getRoot() != null && getRoot().getEventDefinition("contextInfoChanged") != null) {
      getRoot().fireEvent("contextInfoChanged", new Object[]{con.getPath()});
    }
  }

  /**
   * Appends with no duplicate check, so adding the same descriptor twice lists it twice.
   */
  public void addVariableAction(EntityRelatedActionDescriptor action) {
    variableActions.add(action);
  }

  public void addEventAction(EntityRelatedActionDescriptor action) {
    eventActions.add(action);
  }

  public List<EntityRelatedActionDescriptor> getVariableActions() {
    return variableActions;
  }

  public List<EntityRelatedActionDescriptor> getEventActions() {
    return eventActions;
  }

}
