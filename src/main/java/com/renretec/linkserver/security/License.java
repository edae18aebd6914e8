/*
 * Holds the licence's fields as plain get/set pairs. Plugin groups and licensed context sets start
 * out empty, while the plugin list and billing servers start out null. The has... methods treat
 * null and empty alike, so callers pick the limit generation from them instead of null-checking
 * the getters.
 */
package com.renretec.linkserver.security;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The server licence as read by LicenseManager: its holder, version and trial period, and the
 * limits it sets. Limits come in three generations, checked by SecurityDirector in this order:
 * licensed context sets, plugin groups, and the plain device count with a plugin list. A null
 * plugin list allows every plugin; a licence without licensed context sets has an empty list of
 * them.
 */
public class License
{
  private String holder;
  private String version;
  private Date date;
  private int period;
  private int devices;
  private String key = "";
  /**
   * Stays null until the first addPlugin call, which is how "every plugin allowed" is told apart
   * from an explicit list; named plugins keep the order they were added in.
   */
  private Set<String> plugins;
  /**
   * A LinkedHashMap keeps insertion order, so groups iterate in the order they were put.
   */
  private Map<String, PluginGroup> pluginGroups = new LinkedHashMap<String, PluginGroup>();
  private LicensedContextSets licensedContextSets = new LicensedContextSets();
  private BillingServers billingServers;
  
  public String getHolder()
  {
    return holder;
  }
  
  public void setHolder(String holder)
  {
    this.holder = holder;
  }
  
  public String getVersion()
  {
    return version;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public void setDate(Date date)
  {
    this.date = date;
  }
  
  /**
   * Trial period in days; 0 means the licence does not expire.
   */
  public int getPeriod()
  {
    return period;
  }
  
  public void setPeriod(int period)
  {
    this.period = period;
  }
  
  public int getDevices()
  {
    return devices;
  }
  
  public void setDevices(int devices)
  {
    this.devices = devices;
  }
  
  /**
   * Device limit of the plain licence: every device type shares the licence's device count.
   */
  public Integer getLimit(String type)
  {
    // The type argument is not read: getLimit("a") and getLimit("b") both return devices, boxed to
    // an Integer.
    return devices;
  }
  
  /**
   * Activation key the licence is bound to; empty when it is bound to no installation.
   */
  public String getKey()
  {
    return key;
  }
  
  public void setKey(String key)
  {
    this.key = key;
  }
  
  public Set<String> getPlugins()
  {
    return plugins;
  }
  
  public void addPlugin(String plugin)
  {
    // The set is created lazily, so a licence that never gets a plugin entry keeps a null list and
    // stays unrestricted.
    if (plugins == null)
    {
      plugins = new LinkedHashSet<String>();
    }
    plugins.add(plugin);
  }
  
  public Map<String, PluginGroup> getPluginGroups()
  {
    return pluginGroups;
  }
  
  public void setPluginGroups(Map<String, PluginGroup> pluginGroups)
  {
    this.pluginGroups = pluginGroups;
  }
  
  public boolean hasPluginGroups()
  {
    // The setter may store null, so both null and an empty map count as having no groups.
    return pluginGroups != null && !pluginGroups.isEmpty();
  }
  
  public LicensedContextSets getLicensedContextSets()
  {
    return licensedContextSets;
  }
  
  public void setLicensedContextSets(LicensedContextSets licensedContextSets)
  {
    this.licensedContextSets = licensedContextSets;
  }
  
  public boolean hasLicensedContextSets()
  {
    return licensedContextSets != null && !licensedContextSets.isEmpty();
  }
  
  public BillingServers getBillingServers()
  {
    return billingServers;
  }
  
  public void setBillingServers(BillingServers billingServers)
  {
    this.billingServers = billingServers;
  }
  
  public boolean hasBillingServers()
  {
    return billingServers != null && !billingServers.isEmpty();
  }
}
