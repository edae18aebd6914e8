/*
 * Loads plugins from the JPF registry and filters them through the base check, the security
 * director and the plugin manager's enabled flag. Construction first disables plugins marked
 * disabled in the stored config/plugins table, then gives each allowed AggreGatePlugin a
 * back-reference to this director. Context plugins are driven through install, launch, shutdown
 * and deinstall loops that log each failure and continue. The class also builds id-to-label maps
 * for device and device-server plugins and creates per-plugin global and user config contexts
 * under a "plugins" child.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.dao.DaoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class ServerPluginDirector extends PluginDirector {

  /**
   * Storage key of the table with one row per plugin, read by processDisabledPlugins through its
   * "id" and "enabled" columns.
   */
  private static final EntityReference ACTIVE_PLUGINS_PROPERTY_KEY = new EntityReference("config", "plugins");
  private final static String EXTENSION_POINT_CONTEXT = "context";
  private final static String EXTENSION_POINT_DEVICE = "device";
  private final static String EXTENSION_POINT_DEVICE_SERVER = "ds";
  public final static String DEVICE_PLUGINS_SUBDIR = "device/";

  public ServerPluginDirector(String homeDir, String additionalPluginDirs) throws AggreGateException {
    super(homeDir, additionalPluginDirs, LinkServer.getSecurityDirector().getAllowedPlugins());
    // Disabling runs before plugins are collected below, and getPlugins skips disabled plugins, so
    // those never receive the director reference.
    processDisabledPlugins();
    
    // The list holds only plugins that pass isPluginAllowed and whose class is assignable to
    // AggreGatePlugin.
    List<BasePlugin> plugins = (List) getPlugins(AggreGatePlugin.class);
    for(BasePlugin plugin : plugins) {
      plugin.setPluginDirector(this);
    }
    
  }

  private void processDisabledPlugins() throws DaoException, ContextException {
    DataTable activePluginsTable = LinkServer.getDaoFactory().getDataTableDao().getDataTable(ACTIVE_PLUGINS_PROPERTY_KEY);
    
    // With no stored table nothing is disabled and every plugin keeps its current state.
    if (activePluginsTable == null)
      return;
    
    for (DataRecord rec : activePluginsTable) {
      String id = rec.getString("id");
      boolean enabled = rec.getBoolean("enabled");
      
      // Only rows with enabled false have any effect; rows set to true re-enable nothing, and ids
      // unknown to the registry are skipped.
      if (enabled == false) {
        PluginDescriptor descriptor = getPluginManager().getRegistry().getPluginDescriptor(id);
        
        if (descriptor != null)
          getPluginManager().disablePlugin(descriptor);
      }
    }
  }

  private ExtensionPoint getExtensionPoint(String name) {
    // Extension points are resolved on the extensions plugin's descriptor id, so names such as
    // "device" or "ds" are looked up there.
    return getPluginManager().getRegistry().getExtensionPoint(getExtensionsPlugin().getDescriptor().getId(), name);
  }

  public Collection getPlugins(Class clazz) {
    List res = new LinkedList();

    // Scans every registered descriptor rather than one extension point, keeping allowed plugins
    // whose class is assignable to the given class.
    for (PluginDescriptor pd : getPluginManager().getRegistry().getPluginDescriptors()) {
      if (!isPluginAllowed(pd.getId())) {
        continue;
      }

      AggreGatePlugin plugin = (AggreGatePlugin) getExistingPlugin(pd.getId());

      if (clazz.isAssignableFrom(plugin.getClass())) {
        res.add(plugin);
      }
    }

    return res;
  }

  public Collection getPlugins(String extensionPoint) {
    // A TreeSet drops duplicates when one plugin declares several extensions on the same point,
    // and it returns plugins in their natural ordering.
    Set res = new TreeSet();

    for (Iterator it = getExtensionPoint(extensionPoint).getConnectedExtensions().iterator(); it.hasNext();) {
      Extension ext = (Extension) it.next();
      String id = ext.getDeclaringPluginDescriptor().getId();

      if (!isPluginAllowed(id)) {
        continue;
      }

      res.add(getExistingPlugin(id));
    }

    return res;
  }

  public Collection<DeviceDriver> getDevicePlugins() {
    return (Collection<DeviceDriver>) getPlugins(EXTENSION_POINT_DEVICE);
  }

  public Collection<ContextPlugin> getContextPlugins() {
    return getPlugins(EXTENSION_POINT_CONTEXT);
  }

  /**
   * There is no catch here, so an exception from one plugin's initialize propagates and the
   * remaining plugins are not initialized.
   */
  public void start() throws AggreGateException {
    for (ContextPlugin cp : getContextPlugins()) {
      cp.initialize();

    }

  }

  @Override
  public void stop() {
    for (ContextPlugin cp : getContextPlugins()) {
      cp.deinitialize();
    }

    // Context plugins are deinitialized before the base director stops.
    super.stop();
  }

  @Override
  protected boolean isPluginAllowed(String id) {
    // Checks run in order and the first failing one returns false.
    if (!super.isPluginAllowed(id)) {
      return false;
    }

    // allowed by the security director
    if (!LinkServer.getSecurityDirector().isPluginAllowed(id)) {
      return false;
    }

    PluginDescriptor pd = getPluginManager().getRegistry().getPluginDescriptor(id);

    // the plugin should be enabled
    if (!getPluginManager().isPluginEnabled(pd)) {
      return false;
    }

    return true;
  }

  public void installContextPlugins() throws AggreGateException {
    Logger.getLogger("ag.plugins").info(Lsres.get().getString("srvStPreparingPlugins"));
    LinkServer.setStartupStatus(Lsres.get().getString("srvStPreparingPlugins"));

    // Each plugin's id is shown as the startup sub-status before it installs, and a failure is
    // logged as fatal without stopping installation of the others.
    for (ContextPlugin plugin : getContextPlugins()) {
      LinkServer.setStartupSubStatus(plugin.getId());

      try {
        plugin.install(LinkServer.getContextManager());
      } catch (Exception ex) {
        Logger.getLogger("ag.plugins").fatal("Error installing plugin '" + plugin.getId() + "'", ex);
      }
    }
  }

  public void deinstallContextPlugins() throws AggreGateException {
    for (ContextPlugin plugin : getContextPlugins()) {
      try {
        plugin.deinstall(LinkServer.getContextManager());
      } catch (Exception ex) {
        Logger.getLogger("ag.plugins").fatal("Error deinstalling plugin '" + plugin.getId() + "'", ex);
      }
    }
  }

  public void launchContextPlugins() {
    Logger.getLogger("ag.plugins").info(Lsres.get().getString("srvStStartingPlugins"));
    LinkServer.setStartupStatus(Lsres.get().getString("srvStStartingPlugins"));

    for (ContextPlugin plugin : getContextPlugins()) {
      LinkServer.setStartupSubStatus(plugin.getId());
      
      try {
        plugin.launch();
      } catch (Exception ex) {
        // The plugin object itself, not its id, appears in this message.
        Logger.getLogger("ag.plugins").fatal("Error launching plugin '" + plugin + "'", ex);
      }
    }
  }

  public void shutdownContextPlugins() {
    for (ContextPlugin plugin : getContextPlugins()) {
      try {
        plugin.shutdown();
      } catch (Exception ex) {
        Logger.getLogger("ag.plugins").fatal("Error shutting down plugin '" + plugin + "'", ex);
      }
    }
  }

  public Map<Object, String> getDevicePluginsMap() {
    Map<Object, String> map = new LinkedHashMap<Object, String>();

    for (DeviceDriver driver : getDevicePlugins()) {
      // Keys are plugin ids. A driver with description "Meter" and protocol "TCP" maps to "Meter
      // (TCP)", and a null protocol leaves just the description.
      map.put(driver.getId(), driver.getDescription() + (driver.getProtocol() != null ? (" (" + driver.getProtocol() + ")") : ""));
    }
    return map;
  }

  public Map<Object, String> getDeviceServerPluginsMap() {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    // An empty-string key labeled auto-detect goes in first, and the LinkedHashMap keeps it ahead
    // of the plugin entries.
    map.put("", Lsres.get().getString("pluginAutoDetect"));
    Collection<BasePlugin> dsPlugins = getPlugins(EXTENSION_POINT_DEVICE_SERVER);
    for (BasePlugin plugin : dsPlugins) {
      map.put(plugin.getId(), plugin.getDescription());
    }
    return map;
  }
  
  public Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, VariableDefinition... properties) {
    Logger.getLogger("ag.plugins").debug(plugin.getDescription() + " plugin global initialization");
    
    // The new context is attached under the root's child named "plugins", the name
    // PluginsGlobalConfigContext is built with.
    Context con = rootContext.getChild("plugins", getCallerController());
    
    // The context name comes from the plugin id; the global context gets admin permissions, and
    // the user context below gets engineer permissions.
    PluginConfigContext globalConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getAdminPermissions(), properties);
    globalConfigContext.setDescription(plugin.getDescription());
    
    con.addChild(globalConfigContext);
    
    return globalConfigContext;
  }

  public Context createUserConfigContext(BasePlugin plugin, Context userContext, VariableDefinition... properties) {
    Logger.getLogger("ag.plugins").debug(
        plugin.getDescription() + " plugin user initialization for '" + userContext + "'");
    
    // Looks up the user's "plugins" child with the same server caller controller that
    // getCallerController returns.
    Context con = userContext.getChild("plugins", LinkServer.getCallerController());
    
    PluginConfigContext userConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getEngineerPermissions(), properties);
    userConfigContext.setDescription(plugin.getDescription());
    
    con.addChild(userConfigContext);
    
    return userConfigContext;
  }

  public CallerController getCallerController() {
    return LinkServer.getCallerController();
  }

  public ContextManager getContextManager() {
    return LinkServer.getContextManager();
  }

}
