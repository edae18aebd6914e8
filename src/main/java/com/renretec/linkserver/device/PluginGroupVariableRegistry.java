/*
 * Limits how many distinct variables each plugin group may read. The keys have the form
 * "contextPath:variableName" and live in a static set per group name, so every registry with the
 * same group name shares one set. getOrCreate resolves the group and its limit through
 * SecurityDirector. It returns null when the limit is 0, and otherwise returns the single registry
 * cached for that group name. Callers use checkAllowedToRead to test a key and addRead to count
 * it; clean removes keys for deleted variables.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.PluginGroup;
import com.renretec.linkserver.security.SecurityDirector;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Keeps track of how many variables are registered for each plugin group and decides whether a variable may be read
 * within the group's allowed variable count.
 */
public class PluginGroupVariableRegistry
{
  
  /**
   * Holds one registry per plugin group name. The first registry created for a name keeps its
   * limit and description, because no code here replaces an entry.
   */
  protected static Map<String, PluginGroupVariableRegistry> registriesByPluginGroup = new ConcurrentHashMap<>(16, 0.75f, 4);
  
  protected final Logger LOG = Log.DEVICE_LICENSE;
  
  private String pluginGroupName;
  private String pluginGroupDescription;
  private int allowedVariablesCount;
  
  public PluginGroupVariableRegistry(String pluginGroupName, String pluginGroupDescription, int allowedVariablesCount)
  {
    this.allowedVariablesCount = allowedVariablesCount;
    this.pluginGroupName = pluginGroupName;
    this.pluginGroupDescription = pluginGroupDescription;
    
    // The set for a group is created only if none exists yet, so a later instance with the same
    // name reuses the keys already counted.
    if (getPluginGroupNameToVariables().get(pluginGroupName) == null)
    {
      // Thread-safe set; concurrency level is max(16, configured number of sync threads / 4)
      int concurrencyLevel = 16;
      // For example, 100 sync threads give 25, which is above 16, so 25 is used. 40 threads give
      // 10, so the level stays at 16.
      int levelBasedOnSyncThreads = Server.getConfig().getExtMaxSyncThreads() / 4;
      if (levelBasedOnSyncThreads > concurrencyLevel)
      {
        concurrencyLevel = levelBasedOnSyncThreads;
      }
      getPluginGroupNameToVariables().put(pluginGroupName, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>(128, (float) 0.75, concurrencyLevel)));
    }
  }
  
  /**
   * This method only checks and never records the key; after a permitted read the caller must call
   * addRead, or the count does not grow.
   */
  public void checkAllowedToRead(String contextPath, String variableName) throws UnlicensedVariableSyncException
  {
    if (LOG.isDebugEnabled())
      LOG.debug("Checking permission for variable: " + variableName + " in context: " + contextPath + " within plugin group: " + pluginGroupDescription);
    
    Set<String> pluginGroupVariables = getPluginGroupVariables();
    // A key that is already counted is always allowed, even when the group is at or over its
    // limit.
    if (pluginGroupVariables.contains(contextPath + ":" + variableName))
      return;
    
    int variablesCount = pluginGroupVariables.size();
    int allowedVariablesCount = getAllowedVariablesCount();
    // With a limit of 3 and 3 keys already stored, any new key throws, reporting 3 and 3. With 2
    // keys stored, a new key passes.
    if (variablesCount >= allowedVariablesCount)
    {
      throw new UnlicensedVariableSyncException(pluginGroupDescription, variablesCount, allowedVariablesCount);
    }
  }
  
  /**
   * checkAllowedToRead reads the limit through this method rather than the field, so subclasses
   * can supply a different value.
   */
  protected int getAllowedVariablesCount()
  {
    return allowedVariablesCount;
  }
  
  public void addRead(String contextPath, String variableName)
  {
    if (LOG.isDebugEnabled())
      LOG.debug("Add variable: " + variableName + " in context: " + contextPath + " within plugin group: " + pluginGroupDescription);
    
    // Adding a key that is already present leaves the count unchanged.
    getPluginGroupVariables().add(contextPath + ":" + variableName);
  }
  
  /**
   * The keys are built from contextName, so it must equal the contextPath passed to addRead for
   * those entries to be removed. Names that are not present are ignored.
   */
  public void clean(String contextName, List<VariableDefinition> variablesToDelete)
  {
    Set<String> pluginGroupVariables = getPluginGroupVariables();
    for (VariableDefinition vd : variablesToDelete)
    {
      pluginGroupVariables.remove(contextName + ":" + vd.getName());
    }
  }
  
  private Set<String> getPluginGroupVariables()
  {
    return getPluginGroupNameToVariables().get(pluginGroupName);
  }
  
  /**
   * The group name comes from SecurityDirector, not from the group itself. It is the key for both
   * static maps.
   */
  protected static PluginGroupVariableRegistry getPluginGroupVariableRegistry(PluginGroup pluginGroup, int allowedVariablesCount, SecurityDirector aSecurityDirector)
  {
    String pluginGroupName = aSecurityDirector.getPluginGroupName(pluginGroup);
    String pluginGroupDescription = pluginGroup.getDescription();
    
    ensurePluginIsRegistered(pluginGroupName, pluginGroupDescription, allowedVariablesCount);
    return registriesByPluginGroup.get(pluginGroupName);
  }
  
  /**
   * A new registry is created only when the name is absent, so allowedVariablesCount is ignored
   * for a name that is already registered.
   */
  protected static void ensurePluginIsRegistered(String pluginGroupName, String pluginGroupDescription, int allowedVariablesCount)
  {
    if (registriesByPluginGroup.get(pluginGroupName) == null)
    {
      registriesByPluginGroup.put(pluginGroupName, new PluginGroupVariableRegistry(pluginGroupName, pluginGroupDescription, allowedVariablesCount));
    }
  }
  
  public static Map<String, Set<String>> getPluginGroupNameToVariables()
  {
    return pluginGroupNameToVariables;
  }
  
  // maps plugin group name into a set of "contextPath:variableName" entries
  private static Map<String, Set<String>> pluginGroupNameToVariables = new ConcurrentHashMap<>(16, (float) 0.75, 4);
  
  /**
   * Returns 0 for a group that has no set yet.
   */
  public static int getPluginGroupVariableCount(String pluginGroupName)
  {
    int variableCount = 0;
    
    Set<String> pluginGroupVariables = getPluginGroupNameToVariables().get(pluginGroupName);
    if (pluginGroupVariables != null)
    {
      variableCount = pluginGroupVariables.size();
    }
    return variableCount;
  }
  
  public static PluginGroupVariableRegistry getOrCreate(AggreGatePlugin anAggreGatePlugin, SecurityDirector aSecurityDirector)
  {
    PluginGroup pluginGroup = aSecurityDirector.getPluginGroupFor(anAggreGatePlugin.getId());
    int allowedVariablesCount = aSecurityDirector.getAllowedVariablesCountFor(pluginGroup);
    if (allowedVariablesCount == 0)
    {
      // allowedVariablesCount equals 0 means that no limit is applied
      return null;
    }
    
    // Any limit other than 0 reaches this point, including a negative one; with a negative limit,
    // checkAllowedToRead throws for every key that is not already counted.
    return PluginGroupVariableRegistry.getPluginGroupVariableRegistry(pluginGroup, allowedVariablesCount, aSecurityDirector);
  }
  
}
