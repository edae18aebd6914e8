/*
 * Holds a group's plugin set and string properties next to the description kept by
 * BasePluginGroup. Equality and hashing combine the base class's result with both fields, so two
 * groups built from the same data compare equal.
 */
package com.renretec.linkserver.security;

import java.util.Map;
import java.util.Set;

/**
 * A licensed group of plugins with its properties (such as "max_devices" and "max_variables").
 * A group without a plugin list applies to every plugin that no other group names.
 */
public class PluginGroup extends BasePluginGroup
{
  /**
   * Value of "max_devices" that lifts the device limit of the group.
   */
  public static final String UNLIMITED_DEVICES = "unlimited";
  
  private Set<String> plugins;
  private Map<String, String> properties;
  
  public PluginGroup(String description, Set<String> plugins, Map<String, String> properties)
  {
    super(description);
    this.plugins = plugins;
    this.properties = properties;
  }
  
  public Set<String> getPlugins()
  {
    return plugins;
  }
  
  public void setPlugins(Set<String> plugins)
  {
    this.plugins = plugins;
  }
  
  public Map<String, String> getProperties()
  {
    return properties;
  }
  
  public void setProperties(Map<String, String> properties)
  {
    this.properties = properties;
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (!super.equals(o))
    {
      return false;
    }
    // The cast holds only while super.equals returns false for objects of another class.
    PluginGroup that = (PluginGroup) o;
    if (plugins != null ? !plugins.equals(that.plugins) : that.plugins != null)
    {
      return false;
    }
    // A null field equals only a null field; otherwise the maps' own equals compares entries
    // regardless of order.
    return properties != null ? properties.equals(that.properties) : that.properties == null;
  }
  
  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Uses the usual 31-multiplier combination, with 0 for a null field, consistent with the
    // fields equals compares.
    result = 31 * result + (plugins != null ? plugins.hashCode() : 0);
    result = 31 * result + (properties != null ? properties.hashCode() : 0);
    return result;
  }
  
  @Override
  public String toString()
  {
    return "PluginGroup{description='" + getDescription() + "', plugins=" + plugins + ", properties=" + properties + '}';
  }
}
