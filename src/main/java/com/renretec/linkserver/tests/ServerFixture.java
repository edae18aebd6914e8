/*
 * Drives a test server through staged setup and matching teardown. setUpLogging builds the
 * temporary home (plugins, web applications, MIB files, jars) and starts logging. It also
 * configures the server and makes the key store once per JVM, and installs
 * FixtureSecurityDirector. setUp then adds the configuration and, by SetupType, the database,
 * cluster, context tree, context plugins and client ports. Each started stage sets a flag, and
 * tearDown undoes only flagged stages in reverse, so a setUp that fails midway can still be torn
 * down.
 */
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.SecurityDirector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the server's own launch steps that come after the licence check, in process and in testing
 * mode, and stops them again. The server gets a temporary home folder holding the plugins to load
 * (copied from the plugin descriptors of the build), an in-memory HSQLDB database and a security
 * director whose licence is built here (initLicense), not read from a licence file.
 */
public class ServerFixture
{
  public static final String SQL_PERSISTENCE_PLUGIN = "com.renretec.linkserver.plugin.persistence.sql";
  public static final String VIRTUAL_DEVICE_PLUGIN = "com.renretec.linkserver.plugin.device.virtual";
  
  /** The class path folder whose folders are the web applications of the build (see the pom). */
  private static final String WEBAPPS_DIR = "webapps";
  
  /**
   * Tried in this order; a folder with both files is read from plugin.xml unless that file fails
   * to parse.
   */
  private static final String[] MANIFESTS = { "plugin.xml", "plugin-fragment.xml" };
  
  private static final int STORAGE_SQL = 1;
  
  /**
   * Gives each createConfig call its own database name (test1, test2, ...), so fixtures in one JVM
   * do not share an in-memory database.
   */
  private static final AtomicInteger DATABASE_COUNTER = new AtomicInteger();
  
  private static final String KEYSTORE_PASSWORD = "test-keystore";
  
  private static boolean serverConfigured;
  
  /**
   * Null until setUpKeystore succeeds; after that it is shared by every fixture of the JVM, and
   * setUp reads it for the web server's key store.
   */
  private static File keystore;
  
  private final Set<String> pluginsToLoad = new LinkedHashSet<String>();
  
  private final FixtureServer server = new FixtureServer();
  
  private File home;
  
  /**
   * Plugin ids already copied into this home, so repeated copyPlugins calls copy each folder once;
   * cleared along with the home in tearDown.
   */
  private final Set<String> copiedPlugins = new LinkedHashSet<String>();
  /**
   * Ids already warned about as missing, so each is logged once per fixture.
   */
  private final Set<String> missingPlugins = new LinkedHashSet<String>();
  
  /**
   * True once a test names a plugin; until then every plugin of the build is copied and licensed.
   */
  private boolean pluginsAdded;
  
  private boolean pluginDirectorStarted;
  private boolean databaseStarted;
  private boolean clusterStarted;
  private boolean contextTreeLoaded;
  private boolean contextPluginsInstalled;
  private boolean contextPluginsLaunched;
  private boolean socketControllersStarted;
  
  public ServerFixture()
  {
    // These two are always in pluginsToLoad, but on their own they do not restrict the copy, since
    // only addPluginToLoad sets pluginsAdded.
    pluginsToLoad.add(SQL_PERSISTENCE_PLUGIN);
    pluginsToLoad.add(VIRTUAL_DEVICE_PLUGIN);
  }
  
  /**
   * Takes effect when the plugin director starts, so it is called before setUp. A test that adds
   * none gets every plugin of the build.
   */
  public void addPluginToLoad(String pluginId)
  {
    pluginsAdded = true;
    pluginsToLoad.add(pluginId);
  }
  
  public Server getServer()
  {
    return server;
  }
  
  /**
   * The licence of the test server: no expiry, no device limit and no licensed context sets; its
   * plugin list is the plugins copied (all of the build unless the test added some), so the other
   * plugins of the class path stay unloaded. Tests of the licence limits override it.
   */
  protected License initLicense()
  {
    License license = new License();
    license.setHolder("Test fixture");
    // When plugins were added, this licenses pluginsToLoad, which copyPlugins has already grown by
    // the non-optional imports. When none were added, it licenses whatever copyPlugins copied,
    // extension-point plugins included.
    for (String id : pluginsAdded ? pluginsToLoad : copiedPlugins)
    {
      license.addPlugin(id);
    }
    license.setDevices(SecurityDirector.UNLIMITED_DEVICES);
    return license;
  }
  
