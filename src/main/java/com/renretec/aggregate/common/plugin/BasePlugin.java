/*
 * Gives server plugins no-op lifecycle callbacks, an identity and an ordering, and lookup of their
 * configuration contexts. The id comes from the JPF descriptor when the manager loaded the
 * instance, and from setId otherwise; equals, hashCode and compareTo all go through getId.
 * Configuration contexts are created through the PluginDirector, which must be set first.
 * Afterwards they are found by path through the director's ContextManager and cached: one field
 * for the global context and one map for per-user contexts.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java.plugin.Plugin;
import org.java.plugin.registry.PluginDescriptor;

/**
 * The base of the server's plugins. A plugin loaded by the plugin manager takes its id from its
 * descriptor; an instance created by the director outside the manager is given the id. Plugins are
 * ordered by index, then by id.
 */
public abstract class BasePlugin extends Plugin implements AggreGatePlugin, Comparable<BasePlugin>
{
  /**
   * Read only when the instance has no descriptor, as with instances built by
   * PluginDirector.createNewPlugin.
   */
  private String id;
  private String description;
  /**
   * Set by the director when it hands out or creates the plugin. It is needed both to create
   * config contexts and to look them up.
   */
  private PluginDirector pluginDirector;
  private int index;
  /**
   * Cached global settings context, filled on creation or on the first successful lookup. A lookup
   * that finds nothing leaves it null, so the next call tries again.
   */
  private Context globalConfigContext;
  /**
   * Per-user settings contexts keyed by user context name. The map is concurrent, so lookups and
   * creations on different threads can share it.
   */
  private final Map<String, Context> userConfigContexts = new ConcurrentHashMap<String, Context>();
  
  public BasePlugin()
  {
  }
  
  public BasePlugin(String description)
  {
    this.description = description;
  }
  
  public String getId()
  {
    // Only the instance kept by the manager has a descriptor; its id then takes precedence over
    // the field.
    PluginDescriptor descriptor = getDescriptor();
    return descriptor != null ? descriptor.getId() : id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public PluginDirector getPluginDirector()
  {
    return pluginDirector;
  }
  
  public void setPluginDirector(PluginDirector pluginDirector)
  {
    this.pluginDirector = pluginDirector;
  }
  
  /**
   * Plugins of a higher index come first; those of equal index are ordered by id.
   */
  public int getIndex()
  {
    return index;
  }
  
  public void setIndex(int index)
  {
    this.index = index;
  }
  
  /**
   * The context of the plugin's global settings, as created by createGlobalConfigContext() on this
   * or another instance of the plugin; null if there is none.
   */
  public Context getGlobalConfigContext()
  {
    if (globalConfigContext == null)
    {
      // Looked up by path until found, so a context created later by another instance of the same
      // plugin is still picked up.
      globalConfigContext = findContext(ContextUtils.pluginGlobalConfigContextPath(getId()));
    }
    return globalConfigContext;
  }
  
  public Context createGlobalConfigContext(Context rootContext, VariableDefinition... properties)
  {
    return createGlobalConfigContext(rootContext, false, properties);
  }
  
  /**
   * Creates the context of the plugin's global settings, holding the given variables.
   * 
   * @param requestReboot
   *          if set, a change of the settings asks for a restart of the server
   */
  public Context createGlobalConfigContext(Context rootContext, boolean requestReboot, VariableDefinition... properties)
  {
    // Throws IllegalStateException without a director. The base director throws
    // UnsupportedOperationException, so only a director that keeps a context tree can create the
    // context.
    globalConfigContext = getRequiredPluginDirector().createGlobalConfigContext(this, rootContext, requestReboot, properties);
    return globalConfigContext;
  }
  
  /**
   * The context of the plugin's settings for a user, once created by createUserConfigContext().
   */
  public Context getUserConfigContext(String username)
  {
    // A null name returns before the map is touched, since ConcurrentHashMap rejects null keys.
    if (username == null)
    {
      return null;
    }
    Context con = userConfigContexts.get(username);
    if (con == null)
    {
      // Falls back to a path lookup and caches only a hit, so a context created later is still
      // found.
      con = findContext(ContextUtils.pluginUserConfigContextPath(username, getId()));
      if (con != null)
      {
        userConfigContexts.put(username, con);
      }
    }
    return con;
  }
  
  public Context createUserConfigContext(Context userContext, VariableDefinition... properties)
  {
    return createUserConfigContext(userContext, false, properties);
  }
  
  /**
   * Creates the context of the plugin's settings for the user whose context is given.
   */
  public Context createUserConfigContext(Context userContext, boolean requestReboot, VariableDefinition... properties)
  {
    Context con = getRequiredPluginDirector().createUserConfigContext(this, userContext, requestReboot, properties);
    // Keyed by the user context's name, which is the key getUserConfigContext later looks up by
    // username.
    userConfigContexts.put(userContext.getName(), con);
    return con;
  }
  
  private Context findContext(String path)
  {
    // Null when no director is set or the director keeps no context tree, so lookups then return
    // null instead of failing.
    ContextManager cm = pluginDirector != null ? pluginDirector.getContextManager() : null;
    return cm != null ? cm.get(path, cm.getCallerController()) : null;
  }
  
  private PluginDirector getRequiredPluginDirector()
  {
    if (pluginDirector == null)
    {
      throw new IllegalStateException("Plugin director not set for plugin " + getId());
    }
    return pluginDirector;
  }
  
  @Override
  protected void doStart() throws Exception
  {
  }
  
  @Override
  protected void doStop() throws Exception
  {
  }
  
  public void globalInit(Context rootContext) throws PluginException
  {
  }
  
  public void globalDeinit(Context rootContext) throws PluginException
  {
  }
  
  public void globalStart() throws PluginException
  {
  }
  
  public void globalStop() throws PluginException
  {
  }
  
  public void userInit(Context userContext) throws PluginException
  {
  }
  
  public void userDeinit(Context userContext) throws PluginException
  {
  }
  
  public int compareTo(BasePlugin other)
  {
    if (index != other.index)
    {
      // A higher index sorts first: index 5 against index 2 gives -1, so the plugin with 5 comes
      // before the one with 2.
      return index > other.index ? -1 : 1;
    }
    // String.valueOf turns a null id into the text null, so the comparison never throws. At equal
    // index, ids a and b order a first.
    return String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    // Requires exactly the same class, so a subclass instance never equals its parent even with
    // the same id, which keeps equals symmetric.
    if (!(obj instanceof BasePlugin) || obj.getClass() != getClass())
    {
      return false;
    }
    return Util.equals(getId(), ((BasePlugin) obj).getId());
  }
  
  @Override
  public int hashCode()
  {
    // Matches equals: a null id hashes to 0, and equal ids give equal hashes.
    return getId() != null ? getId().hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    // For example, description Demo with id p1 gives Demo (p1); without a description only the id
    // is shown.
    return description != null ? description + " (" + getId() + ")" : String.valueOf(getId());
  }
}
