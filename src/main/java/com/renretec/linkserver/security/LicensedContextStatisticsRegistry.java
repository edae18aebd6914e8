/*
 * Tracks licensed usage per plugin and enforces license limits before usage grows. A static map
 * holds one registry per plugin key, created on demand by getOrCreate. Each registry maps context
 * paths to a LicensedContextStatistics and caches the license's context sets that include its
 * plugin. Registration and additions are checked against limits from SecurityDirector, either for
 * the plugin alone or for each set, where a set's usage is summed across the registries of all its
 * plugins through the static map. Contexts must be registered before usage is recorded, since the
 * add, remove and clean calls skip unregistered paths.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.java.plugin.Plugin;
import org.java.plugin.registry.PluginDescriptor;

public class LicensedContextStatisticsRegistry
{
  private static final Logger LOG = Log.DEVICE_LICENSE;

  /**
   * Shared by all instances. It is keyed by plugin id, or by plugin id plus parent name for the
   * three-argument getOrCreate, and set totals are read from here.
   */
  private static final Map<String, LicensedContextStatisticsRegistry> registriesByPlugin = new ConcurrentHashMap<>(100, 0.75f, 32);
  /**
   * Maps each context path to its usage statistics; the map's size is the plugin's context count.
   */
  private final Map<String, LicensedContextStatistics> registeredContexts;
  private final String pluginId;
  SecurityDirector securityDirector;
  /**
   * Holds the license's sets that list this plugin, fetched once in the constructor. An empty list
   * lets every set check pass.
   */
  List<LicensedContextSet> sets;

  /**
   * Result of a set check: allowed is false with the offending set's usage and limit, or true with
   * both counts 0.
   */
  private class checkResult
  {
    private boolean allowed;
    private int actualCount;
    private int allowedCount;

    public checkResult(boolean allowed, int actualCount, int allowedCount)
    {
      this.allowed = allowed;
      this.actualCount = actualCount;
      this.allowedCount = allowedCount;
    }

    public boolean isAllowed()
    {
      return allowed;
    }

    public int getActualCount()
    {
      return actualCount;
    }

    public int getAllowedCount()
    {
      return allowedCount;
    }
  };

  public LicensedContextStatisticsRegistry(String aPluginId, SecurityDirector aSecurityDirector)
  {
    registeredContexts = new ConcurrentHashMap<>(100, 0.75f, 32);
    pluginId = aPluginId;
    securityDirector = aSecurityDirector;
    sets = securityDirector.getLicense().getLicensedContextSets().getSetsForPlugin(pluginId);
  }

  public void registerContext(EditableChildContext context) throws ContextException
  {
    registerContext(context.getPath());
  }
    
  public void registerContext(String context) throws ContextException
  {
    // Counts the new context on top of all registered ones, even when the path is already
    // registered. With a limit of 5 and 5 contexts, 5 + 1 > 5 throws and nothing is stored.
    int actualContextsCount = getRegisteredContextsCount();
    int allowedContextsCount = securityDirector.getLicensedUnitValueForPlugin("context", pluginId);

    if (actualContextsCount + 1 > allowedContextsCount)
    {
      throw new LicenseViolationException("context", pluginId, allowedContextsCount);
    }

    // Stores fresh, empty statistics, so re-registering an existing path replaces its earlier
    // statistics.
    registeredContexts.put(context, new LicensedContextStatistics());

    if (LOG.isDebugEnabled())
    {
      LOG.debug("Context '" + context + "' registered -> " + registeredContexts.keySet().toString());
    }
  }

  public void unRegisterContext(EditableChildContext context)
  {
    unRegisterContext(context.getPath());
  }
  
  public void unRegisterContext(String context)
  {
    // Cleaning before removal empties the statistics object, so any other holder of a reference to
    // it also sees zeroed usage.
    clean(context);
    registeredContexts.remove(context);
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Context '" + context + "' unregistered");
    }
  }

  /**
   * Moves the same statistics object to the new path, keeping its items and counters. An
   * unregistered old path does nothing, and an existing entry at newPath is overwritten.
   */
  public void moveContext(String oldPath, String newPath)
  {
    // Without this check, the put followed by a remove on the same key would drop the entry.
    if (newPath.equals(oldPath))
    {
      return;
    }
    if (isContextRegistered(oldPath))
    {
      LicensedContextStatistics ctx = registeredContexts.get(oldPath);

      registeredContexts.put(newPath, ctx);
      registeredContexts.remove(oldPath);
    }
  }

  public boolean isContextRegistered(String context)
  {
    return registeredContexts.containsKey(context);
  }

  public void clean(String context)
  {
    if (isContextRegistered(context))
    {
      registeredContexts.get(context).clean();
    }
  }

  public int getRegisteredContextsCount()
  {
    return registeredContexts.size();
  }

  public Set<String> getRegisteredContexts()
  {
    // Returns the map's live key view, which reflects later registrations and removals.
    return registeredContexts.keySet();
  }

  public int getLicensingUnitValue(String context, String licensingUnit)
  {
    return (isContextRegistered(context) ? registeredContexts.get(context).getLicensingUnitValue(licensingUnit) : 0);
  }

  /**
   * Sums the unit's value over every registered context; with no contexts the result is 0.
   */
  public int getLicensingUnitSum(String licensingUnit)
  {
    int value = 0;

    for (Map.Entry<String, LicensedContextStatistics> entry : registeredContexts.entrySet())
    {
      value += entry.getValue().getLicensingUnitValue(licensingUnit);
    }

    return value;
  }

  public void addLicensedItem(String context, String licensedItem, String licensingUnit)
  {
    if (isContextRegistered(context))
    {
      registeredContexts.get(context).addLicensedItem(licensingUnit, licensedItem);
    }
  }

  public void removeLicensedItem(String context, String licensedItem, String licensingUnit)
  {
    if (isContextRegistered(context))
    {
      registeredContexts.get(context).removeLicensedItem(licensingUnit, licensedItem);
    }
  }
  
  /**
   * Looks up the statistics once and removes each listed item from them; an unregistered context
   * does nothing.
   */
  public void removeLicensedItems(String context, List<String> licensedItems, String licensingUnit)
  {
    LicensedContextStatistics stat = registeredContexts.get(context);
    if (stat != null)
    {
      for(String item: licensedItems)
      {
        stat.removeLicensedItem(licensingUnit, item);
      }
    }
  }

  /**
   * Adds up the unit's usage over every plugin key in the set, reading each plugin's registry from
   * the static map. Plugins with no registry count as 0: plugins at 3 and 4, plus one
   * unregistered, give 7.
   */
  public static int getSetLicensingUnitValue(String licensingUnit, LicensedContextSet set)
  {
    int actualCount = 0;
    for(String plgnId: set.getPlugins().keySet())
    {
      actualCount += LicensedContextStatisticsRegistry.getPluginLicensingUnitValue(licensingUnit, plgnId);
    }
    
    return actualCount;
  }
  
  public static int getPluginLicensingUnitValue(String licensingUnit, String plgnId)
  {
    int actualCount = 0;

    LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.registriesByPlugin.get(plgnId);

    if (reg != null)
    {
      actualCount = reg.getLicensingUnitSum(licensingUnit);
    }
    
    return actualCount;
  }
  
  /**
   * Compares this one context's usage, not the sum over all contexts, with the plugin's limit. An
   * item already present passes; otherwise, with a limit of 3 and 3 items, the new total of 4
   * exceeds it and throws.
   */
  public void checkAllowedToAddLicensedItem(String context, String licensedItem, String licensingUnit) throws LicenseViolationException
  {
    LicensedContextStatistics stat = registeredContexts.get(context);

    if (!stat.containsLicensedItem(licensingUnit, licensedItem))
    {
      int actualCount = stat.getLicensingUnitValue(licensingUnit) + 1;
      int allowedCount = securityDirector.getLicensedUnitValueForPlugin(licensingUnit, pluginId);
      if (actualCount > allowedCount)
      {
        LOG.debug("The licensing unit '" + licensingUnit + "' has reached it's limit " + allowedCount + " for context " + context);
        throw new LicenseViolationException(licensingUnit, pluginId, allowedCount);
      }
    }
  }
  
  /**
   * An item already counted passes. Otherwise every cached set must have room for one more, and
   * the first set whose summed usage plus 1 exceeds its limit is returned as refused.
   */
  private checkResult isAllowedToAddLicensedItemToSet(LicensedContextStatistics stat, String item, String licensingUnit)
  {
    if (!stat.containsLicensedItem(licensingUnit, item))
    {
      for (LicensedContextSet set : sets)
      {
        int actualCount = getSetLicensingUnitValue(licensingUnit, set);
        int allowedCount = securityDirector.getLicensedUnitValueFor(licensingUnit, set);
        if (actualCount + 1 > allowedCount)
        {
          LOG.debug("The licensing unit '" + licensingUnit + "' has reached it's limit " + allowedCount + " for context " + pluginId);
          return new checkResult(false, actualCount, allowedCount);
        }
      }
    }
    return new checkResult(true, 0, 0);
  }
  
  public void checkAllowedToAddLicensedItemToSet(String context, String licensedItem, String licensingUnit) throws LicenseViolationException
  {
    // An unregistered context passes without any check.
    LicensedContextStatistics stat = registeredContexts.get(context);

    if(stat == null)
    {
      return;
    }
    
    checkResult res = isAllowedToAddLicensedItemToSet(stat, licensedItem, licensingUnit);
    
    if(!res.isAllowed())
    {
      throw new LicenseViolationException(licensingUnit, pluginId, res.getAllowedCount());
    }
  }
  
  public void checkAndUpdateLicensedItems(String context, List<String> licensedItems, String licensingUnit) throws LicenseViolationException
  {
    LicensedContextStatistics stat = registeredContexts.get(context);
    // Working from a copy lets the loop below remove items from the live list without iterating
    // over that list at the same time.
    List<String> currentItems = new ArrayList<>(stat.getLicensedItems(licensingUnit));
    
    currentItems.forEach((String currentItem) ->
    {
      if (!licensedItems.contains(currentItem))
      {
        stat.removeLicensedItem(licensingUnit, currentItem);
      }
    });
    
    // Counts the items still to process, so a refusal reports the set's usage plus every remaining
    // item, the refused one included. Usage 8 with 3 items, refused at the first item, gives 11.
    int itemsCount = licensedItems.size();
    
    // Items are checked and added one at a time, so items added before a refusal stay recorded.
    // When this registry is the one held in the static map, each added item raises the set total
    // seen by the next check.
    for (String item : licensedItems)
    {
      checkResult res = isAllowedToAddLicensedItemToSet(stat, item, licensingUnit);
      
      if(!res.isAllowed())
      {
        throw new LicenseViolationException(licensingUnit, pluginId, res.getActualCount() + itemsCount, res.getAllowedCount());
      }
      else
      {
        // Items already present are not added twice, since the statistics keep items distinct.
        addLicensedItem(context, item, licensingUnit);
      }
      
      itemsCount--;
    }
  }
  
  public void checkAndIncrementCountableUnitToSet(String context, String licensingUnit) throws LicenseViolationException
  {
    // Every set must have room before anything changes. For example, set usage 9 with a limit of
    // 10 gives 10 and is allowed, while usage 10 gives 11 and throws.
    for (LicensedContextSet set : sets)
    {

      int actualCount = 1 + getSetLicensingUnitValue(licensingUnit, set);
      int allowedCount = securityDirector.getLicensedUnitValueFor(licensingUnit, set);
    
      if (actualCount > allowedCount)
      {
        LOG.debug("The licensing unit '" + licensingUnit + "' has reached it's limit " + allowedCount + " for context " + context);
        throw new LicenseViolationException(licensingUnit, pluginId, allowedCount);    
      }
    }
    
    // The counter is incremented only after all sets pass, so a refusal leaves it unchanged.
    LicensedContextStatistics stat = registeredContexts.get(context);
    stat.incCountableUnit(licensingUnit);
  }
  
  public void checkAndIncrementCountableUnit(String context, String licensingUnit) throws LicenseViolationException
  {
    LicensedContextStatistics stat = registeredContexts.get(context);
    // Compares only this context's value, plus one, with the plugin-wide limit.
    int actualCount = stat.getLicensingUnitValue(licensingUnit) + 1;
    int allowedCount = securityDirector.getLicensedUnitValueForPlugin(licensingUnit, pluginId);

    if (actualCount > allowedCount)
    {
      LOG.debug("The licensing unit '" + licensingUnit + "' has reached it's limit " + allowedCount + " for context " + context);
      throw new LicenseViolationException(licensingUnit, pluginId, allowedCount);
    }
    
    stat.incCountableUnit(licensingUnit);
  }

  public void setCountableUnitLastUpdate(String context, String licensingUnit, LocalDateTime value)
  {
    if (isContextRegistered(context))
    {
      registeredContexts.get(context).setCountableUnitLastUpdate(licensingUnit, value);
    }
  }

  protected static String getPluginIdFromContext(EditableChildContext context)
  {
    // Prefers the plugin id stored on the context and falls back to searching the plugin manager.
    return (context.getPluginId() != null ? context.getPluginId() : getPluginIdFromPluginManager(context));
  }

  public static String getPluginIdFromPluginManager(EditableChildContext context)
  {
    // Starts from the context class's package name, or its class name when there is no package.
    // The same value is returned when no plugin matches or no director exists.
    String res = (context.getClass().getPackage() != null ? context.getClass().getPackage().getName() : context.getClass().getName());
    PluginDirector dir = Server.getPluginDirector();

    if (dir == null)
    {
      return res;
    }

    // Returns the id of the first descriptor whose loaded plugin's class has the same package as
    // the context's class. Descriptors whose plugin is not loaded are skipped.
    for (PluginDescriptor pd : dir.getPluginManager().getRegistry().getPluginDescriptors())
    {
      try
      {
        Plugin plugin = dir.getExistingPlugin(pd.getId());
        if (plugin == null)
        {
          continue;
        }
        String id = (plugin.getClass().getPackage() != null ? plugin.getClass().getPackage().getName() : plugin.getClass().getName());

        if (!id.equals(res))
        {
          continue;
        }

        return pd.getId();
      }
      catch (Exception ex)
      {
        // A descriptor whose lookup fails is logged, and the search goes on with the next one.
        LOG.debug(ex.getMessage(), ex);
      }
    }
    LOG.debug("Could not get plugin id for " + context.getPath());
    return res;
  }

  protected static void ensurePluginIsRegistered(String aPluginId, SecurityDirector aSecurityDirector)
  {
    // Locking the map makes the lookup and the put one step for callers of this method, so two
    // concurrent first calls for one key create only one registry.
    synchronized(registriesByPlugin)
    {
      if (LicensedContextStatisticsRegistry.registriesByPlugin.get(aPluginId)== null)
      {
        LicensedContextStatisticsRegistry.registriesByPlugin.put(aPluginId, new LicensedContextStatisticsRegistry(aPluginId, aSecurityDirector));
      }
    }
  }

  public static LicensedContextStatisticsRegistry getStatisticsRegistry(String aPluginId)
  {
    return registriesByPlugin.get(aPluginId);
  }

  public static LicensedContextStatisticsRegistry getStatisticsRegistry(DeviceDriver aDriver)
  {
    // Looks up by the driver's id, so it finds only registries keyed by that id.
    return registriesByPlugin.get(aDriver.getId());
  }

  public static LicensedContextStatisticsRegistry getOrCreate(String aPluginId, SecurityDirector aSecurityDirector)
  {
    ensurePluginIsRegistered(aPluginId, aSecurityDirector);
    return getStatisticsRegistry(aPluginId);
  }

  public static LicensedContextStatisticsRegistry getOrCreate(EditableChildContext aContext, SecurityDirector aSecurityDirector)
  {
    String pluginId = getPluginIdFromContext(aContext);
    return getOrCreate(pluginId, aSecurityDirector);
  }

  public static LicensedContextStatisticsRegistry getOrCreate(EditableChildContext aContext, EditableChildContext aParentContext, SecurityDirector aSecurityDirector)
  {
    // Keys the registry per parent: plugin id P with a parent named N uses the key "P.N", separate
    // from P's own registry and from registries for other parents.
    String pluginId = getPluginIdFromContext(aContext) + (aParentContext != null ? "." + aParentContext.getName() : "");
    return getOrCreate(pluginId, aSecurityDirector);
  }
}