  /**
   * A configuration on a new in-memory HSQLDB database that keeps configuration, events and binary
   * data in SQL. GUI and network administration are off; the client port is the default one (6460),
   * which tests connect to.
   */
  public DefaultServerConfig createConfig()
  {
    DefaultServerConfig config = new DefaultServerConfig();
    
    config.setConfigGuiMode("no");
    config.setNetAdminEnabled(false);
    
    config.setDatabaseDriver(DatabaseHelper.HSQL_DRIVER);
    config.setDatabaseUrl("jdbc:hsqldb:mem:test" + DATABASE_COUNTER.incrementAndGet());
    config.setDatabaseUsername("sa");
    config.setDatabasePassword("");
    config.setDatabaseSqlDialect("HSQLDialect");
    config.setDatabaseConfigurationStorage(STORAGE_SQL);
    config.setDatabaseEventHistoryStorage(STORAGE_SQL);
    config.setDatabaseBinaryDataStorage(STORAGE_SQL);
    
    return config;
  }
  
  /**
   * Prepares what every launch step after the licence check reads: testing and debugging mode (the
   * root then has the "debug" context that tests fire events and set variables in), the home
   * folder with the plugins to load, logging, and the started security director with initLicense().
   */
  public void setUpLogging() throws AggreGateException, IOException
  {
    Server.setTesting(true);
    Server.setDebugging(true);
    
    // A home made earlier by this fixture is reused, and copyPlugins then adds only plugins not
    // copied yet.
    if (home == null)
    {
      home = Files.createTempDirectory("server-test-").toFile();
    }
    
    // Plugins are copied before initLicense runs, because the licence's plugin list comes from
    // what is copied or resolved here.
    copyPlugins(new File(home, PluginDirector.PLUGINS_DIR));
    copyWebApplications(new File(home, "admin"));
    copyFolder("mib", new File(home, "mib"));
    copyFolder("jars", home);
    
    Server.getRuntimeConfig().setHomeDirectory(home.getAbsolutePath());
    
    // Logging starts once per JVM, in the home of the first fixture that gets here.
    if (!Log.isStarted())
    {
      Log.start(home.getAbsolutePath(), Log.DEFAULT_CONFIG_FILE);
    }
    
    configureServer();
    setUpKeystore();
    
    // The director is swapped in before Server.startSecurityDirector, so the start works with the
    // fixture licence.
    setServerField("securityDirector", new FixtureSecurityDirector(initLicense()));
    Server.startSecurityDirector();
  }
  
  /**
   * LOGGING: the above and the configuration. MINIMAL: plugin director and database. NORMAL: the
   * context tree with its plugins, as in Server.launch. FULL: the client ports as well.
   */
  public void setUp(ServerTestCase.SetupType setupType, DefaultServerConfig config) throws Exception
  {
    setUpLogging();
    // the web server's HTTPS connector serves the test key as well
    config.setWebAppsKeyStoreFile(keystore.getPath());
    config.setWebAppsKeyStorePassword(KEYSTORE_PASSWORD);
    // Set even at LOGGING, so every level has its configuration before any stage runs.
    server.setConfig(config);
    
    if (setupType == ServerTestCase.SetupType.LOGGING)
    {
      return;
    }
    
    // startDatabase also starts the plugin director, so MINIMAL has both.
    startDatabase();
    
    if (setupType == ServerTestCase.SetupType.MINIMAL)
    {
      return;
    }
    
    // Each flag below is set right after its step succeeds. For example, if installContextPlugins
    // throws, tearDown stops the context manager and the cluster but deinstalls nothing.
    server.startCluster();
    clusterStarted = true;
    server.startSdfManager();
    // set first, so that tearDown also clears a tree whose loading failed half-way
    contextTreeLoaded = true;
    server.loadContextTree();
    contextTreeLoaded();
    server.installContextPlugins();
    contextPluginsInstalled = true;
    server.startContextManager();
    server.launchContextPlugins();
    contextPluginsLaunched = true;
    
    if (setupType == ServerTestCase.SetupType.FULL)
    {
      server.startSocketControllers();
      socketControllersStarted = true;
    }
  }
  
  /**
   * Called when the context tree is loaded, before the context plugins are installed: a test may
   * change there the settings that plugins read when they are installed, as a user does before a
   * restart.
   */
  protected void contextTreeLoaded() throws Exception
  {
  }
  
