/*
 * Builds the list of plugin folders from the home directory and a separated list of extra folders.
 * It scans those folders and the class path for plugin locations, publishes them all to a JPF
 * PluginManager in one call, and then calls the updatePlugins hook. Afterwards it serves plugins
 * from the manager's registry in three ways: the shared activated instance, a fresh instance per
 * caller, or all allowed plugins of a class. BasePlugins it hands out get this director, through
 * which they reach getContextManager and the config context factories; this base class leaves
 * those factories unsupported for subclasses to provide.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.java.plugin.ObjectFactory;
import org.java.plugin.Plugin;
import org.java.plugin.PluginClassLoader;
import org.java.plugin.PluginManager;
import org.java.plugin.PluginManager.PluginLocation;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLocation;

/**
 * Finds the plugins in the plugin folder of the home directory and in the additional folders,
 * publishes them to a JPF plugin manager and hands them out. A plugin is a folder holding a
 * plugin manifest or a jar or zip archive holding one; folders without a manifest are searched
 * further. Only the plugins allowed (all when no list is given) are handed out, except the plugin
 * that declares the extension points.
 */
public class PluginDirector
{
  /**
   * Used both as the folder name under the home directory and as the resource folder searched on
   * the class path.
   */
  public static final String PLUGINS_DIR = "plugins";
  
  /**
   * Either character separates extra folders; they are placed in a regex character class, so a;b,c
   * yields a, b and c.
   */
  public static final String ADDITIONAL_DIRS_SEPARATORS = ";,";
  
  /**
   * A folder holding any of these file names counts as a plugin.
   */
  private static final String[] MANIFESTS = { "plugin.xml", "plugin-fragment.xml" };
  private static final String[] ARCHIVES = { ".jar", ".zip" };
  
  private final PluginManager pluginManager;
  /**
   * Null means every plugin is allowed.
   */
  private final Collection<String> allowedPlugins;
  /**
   * The home plugins folder always comes first, then the extra folders in the given order;
   * scanning follows this order.
   */
  private final List<File> pluginDirs = new LinkedList<File>();
  
  public PluginDirector(String homeDir, String additionalPluginDirs, Collection<String> allowedPlugins) throws AggreGateException
  {
    this.allowedPlugins = allowedPlugins;
    
    // A null home falls back to the working directory.
    File home = new File(homeDir != null ? homeDir : ".");
    pluginDirs.add(new File(home, PLUGINS_DIR));
    
    if (additionalPluginDirs != null)
    {
      for (String dir : additionalPluginDirs.split("[" + ADDITIONAL_DIRS_SEPARATORS + "]"))
      {
        // Empty pieces, such as those from ;; or a trailing separator, are skipped.
        if (dir.trim().length() > 0)
        {
          File file = new File(dir.trim());
          // Relative extra folders are resolved against the home directory, not the working
          // directory: ext with home /opt/srv becomes /opt/srv/ext.
          pluginDirs.add(file.isAbsolute() ? file : new File(home, dir.trim()));
        }
      }
    }
    
    try
    {
      pluginManager = ObjectFactory.newInstance().createManager();
      
      List<PluginLocation> locations = new ArrayList<PluginLocation>();
      for (File dir : pluginDirs)
      {
        findPlugins(dir, locations);
      }
      
      // Must run after the folder scan, because it skips plugins already found in the folders.
      findClassPathPlugins(locations);
      
      Log.PLUGINS.info("Publishing " + locations.size() + " plugins from " + pluginDirs + " and the class path");
      
      pluginManager.publishPlugins(locations.toArray(new PluginLocation[locations.size()]));
    }
    catch (Exception ex)
    {
      // Any failure while scanning or publishing aborts construction, and updatePlugins is then
      // never called.
      throw new AggreGateException("Error loading plugins: " + ex.getMessage(), ex);
    }
    
    updatePlugins();
  }
  
  private static void findPlugins(File dir, List<PluginLocation> locations) throws Exception
  {
    // A missing folder is only logged, so naming a folder that does not exist does not stop
    // loading.
    if (!dir.isDirectory())
    {
      Log.PLUGINS.debug("Plugin folder not found: " + dir.getAbsolutePath());
      return;
    }
    
    File[] files = dir.listFiles();
    
    // listFiles returns null on an I/O error even for an existing folder.
    if (files == null)
    {
      return;
    }
    
    for (File file : files)
    {
      if (file.isDirectory())
      {
        // A folder with a manifest is a plugin and is not searched further. A folder without one
        // is searched recursively, to any depth.
        if (hasManifest(file))
        {
          addLocation(file, locations);
        }
        else
        {
          findPlugins(file, locations);
        }
      }
      else if (isArchive(file))
      {
        // Archives are not opened here; StandardPluginLocation.create decides whether they hold a
        // manifest.
        addLocation(file, locations);
      }
    }
  }
  
