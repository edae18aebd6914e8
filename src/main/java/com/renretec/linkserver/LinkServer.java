/*
 * Boots, runs and tears down the whole server process from one static hub that other code reaches
 * through static getters (configuration, DAO factory, context manager, plugin director, scheduler,
 * thread pools). main hands the arguments to execute on the singleton. launch then starts services
 * in a fixed order in which later steps read what earlier ones built: logging and configuration
 * first, then database, cluster, plugins, context tree, mail, scheduler and contexts, and network
 * listeners last. The master thread then polls the static stop and restart flags, set by stop()
 * and restart(), and calls shutdown, which stops services in roughly reverse order. Finally it
 * exits with status 0 for a stop or 1 for a restart.
 */
package com.renretec.linkserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.AggreGateVersionChecker;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.SplashScreen;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.client.ClientsServerThread;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.cluster.ClusterFailoverController;
import com.renretec.linkserver.cluster.ClusterMasterController;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.config.ServerRuntimeConfig;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.DaoFactory;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.device.DeviceManager;
import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.LogEventsManager;
import com.renretec.linkserver.gui.TrayMenu;
import com.renretec.linkserver.mail.MailManager;
import com.renretec.linkserver.netadmin.NetAdminServerThread;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.scheduler.JobsContext;
import com.renretec.linkserver.sdf.SdfManager;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.util.ConsoleCommandProcessor;
import com.renretec.linkserver.util.DiscoveryManager;
import com.renretec.linkserver.util.NetAdminReferenceResolver;
import com.renretec.linkserver.util.PropertiesHelper;
import com.renretec.linkserver.util.RedirectingAppender;
import com.renretec.linkserver.util.ServerThreadFactory;
import com.renretec.linkserver.web.EmbeddedTomcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sf.hajdbc.DatabaseCluster;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class LinkServer
{
  public static final String DEFAULT_CONFIG_FILENAME = "server.xml";
  public static final String DEFAULT_LOG_FILENAME = "server.log";
  
  private static final String UPGRADE_SCRIPT_FILENAME = "upgrade.txt";
  
  /**
   * Milliseconds the master thread waits on the singleton's monitor between checks of the stop and
   * restart flags; it also bounds how long a flag change can go unnoticed.
   */
  private static final int FLAG_CHECK_PERIOD = 100;
  /**
   * Idle timeout in seconds for the synchronizer and client-command pools; with core timeout
   * enabled in initialConfiguration, idle synchronizer threads also expire after it.
   */
  public static final long THREAD_POOL_KEEPALIVE_TIME = 60L;
  
  private static boolean debugging = false;
  private static boolean testing = false;
  
  /**
   * True only while execute is inside launch; the finally block clears it even when startup fails.
   */
  private static boolean startingFlag;
  private static boolean restartFlag = false;
  private static boolean stopFlag = false;
  
  /**
   * Created eagerly; its monitor is the object that stop() and restart() notify and that execute
   * waits on when run through main.
   */
  private static LinkServer instance = new LinkServer();
    
  // Thread pools for synchronizers, sync timers and client commands
  private static ThreadPoolExecutor syncThreadsPool = new ThreadPoolExecutor(200, 200, THREAD_POOL_KEEPALIVE_TIME,
      TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ServerThreadFactory("Synchronizer"));
  /**
   * Ten core threads by default; loadConfig resets the core size from the configured sync timer
   * limit.
   */
  private static ScheduledThreadPoolExecutor syncTimersPool = new ScheduledThreadPoolExecutor(10, new ServerThreadFactory("SyncTimer"));
  /**
   * The SynchronousQueue holds no tasks, so each submitted client command is handed to an idle
   * thread or gets a new one, with no upper bound on thread count.
   */
  private static ThreadPoolExecutor clientThreadsPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, THREAD_POOL_KEEPALIVE_TIME,
      TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ServerThreadFactory("ClientCommandProcessor"));
  
  /**
   * Holds command-line choices and values derived from the loaded config; runtimeConfig.update
   * copies config-driven settings into it whenever config is replaced.
   */
  private static ServerRuntimeConfig runtimeConfig = new ServerRuntimeConfig();
  /**
   * Starts as a default ServerConfig and is replaced by loadConfig only when the config file
   * loads; a missing default file leaves this default in place.
   */
  private static ServerConfig config = new ServerConfig();
  
  private static PermissionChecker permissionChecker = new ServerPermissionChecker();
  private static SecurityDirector securityDirector = new SecurityDirector();
  
  private static ServerContextManager contextManager;
  private static DeviceManager deviceManager = new DeviceManager();
  private static ServerPluginDirector pluginDirector;
  private static SdfManager sdfManager;
  
  private static DaoFactory daoFactory;
  private static ClusterController clusterController;
  
  private static LogEventsManager logEventsManager;
  private static EmbeddedTomcat embeddedTomcat = new EmbeddedTomcat();
  private static MailManager mailManager;
  
  private static SchedulerFactory schedulerFactory;
  private static Scheduler scheduler;
  
  private static DiscoveryManager discoveryManager = new DiscoveryManager();
  
  private static FormatCache formatCache = new FormatCache();
  
  /**
   * Captured at class initialization, so it reflects when the class was loaded rather than when
   * launch finished.
   */
  private static Date startTime = new Date();
  
  
  /**
   * Instance fields, so they are only populated on the singleton that execute runs on.
   */
  private ClientsServerThread clientsServerThread;
  private NetAdminServerThread netAdminServerThread;
  
  private static TrayMenu trayMenu;
  
  private static SplashScreen splashScreen;
  
  /**
   * Original console streams saved before redirection; a non-null value marks a stream as already
   * redirected.
   */
  private PrintStream defaultSystemOut;
  private PrintStream defaultSystemErr;
  
  public static int getVersionAsNumber()
  {

    // Removes the dots from the version string, so "4.50.00" becomes "45000" and the method
    // returns 45000.
    String ver = "4.50.00".replaceAll("\\.", "");

    return Integer.valueOf(ver);
  }

  public void initialConfiguration()
  {    
    Thread.currentThread().setName("Master");
    ComponentHelper.initialStartup();

    // Lets even the 200 core synchronizer threads exit after the keep-alive time when idle.
    syncThreadsPool.allowCoreThreadTimeOut(true);
  }
  
  protected void printHelp()
  {
    System.out.println(Lsres.get().getString("mCommandLineOptionsHelp"));
    System.exit(0);
  }
  
  /**
   * Only the character after the dash matters, so "-d" and "-debug" both enable debugging;
   * arguments not starting with a dash, or a lone "-", are skipped.
   */
  private boolean parseCommandLine(String argv[])
  {
    boolean unknownOptionsFound = false;
    
    for (int i = 0; i < argv.length; i++)
    {
      if (argv[i].charAt(0) == '-' && argv[i].length() > 1)
      {
        switch (argv[i].charAt(1))
        {
          case 'h':
            printHelp();
            break;
          case 'd':
            debugging = true;
            break;
          case 'a':
            runtimeConfig.setSafeMode(true);
            break;
          case 'u':
            runtimeConfig.setCommandLineUpdateDatabase(true);
            runtimeConfig.setUpgradeMode(true);
            break;
          case 'c':
            runtimeConfig.setCommandLineCreateDatabase(true);
            break;
          // Consumes the next two arguments as a username and a new password and records them in
          // the runtime config's password change map; a later pair for the same username replaces
          // the earlier one.
          case 'p':
          {
            String username = argv[++i];
            String password = argv[++i];
            runtimeConfig.getCommandLinePasswordChangesList().put(username, password);
            break;
          }
          case 's':
            runtimeConfig.setCommandLineDatabaseSchemaUpdateFilename(argv[++i]);
            break;
          case 'e':
            runtimeConfig.setCommandLineStartupScriptFilename(argv[++i]);
            break;
          case 'r':
            runtimeConfig.setServiceMode(true);
            break;
          case 'f':
            runtimeConfig.setCommandLineConfigFilename(argv[++i]);
            break;
          // Unlike the other value options, this one checks that a value follows and silently
          // ignores a trailing "-o".
          case 'o':
            if (i + 1 < argv.length)
            {
              String newHome = argv[++i];
              runtimeConfig.setHomeDirectory(newHome);
            }
            break;
          // Unknown options are all reported before help is shown, so several bad flags are listed
          // in one run.
          default:
            System.out.println(Lsres.get().getString("mUnknownCommandLineOption") + argv[i]);
            unknownOptionsFound = true;
        }
      }
    }
    
    // printHelp ends the JVM through System.exit, so in practice this method only returns to its
    // caller when every option was recognized.
    if (unknownOptionsFound)
    {
      printHelp();
      return false;
    }
    
    return true;
  }
  
  /**
   * Must run after the home directory is known, since the logging facility is started from it; any
   * failure is printed to the console and rethrown, which aborts launch.
   */
  public static void startLogging() throws AggreGateException
  {
    try
    {
      Log.start(runtimeConfig.getHomeDirectory());
    } catch (Throwable ex)
    {
      String err = Lsres.get().getString("mErrConfiguringLoggingFacility") + ex.toString();
      System.out.println(err);
      ex.printStackTrace();
      throw new AggreGateException(err, ex);
    }
    
    // Attaches an AggreGateEventAppender to the "ag" logger, so messages logged under that
    // category also reach it.
    LogManager.getLogger("ag").addAppender(new AggreGateEventAppender());
    // Replaces every appender of the HA-JDBC package logger with a single RedirectingAppender
    // constructed with the name ag.cluster.
    Logger clusterLogger = LogManager.getLogger(DatabaseCluster.class.getPackage().getName());
    clusterLogger.removeAllAppenders();
    clusterLogger.addAppender(new RedirectingAppender("ag.cluster"));
  }
  
  /**
   * Starts logging to default facility for stdout, stderr, etc.
   */
  public void startStandartStreamsRedirection() 
  {
    try
    {
      Logger.getLogger("ag.core").info("Redirecting stdout and stderr to default logging facility");
      // The null check makes a repeated call a no-op instead of wrapping the wrapper and losing
      // the original stream reference.
      if (defaultSystemOut == null)
      {
        defaultSystemOut = System.out;
        // Only the String and Object forms of print and println are overridden and go to the
        // ag.stdout logger at debug level; other PrintStream methods such as println(int) or write
        // are not overridden and still reach the wrapped console stream.
        PrintStream ps = new PrintStream(System.out)
        {
          public void println(String s)
          {
            Logger.getLogger("ag.stdout").debug("STDOUT: " + s);
          }

          public void print(Object o)
          {
            Logger.getLogger("ag.stdout").debug("STDOUT: " + o);
          }

          public void print(String s)
          {
            Logger.getLogger("ag.stdout").debug("STDOUT: " + s);
          }

          public void println(Object o)
          {
            Logger.getLogger("ag.stdout").debug("STDOUT: " + o);
          }
        };
        System.setOut(ps);
      }
      // stderr is handled like stdout but logged to ag.stderr at info level, so it stays visible
      // when debug output is filtered.
      if (defaultSystemErr == null)
      {
        defaultSystemErr = System.err;
        PrintStream ps = new PrintStream(System.err)
        {
          public void println(String s)
          {
            Logger.getLogger("ag.stderr").info("STDERR: " + s);
          }

          public void print(Object o)
          {
            Logger.getLogger("ag.stderr").info("STDERR: " + o);
          }

          public void print(String s)
          {
            Logger.getLogger("ag.stderr").info("STDERR: " + s);
          }

          public void println(Object o)
          {
            Logger.getLogger("ag.stderr").info("STDERR: " + o);
          }
        };
        System.setErr(ps);
      }
    } 
    catch (Exception ex)
    {
      Logger.getLogger("ag.core").error("Error configuring stdout/stderr redirection: ", ex);
    }
  }
  
  /**
   * Replaces the configuration and refreshes runtime settings derived from it; it does not resize
   * thread pools or save the file.
   */
  public void setConfig(ServerConfig config) throws AggreGateException
  {
    LinkServer.config = config;
    runtimeConfig.update(config);
  }

  protected void loadConfig() throws AggreGateException
  {    
    boolean defaultConfig = false;
    String filename;
    // A file given with -f is mandatory, while the default server.xml in the home directory may be
    // absent on a first start.
    if (runtimeConfig.getCommandLineConfigFilename() != null)
      filename = runtimeConfig.getCommandLineConfigFilename();
    else
    {
      defaultConfig = true;
      filename = runtimeConfig.getHomeDirectory() + DEFAULT_CONFIG_FILENAME;
    }
    
    try
    {
      config = ConfigManager.load(filename);
    } catch (FileNotFoundException ex)
    {
      // For example, if -f names a file that does not exist, launch fails; if only the default
      // file is missing, an info line is logged and the default ServerConfig is kept.
      if (!defaultConfig)
        throw new AggreGateException(
            MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename) + ": " 
            + ex.getMessage(), ex);
      else
        Logger.getLogger("ag.core").info("Config file '" + filename + "' not found");
    } catch (Exception ex)
    {
      throw new AggreGateException(
          MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename), ex);
    }

    // ThreadPoolExecutor rejects a core size above the maximum and a maximum below the core, so
    // the maximum is raised first and lowered last. For example, with core 200 and a configured
    // 50: max becomes 200, core 50, then max 50. With 300: max 300, core 300, max 300. A
    // configured value below 1 makes one of these calls throw IllegalArgumentException, which
    // propagates out of loadConfig.
    syncThreadsPool.setMaximumPoolSize(Math.max(config.getExtMaxSyncThreads(), syncThreadsPool.getCorePoolSize()));
    syncThreadsPool.setCorePoolSize(config.getExtMaxSyncThreads());
    syncThreadsPool.setMaximumPoolSize(config.getExtMaxSyncThreads());
    
    syncTimersPool.setCorePoolSize(config.getExtMaxSyncTimers());
    
    // Runs after config is reassigned so that runtime settings reflect the file just loaded.
    runtimeConfig.update(config);
    
    // Point SSL to the keystore located in the home directory
    System.setProperty("javax.net.ssl.keyStore", runtimeConfig.getHomeDirectory() + ".keystore"); 
    System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
  }
  
  protected void saveEventStoragesAndConfig() throws AggreGateException
  {
    saveEventStorages();
    saveConfig();
  }

  /**
   * Chooses the same target file as loadConfig, so a config loaded with -f is written back to that
   * file.
   */
  public static void saveConfig() throws AggreGateException
  {    
    String filename;
    if (runtimeConfig.getCommandLineConfigFilename() != null)
      filename = runtimeConfig.getCommandLineConfigFilename();
    else
      filename = runtimeConfig.getHomeDirectory() + DEFAULT_CONFIG_FILENAME;
    
    try
    {
      ConfigManager.save(filename, config);
    } catch (Exception ex)
    {
      throw new AggreGateException(Lsres.get().getString("confErrSavingConfig") + ex.getMessage(), ex);
    }
  }
  
  /**
   * The config context only exists after loadContextTree; until then the DAO is asked to save its
   * storages directly with a null argument.
   */
  public static void saveEventStorages() throws DaoException, DataTableException, ContextException
  {
    Context configContext = getContextManager().get("config", getCallerController());
    if (configContext != null)
    {
      // Converts the DAO's current event storage beans into a table in EventStorage.FORMAT and
      // stores it as the eventStorages variable of the config context.
      DataTable storages = DataTableConversion.beansToTable(
          getDaoFactory().getEventDao().getStorages(), EventStorage.FORMAT, true);
      configContext.setVariable("eventStorages", getCallerController(), storages);
    } else
      getDaoFactory().getEventDao().saveEventStorages(null);
  }
  
  /**
   * Any failure while building the splash screen switches off GUI mode for the rest of the run,
   * which also suppresses the tray menu and error popups.
   */
  protected void showSplashScreen()
  {
    if (runtimeConfig.isGuiMode())
    {
      try
      {
        splashScreen = new SplashScreen(ResourceManager.getImageIcon("splash_screen_logo"), 
            Cres.get().getString("aggregateServer") + " v" + "4.50.00");
        splashScreen.run();
        setStartupStatus(Lsres.get().getString("srvStStartingServer"));
      } catch (Throwable th)
      {
        Logger.getLogger("ag.core").warn("Error creating splash screen: ", th);
        Logger.getLogger("ag.core").info("Disabling gui mode");
        runtimeConfig.setGuiMode(false);
      }
    }
  }
  
  protected void hideSplashScreen()
  {
    if (splashScreen != null)
    {
      splashScreen.setVisible(false);
      splashScreen = null;
    }
  }
  
  /**
   * These status setters do nothing when no splash screen is showing, so startup steps may call
   * them unconditionally.
   */
  public static void setStartupStatus(String status)
  {
    if (splashScreen != null)
      splashScreen.setStatus(status);
  }
  
  public static void setStartupSubStatus(String subStatus)
  {
    if (splashScreen != null)
      splashScreen.setSubStatus(subStatus);
  }
  
  /**
   * Only builds the factory from both configs; startDatabase also calls start on it.
   */
  public static void initDatabase(ServerRuntimeConfig rc, ServerConfig c) throws AggreGateException
  {
    daoFactory = new DaoFactory(rc, c);
  }
  
  public void startDatabase() throws AggreGateException
  {
    initDatabase(runtimeConfig, config);
    
    daoFactory.start();
  }
  
  /**
   * Cluster role 0 starts nothing, 1 a master controller and 2 a failover controller; any other
   * value also leaves clusterController null.
   */
  private void startCluster() throws AggreGateException
  {
    if (config.getClusterRole() != 0)
    {
      Logger.getLogger("ag.cluster").info(Lsres.get().getString("srvStStartingCluster"));
      setStartupStatus(Lsres.get().getString("srvStStartingCluster"));
    }

    switch (config.getClusterRole())
    {
      case 1:
        clusterController = new ClusterMasterController();
        break;
        
      case 2:
        clusterController = new ClusterFailoverController();
        break;
    }
    
    if (clusterController != null)
    {
      // A false result aborts launch with an "interrupted" error before the controller thread is
      // started.
      boolean connectionEstablished = clusterController.connect(); 
      if (!connectionEstablished)
      {
        Logger.getLogger("ag.cluster").error("Server startup interrupted while connecting to the cluster");
        throw new AggreGateException(Cres.get().getString("interrupted"));
      }

      clusterController.start();
    }
  }
  
  /**
   * Interrupts the controller thread and waits at most 3 seconds for it to end; if the wait is
   * interrupted, the interrupt status is restored and shutdown continues.
   */
  protected void stopCluster() throws AggreGateException
  {
    if (clusterController != null)
    {
      Logger.getLogger("ag.cluster").info("Disconnecting from failover cluster");
      clusterController.interrupt();

      try
      {
        clusterController.join(3000);
      } catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
      } 
    }
  }
  
  protected void stopDatabase() throws AggreGateException
  {
    daoFactory.shutdown();
  }
  
  /**
   * Failures are logged rather than thrown, so the server keeps starting without the embedded web
   * server.
   */
  public void startWebServer() throws AggreGateException
  {
    String webDir = runtimeConfig.getHomeDirectory() + "admin/";
    
    try
    {
      new File(webDir).mkdirs();
    } catch (Exception ex)
    {
      Logger.getLogger("ag.web").error("Can't create web server directory " + webDir + ": " + ex.getMessage(), ex);
    }
    
    // File.mkdirs reports failure by returning false, not by throwing, so the existence check is
    // what catches a directory that could not be created.
    try
    {
      if (!new File(webDir).exists())
        Logger.getLogger("ag.web").error("Web server directory '" + webDir + "' was not created");
      embeddedTomcat.start(webDir);
    } catch (Exception ex)
    {
      Logger.getLogger("ag.web").error(Lsres.get().getString("webErrStartingWebServer") + ex.getMessage(), ex);
    }
  }
  
  /**
   * AggreGateException passes through unchanged; any other Throwable from the web server is
   * wrapped with a localized message.
   */
  protected void stopWebServer() throws AggreGateException
  {
    try
    {
      if (embeddedTomcat != null)
        embeddedTomcat.stop();
    } catch (AggreGateException ex)
    {
      throw ex;
    } catch (Throwable th)
    {
      throw new AggreGateException(Lsres.get().getString("webErrStoppingWebServer") + th.getMessage(), th);
    }
  }
  
  /**
   * The net admin listener exists only if startNetAdmin created it because net admin was enabled
   * in the config.
   */
  public void startSocketControllers() throws AggreGateException
  {
    try
    {
      if (netAdminServerThread != null)
        netAdminServerThread.start();
      
      clientsServerThread = new ClientsServerThread(getConfig().getClientPort());
      // Binding before starting the thread makes a busy or forbidden client port fail here as an
      // IOException, which aborts launch.
      clientsServerThread.bind();
      clientsServerThread.start();
    } catch (IOException ex)
    {
      throw new AggreGateException(Lsres.get().getString("mErrStartingNetworkServices") + ex.getMessage(), ex);
    }
  }
  
  /**
   * Replaces any previous scheduler with a new Quartz scheduler using the server's own job store
   * class and three worker threads.
   */
  public void startScheduler() throws ContextException
  {
    Logger.getLogger("ag.scheduler").info(Lsres.get().getString("srvStStartingScheduler"));
    setStartupStatus(Lsres.get().getString("srvStStartingScheduler"));

    // Locking the class object serializes concurrent calls so two schedulers are not built at
    // once.
    synchronized (getClass())
    {
      stopScheduler();

      Properties props = new Properties();

      props.put("org.quartz.jobStore.class", "com.renretec.linkserver.scheduler.JobStoreSupport");
      props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
      props.put("org.quartz.threadPool.threadCount", "3");
      props.put("org.quartz.threadPool.threadPriority", "5");
      props.put("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");

      try
      {
        schedulerFactory = new StdSchedulerFactory(props);
        scheduler = schedulerFactory.getScheduler();

        // In safe mode the scheduler is created but left unstarted, so jobs are set up but do not
        // fire.
        if (!getRuntimeConfig().isSafeMode())
          scheduler.start();
      } catch (SchedulerException ex)
      {
        Logger.getLogger("ag.scheduler").fatal("Can't start scheduler: " + ex.getMessage(), ex);
      }

      // Runs even when scheduler creation failed, in which case the scheduler field is null.
      JobsContext.setupDefaultJobs();
    }
  }
  
  /**
   * The finally block clears the field even when shutdown throws, so a later start never reuses a
   * half-stopped scheduler.
   */
  private void stopScheduler() throws ContextException
  {
    try
    {
      if (scheduler != null)
        scheduler.shutdown();
    } catch (SchedulerException ex)
    {
      throw new ContextException("Error stopping Scheduler: ", ex);
    } finally
    {
      scheduler = null;
    }
  }
  
  /**
   * Errors are only logged, so a missing system tray does not stop startup.
   */
  protected void startTrayMenu()
  {
    try
    {
      Logger.getLogger("ag.gui").debug("Starting tray menu");
      if (runtimeConfig.isGuiMode())
      {
        trayMenu = new TrayMenu();
        trayMenu.start();
      }
    } catch (Exception ex)
    {
      Logger.getLogger("ag.gui").error("Can't start tray menu: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Skipped entirely in testing or debugging mode. Resources are built for the admin user only
   * when none of the builders' resources exist yet.
   */
  public void createResources() throws AggreGateException
  {
    if (isTesting() || isDebugging())
      return;

    String username = "admin";

    RepositoryManager repositoryManager = RepositoryManager.get();

    int count = 0;
    for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
    {
      if (repositoryManager.resourceExists(builder, username))
        count++;
    }

    // For example, with five builders of which one already exists, count is 1 and nothing is
    // built; with none existing, every builder runs once.
    if (count == 0)
    {
      Logger.getLogger("ag.context").info(Lsres.get().getString("srvStCreatingResources"));
      setStartupStatus(Lsres.get().getString("srvStCreatingResources"));

      for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
      {
        if (repositoryManager.resourceExists(builder, username))
          continue;

        setStartupSubStatus(builder.getDescription());
        repositoryManager.build(builder, "admin");
      }
    }
  }
  
  /**
   * Each step below may rely on objects created by earlier ones, so reordering them can leave
   * static fields null when a later step reads them.
   */
  public void launch(String argv[]) throws AggreGateException
  {
    initialConfiguration();

    // Command-line options are parsed only when the restart flag is clear; parseCommandLine exits
    // the JVM itself on -h or unknown options.
    if (!isRestarting())
    {
      if (!parseCommandLine(argv))
        System.exit(0);
    }

    startLogging();
    Logger.getLogger("ag.core").info("Starting " + Cres.get().getString("aggregateServer") + " v" + 
        "4.50.00");
    Logger.getLogger("ag.core").info("Home directory: " + getRuntimeConfig().getHomeDirectory());
    Logger.getLogger("ag.core").debug("User home directory: " + System.getProperty("user.home"));
    Logger.getLogger("ag.core").debug("JVM directory: " + System.getProperty("java.home"));

    startStandartStreamsRedirection();
    // Resources are initialized from custom.jar in the home directory before the config is loaded
    // and before localized status messages are shown on the splash screen.
    startResourcesManager();

    loadDependencies();

    // The configuration must be loaded before the database, cluster, net admin and plugin steps,
    // all of which read it.
    loadConfig();

    installSystemLookAndFeel();
    checkVersion();

    showSplashScreen();

    try
    {
      startSecurityDirector();
    } catch (SecurityException ex)
    {
      throw new SecurityException(ex.getMessage());
    }

    startNetAdmin();

    // The DAO factory is started before the cluster controller and the context tree are created.
    startDatabase();
    startCluster();
    startSdfManager();
    startPluginDirector();
    loadContextTree();
    installContextPlugins();
    // The mail manager reads the mailProperties variable of the config context, so it can only
    // start after loadContextTree has created the context manager.
    startMailManager();
    startLogEventsManager();
    startScheduler();
    startContextManager();
    launchContextPlugins();

    // Runs after plugins are launched, so the builders supplied by the repository manager are
    // complete.
    createResources();

    startWebServer();
    startTrayMenu();
    // Network listeners start last so that clients only connect to a fully started server.
    startSocketControllers();

    // The shutdown hook is registered only when the restart flag is clear.
    if (!isRestarting())
      addShutdownHook();

    runtimeConfig.setFirstLaunch(false);
    runtimeConfig.setUpgradeMode(false);
    // Clears any stop or restart request that arrived during launch, so the wait loop in execute
    // starts fresh.
    resetFlags();

    // Persists the config at the end of startup so settings derived during launch are written to
    // the config file.
    saveEventStoragesAndConfig();
    fireServerStartupEvents();

    hideSplashScreen();

    Logger.getLogger("ag.core").info("Server successfully started");
  }

  private void installSystemLookAndFeel()
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex)
    {
      Logger.getLogger("ag.core").error("Error installing system look and feel", ex);
    }
  }

  /**
   * No version check is made on restart or when running as a service.
   */
  private void checkVersion()
  {
    if (isRestarting() || runtimeConfig.isServiceMode())
      return;

    AggreGateVersionChecker.check("server", runtimeConfig.isGuiMode(), null, getRuntimeConfig().isFirstLaunch());
  }

  /**
   * Adds the home lib directory to the native library path and loads its jars; failures are logged
   * and startup continues without them.
   */
  public static void loadDependencies()
  {
    try
    {
      ClassPathHelper.addToLibraryPath(getRuntimeConfig().getHomeDirectory() + "lib/");
      ClassPathHelper.loadJars(new File(getRuntimeConfig().getHomeDirectory() + "lib/"));
    } catch (Exception ex)
    {
      Logger.getLogger("ag.core").error("Error loading additional libraries", ex);
    }
  }

  /**
   * Lets a JVM exit that did not come through stop(), such as a signal, still run shutdown.
   */
  private void addShutdownHook()
  {
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        // When stop() was requested, execute has already called shutdown before exiting, so the
        // hook skips it.
        if (!stopFlag)
          shutdown();
      }
    });
  }
  
  private void resetFlags()
  {
    restartFlag = false;
    stopFlag = false;
  }
  
  public void installContextPlugins() throws AggreGateException
  {
    pluginDirector.installContextPlugins();
  }
  
  private void deinstallContextPlugins() throws AggreGateException
  {
    pluginDirector.deinstallContextPlugins();
  }
  
  public void launchContextPlugins() throws AggreGateException
  {
    pluginDirector.launchContextPlugins();
  }
  
  private void shutdownContextPlugins() throws AggreGateException
  {
    pluginDirector.shutdownContextPlugins();
  }
  
  private void startResourcesManager()
  {
    ResourceManager.initialize(runtimeConfig.getHomeDirectory() + 
      "custom.jar", Resource.class);
  }
  
  public void startSecurityDirector() throws AggreGateException
  {
    securityDirector.start();
  }
  
  /**
   * Casts the config context to ServerContext and converts its mailProperties table into
   * Properties for the mail manager.
   */
  private void startMailManager() throws AggreGateException
  {
    ServerContext configContext = (ServerContext)getContextManager().get(
        "config", getCallerController());
    DataTable mailProperties = configContext.getVariable(
        "mailProperties", getCallerController());
    mailManager = new MailManager(PropertiesHelper.tableToProperties(mailProperties));
  }
  
  /**
   * Fires a server-started info event at level 2 on the administration context, plus a failover
   * event when the cluster role is 2.
   */
  private void fireServerStartupEvents()
  {
    EventHelper.fireInfoEvent("administration", 2, 
        Lsres.get().getString("srvServerStartedInfoEvent"));
    
    // Check if we are starting as failover
    if (config.getClusterRole() == 2)
      ((ServerContext)contextManager.get("administration", getCallerController())).fireEvent(
          "failover");
  }
  
  private void startLogEventsManager()
  {
    logEventsManager = new LogEventsManager();
    logEventsManager.start();
  }
  
  /**
   * Creates the net admin listener only when enabled; it is started later in
   * startSocketControllers.
   */
  private void startNetAdmin() throws AggreGateException
  {
    if (config.isNetAdminEnabled())
      netAdminServerThread = new NetAdminServerThread(config.getNetAdminPort());
  }
  
  /**
   * Creates a new context manager with a fresh root, so any tree from before a restart is not
   * reused.
   */
  public void loadContextTree()
  {      
    Logger.getLogger("ag.context").info(Lsres.get().getString("srvStLoadingContextTree"));
    setStartupStatus(Lsres.get().getString("srvStLoadingContextTree"));
    
    contextManager = new ServerContextManager();
    contextManager.setRoot(new RootContext());

    // A startup script passed with -e runs as soon as the tree exists, before plugins are
    // installed into it.
    if (runtimeConfig.getCommandLineStartupScriptFilename() != null)
      executeStartupScript(runtimeConfig.getCommandLineStartupScriptFilename());
    // upgrade.txt is looked up relative to the working directory, not the home directory, and runs
    // only on first launch or in upgrade mode.
    if ((getRuntimeConfig().isFirstLaunch() || getRuntimeConfig().isUpgradeMode()) && new File(UPGRADE_SCRIPT_FILENAME).isFile())
      executeStartupScript(UPGRADE_SCRIPT_FILENAME);
  }
  
  /**
   * Starts the contexts created in loadContextTree; it must follow loadContextTree, or
   * contextManager is still null.
   */
  public void startContextManager()
  {
    Logger.getLogger("ag.context").info(Lsres.get().getString("srvStStartingContexts"));
    setStartupStatus(Lsres.get().getString("srvStStartingContexts"));
    
    contextManager.start();
  }

  /**
   * Supplies the contents of a file referenced from a startup script command, reading it relative
   * to the working directory.
   */
  private static NetAdminReferenceResolver RESOLVER = new NetAdminReferenceResolver()
  {
    public String resolve(String name)
    {
      try
      {
        Logger.getLogger("ag.net_admin").info("Loading file '" + name + "' to use its contents as a referenced value in a startup script");

        // An IOException is rethrown unchecked so that it escapes the resolve signature and
        // reaches the caller of the console processor.
        return FileUtils.readTextFile("./" + name);
      } catch (IOException ex)
      {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }
  };

  /**
   * Errors are logged as warnings instead of aborting launch, and they stop the remaining lines of
   * the script.
   */
  private void executeStartupScript(String filename)
  {
    try
    {
      Logger.getLogger("ag.net_admin").info("Executing startup script '" + filename + "'");
      File file = new File(filename);
      BufferedReader br = new BufferedReader(new FileReader(file));
      String cmd;
      // Each non-empty line is one console command, processed in file order.
      while ((cmd = br.readLine()) != null)
      {
        if (cmd.length() > 0)
          ConsoleCommandProcessor.process(cmd, RESOLVER, true);
      }
      br.close();
    } catch (Exception ex)
    {
      Logger.getLogger("ag.net_admin").warn("Error executing startup script", ex);
    }
  }
  
  /**
   * Plugins are searched in the home directory plus any extra directories listed in the config.
   */
  public void startPluginDirector() throws AggreGateException
  {
    Logger.getLogger("ag.core").info(Lsres.get().getString("srvStStartingPluginManager"));
    setStartupStatus(Lsres.get().getString("srvStStartingPluginManager"));
    
    pluginDirector = new ServerPluginDirector(runtimeConfig.getHomeDirectory(), 
        getConfig().getPluginsAdditionalDirs());
    pluginDirector.start();
  }
  
  public void startSdfManager() throws AggreGateException
  {
    sdfManager = new SdfManager(runtimeConfig.getHomeDirectory());
  }
  
  /**
   * Sets the restart flag before notifying, so the master thread sees it when it wakes and leaves
   * its wait loop.
   */
  public static void restart()
  {
    Logger.getLogger("ag.core").info("Preparing to restart server");
    
    restartFlag = true;
    
    // Notifying the singleton wakes execute at once instead of after the next 100 ms poll.
    synchronized (instance)
    {
      instance.notifyAll();
    }
  }
  
  /**
   * A second call, or a call after restart(), skips the notify; either way stopFlag ends up true.
   */
  public static void stop()
  {
    Logger.getLogger("ag.core").info("Preparing to stop server");
    
    if (!stopFlag && !restartFlag)
    {
      synchronized (instance)
      {
        instance.notifyAll();
      }
    }
    
    // Set after the notify; the waiting thread still sees it at its next 100 ms check.
    stopFlag = true;
  }
  
  protected void stopSocketControllers() throws IOException
  {
    if (clientsServerThread != null)
      clientsServerThread.shutdown();
  }
  
  protected void stopTrayMenu()
  {
    if (trayMenu != null)
      trayMenu.stop();
  }
  
  /**
   * The stopped event is fired first, while the context tree still exists. Services are then
   * stopped in roughly reverse launch order, and the first Throwable skips all remaining steps and
   * is only logged.
   */
  public void shutdown()    
  {        
    Logger.getLogger("ag.core").info("Stopping server");      
    
    // The context manager is null if startup failed before loadContextTree.
    if (getContextManager() != null)
    {
      Context con = getContextManager().get("administration", getCallerController());
      if (con != null)
        EventHelper.fireInfoEvent(con, 2, 
            Lsres.get().getString("srvServerStoppedInfoEvent"));
    }

    try
    {
      saveEventStoragesAndConfig();
      
      stopSocketControllers();
      stopTrayMenu();
      
      stopWebServer();
      stopScheduler();
      stopLogEventsManager();
      
      shutdownContextPlugins();
      deinstallContextPlugins();
      
      stopContextManager();
      stopPluginDirector();
      stopCluster();
      stopDatabase();
      stopNetAdmin();
      
      Logger.getLogger("ag.core").info("Server shutdown complete");
    } catch (Throwable th)
    {
      Logger.getLogger("ag.core").error("Error stopping server: ", th);
    }
  }
  
  private void stopContextManager()
  {
    Logger.getLogger("ag.context").info("Stopping context manager");
    contextManager.stop();
  }
  
  private void stopPluginDirector()
  {
    if (pluginDirector != null)
      pluginDirector.stop();
  }
  
  private void stopLogEventsManager()
  {
    if (logEventsManager != null)
      logEventsManager.interrupt();
  }
  
  private void stopNetAdmin()
  {
    if (netAdminServerThread != null)
      netAdminServerThread.shutdown();
  }
  
  /**
   * Popups appear only in GUI mode and are parented to the splash screen if it is still showing.
   */
  protected void showPopup(String header, String msg, int messageType)
  {
    if (runtimeConfig.isGuiMode())
      JOptionPane.showMessageDialog(splashScreen, msg, header, messageType);
  }

  /**
   * Logs the failure, shows it in a popup when possible, then exits with status 0.
   */
  protected void showStartupErrorAndExit(Throwable th)
  {
    Logger.getLogger("ag.core").fatal("Unexpected error starting server: ", th);
    String message = th.getMessage() != null ? th.getMessage() : th.toString();
    // Breaks chained messages onto separate lines, for example "Error: file missing" becomes
    // "Error: " followed by "file missing" on the next line.
    message = message.replace(": ", ": \n");
    message += "\n\n";
    message += MessageFormat.format(Lsres.get().getString("srcCheckLogForErrors"), 
        LinkServer.DEFAULT_LOG_FILENAME);
    message += "\n\n";
    showPopup(Lsres.get().getString("srcErrStartingServer"), message, JOptionPane.ERROR_MESSAGE);

    System.exit(0);
  }
  
  /**
   * Runs launch, then blocks the calling thread until stop() or restart() sets a flag, and ends
   * the JVM after shutdown.
   */
  protected void execute(String argv[])
  {
    try
    {      
      startingFlag = true;
      
      launch(argv);    
    } catch (Throwable ex)
    {
      showStartupErrorAndExit(ex);
    } finally
    {
      startingFlag = false;
    }
    
    // The timed wait means a flag set without a notify is still noticed within 100 ms.
    do
    {
      // Waits on this object; main runs execute on the singleton, which is the object that stop()
      // and restart() notify.
      synchronized (this)
      {
        try
        {
          this.wait(FLAG_CHECK_PERIOD);
        } catch (InterruptedException ex)
        {
          stop();
        }
      }
    } while (!(restartFlag || stopFlag));
    
    // Stops services before exiting in both cases.
    shutdown();
    
    // Exit status 0 signals a stop and 1 a restart.
    if (stopFlag)
      System.exit(0);
    else 
    {
      Logger.getLogger("ag.core").info("Restarting server");
      System.exit(1);
    }
  }
  
  public static ServerContextManager getContextManager()
  {
    return contextManager;
  }

  public static ServerPluginDirector getPluginDirector()
  {
    return pluginDirector;
  }
  
  public static PermissionChecker getPermissionChecker()
  {
    return permissionChecker;
  }
  
  public static DaoFactory getDaoFactory()
  {
    return daoFactory;
  }
  
  public static ClusterController getClusterController()
  {
    return clusterController;
  }

  public static ServerConfig getConfig()
  {
    return config;
  }
  
  /**
   * Returns null until loadContextTree has created the context manager.
   */
  public static CallerController getCallerController()
  {
    return contextManager != null ? contextManager.getCallerController() : null;
  }

  public static ServerRuntimeConfig getRuntimeConfig()
  {
    return runtimeConfig;
  }
  
  public static LogEventsManager getLogEventsManager()
  {
    return logEventsManager;
  }
  
  public static EmbeddedTomcat getEmbeddedTomcat()
  {
    return embeddedTomcat;
  }
  
  public static SdfManager getSdfManager()
  {
    return sdfManager;
  }
  
  public static DeviceManager getDeviceManager()
  {
    return deviceManager;
  }
  
  public static MailManager getMailManager()
  {
    return mailManager;
  }
  
  public static Scheduler getScheduler()
  {
    return scheduler;
  }
  
  public static DiscoveryManager getDiscoveryManager()
  {
    return discoveryManager;
  }
  
  public static FormatCache getFormatCache()
  {
    return formatCache;
  }
  
  /**
   * Returns thread pool for synchronizers.
   */
  public static ThreadPoolExecutor getSyncThreadsPool()
  {
    return syncThreadsPool;
  }
  
  public static ScheduledThreadPoolExecutor getSyncTimersPool()
  {
    return syncTimersPool;
  }
  
  /**
   * Returns thread pool for client workers - to process received client
   * commands.
   */
  public static ThreadPoolExecutor getClientThreadsPool()
  {
    return clientThreadsPool;
  }
  
  public static boolean isDebugging()
  {
    return debugging;
  }
  
  public static void setDebugging(boolean debug)
  {
    debugging = debug;
  }
  
  public static boolean isTesting()
  {
    return testing;
  }
  
  public static void setTesting(boolean testing)
  {
    LinkServer.testing = testing;
  }
  
  public static boolean isStarting()
  {
    return startingFlag;
  }
  
  public static boolean isStopping()
  {
    return stopFlag;
  }
  
  public static boolean isRestarting()
  {
    return restartFlag;
  }

  public static SecurityDirector getSecurityDirector()
  {
    return securityDirector;
  }
  
  public static Date getStartTime()
  {
    return startTime;
  }
  
  public static LinkServer getInstance()
  {
    return instance;
  }
  
  /**
   * Every start goes through the singleton, so static state and the instance fields belong to one
   * server per JVM.
   */
  public static void main(String argv[])
  {    
    instance.execute(argv);
  }
}