  /**
   * Starts the plugin director on first use, so setups without one can still create plugins; the
   * plugins added since setUp are loaded too.
   */
  public ServerPluginDirector startPluginDirector() throws AggreGateException
  {
    if (!pluginDirectorStarted)
    {
      // Plugins can only be copied into a home, so setUpLogging must have run first.
      if (home == null)
      {
        throw new IllegalStateException("The server home is prepared by setUpLogging()");
      }
      
      try
      {
        // Copied again here because addPluginToLoad may have been called after setUpLogging;
        // copiedPlugins limits this to the new plugins.
        copyPlugins(new File(home, PluginDirector.PLUGINS_DIR));
      }
      catch (IOException ex)
      {
        throw new AggreGateException("Error copying plugins: " + ex.getMessage(), ex);
      }
      server.startPluginDirector();
      pluginDirectorStarted = true;
    }
    
    return Server.getPluginDirector();
  }
  
  /**
   * Starts the database (and the plugin director it needs) on first use.
   */
  public void startDatabase() throws AggreGateException
  {
    if (!databaseStarted)
    {
      startPluginDirector();
      server.startDatabase();
      databaseStarted = true;
    }
  }
  
  /**
   * Stops what setUp started, in the order of Server.shutdown(); a failing step is logged and the
   * others still run. The database is dropped and the home folder deleted.
   */
  public void tearDown()
  {
    ServerPluginDirector pluginDirector = Server.getPluginDirector();
    
    if (socketControllersStarted)
    {
      try
      {
        server.stopClientPorts();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error closing client ports", ex);
      }
      socketControllersStarted = false;
    }
    
    if (contextPluginsLaunched)
    {
      pluginDirector.shutdownContextPlugins();
      contextPluginsLaunched = false;
    }
    
    if (contextPluginsInstalled)
    {
      try
      {
        pluginDirector.deinstallContextPlugins();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error deinstalling context plugins", ex);
      }
      contextPluginsInstalled = false;
    }
    
    if (contextTreeLoaded)
    {
      try
      {
        Server.getContextManager().stop();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error stopping context manager", ex);
      }
      // a later test of the same JVM that builds no tree must not find this one
      setServerField("contextManager", null);
      contextTreeLoaded = false;
    }
    
    if (pluginDirectorStarted)
    {
      try
      {
        pluginDirector.stop();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error stopping plugin director", ex);
      }
      pluginDirectorStarted = false;
    }
    
    // a fixture that starts the cluster on its own (ClusterServerFixture) leaves it to this one
    if (clusterStarted || Server.getClusterController() != null)
    {
      try
      {
        server.stopClusterController();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error stopping cluster", ex);
      }
      clusterStarted = false;
    }
    
    if (databaseStarted)
    {
      try
      {
        server.stopDatabaseFactory();
      }
      catch (Exception ex)
      {
        Log.TEST.warn("Error stopping database", ex);
      }
      // The DAO factory is cleared before the database is shut down, so the server holds no
      // factory pointing at the dropped database.
      Server.setDaoFactory(null);
      dropDatabase(Server.getConfig());
      databaseStarted = false;
    }
    
    if (home != null)
    {
      // Deleting the home also removes the copied plugins, so copiedPlugins is cleared with it;
      // the next setUpLogging makes a new home and copies afresh.
      FileUtils.deleteQuietly(home);
      home = null;
      copiedPlugins.clear();
    }
  }
  
  /**
   * The steps of Server.launch before its licence check that later steps rely on (action
   * initializer, thread pools), once per JVM.
   */
  private synchronized void configureServer()
  {
    if (!serverConfigured)
    {
      // The test thread's name is saved and restored around initialConfiguration, so the thread
      // keeps its name whatever that call sets.
      String threadName = Thread.currentThread().getName();
      server.initialConfiguration();
      Thread.currentThread().setName(threadName);
      serverConfigured = true;
    }
  }
  
