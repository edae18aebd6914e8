/*
 * Boots, runs and stops a server process from a single entry point. main hands the command line to
 * the shared instance, whose execute method runs launch and then polls until a restart or stop is
 * requested. launch brings subsystems up in a fixed order in which each step relies on objects
 * built by earlier ones: configuration and logging first, then security, plugins, database,
 * cluster, context tree, client sockets and default resources. Most state, including the thread
 * pools, the configuration and the subsystem managers, lives in static fields behind static
 * getters, so other code reaches it without a reference to the instance. shutdown tears the
 * subsystems down roughly in reverse order and does its work at most once, whether it is called
 * from the polling loop, from a restart during launch or from the JVM shutdown hook.
 */
package com.renretec.linkserver;

import com.beust.jcommander.JCommander;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Constants;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.communication.SendersPool;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.WatchDog;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableRegistry;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.services.ComponentService;
import com.renretec.aggregate.common.services.ExtensionService;
import com.renretec.aggregate.common.services.ServiceHelper;
import com.renretec.aggregate.common.util.AggreGateVersionChecker;
import com.renretec.aggregate.common.util.ClassPathHelper;
import com.renretec.aggregate.common.util.CommandLineHelper;
import com.renretec.aggregate.common.util.FileUtils;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.SplashScreen;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.gui.ProxyToolkit;
import com.renretec.linkserver.action.ServerActionInitializer;
import com.renretec.linkserver.client.ClientsServerThread;
import com.renretec.linkserver.cluster.ClusterConfigurationManager;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.cluster.ClusterFailoverController;
import com.renretec.linkserver.cluster.ClusterMasterController;
import com.renretec.linkserver.communication.SocketServerThread;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.config.DefaultServerRuntimeConfig;
import com.renretec.linkserver.config.DefaultsCalculator;
import com.renretec.linkserver.context.DefaultServerContextManager;
import com.renretec.linkserver.context.MaskRepository;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.dao.MetaDAOFactory;
import com.renretec.linkserver.device.DeviceManager;
import com.renretec.linkserver.event.AggreGateEventAppender;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.EventProcessingManager;
import com.renretec.linkserver.event.LogEventsManager;
import com.renretec.linkserver.gui.TrayMenu;
import com.renretec.linkserver.mail.MailManager;
import com.renretec.linkserver.module.ComponentManagerCompatibility;
import com.renretec.linkserver.module.ModulesManager;
import com.renretec.linkserver.netadmin.NetAdminServerThread;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.sdf.SdfManager;
import com.renretec.linkserver.security.BillingStatistics;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.security.UnspecifiedException;
import com.renretec.linkserver.statistics.StatisticsManager;
import com.renretec.linkserver.topology.TopologyProviderManager;
import com.renretec.linkserver.util.ConsoleCommandProcessor;
import com.renretec.linkserver.util.DiscoveryManager;
import com.renretec.linkserver.util.NetAdminReferenceResolver;
import com.renretec.linkserver.util.PropertiesHelper;
import com.renretec.linkserver.util.ResourceHelper;
import com.renretec.linkserver.util.ServerCommandLineParameters;
import com.renretec.linkserver.util.ServerUtils;
import com.renretec.linkserver.util.ThreadPoolDescriptor;
import com.renretec.linkserver.util.ThreadPoolManager;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * Instance fields hold only the listening socket threads and the saved standard streams.
 * Everything else is static, so any second Server object would share that state with the one in
 * instance.
 */
public class Server
{
    /**
     * loadConfig appends this name to the home directory without adding a separator, so the home
     * directory string must already end with one.
     */
    public static final String DEFAULT_CONFIG_FILENAME = "server.xml";
    
    /**
     * This class uses the name only in the text of the startup error dialog, to tell the user
     * where to look.
     */
    public static final String DEFAULT_LOG_FILENAME = "server.log";
    
    /**
     * This is a relative path, so loadContextTree looks for the file in the process working
     * directory, not in the home directory.
     */
    private static final String UPGRADE_SCRIPT_FILENAME = "upgrade.txt";

    /**
     * Preferences key read by createResources, first from the system node and then from the user
     * node.
     */
    private static final String RESOURCE_CREATION_MODE = "resource_creation_mode";
    
    /**
     * Default for the system preferences lookup, meaning "not set there", which makes
     * createResources fall back to the user node.
     */
    public static final int RESOURCE_CREATION_NO_VALUE = -1;

    /**
     * FULL builds every builder. MINIMAL builds only auto-create builders. OPTIMAL behaves like
     * FULL on a server machine and like MINIMAL otherwise. NONE skips resource creation entirely.
     */
    public static final int RESOURCE_CREATION_MODE_FULL = 0;

    public static final int RESOURCE_CREATION_MODE_OPTIMAL = 1;

    public static final int RESOURCE_CREATION_MODE_MINIMAL = 2;

    public static final int RESOURCE_CREATION_MODE_NONE = 3;
    
    /**
     * Maximum heap in bytes above which createResources treats the host as a server machine. For
     * example, -Xmx4g gives a maxMemory near 4294967296, which is above the limit, while -Xmx2g is
     * below it.
     */
    private static final long SERVER_MACHINE_XMX_THRESHOLD = 3900000000L;
    
    /**
     * Milliseconds the execute loop waits between flag checks, so a flag set without a
     * notification is still noticed within about 100 ms.
     */
    private static final int FLAG_CHECK_PERIOD = 100;    
    
    /**
     * Set by the command line debug switch in parseCommandLine or through setDebugging. When true,
     * createResources does nothing.
     */
    private static boolean debugging = false;
    
    /**
     * Changed only through setTesting. Like debugging, it suppresses createResources.
     */
    private static boolean testing = false;
    
    /**
     * True only while launch runs inside execute. A finally block resets it even when launch
     * throws.
     */
    private static boolean startingFlag;
    
    /**
     * Makes shutdown run only once. It is set even when a step inside shutdown throws.
     */
    private static boolean shutdownComplete;
    
    /**
     * Set by restart and never cleared in this class. Once true, the execute loop ends, launch
     * skips command line parsing and its shutdown hook, and the process exits with status 1.
     */
    private static boolean restartFlag;
    
    /**
     * Set by stop. When both flags are set, execute exits with status 0.
     */
    private static boolean stopFlag;
    
    /**
     * Java thread priorities range from 1 to 10, and pools built with this value get priority 3.
     */
    public static final int THREADS_POOL_DEFAULT_PRIORITY = 3;
    
    /**
     * Sync timer threads run one step above the worker pools: priority 4 against 3.
     */
    public static final int THREADS_POOL_SCHEDULED_PRIORITY = THREADS_POOL_DEFAULT_PRIORITY + 1;
    
    /**
     * Static initializers run in textual order, so the logging configuration location is set
     * before the instance, pools and managers below are built. For example, with working directory
     * /opt/srv the property becomes the file URI of /opt/srv/logging.xml.
     */
    static
    {
        System.setProperty("log4j.configurationFile", new File(System.getProperty("user.dir") + File.separator + "logging.xml").toURI().toString());
    }
    
