/*
 * Loads server plugins through the plugin registry and decides which ones may be used: a plugin
 * must pass the base director's check, the security director's check and the registry's enabled
 * flag. Plugins are grouped by the extension points that the extensions plugin declares, and
 * context plugins are driven through lifecycle stages: start initializes them,
 * installContextPlugins and launchContextPlugins follow, then shutdownContextPlugins,
 * deinstallContextPlugins and stop undo the stages. No method enforces this order, so the caller
 * must follow it. The context manager is held as shared state and must be set through
 * setContextManager before installing plugins, creating config contexts or asking for the caller
 * controller.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.AuthPlugin;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PersistencePlugin;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.SecurityDirector;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.java.plugin.Plugin;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * This class manages server plugins' loading and initializing them in various stages of server startup.
 * 
 */
public class ServerPluginDirector extends PluginDirector
{
  /**
   * Property read by processDisabledPlugins; each of its records is expected to carry an "id"
   * string and an "enabled" boolean.
   */
  private static final EntityReference ACTIVE_PLUGINS_PROPERTY_KEY = new EntityReference("config", "plugins");
  
  /**
   * Extension point names, resolved under the descriptor id of the extensions plugin by
   * getExtensionPoint.
   */
  private static final String EXTENSION_POINT_PERSISTENCE = "persistence";
  private static final String EXTENSION_POINT_CONTEXT = "context";
  private static final String EXTENSION_POINT_DEVICE = "device";
  private static final String EXTENSION_POINT_DEVICE_SERVER = "ds";
  private static final String EXTENSION_POINT_AUTH = "auth";
  
  public static final String DEVICE_PLUGINS_SUBDIR = "device/";
  
  private SecurityDirector securityDirector;
  private ContextManager contextManager;
  
  public ServerPluginDirector(String homeDir, String additionalPluginDirs, SecurityDirector securityDirector) throws AggreGateException
  {
    // The base director receives the security director's allowed-plugin list as well as the plugin
    // directories.
    super(homeDir, additionalPluginDirs, securityDirector.getAllowedPlugins());
    // Must be assigned before the loop below, because getPlugins calls the overridden
    // isPluginAllowed, which reads securityDirector.
    this.securityDirector = securityDirector;
    
    // We need to set plugin director for plugins before start
    List<BasePlugin> plugins = (List<BasePlugin>) getPlugins(AggreGatePlugin.class);
    for (BasePlugin plugin : plugins)
    {
      plugin.setPluginDirector(this);
    }
  }
  
  /**
   * Disables each registry plugin whose record has enabled false. A null factory or a missing
   * table leaves everything unchanged, ids unknown to the registry are skipped, and enabled rows
   * never re-enable a plugin.
   */
  public void processDisabledPlugins(DaoFactory daoFactory) throws DaoException, ContextException
  {
    DataTable activePluginsTable = daoFactory != null ? daoFactory.getPropertyDao().getDataTable(ACTIVE_PLUGINS_PROPERTY_KEY) : null;
    
    if (activePluginsTable == null)
    {
      return;
    }
    
    for (DataRecord rec : activePluginsTable)
    {
      String id = rec.getString("id");
      boolean enabled = rec.getBoolean("enabled");
      
      if (!enabled)
      {
        PluginRegistry registry = getPluginManager().getRegistry();
        
        if (registry.isPluginDescriptorAvailable(id))
        {
          PluginDescriptor descriptor = registry.getPluginDescriptor(id);
          getPluginManager().disablePlugin(descriptor);
        }
      }
    }
  }
  
  protected void updatePlugins()
  {
  }
  
  private ExtensionPoint getExtensionPoint(String name)
  {
    return getPluginManager().getRegistry().getExtensionPoint(getExtensionsPlugin().getDescriptor().getId(), name);
  }
  
  /**
   * Walks every registry descriptor, skips plugins that are not allowed, and keeps each loaded
   * plugin whose class is clazz or a subtype of it. A failure for one plugin is logged and that
   * plugin is left out, so the list has only the plugins that loaded; order follows the registry.
   */
  public List getPlugins(Class clazz)
  {
    List res = new LinkedList();
    for (PluginDescriptor pd : getPluginManager().getRegistry().getPluginDescriptors())
    {
      try
      {
        if (!isPluginAllowed(pd.getId()))
        {
          continue;
        }
        
        Plugin plugin = getExistingPlugin(pd.getId());
        
        if (clazz.isAssignableFrom(plugin.getClass()))
        {
          res.add(plugin);
        }
      }
      catch (Exception ex)
      {
        Log.PLUGINS.fatal(ex.getMessage(), ex);
      }
    }
    return res;
  }
  