  /**
   * The client port is an SSL port whose key the JVM's default SSL context reads from the
   * javax.net.ssl.keyStore file (Server.loadConfig points it at the home's .keystore). The test
   * server gets a self-signed key, made once per JVM with the JDK's keytool.
   */
  private static synchronized void setUpKeystore() throws IOException
  {
    if (keystore != null)
    {
      return;
    }
    
    // The key store lives in its own temporary folder, not in a fixture's home, because homes are
    // deleted at each tearDown while the key store is reused for the whole JVM.
    File file = new File(Files.createTempDirectory("server-test-keystore-").toFile(), ".keystore");
    // keytool is taken from the running JVM's java.home, so no PATH lookup is needed.
    String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    // Makes one RSA key pair under the alias "server", valid for 3650 days, with the store and the
    // key both using KEYSTORE_PASSWORD.
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
        "-storetype", "JKS", "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
    try
    {
      // The output is read to the end before waitFor, so keytool cannot block on a full pipe; with
      // redirectErrorStream the error text is included and goes into the exception.
      String output = new String(process.getInputStream().readAllBytes());
      if (process.waitFor() != 0)
      {
        throw new IOException("keytool failed: " + output);
      }
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is set again before the IOException is thrown, so the caller's thread
      // still sees the interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while making the test keystore", ex);
    }
    
    // Removed when the JVM exits rather than at tearDown, since later fixtures of the JVM use the
    // same key store.
    FileUtils.forceDeleteOnExit(file.getParentFile());
    // Set only after keytool succeeds, so a failed run leaves the SSL properties untouched and
    // keystore null, and the next call tries again.
    System.setProperty("javax.net.ssl.keyStore", file.getAbsolutePath());
    System.setProperty("javax.net.ssl.keyStorePassword", KEYSTORE_PASSWORD);
    keystore = file;
  }
  