  /**
   * Plugins shipped with the program: the folders under "plugins" on the class path (in class
   * folders or jars) that hold a manifest. One whose manifest is already found in a plugin folder
   * is left to that folder, so a plugin installed in the home directory takes precedence.
   */
  private void findClassPathPlugins(List<PluginLocation> locations) throws Exception
  {
    Set<String> known = new HashSet<String>();
    for (PluginLocation location : locations)
    {
      // Keys are folder or archive names, not plugin ids: a folder foo or an archive foo.jar both
      // block a class path plugins/foo.
      known.add(folderName(location.getManifestLocation().toExternalForm()));
    }
    
    // Every class path root with a plugins resource is visited, so several jars or class folders
    // can each ship plugins.
    Enumeration<URL> roots = PluginDirector.class.getClassLoader().getResources(PLUGINS_DIR);
    while (roots.hasMoreElements())
    {
      URL root = roots.nextElement();
      
      if ("file".equals(root.getProtocol()))
      {
        File[] dirs = new File(root.toURI()).listFiles();
        if (dirs == null)
        {
          continue;
        }
        for (File dir : dirs)
        {
          // known.add returns false for a name already seen, so the first occurrence wins, also
          // between class path roots.
          if (dir.isDirectory() && hasManifest(dir) && known.add(dir.getName()))
          {
            addLocation(dir, locations);
          }
        }
      }
      else if ("jar".equals(root.getProtocol()))
      {
        JarURLConnection connection = (JarURLConnection) root.openConnection();
        // With caching off, the connection hands out its own JarFile, which the finally block then
        // closes.
        connection.setUseCaches(false);
        JarFile jar = connection.getJarFile();
        try
        {
          Enumeration<JarEntry> entries = jar.entries();
          while (entries.hasMoreElements())
          {
            String name = entries.nextElement().getName();
            String[] parts = name.split("/");
            // Only manifests exactly one level below plugins count: plugins/foo/plugin.xml splits
            // into three parts and is taken, while deeper entries are ignored.
            if (parts.length == 3 && PLUGINS_DIR.equals(parts[0]) && Arrays.asList(MANIFESTS).contains(parts[2]) && known.add(parts[1]))
            {
              // Builds the jar URL of the plugin folder, for example
              // jar:file:/lib/app.jar!/plugins/foo/; the manifest URL is that plus the manifest
              // name.
              String base = "jar:" + connection.getJarFileURL().toExternalForm() + "!/" + PLUGINS_DIR + "/" + parts[1] + "/";
              locations.add(new StandardPluginLocation(new URL(base), new URL(base + parts[2])));
            }
          }
        }
        finally
        {
          jar.close();
        }
      }
    }
  }
  
  private static String folderName(String manifestUrl)
  {
    String[] parts = manifestUrl.split("/");
    // A URL without a slash is used whole.
    String name = parts.length >= 2 ? parts[parts.length - 2] : manifestUrl;
    if (name.endsWith("!"))
    {
      name = name.substring(0, name.length() - 1);
      for (String extension : ARCHIVES)
      {
        // The extension match ignores case, so Foo.JAR! gives Foo.
        if (name.toLowerCase().endsWith(extension))
        {
          return name.substring(0, name.length() - extension.length());
        }
      }
    }
    return name;
  }
  
  private static boolean hasManifest(File dir)
  {
    for (String manifest : MANIFESTS)
    {
      if (new File(dir, manifest).isFile())
      {
        return true;
      }
    }
    return false;
  }
  
  private static boolean isArchive(File file)
  {
    // The extension check ignores case, so Foo.JAR counts as an archive.
    String name = file.getName().toLowerCase();
    for (String extension : ARCHIVES)
    {
      if (name.endsWith(extension))
      {
        return true;
      }
    }
    return false;
  }
  
  private static void addLocation(File file, List<PluginLocation> locations) throws Exception
  {
    // create returns null when the file or archive holds no manifest; such entries are logged and
    // skipped.
    PluginLocation location = StandardPluginLocation.create(file);
    
    if (location != null)
    {
      locations.add(location);
    }
    else
    {
      Log.PLUGINS.debug("No plugin manifest found in " + file.getAbsolutePath());
    }
  }
  
  /**
   * Called once the plugins are published; directors may adjust the registry here.
   */
  protected void updatePlugins()
  {
  }
  
  public PluginManager getPluginManager()
  {
    return pluginManager;
  }
  
  public List<File> getPluginDirs()
  {
    return pluginDirs;
  }
  
  /**
   * The plugin that declares the extension points the other plugins extend.
   */
  public Plugin getExtensionsPlugin()
  {
    // The first descriptor in registry order that has any extension point wins; if none does, an
    // exception follows.
    for (PluginDescriptor pd : pluginManager.getRegistry().getPluginDescriptors())
    {
      if (!pd.getExtensionPoints().isEmpty())
      {
        return getExistingPlugin(pd.getId());
      }
    }
    
    throw new IllegalStateException("No plugin declares extension points");
  }
  