    /**
     * Created during class initialization. main runs it, and restart and stop synchronize on it to
     * wake the execute loop, which waits on this same object.
     */
    private static final Server instance = new Server();
    
    /**
     * The core size comes from a calculated default here; loadConfig later resets it from the
     * configuration.
     */
    private static ScheduledThreadPoolExecutor syncTimersPool = new ScheduledThreadPoolExecutor(DefaultsCalculator.calculateDefaultSyncTimers(),
                                                                                                new NamedThreadFactory("SyncTimer", THREADS_POOL_SCHEDULED_PRIORITY));
    
    /**
     * Declared before the thread pools that read it, so their initializers see a
     * default-constructed config. loadConfig or setConfig replaces it later.
     */
    private static DefaultServerConfig config = new DefaultServerConfig();
    
    /**
     * Fixed at one thread per available processor. A SynchronousQueue holds no tasks, so when
     * every thread is busy, CallerRunsPolicy makes the submitting thread run the task itself; an
     * example is the fifth simultaneous task on a four-processor machine.
     */
    private static ThreadPoolExecutor asyncUpdateThreadsPool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                                                                                      Runtime.getRuntime().availableProcessors(), 60L, TimeUnit.SECONDS,
                                                                                      new SynchronousQueue<Runnable>(),
                                                                                      new NamedThreadFactory("AsyncUpdateHandler", THREADS_POOL_DEFAULT_PRIORITY),
                                                                                      new ThreadPoolExecutor.CallerRunsPolicy());
    
    /**
     * Starts with no threads and an effectively unlimited maximum, creating a thread for each
     * concurrent task until loadConfig caps the maximum. Past the cap the caller runs the task,
     * and idle threads end after 60 seconds.
     */
    private static ThreadPoolExecutor clientThreadsPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new NamedThreadFactory("ClientCommandProcessor"), new ThreadPoolExecutor.CallerRunsPolicy());
    
    /**
     * Holds command line options plus values taken from config. runtimeConfig.update copies config
     * values in whenever config is replaced.
     */
    private static DefaultServerRuntimeConfig runtimeConfig = new DefaultServerRuntimeConfig();
    
    /**
     * Its initial maximum is read from the default config declared above. loadConfig then sets
     * both core and maximum sizes from the loaded file.
     */
    private static ThreadPoolExecutor syncThreadsPool = new ThreadPoolExecutor(DefaultsCalculator.calculateDefaultCoreSyncThreads(),
                                                                               config.getExtMaxSyncThreads(), 60L, TimeUnit.SECONDS,
                                                                               new SynchronousQueue<Runnable>(),
                                                                               new NamedThreadFactory("Synchronizer", THREADS_POOL_DEFAULT_PRIORITY),
                                                                               new ThreadPoolExecutor.CallerRunsPolicy());
    
    private static PermissionChecker permissionChecker = new ServerPermissionChecker();
    
    private static SecurityDirector securityDirector = new SecurityDirector();
    
    /**
     * Created in loadContextTree and started in startContextManager. It is null before then, which
     * getCallerController and shutdown check for.
     */
    private static DefaultServerContextManager contextManager;
    
    private static DeviceManager deviceManager = new DeviceManager();
    
    /**
     * Assigned in startPluginDirector before start is called, so getPluginDirector already returns
     * it while the director is starting.
     */
    private static ServerPluginDirector pluginDirector;
    
    /**
     * Created by either startModulesManager or startModulesManagerCompatibility, depending on
     * necessaryCreateStoreConfig.
     */
    private static ModulesManager modulesManager;
    
    private static ClusterConfigurationManager databaseClusterConfigurationManager;
    
    /**
     * Created in startDatabase. While it is null, saveEventStoragesAndConfig does nothing.
     */
    private static MetaDAOFactory daoFactory;
    
    /**
     * Set in startCluster only for the master and failover roles, and cleared again by
     * stopCluster.
     */
    private static ClusterController clusterController;

    private static SdfManager sdfManager;

    private static LogEventsManager logEventsManager;
    
    /**
     * Built lazily on the first call to getMailManager.
     */
    private static MailManager mailManager;
    
    private static DiscoveryManager discoveryManager = new DiscoveryManager();

    private static StatisticsManager statisticsManager = new StatisticsManager();

    private static MaskRepository maskRepository = new MaskRepository();
    
    private static ThreadPoolManager threadPoolManager = new ThreadPoolManager();
    
    private static EventProcessingManager eventProcessingManager = new EventProcessingManager();
    
    /**
     * Created and started in startBillingCounters with the security director.
     */
    private static BillingStatistics billingStatistics;
    
    private static FormatCache formatCache = new FormatCache("server");    

    private static DataTableRegistry dataTableRegistry = new DataTableRegistry();

    /**
     * Listener on the configured client port, created with the secure flag set. It stays null if
     * it was never created.
     */
    private SocketServerThread clientsServerThread;

    /**
     * Created only when non-secure client communication is enabled in the config.
     */
    private SocketServerThread nonSecureClientsServerThread;

    /**
     * Created in startNetAdmin when enabled, but started only later, in startSocketControllers.
     */
    private NetAdminServerThread netAdminServerThread;

    /**
     * Stays null outside GUI mode.
     */
    private static TrayMenu trayMenu;

    /**
     * Non-null only between showSplashScreen and hideSplashScreen. The status setters and
     * showPopup read it directly.
     */
    private static SplashScreen splashScreen;
    
    /**
     * The original stream saved before redirection. A non-null value means this stream has already
     * been redirected.
     */
    private PrintStream defaultSystemOut;
    
    private PrintStream defaultSystemErr;

    /**
     * Captured when the class initializes, so startupDuration counts from class initialization
     * rather than from the call to launch.
     */
    private static Date startTime = new Date();
    
    /**
     * Null until launch completes.
     */
    private static Long startupDuration;

    /**
     * Resolves file references in startup script commands by reading the named file relative to
     * the working directory. A read failure is rethrown as an unchecked IllegalStateException
     * because resolve declares no checked exceptions.
     */
    private static NetAdminReferenceResolver RESOLVER = new NetAdminReferenceResolver()
    {
        @Override
        public String resolve(String reference)
        {
            try
            {
                Log.NETADMIN.info("Loading file '" + reference + "' to use its contents as a referenced value in a startup script");
                
                // For example, the reference "a.txt" reads ./a.txt.
                return FileUtils.readTextFile("./" + reference);
            } catch (IOException ex)
            {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }
    };
    
    public static int getVersionAsNumber()
    {
        // Removes the dots and parses the rest, so "5.61.21" becomes "56121" and then the number
        // 56121.
        String ver = "5.61.21".replaceAll("\\.", "");
        return Integer.valueOf(ver);
    }

    public void initialConfiguration()
    {
        // Names the startup thread, which later runs the execute wait loop.
        Thread.currentThread().setName("Master");
        
        ComponentService components = ServiceHelper.getComponentService();
        // The component service may be absent, in which case its initialization is skipped.
        if (components != null)
        {
            components.initialize();
        }
        
        // Lets even core threads exit after the 60-second keep-alive, so an idle pool shrinks to
        // zero threads.
        syncThreadsPool.allowCoreThreadTimeOut(true);
        asyncUpdateThreadsPool.allowCoreThreadTimeOut(true);
        clientThreadsPool.allowCoreThreadTimeOut(true);
        
        // Each pool is registered with the pool manager under a localized display name.
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolSyncTimers")), syncTimersPool);
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolSyncThreads")), syncThreadsPool);
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolAsyncUpdateThreads")), asyncUpdateThreadsPool);
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolClientCommandProcessors")), clientThreadsPool);
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolCommandSenders")), SendersPool.get());
        // launch calls this method first, so the action initializer is in place before any later
        // step.
        ActionUtils.setActionInitializer(new ServerActionInitializer());
        
        TopologyProviderManager.initialize();
    }

    private boolean parseCommandLine(String[] argv)
    {
        // JCommander fills sp's annotated fields from argv, using the bundle from Lsres for option
        // descriptions.
        ServerCommandLineParameters sp = new ServerCommandLineParameters();
        JCommander jc = new JCommander(sp, Lsres.get());

        jc.setProgramName(Cres.get().getString("clpExecutableName"));

        try
        {
            jc.parse(argv);

            // Throwing sends a help request down the same path as a parse error, which prints
            // usage and returns false.
            if (sp.isShowUsage())
            {
                throw new Exception("Print out usage");
            }
        } catch (Exception e)
        {
            StringBuilder out = new StringBuilder();

            jc.usage(out);

            System.out.println(CommandLineHelper.jCommanderUsageI18N(out.toString()));

            // On false, launch exits with status 0.
            return false;
        }

        debugging = sp.isDebug();

        runtimeConfig.setServiceMode(sp.isServiceMode());
        runtimeConfig.setSafeMode(sp.isSafeMode());
        runtimeConfig.setCommandLineCreateDatabase(sp.isCreateDatabase());
        runtimeConfig.setCommandLineStartupScriptFilename(sp.getScript());
        runtimeConfig.setCommandLineConfigFilename(sp.getConfig());
        runtimeConfig.setCommandLineDatabaseSchemaUpdateFilename(sp.getSqlScript());
        // Creating a database implies updating it, so either switch turns on both database update
        // and upgrade mode.
        runtimeConfig.setCommandLineUpdateDatabase(sp.isCreateDatabase() || sp.isUpdateDatabase());
        runtimeConfig.setUpgradeMode(sp.isCreateDatabase() || sp.isUpdateDatabase());

        // Without this option the runtime config keeps its own default home directory.
        if (sp.getHomeDirectory() != null)
        {
            runtimeConfig.setHomeDirectory(sp.getHomeDirectory());
        }
        
        // The option carries two values, user name then new password. For example, ["u1","p1"]
        // maps u1 to p1 in the password change list.
        if (sp.getUserPassword() != null)
        {
            runtimeConfig.getCommandLinePasswordChangesList().put(sp.getUserPassword().get(0), sp.getUserPassword().get(1));
        }

        return true;
    }
    
    /**
     * Starts logging from logging.xml in the home directory, then attaches an event appender to
     * the "ag" logger. The cast to the log4j core Logger is needed because the API logger
     * interface has no addAppender. A failure is printed to standard output, since logging is not
     * running yet, and then rethrown so that launch stops.
     */
    public static void startLogging() throws AggreGateException
    {
        try
        {
            Log.start(runtimeConfig.getHomeDirectory(), "logging.xml");
        } catch (Throwable ex)
        {
            String err = Lsres.get().getString("mErrConfiguringLoggingFacility") + ex.toString();

            System.out.println(err);
            ex.printStackTrace();
            throw new AggreGateException(err, ex);
        }

        ((Logger)LogManager.getLogger("ag")).addAppender(new AggreGateEventAppender());
    }

    /**
     * Redirects System.out and System.err to the logging facility.
     */
    public void startStandardStreamsRedirection()
    {
        try
        {
            Log.CORE.info("Redirecting stdout and stderr to default logging facility");

            // The null guard keeps a second call from wrapping an already wrapped stream.
            if (defaultSystemOut == null)
            {
                defaultSystemOut = System.out;

                // Only these four overloads go to the logger, at DEBUG level. Other PrintStream
                // methods, such as println(int) or printf, still write to the wrapped original
                // stream.
                PrintStream ps = new PrintStream(System.out)
                {
                    @Override
                    public void println(String s)
                    {
                        Util.logWithSourceCodeLine(Log.STDOUT, Level.DEBUG, s);
                    }

                    @Override
                    public void print(Object o)
                    {
                        Util.logWithSourceCodeLine(Log.STDOUT, Level.DEBUG, o);
                    }

                    @Override
                    public void print(String s)
                    {
                        Util.logWithSourceCodeLine(Log.STDOUT, Level.DEBUG, s);
                    }

                    @Override
                    public void println(Object o)
                    {
                        Util.logWithSourceCodeLine(Log.STDOUT, Level.DEBUG, o);
                    }
                };

                System.setOut(ps);
            }

            if (defaultSystemErr == null)
            {
                defaultSystemErr = System.err;

                // Standard error text is logged at INFO, one level above standard output.
                PrintStream ps = new PrintStream(System.err)
                {
                    @Override
                    public void println(String s)
                    {
                        Util.logWithSourceCodeLine(Log.STDERR, Level.INFO, s);
                    }

                    @Override
                    public void print(Object o)
                    {
                        Util.logWithSourceCodeLine(Log.STDERR, Level.INFO, o);
                    }

                    @Override
                    public void print(String s)
                    {
                        Util.logWithSourceCodeLine(Log.STDERR, Level.INFO, s);
                    }

                    @Override
                    public void println(Object o)
                    {
                        Util.logWithSourceCodeLine(Log.STDERR, Level.INFO, o);
                    }
                };

                System.setErr(ps);
            }
        } catch (Exception ex)
        {
            // A failure here leaves the streams as they are and does not stop startup.
            Log.CORE.error("Error configuring stdout/stderr redirection: ", ex);
        }

    }

    /**
     * Replaces the config and refreshes the runtime config. Unlike loadConfig, it does not resize
     * the thread pools or change the memory threshold.
     */
    public void setConfig(DefaultServerConfig config) throws AggreGateException
    {
        Server.config = config;
        
        runtimeConfig.update(config);
    }
    
    protected void loadConfig() throws AggreGateException
    {
        // True when falling back to server.xml in the home directory. A missing default file is
        // only logged and the current config is kept, while a missing file named on the command
        // line is an error.
        boolean defaultConfig = false;
        String filename;
        
        if (runtimeConfig.getCommandLineConfigFilename() != null)
        {
            filename = runtimeConfig.getCommandLineConfigFilename();
        } else
        {
            defaultConfig = true;
            filename = runtimeConfig.getHomeDirectory() + DEFAULT_CONFIG_FILENAME;
        }

        try
        {
            config = ConfigManager.load(filename);
        } catch (FileNotFoundException ex)
        {
            if (!defaultConfig)
            {
                throw new AggreGateException(MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename) + ": " + ex.getMessage(), ex);
            } else
            {
                Log.CORE.info("Config file '" + filename + "' not found");
            }
        } catch (Exception ex)
        {
            // Any other failure, such as a malformed file, stops startup whichever source was
            // used.
            throw new AggreGateException(MessageFormat.format(Lsres.get().getString("confErrLoadingConfig"), filename), ex);
        }
        
        // Applied after loading, so pools built with default sizes switch to the configured sizes.
        syncThreadsPool.setCorePoolSize(config.getExtCoreSyncThreads());
        syncThreadsPool.setMaximumPoolSize(config.getExtMaxSyncThreads());
        syncTimersPool.setCorePoolSize(config.getExtSyncTimers());
        clientThreadsPool.setMaximumPoolSize(config.getExtMaxClientCommandThreads());
        
        WatchDog.setMemoryUsageThreshold(config.getExtMemoryUsageThreshold());
        
        runtimeConfig.update(config);
        
        // Sets the JVM-wide default key store location and password used by the standard SSL
        // socket factories. For example, home "/opt/srv/" gives "/opt/srv/.keystore".
        System.setProperty("javax.net.ssl.keyStore", runtimeConfig.getHomeDirectory() + ".keystore");
        System.setProperty("javax.net.ssl.keyStorePassword", "KEYSTORE_PASSWORD");
    }
    
    private void saveEventStoragesAndConfig() throws AggreGateException
    {
        // Returns early before startDatabase has run, for example during a shutdown after a failed
        // startup.
        if (getDaoFactory() == null)
        {
            return;
        }
        
        // Event storages are saved before the config, using the context manager to find them.
        ServerUtils.saveEventStorages(getDaoFactory().getEventDao(), (ContextManager)getContextManager());
        ServerUtils.saveConfig();
    }
    
    private void showSplashScreen()
    {
        // Shown only in GUI mode. A missing logo just means no splash screen, and GUI mode stays
        // on.
        if (runtimeConfig.isGuiMode())
        {
            try
            {
                ImageIcon splashLogo = ResourceManager.getImageIcon("splash_screen_logo");
                
                if (splashLogo != null)
                {                                    
                    splashScreen = new SplashScreen(splashLogo, Cres.get().getString("productServer") + " v" + "5.61.21");            
                    splashScreen.run();
                    
                    setStartupStatus(Lsres.get().getString("srvStStartingServer"));
                }
            } catch (Throwable th)
            {
                // Any failure switches GUI mode off for the rest of the run, which also suppresses
                // the tray menu and error popups.
                Log.CORE.warn("Error creating splash screen: ", th);
                Log.CORE.info("Disabling gui mode");
                runtimeConfig.setGuiMode(false);
            }
        }
    }
    
    private void hideSplashScreen()
    {
        // Clearing the field stops later status updates and makes showPopup open its dialog
        // without a parent.
        if (splashScreen != null)
        {
            splashScreen.setVisible(false);
            splashScreen = null;
        }
    }
    
    public static void setStartupStatus(String status)
    {
        // Does nothing when no splash screen exists, so it can be called in service or non-GUI
        // runs.
        if (splashScreen != null)
        {
            splashScreen.setStatus(status);
        }
    }
    
    public static void setStartupSubStatus(String subStatus)
    {
        if (splashScreen != null)
        {
            splashScreen.setSubStatus(subStatus);
        }
    }
    
    public void startDatabase() throws AggreGateException
    {
        try
        {
            // The DAO factory takes the plugin director, so startPluginDirector must run first.
            daoFactory = new MetaDAOFactory(pluginDirector, runtimeConfig, config);

            daoFactory.start();
            
            // For a clustered database, the cluster DAO is initialized with the database
            // credentials before disabled plugins are processed against the factory.
            if (config.isDatabaseCluster())
            {
                daoFactory.getClusterDao().initializeCluster(config.getDatabaseUsername(), config.getDatabasePassword(), true);
            }

            pluginDirector.processDisabledPlugins(daoFactory);
        } catch (Exception ex)
        {
            // Every failure is wrapped in the server exception type, so launch aborts and execute
            // shows the error.
            throw new AggreGateException(ex.getMessage(), ex);
        }
    }
           
    public void startCluster() throws AggreGateException
    {
        // cluster role: 0 - none, 1 - master, 2 - failover
        if (config.getClusterRole() != DefaultServerConfig.CLUSTER_ROLE_NONE)
        {
            Log.CLUSTER.info(Lsres.get().getString("srvStStartingCluster"));
            setStartupStatus(Lsres.get().getString("srvStStartingCluster"));
        
            // The heartbeat starts for any role other than none, including a value that creates no
            // controller below.
            daoFactory.getClusterDao().startHeartbeat();            
        }
        
        // Role values other than master and failover leave clusterController null, so the block
        // below is skipped.
        switch (config.getClusterRole())
        {
            case DefaultServerConfig.CLUSTER_ROLE_MASTER:
                
                clusterController = new ClusterMasterController(getDaoFactory());
                break;
            
            case DefaultServerConfig.CLUSTER_ROLE_FAILOVER:
                
                // The failover controller gets a restarter object alongside the DAO factory.
                clusterController = new ClusterFailoverController(getDaoFactory(), new ServerRestarter());
                break;
        }
        
        if (clusterController != null)
        {
            // A failed connect aborts launch, and execute turns that into an error popup and exit.
            if (!clusterController.connect())
            {
                Log.CLUSTER.error("Server startup interrupted while connecting to the cluster");
                throw new AggreGateException(Cres.get().getString("interrupted"));
            }
            
            clusterController.start();
        }
    }
     
    protected void stopCluster() throws AggreGateException
    {
        if (clusterController != null)
        {
            Log.CLUSTER.info("Disconnecting from failover cluster");
            
            // Interrupts the controller, waits at most 3 seconds for it to end, then drops the
            // reference whether or not it ended.
            clusterController.interrupt();
            
            try
            {
                clusterController.join(3000);
            } catch (InterruptedException ex)
            {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            
            clusterController = null;
        }
    }
        
    protected void stopDatabase() throws AggreGateException
    {
        // Null when the database never started.
        if (daoFactory != null)
        {
            daoFactory.shutdown();
        }
    }
    
    public void startSocketControllers()
    {
        // The net admin listener is created earlier in startNetAdmin but begins running only here,
        // after the context manager has started.
        if (netAdminServerThread != null)
        {
            netAdminServerThread.start();
        }

        try
        {                   
            // A port that cannot be bound is logged and skipped, and the server keeps running
            // without that listener.
            clientsServerThread = new ClientsServerThread(getConfig().getClientPort(), true, "clients (secure)");
            
            clientsServerThread.bind();
            clientsServerThread.start();
        } catch (IOException ex)
        {
            Log.CORE.error("Error opening client secure port " + getConfig().getClientPort() + ": ", ex);
        }
        
        // The non-secure port is opened only when the config enables it, with the same
        // log-and-continue handling.
        if (getConfig().isNonSecureClientCommunicationEnabled())
        {
            try
            {
                nonSecureClientsServerThread = new ClientsServerThread(getConfig().getNonSecureClientPort(), false, "clients (non-secure)");

                nonSecureClientsServerThread.bind();
                nonSecureClientsServerThread.start();
            } catch (IOException ex)
            {
                Log.CORE.error("Error opening client non-secure port " + getConfig().getNonSecureClientPort() + ": ", ex);
            }
        }
    }

    protected void startTrayMenu()
    {
        try
        {
            Log.GUI.debug("Starting tray menu");
            
            // The tray menu exists only in GUI mode. Errors are logged, not thrown.
            if (runtimeConfig.isGuiMode())
            {
                trayMenu = new TrayMenu();
                trayMenu.start();
            }
        } catch (Exception ex)
        {
            Log.GUI.error("Can't start tray menu: " + ex.getMessage(), ex);
        }
    }
    
    public void createResources() throws AggreGateException
    {      
        try
        {
            // Testing and debugging runs never create default resources.
            if (isTesting() || isDebugging())
            {
                return;
            }
                        
            // Existing resources are checked, and new ones built, for this user.
            String username = "admin";
            RepositoryManager repositoryManager = RepositoryManager.get();
            Preferences prefs = Preferences.systemNodeForPackage(Constants.class);

            // The system node is read first; if the key is absent there, the user node is read
            // with optimal as its default. A non-numeric stored value makes Integer.valueOf throw,
            // which ends in the catch below.
            int mode = Integer.valueOf(prefs.get(RESOURCE_CREATION_MODE, String.valueOf(RESOURCE_CREATION_NO_VALUE)));
            if (mode == RESOURCE_CREATION_NO_VALUE)
            {            
                prefs = Preferences.userNodeForPackage(Constants.class);
                mode = Integer.valueOf(prefs.get(RESOURCE_CREATION_MODE, String.valueOf(RESOURCE_CREATION_MODE_OPTIMAL)));            
            }

            // Nothing is built once any builder's resource already exists, so a populated server
            // is left as it is.
            if (mode != RESOURCE_CREATION_MODE_NONE && noResourcesExist(username, repositoryManager))
            {
                boolean serverMachine = Runtime.getRuntime().maxMemory() > SERVER_MACHINE_XMX_THRESHOLD;
                
                Log.CONTEXT.info(Lsres.get().getString("srvStCreatingResources") + " (Mode: " + mode + ", " + (serverMachine ? "" : "non-") + "server machine)");
                setStartupStatus(Lsres.get().getString("srvStCreatingResources"));

                for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
                {
                    // Skip rules: minimal builds only auto-create builders, and optimal on a
                    // non-server machine does the same. Full, or optimal on a server machine,
                    // builds every builder, and resources that already exist are always skipped.
                    // For example, optimal mode with -Xmx2g skips a builder whose isAutoCreate
                    // returns false.
                    if ((mode == RESOURCE_CREATION_MODE_MINIMAL && !builder.isAutoCreate()) ||
                        (mode == RESOURCE_CREATION_MODE_OPTIMAL && !serverMachine && !builder.isAutoCreate()) ||
                        (repositoryManager.exists(builder, username)))
                    {
                        continue;
                    }

                    setStartupSubStatus(builder.getDescription());
                    repositoryManager.build(builder, "admin");
                }
            }
        } catch (Exception ex)
        {
            // The error is logged, not rethrown, so startup continues without the resources.
            Log.RESOURCE.fatal("Error creating server resources, create the resources manually using Create Resources action", ex);
        }
    }  

    /**
     * Runs the startup sequence once. Any exception propagates to execute, which shows it and
     * exits.
     */
    public void launch(String[] argv) throws AggreGateException
    {
        initialConfiguration();
        // The command line is not parsed during a restart. A bad command line or a help request
        // ends the process with status 0.
        if (!isRestarting() && !parseCommandLine(argv))
        {
            System.exit(0);
        }

        // Logging starts before the streams are redirected and before any other step logs.
        startLogging();

        ExtensionService es = ServiceHelper.getExtensionService();
        if (es != null)
        {
            es.initialize();
        }
        startStandardStreamsRedirection();
        startResourcesManager();
        Log.CORE.info("Starting " + Cres.get().getString("productServer") + " v" + "5.61.21");
        Log.CORE.info("Home directory: " + getRuntimeConfig().getHomeDirectory());
        Log.CORE.debug("User home directory: " + System.getProperty("user.home"));
        Log.CORE.debug("JVM directory: " + System.getProperty("java.home"));
        // Reads proxy system properties for http, https and socks before the config is loaded and
        // the version check runs.
        setProxyServerAuthenticator();
        loadDependencies();
        // The config must be loaded before the security director, net admin, plugin director and
        // database steps read it.
        loadConfig();
        installSystemLookAndFeel();
        checkVersion();
        showSplashScreen();
        try
        {
            startSecurityDirector();
        } catch (UnspecifiedException ex)
        {
            // An UnspecifiedException is logged with its trace; both kinds then leave launch as a
            // SecurityException carrying only the message.
            Log.CORE.error("Unspecified error", ex);
            
            throw new SecurityException(ex.getMessage());
        } catch (SecurityException ex)
        {
            throw new SecurityException(ex.getMessage());
        }
        startBillingCounters();
        startNetAdmin();
        startModulesManager();
        // If any step above requested a restart, launch stops here and shuts down what was
        // started. It then returns, so execute exits with status 1.
        if (isRestarting())
        {
            shutdown();
            return;
        }
        // Plugin director, then database, then cluster: each of these uses what the one before it
        // created.
        startPluginDirector();
        startDatabase();
        startCluster();
        startSdfManager();
        // Plugins are installed once the context tree exists and launched only after the context
        // manager has started.
        loadContextTree();
        installContextPlugins();
        startLogEventsManager();
        startContextManager();
        launchContextPlugins();
        // Client ports open only after contexts and plugins are running.
        startSocketControllers();
        startTrayMenu();
        createResources();
        // This may create the store config and request a restart, which skips the shutdown hook
        // below and ends the run with exit status 1.
        startModulesManagerCompatibility();
       
        if (!isRestarting())
        {
            // The hook calls shutdown, which returns at once if execute has already run it.
            addShutdownHook();
        }

        // Both flags are cleared only after checkVersion and loadContextTree have used them.
        runtimeConfig.setFirstLaunch(false);
        runtimeConfig.setUpgradeMode(false);
        
        saveEventStoragesAndConfig();
        fireServerStartupEvents();
        
        hideSplashScreen();
        
        // Measured from startTime, which is set at class initialization.
        startupDuration = System.currentTimeMillis() - startTime.getTime();
        fireServerStartedEvent(startupDuration);
    }
    
    private void installSystemLookAndFeel()
    {
        try
        {
            ProxyToolkit.getInstance();
            
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable ex)
        {
            // A failure only logs an error; startup continues.
            Log.CORE.error("Error installing system look and feel", ex);
        }
    }
    
    private void checkVersion()
    {
        // The version check is skipped during a restart and in service mode.
        if (!isRestarting() && !runtimeConfig.isServiceMode())
        {
            AggreGateVersionChecker.check("server", runtimeConfig.isGuiMode(), null, getRuntimeConfig().isFirstLaunch(), true);
        }
    }
    
    public static void loadDependencies()
    {
        try
        {
            // The home directory is joined directly with "lib/", so it must end with a separator;
            // for example, "/opt/srv/" gives "/opt/srv/lib/". Failures are logged only.
            ClassPathHelper.addToLibraryPath(getRuntimeConfig().getHomeDirectory() + "lib/");
            ClassPathHelper.loadJars(new File(getRuntimeConfig().getHomeDirectory() + "lib/"));
        } catch (Exception ex)
        {
            Log.CORE.error("Error loading additional libraries", ex);
        }
    }
    
    private void addShutdownHook()
    {
        // Registered only on a normal start, so a process gets one hook from launch.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                shutdown();
            }
        });
    }
    
    public void installContextPlugins() throws AggreGateException
    {
        // Requires startPluginDirector and loadContextTree to have run.
        pluginDirector.installContextPlugins();
    }
    
    private void deinstallContextPlugins() throws AggreGateException
    {
        // Null when startup failed before the plugin director was created.
        if (pluginDirector != null)
        {
            pluginDirector.deinstallContextPlugins();
        }
    }
       
    public void launchContextPlugins() throws AggreGateException
    {
        pluginDirector.launchContextPlugins();
    }
    
    private void shutdownContextPlugins() throws AggreGateException
    {
        if (pluginDirector != null)
        {
            pluginDirector.shutdownContextPlugins();
        }
    }
    
    private void startResourcesManager()
    {
        ComponentService components = ServiceHelper.getComponentService();
        if (components != null)
        {
            // Starts the component service with the customization location, if the service exists.
            components.start(ResourceHelper.getCustomizationUrl());
        }
    }
    
    private boolean noResourcesExist(String username, RepositoryManager repositoryManager)
    {
        // Returns true only when no builder reports an existing resource for the user, which
        // includes the case of no builders at all.
        for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
        {
            if (repositoryManager.exists(builder, username))
            {
                return false;
            }
        }
        
        return true;
    }
    
    public static void startSecurityDirector() throws AggreGateException
    {
        securityDirector.start();
    }
    
    private void fireServerStartupEvents()
    {
        // Posts an info level event on the administration context.
        EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("srvServerStartedInfoEvent"));

        // The failover event is fired only for the failover cluster role.
        if (config.getClusterRole() == DefaultServerConfig.CLUSTER_ROLE_FAILOVER)
        {
            contextManager.get("administration", getCallerController()).fireEvent("failover");
        }
    }
    
    private void fireServerStartedEvent(Long startupDuration)
    {
        // The root context has the empty path. The startup duration in milliseconds is passed as
        // the event argument.
        contextManager.get("", getCallerController()).fireEvent("serverStarted", new Object[] { startupDuration });
        
        Log.CORE.info("Server successfully started in " + startupDuration + " ms");
    }
          
    private void startLogEventsManager()
    {
        // A new manager is created on each launch. stopLogEventsManager later interrupts it.
        logEventsManager = new LogEventsManager();
        logEventsManager.start();
    }
    
    private void startNetAdmin() throws AggreGateException
    {
        // Only created here; startSocketControllers starts it.
        if (config.isNetAdminEnabled())
        {
            netAdminServerThread = new NetAdminServerThread(config.getNetAdminPort());
        }
    }
    
    private void startBillingCounters()
    {
        // Uses the security director that startSecurityDirector started earlier in launch.
        billingStatistics = new BillingStatistics(securityDirector);
        billingStatistics.start();
    }
        
    public void loadContextTree()
    {
        Log.CONTEXT.info(Lsres.get().getString("srvStLoadingContextTree"));
        setStartupStatus(Lsres.get().getString("srvStLoadingContextTree"));
        
        // The manager takes the permission checker, DAO factory and plugin director, plus event
        // queue and operation thread limits from the config, so startDatabase and
        // startPluginDirector must have run.
        contextManager = new DefaultServerContextManager(getPermissionChecker(), getDaoFactory(), getPluginDirector(), getConfig().getExtMaxEventQueueLength(),
                                                         getConfig().getExtCoreContextOperationThreads());
        
        // The plugin director receives the manager before the root context is set.
        pluginDirector.setContextManager(contextManager);
        
        contextManager.setRoot(new RootContext());
        
        // The command line script runs before the upgrade script. Both run after the root is set
        // but before the context manager is started.
        if (runtimeConfig.getCommandLineStartupScriptFilename() != null)
        {
            executeStartupScript(runtimeConfig.getCommandLineStartupScriptFilename());
        }
        
        // upgrade.txt runs only on a first launch or in upgrade mode, and only when it exists as a
        // regular file in the working directory.
        if ((getRuntimeConfig().isFirstLaunch() || getRuntimeConfig().isUpgradeMode()) && new File(UPGRADE_SCRIPT_FILENAME).isFile())
        {
            executeStartupScript(UPGRADE_SCRIPT_FILENAME);
        }
    }
    
    public void startContextManager()
    {
        Log.CONTEXT.info(Lsres.get().getString("srvStStartingContexts"));
        setStartupStatus(Lsres.get().getString("srvStStartingContexts"));
        
        contextManager.start();
        
        // The context operation pool is registered with the pool manager only after the manager
        // has started.
        threadPoolManager.registerPool(new ThreadPoolDescriptor(Lsres.get().getString("srvPoolContextOpExecutors")), contextManager.getExecutorService());
        
        // The device manager receives the context manager only at this point.
        deviceManager.setContextManager(contextManager);
    }
    
    private void executeStartupScript(String filename)
    {
        try
        {
            Log.NETADMIN.info("Executing startup script '" + filename + "'");
            
            File file = new File(filename);
            BufferedReader br = new BufferedReader(new FileReader(file));

            String cmd;
            // One command per line. Empty lines are skipped, but lines of only spaces are still
            // passed on.
            while ((cmd = br.readLine()) != null)
            {
                if (cmd.length() > 0)
                {
                    // Each line goes to the console command processor, with RESOLVER handling file
                    // references.
                    ConsoleCommandProcessor.process(cmd, RESOLVER, true);
                }
            }

            br.close();
        } catch (Exception ex)
        {
            // An exception from any line ends the rest of the script. It is logged as a warning,
            // and startup goes on.
            Log.NETADMIN.warn("Error executing startup script", ex);
        }
    }
    
    public void startPluginDirector() throws AggreGateException
    {
        // Plugins are looked up in the home directory plus any additional directories from the
        // config.
        startPluginDirector(new ServerPluginDirector(runtimeConfig.getHomeDirectory(), getConfig().getPluginsAdditionalDirs(), securityDirector));
    }
    
    private void startPluginDirector(ServerPluginDirector pluginDirector) throws AggreGateException
    {
        Log.CORE.info(Lsres.get().getString("srvStStartingPluginManager"));
        setStartupStatus(Lsres.get().getString("srvStStartingPluginManager"));
        
        Server.pluginDirector = pluginDirector;
        pluginDirector.start();
    }
    
    public void startSdfManager() throws AggreGateException
    {
        // Rooted at the home directory.
        sdfManager = new SdfManager(runtimeConfig.getHomeDirectory());
    }
    
    public void startModulesManager()
    {
        ComponentManagerCompatibility componentManagerCompatibility = new ComponentManagerCompatibility();
        // Exactly one of this method and startModulesManagerCompatibility builds the modules
        // manager, chosen by necessaryCreateStoreConfig. Here the modules are updated early,
        // before plugins start.
        if (!componentManagerCompatibility.necessaryCreateStoreConfig())
        {
            modulesManager = new ModulesManager();
            modulesManager.updateModules();
        }
    }
    
    private void startModulesManagerCompatibility() throws AggreGateException
    {
        ComponentManagerCompatibility componentManagerCompatibility = new ComponentManagerCompatibility();
        // In this branch the store config is created from the running context manager, and a
        // restart is then requested.
        if (componentManagerCompatibility.necessaryCreateStoreConfig())
        {
            modulesManager = new ModulesManager();
            componentManagerCompatibility.createStoreConfig(contextManager);
            
            restart();
        }
    }
    
    private static void setProxyServerAuthenticator()
    {
        List<String> protocols = Arrays.asList("http", "https", "socks");
        List<String> params = Arrays.asList("proxyHost", "proxyPort", "proxyUser", "proxyPassword");
        Boolean useAuthentication = false;
        
        for (String prot : protocols)
        {
            boolean useProxy;
            boolean useAuth;
            final Map<String, String> proxySettings = new HashMap<>();
            
            // read <protocol>.proxyHost, proxyPort, proxyUser and proxyPassword system properties
            params.forEach(param -> proxySettings.put(param, System.getProperty(prot + "." + param, "")));
            
            // A proxy counts only when both host and port are non-empty.
            useProxy = !"".equals(proxySettings.get("proxyHost")) && !"".equals(proxySettings.get("proxyPort"));
            if (useProxy) 
            {
                Log.CORE.info("Using " + prot.toUpperCase() + " proxy: " + proxySettings.get("proxyHost") + ":" + proxySettings.get("proxyPort"));
                // For socks, the JDK reads socksProxyHost and socksProxyPort rather than
                // socks.proxyHost, so the values are copied over.
                if (prot.equals("socks"))
                {
                    System.setProperty("socksProxyHost", proxySettings.get("proxyHost"));
                    System.setProperty("socksProxyPort", proxySettings.get("proxyPort"));
                }
            }
            
            useAuth = !"".equals(proxySettings.get("proxyUser")) && !"".equals(proxySettings.get("proxyPassword")); 
            if (useAuth)
            {
                Log.CORE.info("Enabling " + prot.toUpperCase() + " proxy authentication");
            }
            // One authenticator is installed if at least one protocol has both a proxy and
            // credentials. For example, http with host, port, user and password set is enough even
            // if https has none.
            useAuthentication = useAuthentication || useProxy && useAuth;
        }
        
        if (useAuthentication)
        {
            Log.CORE.info("Setting up proxy authentication");
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // The protocol is lowercased, and any name containing socks, such as "SOCKS5",
                    // uses the socks.* properties.
                    String prot = getRequestingProtocol().toLowerCase();
                    prot = prot.contains("socks") ? "socks" : prot;
                    String host = System.getProperty(new StringBuilder().append(prot).append(".").append("proxyHost").toString(), "");
                    String port = System.getProperty(new StringBuilder().append(prot).append(".").append("proxyPort").toString(), "");
                    String user = System.getProperty(new StringBuilder().append(prot).append(".").append("proxyUser").toString(), "");
                    String password = System.getProperty(new StringBuilder().append(prot).append(".").append("proxyPassword").toString(), "");

                    // Credentials are returned only when the requesting host matches the
                    // configured proxy host, ignoring case, and the port matches. Otherwise null
                    // means no credentials are offered.
                    if (getRequestingHost().equalsIgnoreCase(host) && Integer.parseInt(port) == getRequestingPort()) {
                        return new PasswordAuthentication(user, password.toCharArray());
                    }

                    return null;
                }
            });
        }
    }

    public static void restart()
    {
        Log.CORE.info("Preparing to restart server");
        
        // The flag is set before notifying, so the woken loop sees it.
        restartFlag = true;
        
        synchronized (instance)
        {
            instance.notifyAll();
        }
    }

    public static void stop()
    {
        Log.CORE.info("Preparing to stop server");
        
        // Only the first stop or restart request notifies. Later calls just set the flag, which
        // the loop still sees within FLAG_CHECK_PERIOD.
        if (!stopFlag && !restartFlag)
        {
            synchronized (instance)
            {
                instance.notifyAll();
            }
        }
        
        stopFlag = true;
    }
    
    protected void stopSocketControllers() throws IOException
    {
        // Each listener is null when it was never created, for example after a failed startup.
        if (clientsServerThread != null)
        {
            clientsServerThread.shutdown();
        }
        
        if (nonSecureClientsServerThread != null)
        {
            nonSecureClientsServerThread.shutdown();
        }
    }
    
    protected void stopTrayMenu()
    {
        if (trayMenu != null)
        {
            trayMenu.stop();
        }
    }    

    /**
     * The method is synchronized, so calls from the loop and the shutdown hook run one after the
     * other, and the second returns early.
     */
    public synchronized void shutdown()
    {
        if (shutdownComplete)
        {
            return;
        }

        Log.CORE.info("Stopping server");

        // The stop event fires only when the context manager and the administration context both
        // exist.
        if (getContextManager() != null)
        {
            Context con = getContextManager().get("administration", getCallerController());

            if (con != null)
            {
                EventHelper.fireInfoEvent(con, EventLevel.INFO, Lsres.get().getString("srvServerStoppedInfoEvent"));
            }
        }

        try
        {
            // Storages and config are saved first, while the DAO and contexts are still running.
            // Listeners close before the context manager stops, and plugins are shut down and
            // deinstalled before their contexts stop. The cluster stops before the database whose
            // DAO started its heartbeat.
            saveEventStoragesAndConfig();
            stopTrayMenu();
            stopSocketControllers();
            stopLogEventsManager();
            shutdownContextPlugins();
            deinstallContextPlugins();
            stopContextManager();
            stopPluginDirector();
            stopCluster();
            stopDatabase();
            stopNetAdmin();
            stopBillingCounters();

            Log.CORE.info("Server shutdown complete");
        } catch (Throwable th)
        {
            // A throwable from any step skips the remaining steps. It is logged, and shutdown
            // still counts as complete.
            Log.CORE.error("Error stopping server: ", th);
        }

        shutdownComplete = true;
    }

    private void stopContextManager()
    {
        Log.CONTEXT.info("Stopping context manager");
        
        // Null if startup failed before loadContextTree.
        if (contextManager != null)
        {
            contextManager.stop();
        }        
    }
    
    private void stopPluginDirector() throws AggreGateException
    {
        if (pluginDirector != null)
        {
            pluginDirector.stop();
        }
    }      
    
    private void stopLogEventsManager()
    {
        if (logEventsManager != null)
        {
            // The log events manager is only interrupted; shutdown does not wait for it to end.
            logEventsManager.interrupt();
        }
    }
    
    private void stopNetAdmin()
    {
        if (netAdminServerThread != null)
        {
            netAdminServerThread.shutdown();
        }
    }
    
    private void stopBillingCounters()
    {
        if (billingStatistics != null)
        {
            billingStatistics.stop();
        }
    }
    
    protected void showPopup(final String header, final String msg, final int messageType)
    {
        // No dialog outside GUI mode; the message goes only to the log.
        if (runtimeConfig.isGuiMode())
        {
            try {
                // invokeAndWait blocks the caller until the dialog closes, so
                // showStartupErrorAndExit exits only after the user has dismissed it.
                SwingUtilities.invokeAndWait(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // A null parent, once the splash screen is gone, makes Swing use a default
                        // frame.
                        JOptionPane.showMessageDialog((Component) splashScreen, msg, header, messageType);
                    }                    
                });
            } catch (InvocationTargetException | InterruptedException ex)
            {
                Log.CORE.error(MessageFormat.format("showMessageDialog: title - {0}, message - {1}", header, msg), ex);
            }    
        }
    }
    
    protected void showStartupErrorAndExit(Throwable th)
    {
        Log.CORE.fatal("Unexpected error starting server: ", th);
        // For example, "Connection refused: connect" becomes "Connection refused: \nconnect",
        // followed by a blank line and the log file hint.
        String message = th.getMessage() != null ? th.getMessage() : th.toString();
        message = message.replace(": ", ": \n");
        message += "\n\n";
        message += MessageFormat.format(Lsres.get().getString("srcCheckLogForErrors"), Server.DEFAULT_LOG_FILENAME);
        message += "\n\n";
        showPopup(Lsres.get().getString("srcErrStartingServer"), message, JOptionPane.ERROR_MESSAGE);
        // Exits with status 0 even though startup failed.
        System.exit(0);
    }    

    /**
     * Runs launch on the calling thread, then blocks in a wait loop until a stop or restart is
     * requested.
     */
    protected void execute(String[] argv)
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

        // Each pass waits up to 100 ms on this object. restart and stop wake it early through
        // notifyAll on instance, which is this object when started through main.
        do
        {
            synchronized (this)
            {
                try
                {
                    wait(FLAG_CHECK_PERIOD);
                } catch (InterruptedException ex)
                {
                    // An interrupt is treated as a stop request.
                    Server.stop();
                }
            }
        } while (!restartFlag && !stopFlag);

        // Does nothing more if launch already shut down for a restart.
        shutdown();

        // stop wins when both flags are set: the process exits with status 0 for stop and 1 for
        // restart.
        if (stopFlag)
        {
            System.exit(0);
        } else
        {
            Log.CORE.info("Restarting server");
            
            System.exit(1);
        }
    }

    public static ServerContextManager getContextManager()
    {
        // Null until loadContextTree runs.
        return contextManager;
    }

    public static ServerPluginDirector getPluginDirector()
    {
        return pluginDirector;
    }
    
    public static SdfManager getSdfManager()
    {
        return sdfManager;
    }
    
    public static ModulesManager getModulesManager()
    {
        return modulesManager;
    }

    public static PermissionChecker getPermissionChecker()
    {
        return permissionChecker;
    }

    public static MetaDAOFactory getDaoFactory()
    {
        return daoFactory;
    }

    public static void setDaoFactory(MetaDAOFactory metaDaoFactory)
    {
        Server.daoFactory = metaDaoFactory;
    }
    
    public static ClusterController getClusterController()
    {
        // Null unless the role is master or failover, and again after stopCluster.
        return clusterController;
    }

    public static DefaultServerConfig getConfig()
    {
        return config;
    }

    public static CallerController getCallerController()
    {
        // Null until loadContextTree has created the context manager.
        return contextManager != null ? contextManager.getCallerController() : null;
    }

    public static DefaultServerRuntimeConfig getRuntimeConfig()
    {
        return runtimeConfig;
    }

    /**
     * Created on first use, from the advanced mail settings ("mailProperties") of the "config"
     * context, so changed settings take effect after a restart.
     */
    public static synchronized MailManager getMailManager() throws AggreGateException
    {
        if (mailManager == null)
        {
            Context configContext = getContextManager().get("config", getCallerController());
            // Without a config context or mailProperties variable, the manager is built with empty
            // properties.
            DataTable mailProperties = configContext != null ? configContext.getVariable("mailProperties", getCallerController()) : null;
            mailManager = new MailManager(mailProperties != null ? PropertiesHelper.tableToProperties(mailProperties) : new Properties());
        }
        return mailManager;
    }
    
    public static LogEventsManager getLogEventsManager()
    {
        return logEventsManager;
    }
    
    public static DeviceManager getDeviceManager()
    {
        return deviceManager;
    }
    
    public static StatisticsManager getStatisticsManager()
    {
        return statisticsManager;
    }
    
    public static DiscoveryManager getDiscoveryManager()
    {
        return discoveryManager;
    }
    
    public static FormatCache getFormatCache()
    {
        return formatCache;
    }
    
    public static DataTableRegistry getDataTableRegistry()
    {
        return dataTableRegistry;
    }
    
    public static MaskRepository getMaskRepository()
    {
        return maskRepository;
    }
    
    public static ThreadPoolManager getThreadPoolManager()
    {
        return threadPoolManager;
    }
    
    public static EventProcessingManager getEventProcessingManager()
    {
        return eventProcessingManager;
    }
    
    public static ThreadPoolExecutor getSyncThreadsPool()
    {
        return syncThreadsPool;
    }

    public static ThreadPoolExecutor getAsyncUpdateThreadsPool()
    {
        return asyncUpdateThreadsPool;
    }

    public static ScheduledThreadPoolExecutor getSyncTimersPool()
    {
        return syncTimersPool;
    }
    
    public static ThreadPoolExecutor getClientThreadsPool()
    {
        return clientThreadsPool;
    }

    public static ClusterConfigurationManager getDatabaseClusterConfigurationManager()
    {
        return Server.databaseClusterConfigurationManager;
    }

    public static void setDatabaseClusterConfigurationManager(ClusterConfigurationManager newDatabaseClusterConfigurationManager)
    {
        Server.databaseClusterConfigurationManager = newDatabaseClusterConfigurationManager;
    }
           
    public static boolean isDebugging()
    {
        return debugging;
    }

    public static void setDebugging(boolean debug)
    {
        Server.debugging = debug;
    }

    public static boolean isTesting()
    {
        return testing;
    }

    public static void setTesting(boolean testing)
    {
        Server.testing = testing;
    }

    public static boolean isStarting()
    {
        // True only while launch is running inside execute.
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
    
    public static BillingStatistics getBillingStatistics()
    {
        return billingStatistics;
    }
    
    public static Date getStartTime()
    {
        return startTime;
    }
    
    public static Long getStartupDuration()
    {
        // Null until launch finishes.
        return startupDuration;
    }

    public static Server getInstance()
    {
        return instance;
    }

    public static void main(String[] argv)
    {
        // All startup goes through the shared instance, so restart and stop notify the same object
        // that execute waits on.
        instance.execute(argv);
    }    
}
