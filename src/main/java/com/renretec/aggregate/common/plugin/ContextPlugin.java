/*
 * Declares the hooks of a plugin that extends the context tree, on top of the AggreGatePlugin
 * lifecycle. Each setup hook has a matching teardown: for the plugin itself, for the
 * ContextManager as a whole, and for each ServerContext. Launch and shutdown surround the running
 * server.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * A plugin that adds contexts to the tree and entities to contexts. It is initialized before the
 * tree is built, installed into the tree and into every context added to it, and launched once the
 * server runs.
 */
public interface ContextPlugin extends AggreGatePlugin
{
  void initialize() throws PluginException;
  
  void deinitialize() throws PluginException;
  
  void install(ContextManager contextManager) throws ContextException, PluginException;
  
  void deinstall(ContextManager contextManager) throws ContextException, PluginException;
  
  void install(ServerContext context) throws ContextException, PluginException;
  
  void deinstall(ServerContext context) throws ContextException, PluginException;
  
  void launch() throws PluginException;
  
  void shutdown() throws PluginException;
}
