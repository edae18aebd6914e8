/*
 * Tracks, per plugin, which variables each context has read through synchronization, and rejects a
 * new read once the total across all contexts reaches the plugin's allowed count. A static map
 * holds one registry per plugin id, which getOrCreate builds on first lookup. Each registry maps a
 * context name to a concurrent set of variable names. checkAllowedToRead only counts what addRead
 * has already recorded, and clean empties one context's set.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.linkserver.security.SecurityDirector;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DriverVariableRegistry {

  /**
   * Stores driver's variable registries in memory.
   */
  protected static Map<String, DriverVariableRegistry> registriesByDriver = new ConcurrentHashMap<>(100, 0.75f, 4);

  protected final Logger LOG = Log.DEVICE_SYNCHRONIZATION_LICENSE;
  protected final Map<String, Set<String>> variablesByContext;
  
  private final AggreGatePlugin plugin;
  /**
   * Read once in the constructor, so an existing registry keeps this limit for its lifetime; zero
   * or negative means unlimited, per the check in checkAllowedToRead.
   */
  private int allowedVariablesCount;
  
  public DriverVariableRegistry(AggreGatePlugin anAggreGatePlugin, SecurityDirector aSecurityDirector) {
    this.plugin = anAggreGatePlugin;
    this.allowedVariablesCount = aSecurityDirector.getAllowedVariablesCountFor(anAggreGatePlugin.getId());
    this.variablesByContext = new ConcurrentHashMap<>(100, 0.75f, 4);
  }

  public void checkAllowedToRead(String contextName, String variableName) throws UnlicensedVariableSync {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Checking permission for variable: " + variableName + " in context: " + contextName + " within plugin: " + plugin.getId());
    }

    /* do not count variables that are owned by same context */
    final Set<String> contextVars = variablesByContext.get(contextName);
    // A variable already recorded for this context returns early, so re-reading it never throws,
    // even when the limit is already reached.
    if (contextVars != null) {
      if (contextVars.contains(variableName)) {
        return;
      }
    }

    // Sums the set sizes, so a name read by two contexts counts twice; for example, contexts
    // A{x,y} and B{x} give 3.
    int variablesCount = 0;
    for (Set<String> each : variablesByContext.values()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("... variables: (" + each.size() + ") " + each );
      }
      variablesCount += each.size();
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("... variablesCount: " + variablesCount );
    }

    int allowedVariablesCount = getAllowedVariablesCount();
    if (LOG.isDebugEnabled()) {
      LOG.debug("... allowed: " + allowedVariablesCount );
    }

    // The variable being checked is not yet counted, hence >=: with an allowed count of 3 and 3
    // recorded, a fourth distinct variable is denied; an allowed count of 0 never denies.
    if (allowedVariablesCount > 0 && variablesCount >= allowedVariablesCount) {
      LOG.debug("... DENY!");
      throw new UnlicensedVariableSync(plugin.getId(), variablesCount, allowedVariablesCount);
    }

    LOG.debug("... ALLOW!");
  }

  protected int getAllowedVariablesCount() {
    return allowedVariablesCount;
  }

  /**
   * Adds variable for the Context to list of read-by-synchronization variables.
   *
   * @param contextName name of context holding variable.
   * @param variableName name of variable to register.
   */
  public void addRead(String contextName, String variableName) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Add variable: " + variableName + " in context: " + contextName + " within plugin: " + plugin.getId());
    }

    // The set for a context is created on its first read.
    if (!hasContext(contextName)) {
      variablesByContext.put(contextName, Collections.newSetFromMap(new ConcurrentHashMap<>(100, 0.75f, 4)));
    }

    final Set<String> contextVars = variablesByContext.get(contextName);
    contextVars.add(variableName);
  }

  protected boolean hasContext(String contextName) {
    return variablesByContext.containsKey(contextName);
  }

  protected static DriverVariableRegistry getPluginVariables(AggreGatePlugin anAggreGatePlugin, SecurityDirector aSecurityDirector) {
    ensurePluginIsRegistered(anAggreGatePlugin, aSecurityDirector);

    return registriesByDriver.get(anAggreGatePlugin.getId());
  }

  protected static void ensurePluginIsRegistered(AggreGatePlugin anAggreGatePlugin, SecurityDirector aSecurityDirector) {
    // A registry is built only when none exists for this plugin id, so the director is consulted
    // just once per plugin.
    if (registriesByDriver.get(anAggreGatePlugin.getId()) == null) {
      registriesByDriver.put(anAggreGatePlugin.getId(), new DriverVariableRegistry(anAggreGatePlugin, aSecurityDirector));
    }
  }
  
  public void clean(String contextName){
    if (!hasContext(contextName)){
      return;
    }
    
    // The context key stays, so hasContext remains true while the context's variables stop
    // counting toward the limit.
    variablesByContext.get(contextName).clear();
  }

  public static DriverVariableRegistry getOrCreate(AggreGatePlugin anAggreGatePlugin, SecurityDirector aSecurityDirector) {
    return getPluginVariables(anAggreGatePlugin, aSecurityDirector);
  }

}
