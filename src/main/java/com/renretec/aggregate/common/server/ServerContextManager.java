package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.plugin.PluginDirector;

import java.util.List;

/**
 * The manager of the server's context tree: besides the context manager's work it holds the
 * storage (DAO factory), the plugin director and the actions offered for every variable and event.
 */
public interface ServerContextManager extends ContextManager<ServerContext>
{
  /**
   * The caller controller of the server itself, with every permission.
   */
  public CallerController getCallerController();
  
  public DaoFactory getDaoFactory();
  
  public PluginDirector getPluginDirector();
  
  /**
   * Registers an action offered in the context menu of every variable.
   */
  public void addVariableAction(EntityRelatedActionDescriptor action);
  
  /**
   * Registers an action offered in the context menu of every event.
   */
  public void addEventAction(EntityRelatedActionDescriptor action);
  
  public List<EntityRelatedActionDescriptor> getVariableActions();
  
  public List<EntityRelatedActionDescriptor> getEventActions();
  
  /**
   * Number of context events waiting in the event queue.
   */
  public int getEventQueueLength();
  
  public long getEventsScheduled();
  
  public long getEventsProcessed();
  
  /**
   * True between start and stop of the context tree.
   */
  public boolean isStarted();
}
