/*
 * Gives every ContextPlugin lifecycle step an empty body, so a subclass overrides only the steps
 * it needs and inherits no-ops for the rest. Installing and deinstalling come in two overloads,
 * one taking a ContextManager and one taking a ServerContext, and each can be overridden on its
 * own.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * A context plugin whose steps all do nothing; plugins override the ones they need.
 */
public abstract class AbstractContextPlugin extends BasePlugin implements ContextPlugin
{
  /**
   * The no-argument form leaves the description to BasePlugin's default constructor.
   */
  public AbstractContextPlugin()
  {
  }
  
  public AbstractContextPlugin(String description)
  {
    super(description);
  }
  
  public void initialize() throws PluginException
  {
  }
  
  public void deinitialize() throws PluginException
  {
  }
  
  public void install(ContextManager contextManager) throws ContextException, PluginException
  {
  }
  
  public void deinstall(ContextManager contextManager) throws ContextException, PluginException
  {
  }
  
  /**
   * This overload is separate from the ContextManager one, so overriding one does not change the
   * other.
   */
  public void install(ServerContext context) throws ContextException, PluginException
  {
  }
  
  public void deinstall(ServerContext context) throws ContextException, PluginException
  {
  }
  
  public void launch() throws PluginException
  {
  }
  
  public void shutdown() throws PluginException
  {
  }
}
