/*
 * Holds the license read at startup and enforces its limits for the running server. start loads
 * and checks the license through LicenseManager and registers the built-in default permissions. It
 * must run before registerDevice, getAllowedPlugins or isPluginAllowed, because they read the
 * license field and throw NullPointerException while it is null. Devices are counted by context
 * path against the license's device count.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SecurityDirector {
  
  /**
   * Device count at which a performance warning is raised when the database driver is the embedded
   * HSQLDB one.
   */
  private static final int EMBEDDED_DATABASE_MAX_DEVICES = 10;
  
  public static final String LICENSE_FILE_NAME = "server.license";
  
  private License license;
  /**
   * Context paths of registered devices, kept in registration order; being a set, a path counts
   * once however often it registers.
   */
  private final Set<String> registeredDevices = new LinkedHashSet<>();
  private final List<DefaultPermission> defaultPermissions = new LinkedList<>();
  
  public void start() throws AggreGateException {
    license = LicenseManager.readLicense(LinkServer.getRuntimeConfig().getHomeDirectory() + LICENSE_FILE_NAME);
    Logger.getLogger("ag.security").info("License is valid for " + license.getDevices() + " devices, holder: " + license.getHolder());
    if (license.getPlugins() != null) {
      Logger.getLogger("ag.security").debug("Enabled plugins: " + StringUtils.print(license.getPlugins()));
    }
    
    registerDefaultPermissions();
  }
  
  private void registerDefaultPermissions() {
    // Each pattern is a context name with % in its place, covering every context of that kind. The
    // first five kinds are enabled by default and the rest disabled.
    addDefaultPermission(new DefaultPermission(ContextUtils.devicesContextName("%"), Lsres.get().getString("devDevices"), true));
    addDefaultPermission(new DefaultPermission(ContextUtils.devGroupsContextName("%"), Lsres.get().getString("grpDevGroups"), true));
    addDefaultPermission(new DefaultPermission(ContextUtils.eventFiltersContextName("%"), Lsres.get().getString("efEventFilters"), true));
    addDefaultPermission(new DefaultPermission(ContextUtils.alertsContextName("%"), Cres.get().getString("alerts"), true));
    addDefaultPermission(new DefaultPermission(ContextUtils.reportsContextName("%"), Cres.get().getString("reports"), true));
    addDefaultPermission(new DefaultPermission(ContextUtils.trackersContextName("%"), Lsres.get().getString("trkTrackers"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.commonDataContextName("%"), Lsres.get().getString("cdataUserCommonData"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.jobsContextName("%"), Lsres.get().getString("schedScheduledJobs"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.queriesContextName("%"), Lsres.get().getString("sqlQueries"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.widgetsContextName("%"), Cres.get().getString("widgets"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.dashboardsContextName("%"), Cres.get().getString("dashboards"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.autorunActionsContextName("%"), Lsres.get().getString("autorunAutorun"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.favouritesContextName("%"), Lsres.get().getString("favFavourites"), false));
    addDefaultPermission(new DefaultPermission(ContextUtils.scriptsContextName("%"), Lsres.get().getString("scrScripts"), false));
    addDefaultPermission(new DefaultPermission("common", Lsres.get().getString("cdataGlobalCommonData"), false));
  }
  
  /**
   * Registering a path that is already known returns at once, even at the limit. A new path is
   * refused when the count already equals the license's device count: with a limit of 5 and 5
   * devices registered, a sixth path throws SecurityException.
   */
  public void registerDevice(Context context) throws SecurityException {
    String name = context.getPath();
    if (registeredDevices.contains(name)) {
      return;
    }
    
    if (registeredDevices.size() >= license.getDevices()) {
      Logger.getLogger("ag.security").info("Can't register " + context.getPath() + ": " + registeredDevices.size() + " existing devices");
      throw new SecurityException(Lsres.get().getString("licMoreDevicesNotAllowed"));
    }
        
    registeredDevices.add(name);
    
    // The warning fires when the count becomes exactly 10, not on later additions, and fires again
    // if the count drops below 10 and climbs back.
    if (registeredDevices.size() == EMBEDDED_DATABASE_MAX_DEVICES && "org.hsqldb.jdbcDriver".equals(LinkServer.getConfig().getDatabaseDriver())) {
      EventHelper.fireInfoEvent("administration", 3, Lsres.get().getString("srvEmbeddedDbPerfWarn"));
    }
  }
  
  /**
   * Removing a path that was never registered changes nothing.
   */
  public void unregisterDevice(Context context) {
    registeredDevices.remove(context.getPath());
  }
  
  public int getCurrentDeviceNumber() {
    return registeredDevices.size();
  }
  
  /**
   * Null means the license lists no plugins, which isPluginAllowed treats as every plugin being
   * allowed.
   */
  public Collection<String> getAllowedPlugins() {
    return license.getPlugins() != null ? Collections.unmodifiableCollection(license.getPlugins()) : null;
  }
  
  public boolean isPluginAllowed(String pluginId) {
    return license.getPlugins() == null ? true : license.getPlugins().contains(pluginId);
  }
  
  public License getLicense() {
    return license;
  }
  
  /**
   * Returns the live list, so callers see, and can change, the same permissions that
   * addDefaultPermission appends to.
   */
  public List<DefaultPermission> getDefaultPermissions() {
    return defaultPermissions;
  }
  
  public void addDefaultPermission(DefaultPermission permission) {
    defaultPermissions.add(permission);
  }
  
}