  /**
   * Server has no setters for its security director and context manager, so the fields are set
   * directly; Server.launch and its licence check are left as they are.
   */
  static void setServerField(String name, Object value)
  {
    try
    {
      // These are static fields of Server, so field.set takes null as the object; a field that is
      // not found surfaces as an IllegalStateException naming it.
      Field field = Server.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    }
    catch (ReflectiveOperationException ex)
    {
      throw new IllegalStateException("Can't set the server's " + name + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Copies each plugin folder of the build (a "plugins" resource folder) that is to be loaded (all when
   * the test added none, else with the plugins their manifests import, not optionally), and
   * the one declaring the extension points, into the home's plugin folder, unless copied already.
   */
  private void copyPlugins(File target) throws IOException
  {
    Map<String, Element> manifests = new LinkedHashMap<String, Element>();
    Map<String, File> folders = new LinkedHashMap<String, File>();
    
    for (File dir : resourceFolderEntries(PluginDirector.PLUGINS_DIR))
    {
      Element manifest = readManifest(dir);
      
      // The first folder with a given id wins, i.e. the one from the earliest class path root;
      // folders without a readable manifest are ignored.
      if (manifest != null && !manifests.containsKey(manifest.getAttribute("id")))
      {
        manifests.put(manifest.getAttribute("id"), manifest);
        folders.put(manifest.getAttribute("id"), dir);
      }
    }
    
    if (pluginsAdded)
    {
      // Iterates over a copy because addRequiredPlugins adds to pluginsToLoad while it runs.
      for (String id : new ArrayList<String>(pluginsToLoad))
      {
        addRequiredPlugins(id, manifests);
      }
    }
    
    for (Map.Entry<String, Element> entry : manifests.entrySet())
    {
      String id = entry.getKey();
      // Checked per manifest, so every plugin declaring an extension-point element is copied
      // whatever the test asked for.
      boolean extensions = entry.getValue().getElementsByTagName("extension-point").getLength() > 0;
      
      // copiedPlugins.add comes last, so it runs only for plugins chosen for copying and returns
      // false for ones copied before, e.g. on the second call from startPluginDirector.
      if ((extensions || !pluginsAdded || pluginsToLoad.contains(id)) && copiedPlugins.add(id))
      {
        FileUtils.copyDirectory(folders.get(id), new File(target, folders.get(id).getName()));
      }
    }
    
    for (String id : pluginsToLoad)
    {
      // Missing means no build folder had that id; the test still runs, and a warning is logged
      // once per id.
      if (!copiedPlugins.contains(id) && missingPlugins.add(id))
      {
        Log.TEST.warn("Plugin to load not found in the build: " + id);
      }
    }
  }
  
  /**
   * Lays out each web application of the build as admin/<application>.war in the home, where the
   * web server plugin deploys it from; web (the desktop's styles) as admin/web.
   */
  private static void copyWebApplications(File target) throws IOException
  {
    for (File app : resourceFolderEntries(WEBAPPS_DIR))
    {
      // Example: a folder foo becomes admin/foo.war, while web stays admin/web.
      File war = new File(target, "web".equals(app.getName()) ? app.getName() : app.getName() + ".war");
      // Plain files among the entries are skipped, and a war already in the home is not copied
      // again.
      if (app.isDirectory() && !war.exists())
      {
        FileUtils.copyDirectory(app, war);
      }
    }
  }
  
  /**
   * The entries of every class path folder of that name (plugins, web applications), in class path
   * order; a root that is no folder, such as one inside a jar, is skipped.
   */
  private static List<File> resourceFolderEntries(String name) throws IOException
  {
    List<File> res = new ArrayList<File>();
    Enumeration<URL> roots = ServerFixture.class.getClassLoader().getResources(name);
    
    while (roots.hasMoreElements())
    {
      URL root = roots.nextElement();
      
      // Only file URLs can be listed as folders; jar and other roots are logged at debug level and
      // skipped.
      if (!"file".equals(root.getProtocol()))
      {
        Log.TEST.debug("Skipping resources outside a folder: " + root);
        continue;
      }
      
      try
      {
        File[] entries = new File(root.toURI()).listFiles();
        // listFiles returns null when the path is not a folder or cannot be read, so such roots
        // add nothing.
        if (entries != null)
        {
          res.addAll(Arrays.asList(entries));
        }
      }
      catch (URISyntaxException ex)
      {
        throw new IOException(ex.getMessage(), ex);
      }
    }
    
    return res;
  }
  
  /**
   * Lays a resource folder of the build into the home: the MIB files (mib) into the home's mib
   * folder, where the SNMP driver reads them, the web desktop's applet jars (jars) into the home
   * itself, where ResourceManager serves them from.
   */
  private static void copyFolder(String name, File target) throws IOException
  {
    URL folder = ServerFixture.class.getClassLoader().getResource(name);
    
    // A missing resource, or one not inside a folder, is skipped silently, so builds without MIB
    // files or jars still set up.
    if (folder != null && "file".equals(folder.getProtocol()))
    {
      try
      {
        FileUtils.copyDirectory(new File(folder.toURI()), target);
      }
      catch (URISyntaxException ex)
      {
        throw new IOException(ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Walks non-optional imports depth-first; pluginsToLoad.add returns false for ids already
   * present, which stops cycles and repeated visits. Example: A imports B, and B imports A and an
   * optional C. Adding A adds B; then A is already present and C is optional, so the walk ends
   * with A and B. An id without a manifest in the build adds nothing further.
   */
  private void addRequiredPlugins(String id, Map<String, Element> manifests)
  {
    Element manifest = manifests.get(id);
    NodeList imports = manifest != null ? manifest.getElementsByTagName("import") : null;
    
    for (int i = 0; imports != null && i < imports.getLength(); i++)
    {
      Element required = (Element) imports.item(i);
      
      if (!"true".equals(required.getAttribute("optional")) && pluginsToLoad.add(required.getAttribute("plugin-id")))
      {
        addRequiredPlugins(required.getAttribute("plugin-id"), manifests);
      }
    }
  }
  
  private static Element readManifest(File dir)
  {
    for (String name : MANIFESTS)
    {
      File file = new File(dir, name);
      
      if (file.isFile())
      {
        try
        {
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          factory.setValidating(false);
          // External DTDs are not fetched, so manifests that name a DTD still parse.
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          return factory.newDocumentBuilder().parse(file).getDocumentElement();
        }
        catch (Exception ex)
        {
          // A manifest that fails to parse is logged and the next name in MANIFESTS is tried; a
          // null result makes copyPlugins skip the folder.
          Log.TEST.warn("Can't read plugin manifest " + file + ": " + ex.getMessage());
        }
      }
    }
    
    return null;
  }
  
  private static void dropDatabase(DefaultServerConfig config)
  {
    try (Connection connection = DriverManager.getConnection(config.getDatabaseUrl(), config.getDatabaseUsername(), config.getDatabasePassword());
         Statement statement = connection.createStatement())
    {
      // HSQLDB's SHUTDOWN closes the in-memory database and discards its data; any failure goes
      // only to the debug log.
      statement.execute("SHUTDOWN");
    }
    catch (Exception ex)
    {
      Log.TEST.debug("Error dropping test database " + config.getDatabaseUrl(), ex);
    }
  }
  
  /**
   * Opens the stop steps that Server keeps protected.
   */
  private static class FixtureServer extends Server
  {
    void stopClientPorts() throws IOException
    {
      stopSocketControllers();
    }
    
    void stopClusterController() throws AggreGateException
    {
      stopCluster();
    }
    
    void stopDatabaseFactory() throws AggreGateException
    {
      stopDatabase();
    }
  }
}