  /**
   * True when the plugin is on the allowed list, or no list was given, or it declares the
   * extension points.
   */
  protected boolean isPluginAllowed(String id)
  {
    // A null list allows everything; otherwise an id on the list passes at once.
    if (allowedPlugins == null || allowedPlugins.contains(id))
    {
      return true;
    }
    
    // Availability is checked first, so an unknown id yields false rather than reaching
    // getPluginDescriptor.
    PluginDescriptor pd = pluginManager.getRegistry().isPluginDescriptorAvailable(id) ? pluginManager.getRegistry().getPluginDescriptor(id) : null;
    
    // The plugin declaring extension points is always allowed, since the others extend it.
    return pd != null && !pd.getExtensionPoints().isEmpty();
  }
  
  /**
   * The plugin instance kept by the manager, activated on first use. Plugins of the server get
   * this director.
   */
  public Plugin getExistingPlugin(String id)
  {
    try
    {
      Plugin plugin = pluginManager.getPlugin(id);
      
      // Only a missing director is filled in, so one already set is not replaced.
      if (plugin instanceof BasePlugin && ((BasePlugin) plugin).getPluginDirector() == null)
      {
        ((BasePlugin) plugin).setPluginDirector(this);
      }
      
      return plugin;
    }
    catch (Exception ex)
    {
      // Activation failures, including unknown ids, become IllegalStateException with the cause
      // kept.
      throw new IllegalStateException("Error activating plugin '" + id + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * A new instance of the plugin's class, apart from the one the manager keeps; used where every
   * user of a plugin needs its own object, for example a driver per device.
   */
  public Plugin createNewPlugin(String id)
  {
    // Unlike getExistingPlugin, this checks the allowed list.
    if (!isPluginAllowed(id))
    {
      throw new IllegalStateException("Plugin not allowed: " + id);
    }
    
    try
    {
      PluginDescriptor pd = pluginManager.getRegistry().getPluginDescriptor(id);
      
      // Activation makes sure the plugin's class loader and prerequisites are ready.
      getExistingPlugin(id);
      
      // The plugin's own class loader resolves its class and the libraries it declares; this
      // class's loader is used when the manager gives none.
      PluginClassLoader loader = pluginManager.getPluginClassLoader(pd);
      ClassLoader classLoader = loader != null ? loader : getClass().getClassLoader();
      
      Class<?> pluginClass = Class.forName(pd.getPluginClassName(), true, classLoader);
      // Needs an accessible no-argument constructor; any failure here is wrapped below.
      Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
      
      // The new instance has no descriptor, so the id must be set for getId, equals and ordering
      // to work.
      if (plugin instanceof BasePlugin)
      {
        ((BasePlugin) plugin).setId(id);
        ((BasePlugin) plugin).setPluginDirector(this);
      }
      
      return plugin;
    }
    catch (IllegalStateException ex)
    {
      // Passed on unchanged, so an activation failure from getExistingPlugin keeps its own message
      // and is not wrapped twice.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new IllegalStateException("Error creating plugin '" + id + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * The allowed plugins whose objects are of the class, in registry order; one that fails to load
   * is logged and skipped.
   */
  public List getPlugins(Class clazz)
  {
    List res = new LinkedList();
    for (PluginDescriptor pd : pluginManager.getRegistry().getPluginDescriptors())
    {
      try
      {
        // Disallowed plugins are skipped before activation, so this never activates them.
        if (!isPluginAllowed(pd.getId()))
        {
          continue;
        }
        
        Plugin plugin = getExistingPlugin(pd.getId());
        
        if (clazz.isInstance(plugin))
        {
          res.add(plugin);
        }
      }
      catch (Exception ex)
      {
        // A plugin that fails is logged and skipped, so the rest still load.
        Log.PLUGINS.error("Error loading plugin '" + pd.getId() + "'", ex);
      }
    }
    return res;
  }
  
  public Set<String> getPluginIds()
  {
    // All published ids, allowed or not, in registry order.
    Set<String> res = new LinkedHashSet<String>();
    for (PluginDescriptor pd : pluginManager.getRegistry().getPluginDescriptors())
    {
      res.add(pd.getId());
    }
    return res;
  }
  
  public ContextManager getContextManager()
  {
    // The base director keeps no context tree, so BasePlugin lookups and getCallerController
    // return null.
    return null;
  }
  
  /**
   * Creates the context holding the global settings of the plugin. Only a director that keeps a
   * context tree (the server's) can do that.
   */
  public Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, boolean requestReboot, VariableDefinition... properties)
  {
    throw new UnsupportedOperationException("Plugin configuration contexts are not supported by " + getClass().getName());
  }
  
  /**
   * Creates the context holding the settings of the plugin for one user. Only a director that
   * keeps a context tree (the server's) can do that.
   */
  public Context createUserConfigContext(BasePlugin plugin, Context userContext, boolean requestReboot, VariableDefinition... properties)
  {
    throw new UnsupportedOperationException("Plugin configuration contexts are not supported by " + getClass().getName());
  }
  
  public CallerController getCallerController()
  {
    ContextManager cm = getContextManager();
    return cm != null ? cm.getCallerController() : null;
  }
  
  /**
   * Stops and releases all plugins.
   */
  public void stop() throws AggreGateException
  {
    pluginManager.shutdown();
  }
}