  public Collection getPlugins(String extensionPoint)
  {
    // A TreeSet sorts the plugins and drops duplicates, such as a plugin with two extensions on
    // the same point. Its elements must therefore be mutually comparable. Unlike the class-based
    // variant, exceptions here propagate to the caller.
    Set res = new TreeSet();
    
    Iterator<Extension> it = getExtensionPoint(extensionPoint).getConnectedExtensions().iterator();
    
    while (it.hasNext())
    {
      Extension ext = it.next();
      String id = ext.getDeclaringPluginDescriptor().getId();
      
      if (!isPluginAllowed(id))
      {
        continue;
      }
      
      res.add(getExistingPlugin(id));
    }
    return res;
  }
  
  public Collection<DeviceDriver> getDevicePlugins()
  {
    // The typed getters below hand back the same set, unchecked, so an element of another type
    // fails only when it is used as the declared type.
    return getPlugins(EXTENSION_POINT_DEVICE);
  }
  
  public Collection<ContextPlugin> getContextPlugins()
  {
    return getPlugins(EXTENSION_POINT_CONTEXT);
  }
  
  public Collection<PersistencePlugin> getPersistencePlugins()
  {
    return getPlugins(EXTENSION_POINT_PERSISTENCE);
  }
  
  public Collection<AuthPlugin> getAuthPlugins()
  {
    return getPlugins(EXTENSION_POINT_AUTH);
  }
  
  public void start() throws AggreGateException
  {
    // Initializing all context plugins before starting actual server initialization
    for (ContextPlugin cp : getContextPlugins())
    {
      try
      {
        // Throwable is caught, so a plugin that fails to initialize is logged and the remaining
        // plugins still initialize.
        cp.initialize();
      }
      catch (Throwable ex)
      {
        Log.PLUGINS.fatal("Error initializing plugin '" + cp + "'", ex);
      }
    }
  }
  
  @Override
  public void stop() throws AggreGateException
  {
    for (ContextPlugin cp : getContextPlugins())
    {
      // Nothing is caught here: an exception from one plugin stops the loop, and later plugins and
      // super.stop() are not reached.
      cp.deinitialize();
    }
    super.stop();
  }
  
  @Override
  protected boolean isPluginAllowed(String id)
  {
    // All three checks must pass. The registry lookup runs last, so it is reached only for ids the
    // base and the security director accept.
    if (!super.isPluginAllowed(id))
    {
      return false;
    }
    
    if (!securityDirector.isPluginAllowed(id))
    {
      return false;
    }
    
    PluginDescriptor pd = getPluginManager().getRegistry().getPluginDescriptor(id);
    
    if (!getPluginManager().isPluginEnabled(pd))
    {
      return false;
    }
    
    return true;
  }
  
  public void installContextPlugins() throws AggreGateException
  {
    Log.PLUGINS.info(Lsres.get().getString("srvStPreparingPlugins"));
    Server.setStartupStatus(Lsres.get().getString("srvStPreparingPlugins"));
    
    for (ContextPlugin plugin : getContextPlugins())
    {
      // The sub-status names each plugin before its install, so startup progress shows which
      // plugin is being worked on.
      Server.setStartupSubStatus(plugin.getId());
      try
      {
        // Reads the context manager, which stays null until setContextManager has been called.
        plugin.install(getContextManager());
      }
      catch (Throwable ex)
      {
        Log.PLUGINS.fatal("Error installing plugin '" + plugin.getId() + "'", ex);
      }
    }
  }
  
  public void deinstallContextPlugins() throws AggreGateException
  {
    for (ContextPlugin plugin : getContextPlugins())
    {
      try
      {
        // Only Exception is caught here, unlike install and launch, so an Error from one plugin
        // ends the loop.
        plugin.deinstall(getContextManager());
      }
      catch (Exception ex)
      {
        Log.PLUGINS.fatal("Error deinstalling plugin '" + plugin.getId() + "'", ex);
      }
    }
  }
  
  public void launchContextPlugins()
  {
    Log.PLUGINS.info(Lsres.get().getString("srvStStartingPlugins"));
    Server.setStartupStatus(Lsres.get().getString("srvStStartingPlugins"));
    
    for (ContextPlugin plugin : getContextPlugins())
    {
      Server.setStartupSubStatus(plugin.getId());
      try
      {
        // As with install, a Throwable from one plugin is logged and launching continues with the
        // next plugin.
        plugin.launch();
      }
      catch (Throwable ex)
      {
        Log.PLUGINS.fatal("Error launching plugin '" + plugin + "'", ex);
      }
    }
  }
  
