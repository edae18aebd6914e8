package com.renretec.aggregate.common.plugin;

/**
 * A plugin checking user names and passwords against an outside source.
 */
public interface AuthPlugin extends AggreGatePlugin
{
  /**
   * The name of the local account the user maps to, or null when the credentials are rejected.
   */
  String authenticate(String username, String password) throws PluginException;
}
