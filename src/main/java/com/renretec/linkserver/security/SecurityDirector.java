/*
 * Enforces the server license. start reads the license, logs its holder and allowed plugins, and
 * registers default permissions; it has to run first, because every limit and plugin lookup reads
 * the license field. Device contexts passed to registerContext are counted per plugin group in a
 * shared map, and a new one is refused once its group's count reaches the license limit. That
 * limit comes from licensed context sets if the license has them, else from plugin groups, else
 * from the legacy per-type limit. The allowed-plugin list follows the same order of sources.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.event.EventHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SecurityDirector
{
  public static final String LICENSE_FILE_NAME = "server.license";
  /**
   * Returned as the device limit when a plugin group marks its devices as unlimited or gives no
   * value.
   */
  public static final int UNLIMITED_DEVICES = Integer.MAX_VALUE;

  private static final String VIRTUAL_DEVICE = "virtual";
  /**
   * From this many devices in one group on, while the default database driver is configured, each
   * registration fires a performance warning event.
   */
  private static final int EMBEDDED_DATABASE_MAX_DEVICES = 10;


  /**
   * Set by start and used by every limit and plugin lookup without a null check.
   */
  protected License license;

  /**
   * Registered device contexts keyed by plugin group name. The key is null when the license has no
   * plugin groups or the context matches no group, so all such devices share one list.
   */
  private final Map<String, List<Context>> pluginGroupNameToRegisteredContexts = new HashMap<>();
  private final List<DefaultPermission> defaultPermissions = new LinkedList<>();

  public void start() throws AggreGateException
  {
    // readLicense is protected, so a subclass can supply the license from another source.
    this.license = readLicense();

    Log.SECURITY.info("License is valid for holder: " + license.getHolder());

    Collection<String> allowedPlugins = getAllowedPlugins();
    // A null list means every plugin is allowed, so nothing is logged.
    if (allowedPlugins != null)
    {
      Log.SECURITY.debug("Enabled plugins: " + StringUtils.print(allowedPlugins));
    }

    registerDefaultPermissions();
  }

  protected License readLicense() throws UnspecifiedException
  {
    return LicenseManager.readLicense();
  }

  /**
   * Each entry passes % as the context name to the path builder, so one permission stands for
   * every context of that kind.
   */
  private void registerDefaultPermissions()
  {
    // Configurable contexts
    addDefaultPermission(new DefaultPermission(ContextUtils.devicesContextPath("%"), Lsres.get().getString("devDevices"), true, true));
    addDefaultPermission(new DefaultPermission(ContextUtils.deviceGroupsContextPath("%"), Lsres.get().getString("grpDevGroups"), true, true));
    addDefaultPermission(new DefaultPermission(ContextUtils.pluginsUserConfigContextPath("%"), Lsres.get().getString("pluginDevPluginsCfg"), true, true));
  }

  /**
   * Only device contexts are counted; every other context passes without a check.
   */
  public synchronized void registerContext(Context context) throws SecurityException
  {
    if (isDevice(context))
    {
      registerDevice(context);
    }
  }

  public void unregisterContext(Context context)
  {
    if (isDevice(context))
    {
      unregisterDevice(context);
    }
  }

  public boolean isDevice(Context context)
  {
    String contextBaseType = context.getType();
    if (contextBaseType == null)
    {
      return false;
    }

    String typeDevice = ContextUtils.getTypeForClass(DeviceContext.class);
    // The type counts as a device if it equals the device base type or contains it followed by a
    // dot. A context with a null type is never a device.
    return contextBaseType.equals(typeDevice) || contextBaseType.contains(typeDevice + ".");
  }

  public synchronized void registerDevice(Context context) throws SecurityException
  {
    // Only the legacy lookup can return null, and then the device is not counted at all.
    Integer limit = getMaxDevicesLimitOfType(context);

    if (limit != null)
    {
      registerLimitedDevice(context, limit);
    }
  }

  public void unregisterDevice(Context context)
  {
    // Resolves the list through the same group name used at registration and creates an empty list
    // if none exists. Removing a context that was never registered changes nothing.
    List<Context> registeredContexts = getRegisteredContextsOfType(context);
    if (registeredContexts != null)
    {
      registeredContexts.remove(context);
    }
  }

  private Integer getMaxDevicesLimitOfType(Context context)
  {
    // The three sources treat a missing entry differently. With context sets, a plugin that has no
    // set is unlimited. With plugin groups, a plugin in no group gets 0. The legacy lookup passes
    // through whatever the license returns.
    return license.hasLicensedContextSets() ?
            licensedPluginMaxDevicesLimitOfType(context) :
            license.hasPluginGroups() ?
                    getMaxDevicesLimitPluginGroupsLicenseCompatibleOfType(context) :
                    getMaxDevicesLimitLegacyLicenseCompatibleOfType(context);
  }

  private Integer getMaxDevicesLimitLegacyLicenseCompatibleOfType(Context context)
  {
    return license.getLimit(context.getType());
  }

  private Integer getMaxDevicesLimitPluginGroupsLicenseCompatibleOfType(Context context)
  {
    Integer maxDevicesLimitPluginGroupsLicense = pluginGroupMaxDevicesLimitOfType(context);
    // With plugin groups but no catch-all group, a plugin in no group gets 0, so its first
    // registration already fails, since a list of size 0 meets the check 0 >= 0.
    return maxDevicesLimitPluginGroupsLicense != null ? maxDevicesLimitPluginGroupsLicense : 0;
  }

  private Integer pluginGroupMaxDevicesLimitOfType(Context context)
  {
    PluginGroup group = getPluginGroupOfType(context);
    return getMaxDevicesLimit(group);
  }

  // Returns the allowed device count for the plugin of a server context
  private Integer licensedPluginMaxDevicesLimitOfType(Context context)
  {
    // The context-set limit is the LU_CONTEXT unit of the context's plugin.
    if (context instanceof BaseServerContext)
    {
      BaseServerContext serverContext = (BaseServerContext) context;
      String pluginId = serverContext.getPluginId();
      return getLicensedUnitValueForPlugin(LicensingUnitsConstants.LU_CONTEXT, pluginId);
    }

    // A context that is not a BaseServerContext has no plugin id and gets 0, so under a
    // context-set license it can never be registered.
    return 0;
  }

  private Integer getMaxDevicesLimit(PluginGroup pluginGroup)
  {
    if (pluginGroup == null || pluginGroup.getProperties() == null)
    {
      return null;
    }

    String maxDevices = pluginGroup.getProperties().get("max_devices");

    // A missing or empty value or the group's unlimited marker means no limit. A non-numeric value
    // throws NumberFormatException.
    boolean isUnlimited = (Objects.equals(PluginGroup.UNLIMITED_DEVICES, maxDevices) || maxDevices == null || maxDevices.isEmpty());

    return isUnlimited ? UNLIMITED_DEVICES : Integer.valueOf(maxDevices);
  }

  private synchronized void registerLimitedDevice(Context context, int limit) throws SecurityException
  {
    List<Context> registeredContexts = getRegisteredContextsOfType(context);

    // A context already in the list passes regardless of the count. For example, with a limit of
    // 10 and 10 contexts registered, a new eleventh context throws.
    boolean isMaxDeviceLimitViolated = !registeredContexts.contains(context) && registeredContexts.size() >= limit;

    if (isMaxDeviceLimitViolated)
    {
      Log.SECURITY.info("Can't register " + context.getPath() + ": " + registeredContexts.size() + " existing contexts");
      throw new SecurityException(Lsres.get().getString("licMoreObjectsNotAllowed"));
    }

    registeredContexts.add(context);
    // The warning uses the size of this group's list, not the total over all groups.
    checkIfDatabaseMaxDevicesLimitViolatedRaisingWarning(registeredContexts.size());
  }

  protected synchronized List<Context> getRegisteredContextsOfType(Context context)
  {
    // The group is resolved again on each call, from the context's plugin id and the current
    // license.
    String pluginGroupName = getPluginGroupNameFor(context);

    List<Context> registeredContexts = pluginGroupNameToRegisteredContexts.get(pluginGroupName);
    // The list is created and stored on first lookup, so callers never receive null.
    if (registeredContexts == null)
    {
      registeredContexts = new LinkedList<>();
      pluginGroupNameToRegisteredContexts.put(pluginGroupName, registeredContexts);
    }

    return registeredContexts;
  }

  private void checkIfDatabaseMaxDevicesLimitViolatedRaisingWarning(int totalDeviceCount)
  {
    // After the tenth device in a group, each further registration fires another info event.
    if (DatabaseHelper.getDefaultDriver().equals(Server.getConfig().getDatabaseDriver()) && totalDeviceCount >= EMBEDDED_DATABASE_MAX_DEVICES)
    {
      EventHelper.fireInfoEvent("administration", 3, Lsres.get().getString("srvEmbeddedDbPerfWarn"));
    }
  }

  private String getPluginGroupNameFor(Context context)
  {
    PluginGroup group = getPluginGroupOfType(context);
    // A null group gives the null key, which holds every ungrouped device.
    return group != null ? getPluginGroupName(group) : null;
  }

  private PluginGroup getPluginGroupOfType(Context context)
  {
    PluginGroup group = null;

    // Groups apply only when the license has them and the context is a BaseServerContext that
    // carries a plugin id.
    if (license.hasPluginGroups() && context instanceof BaseServerContext)
    {
      BaseServerContext serverContext = (BaseServerContext) context;
      String plugin = serverContext.getPluginId();

      group = getPluginGroupFor(plugin);
    }

    return group;
  }

  public String getPluginGroupName(PluginGroup group)
  {
    Map<String, PluginGroup> pluginGroupNameToPluginGroup = license.getPluginGroups();
    // Reverse lookup by equals over the license group map. If two names map to equal groups, the
    // one iterated first is returned.
    for (Map.Entry<String, PluginGroup> entry : pluginGroupNameToPluginGroup.entrySet())
    {
      if (entry.getValue().equals(group))
      {
        return entry.getKey();
      }
    }

    // A group that is not in the license map is rejected here, not treated as unnamed.
    throw new IllegalStateException("No valid entry for plugin group " + group);
  }

  public PluginGroup getPluginGroupFor(String plugin)
  {
    Map<String, PluginGroup> pluginGroupNameToPluginGroup = license.getPluginGroups();
    PluginGroup result = null;

    if (pluginGroupNameToPluginGroup != null)
    {
      // A group that lists the plugin is returned at once. Otherwise the result is the last group
      // without a plugin list seen in iteration order, or null. For example, with group A listing
      // snmp and group B having no list, snmp resolves to A and modbus resolves to B.
      for (String groupName : pluginGroupNameToPluginGroup.keySet())
      {
        PluginGroup group = pluginGroupNameToPluginGroup.get(groupName);

        if (group.getPlugins() == null)
        {
          // a group without a plugin list is the fall-through value
          result = group;
        }
        else if (group.getPlugins().contains(plugin))
        {
          return group;
        }
      }
    }

    return result;
  }

  // Returns the total number of currently registered devices, excluding virtual ones
  public int getCurrentDeviceNumber()
  {
    int devCount = 0;
    // Expects the license to have plugin groups. Only lists under the license's group names are
    // summed, so devices under the null key are not counted.
    for (String pluginGr : getLicense().getPluginGroups().keySet())
    {
      if (VIRTUAL_DEVICE.equals(pluginGr))
      {
        continue;
      }
      List<Context> registered = pluginGroupNameToRegisteredContexts.get(pluginGr);
      devCount += registered != null ? registered.size() : 0;
    }
    return devCount;
  }

  public Collection<String> getAllowedPlugins()
  {
    return getAllowedPlugins(license);
  }

  public boolean isPluginAllowed(String pluginId)
  {
    // A null list from the license means no restriction, so every id is allowed.
    return getAllowedPlugins() == null || getAllowedPlugins().contains(pluginId);
  }

  public License getLicense()
  {
    return license;
  }

  public List<DefaultPermission> getDefaultPermissions()
  {
    // Returns the internal list itself, so every caller sees additions made through it or through
    // addDefaultPermission.
    return defaultPermissions;
  }

  public void addDefaultPermission(DefaultPermission permission)
  {
    defaultPermissions.add(permission);
  }

  public int getLicensedUnitValueForPlugin(final String licensedUnit, final String pluginId)
  {
    // Without context sets, or when no set covers the plugin, the unit is unlimited.
    if (!license.hasLicensedContextSets())
    {
      return Integer.MAX_VALUE;
    }

    List<LicensedContextSet> licensedContextSets = license.getLicensedContextSets().getSetsForPlugin(pluginId);
    if (licensedContextSets.size() == 0)
    {
      return Integer.MAX_VALUE;
    }

    // Takes the largest value over all sets covering the plugin. For example, sets giving 5 and 20
    // yield 20, and sets giving 5 and an unlimited entry yield Integer.MAX_VALUE.
    int value = 0;
    for (LicensedContextSet set : licensedContextSets)
    {
      int val = getLicensedUnitValueFor(licensedUnit, set);
      if (val > value)
      {
        value = val;
      }
    }

    return value;
  }

  public int getLicensedUnitValueFor(final String licensedUnit, final LicensedContextSet licensedContextSet)
  {
    int value = Integer.MAX_VALUE;

    // If there is no licensed units or this unit not limited, return unlimited value
    if (!license.hasLicensedContextSets() || licensedContextSet == null || licensedContextSet.getLicensedUnits() == null)
    {
      return value;
    }

    // A missing unit key leaves value at Integer.MAX_VALUE. A value that does not parse throws
    // before the assignment, so it is logged and also yields unlimited.
    try
    {
      String valueString = licensedContextSet.getLicensedUnits().get(licensedUnit);
      if (valueString != null)
      {
        value = Integer.valueOf(valueString);
      }
    }
    catch (Exception e)
    {
      Log.SECURITY.warn(e.getMessage(), e);
    }

    return value;
  }

  // Returns the max_variables property of the plugin's group, or 0 if it has none
  public int getAllowedVariablesCountFor(String pluginId)
  {
    return getAllowedVariablesCountFor(getPluginGroupFor(pluginId));
  }

  // Returns the max_variables property of the group, or 0 if it is absent or invalid
  public int getAllowedVariablesCountFor(PluginGroup pluginGroup)
  {
    // Unlike the device limits, a missing group or key means 0 variables. A null properties map
    // throws inside the try, is logged, and also gives 0.
    int allowedVariables = 0;
    if (pluginGroup != null)
    {
      try
      {
        String maxVariablesString = pluginGroup.getProperties().get("max_variables");
        if (maxVariablesString != null)
        {
          allowedVariables = Integer.valueOf(maxVariablesString);
        }
      }
      catch (Exception e)
      {
        Log.SECURITY.warn(e.getMessage(), e);
      }
    }
    return allowedVariables;
  }

  public Integer getMaxVariablesFor(DeviceDriver deviceDriver)
  {
    PluginGroup pluginGroup = getPluginGroupFor(deviceDriver.getId());
    // Unlike getAllowedVariablesCountFor, a missing group or properties map gives null here, while
    // a missing max_variables key makes Integer.valueOf(null) throw NumberFormatException.
    if (pluginGroup == null || pluginGroup.getProperties() == null)
    {
      return null;
    }

    return Integer.valueOf(pluginGroup.getProperties().get("max_variables"));
  }

  public static Collection<String> getAllowedPlugins(License license)
  {
    if (license.hasLicensedContextSets())
    {
      return Collections.unmodifiableCollection(license.getLicensedContextSets().getPlugins());
    }

    if (license.hasPluginGroups())
    {
      // A null result here, from a group without a list or from no listed plugins at all, means
      // every plugin is allowed.
      Collection<String> allGroupPlugins = allGroupPlugins(license.getPluginGroups());

      return allGroupPlugins == null
              ? null
              : Collections.unmodifiableCollection(allGroupPlugins);
    }

    if (license.getPlugins() != null)
    {
      return Collections.unmodifiableCollection(license.getPlugins());
    }

    return null;
  }

  protected static Collection<String> allGroupPlugins(Map<String, PluginGroup> pluginGroups)
  {
    List<String> allowedPlugins = new LinkedList<>();

    // For example, groups listing a and b give the list a, b. If any group has no list, the result
    // is null in any iteration order, because the plugins collected so far are cleared before the
    // loop stops.
    for (String pluginGroupId : pluginGroups.keySet())
    {
      PluginGroup pluginGroup = pluginGroups.get(pluginGroupId);
      Collection<String> plugins = pluginGroup.getPlugins();

      if (plugins == null)
      {
        allowedPlugins.clear();  // ignore all plugins from groups if some group has no plugins list
        break;
      }

      allowedPlugins.addAll(plugins);
    }

    // An empty result is turned into null, so an all-empty set of group lists also means no
    // restriction.
    return allowedPlugins.isEmpty() ? null : allowedPlugins;
  }

  // Returns paths and descriptions of registered devices of the specified group
  public HashMap<String, String> getDevicesForGroup(PluginGroup pluginGroup)
  {
    HashMap<String, String> result = new HashMap<>();
    Collection<String> plugins = pluginGroup.getPlugins();
    // Only devices in the group's own list whose driver id appears in its plugin list are
    // included, so a catch-all group without a list gives an empty map.
    List<Context> registered = pluginGroupNameToRegisteredContexts.get(getPluginGroupName(pluginGroup));

    if (registered != null && plugins != null)
    {
      for (Context devCont : registered)
      {
        // Every registered context is cast to DeviceContext, so the map is expected to hold only
        // device contexts.
        String pluginId = ((DeviceContext<?, ?>) devCont).getDriver().getId();
        if (plugins.contains(pluginId))
        {
          result.put(devCont.getPath(), devCont.toDetailedString());
        }
      }
    }
    return result;
  }
}