  public void shutdownContextPlugins()
  {
    for (ContextPlugin plugin : getContextPlugins())
    {
      try
      {
        // Only Exception is caught, so an Error thrown by a plugin's shutdown leaves the loop.
        plugin.shutdown();
      }
      catch (Exception ex)
      {
        Log.PLUGINS.fatal("Error shutting down plugin '" + plugin + "'", ex);
      }
    }
  }
  
  public Map<String, String> getDevicePluginsMap()
  {
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (DeviceDriver driver : getDevicePlugins())
    {
      // The value is the description, plus the protocol in parentheses when one is set; for
      // example "Generic meter" with protocol "tcp" becomes "Generic meter (tcp)". The
      // LinkedHashMap keeps the sorted order of the driver set.
      map.put(driver.getId(), driver.getDescription() + (driver.getProtocol() != null ? " (" + driver.getProtocol() + ")" : ""));
    }
    return map;
  }
  
  public Map<Object, String> getDeviceServerPluginsMap()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    // The empty key is inserted first, so the auto-detect choice always leads the map, ahead of
    // the sorted device-server plugins.
    map.put("", Lsres.get().getString("pluginAutoDetect"));
    
    Collection<BasePlugin> dsPlugins = getPlugins(EXTENSION_POINT_DEVICE_SERVER);
    
    for (BasePlugin plugin : dsPlugins)
    {
      map.put(plugin.getId(), plugin.getDescription());
    }
    return map;
  }
  
  public PersistencePlugin getPersistencePlugin(String id)
  {
    // The cast throws ClassCastException if the plugin created for this id is not a
    // PersistencePlugin; getAuthPlugin behaves the same way for AuthPlugin.
    return (PersistencePlugin) createNewPlugin(id);
  }
  
  public AuthPlugin getAuthPlugin(String id)
  {
    return ((AuthPlugin) createNewPlugin(id));
  }
  
  public Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, boolean requestReboot, VariableDefinition... properties)
  {
    Log.PLUGINS.debug(plugin.getDescription() + " plugin global initialization");
    
    Context con = rootContext.getChild("plugins", getCallerController());
    
    // The child context's name is derived from the plugin id and it carries admin permissions; the
    // per-user variant below uses engineer permissions instead.
    PluginConfigContext globalConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getAdminPermissions());
    globalConfigContext.setDescription(plugin.getDescription());
    con.addChild(globalConfigContext);
    globalConfigContext.setRebootAfterConfigChange(requestReboot);
    
    for (VariableDefinition vd : properties)
    {
      globalConfigContext.addVariableDefinition(vd);
    }
    
    return globalConfigContext;
  }
  
  public Context createUserConfigContext(BasePlugin plugin, Context userContext, boolean requestReboot, VariableDefinition... properties)
  {
    Log.PLUGINS.debug(plugin.getDescription() + " plugin user initialization for '" + userContext + "'");
    
    Context con = userContext.getChild("plugins", getCallerController());
    
    PluginConfigContext userConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getEngineerPermissions());
    userConfigContext.setDescription(plugin.getDescription());
    con.addChild(userConfigContext);
    userConfigContext.setRebootAfterConfigChange(requestReboot);
    
    for (VariableDefinition vd : properties)
    {
      userConfigContext.addVariableDefinition(vd);
    }
    
    return userConfigContext;
  }
  
  public CallerController getCallerController()
  {
    // Throws NullPointerException if setContextManager has not been called yet.
    return contextManager.getCallerController();
  }
  
  public ContextManager getContextManager()
  {
    return contextManager;
  }
  
  public void setContextManager(ContextManager contextManager)
  {
    this.contextManager = contextManager;
  }
  
  /**
   * Runs code with the plugin's class loader as the thread context loader when the registry
   * supplies one; otherwise the current loader is kept. The finally block restores the previous
   * loader even when code throws, exceptions from code reach the caller, and the value returned by
   * call() is discarded.
   */
  public void executeWithPluginClassLoader(Callable code, String pluginId) throws Exception
  {
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader pluginLoader = getPluginManager().getPluginClassLoader(getPluginManager().getRegistry().getPluginDescriptor(pluginId));
    if (pluginLoader != null)
    {
      Thread.currentThread().setContextClassLoader(pluginLoader);
    }
    try
    {
      code.call();
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(oldLoader);
    }
  }
  
  public SecurityDirector getSecurityDirector()
  {
    return securityDirector;
  }
}
