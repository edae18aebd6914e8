/*
 * Declares the lifecycle callbacks every server plugin receives. These are global init and deinit
 * around the root context, global start and stop, and per-user init and deinit, all failing with
 * PluginException.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;

/**
 * A plugin of the server. Besides its id and description it is told when the server's context
 * tree starts and stops and when a user's part of the tree is built or dismantled.
 */
public interface AggreGatePlugin
{
  String getId();
  
  String getDescription();
  
  void globalInit(Context rootContext) throws PluginException;
  
  void globalDeinit(Context rootContext) throws PluginException;
  
  void globalStart() throws PluginException;
  
  void globalStop() throws PluginException;
  
  void userInit(Context userContext) throws PluginException;
  
  void userDeinit(Context userContext) throws PluginException;
}
