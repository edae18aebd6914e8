package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.util.Util;

import org.java.plugin.Plugin;
import org.java.plugin.registry.PluginDescriptor;

/**
 * The base of the server's plugins. A plugin loaded by the plugin manager takes its id from its
 * descriptor; an instance created by the director outside the manager is given the id. Plugins are
 * ordered by id.
 */
public abstract class BasePlugin extends Plugin implements AggreGatePlugin, Comparable<BasePlugin>
{
  private String id;
  private String description;
  private PluginDirector pluginDirector;
  
  public BasePlugin()
  {
  }
  
  public BasePlugin(String description)
  {
    this.description = description;
  }
  
  public String getId()
  {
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
    return String.valueOf(getId()).compareTo(String.valueOf(other.getId()));
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (!(obj instanceof BasePlugin) || obj.getClass() != getClass())
    {
      return false;
    }
    return Util.equals(getId(), ((BasePlugin) obj).getId());
  }
  
  @Override
  public int hashCode()
  {
    return getId() != null ? getId().hashCode() : 0;
  }
  
  @Override
  public String toString()
  {
    return description != null ? description + " (" + getId() + ")" : String.valueOf(getId());
  }
}
