/*
 * Gives integration tests a started server and, when needed, a context manager that the test
 * builds and swaps in for the server's own for the length of one test. setUp builds and patches
 * the configuration and hands it, with the setup type, to the fixture. tearDown and the JUnit 4
 * @After hook both go through stopServer. The first time setUpContextManager swaps in a new
 * manager, it saves the server's manager in serverContextManager, and stopServer puts it back, so
 * the static Server state a test changes is restored before the next test. The context and device
 * helpers all resolve through getContextManager, so they follow whichever manager is current.
 */
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.tests.CommonsTestCase;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.context.AdministrationContext;
import com.renretec.linkserver.context.DefaultServerContextManager;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.plugin.ServerPluginDirector;

import org.junit.After;

/**
 * Base of the server's integration tests. setUp starts the server parts that the setup type asks
 * for (see ServerFixture.setUp) and tearDown stops them. A test may also build its own context
 * manager over a root with only the administration context (createContextManager); until tearDown
 * it is the server's context manager in place of the server's context tree.
 */
public abstract class ServerTestCase extends CommonsTestCase
{
  /**
   * Passed as is to fixture.setUp; the constructor without arguments picks LOGGING.
   */
  public enum SetupType
  {
    LOGGING, MINIMAL, NORMAL, FULL
  }
  
  /**
   * Owner whose devices context createVirtualDevice(name) uses.
   */
  public static final String DEFAULT_OWNER = "admin";
  
  private static final int SYNC_STATUS_OK = 20;
  
  /**
   * Milliseconds that createVirtualDevice waits for the first synchronization before the test
   * fails.
   */
  private static final int VIRTUAL_DEVICE_SYNC_TIMEOUT = 10000;
  
  /**
   * Milliseconds between checks, passed to TestUtils.wait by both wait helpers.
   */
  private static final int WAIT_PERIOD = 50;
  
  /**
   * Tests may replace it before setUp, for example with one that builds another licence.
   */
  protected ServerFixture fixture = new ServerFixture();
  
  private final SetupType setupType;
  
  /**
   * The manager this test built with setUpContextManager; null while the server's own tree, or
   * none, is in use.
   */
  private ServerContextManager contextManager;
  
  /**
   * The server's manager as it was before the first setUpContextManager, restored by stopServer;
   * null when the setup loaded no tree.
   */
  private ServerContextManager serverContextManager;
  
  public ServerTestCase()
  {
    this(SetupType.LOGGING);
  }
  
  public ServerTestCase(SetupType setupType)
  {
    this.setupType = setupType;
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    
    DefaultServerConfig config = fixture.createConfig();
    // Runs after the fixture builds the defaults and before the server starts, so changes made
    // here take effect at start.
    patchConfig(config);
    
    try
    {
      fixture.setUp(setupType, config);
    }
    catch (Exception ex)
    {
      // tearDown does not run after a failed setUp, so what did start is stopped here
      stopServer();
      throw ex;
    }
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // Runs before super.tearDown, so the server is stopped before the base class does its own
    // cleanup.
    stopServer();
    
    super.tearDown();
  }
  
  /**
   * Stops the server after each test also when a JUnit 4 runner runs the test and its class has no
   * tearDown of its own; stopping twice does nothing more.
   */
  @After
  public void stopServer()
  {
    // Only a test that built its own manager has a swap to undo; the fixture is torn down in every
    // case.
    if (contextManager != null)
    {
      contextManager.stop();
      contextManager = null;
      // the server's own tree (NORMAL setup) or none is the server's again
      ServerFixture.setServerField("contextManager", serverContextManager);
      // With no saved manager, the server field is set back to null and the plugin director is
      // left as it is.
      if (serverContextManager != null)
      {
        Server.getPluginDirector().setContextManager((ContextManager) serverContextManager);
      }
      serverContextManager = null;
    }
    
    fixture.tearDown();
  }
  
  /**
   * Lets a test change the configuration the server starts with.
   */
  protected void patchConfig(DefaultServerConfig config)
  {
  }
  
  public ServerFixture getFixture()
  {
    return fixture;
  }
  
  public Server getServer()
  {
    return fixture.getServer();
  }
  
  /**
   * The plugin director of the server, started on first use when the setup has none.
   */
  protected ServerPluginDirector getPluginDirector() throws AggreGateException
  {
    ServerPluginDirector pluginDirector = fixture.startPluginDirector();
    
    // A director started here has no context manager yet, so it gets the current one; a manager it
    // already has is never replaced.
    if (pluginDirector.getContextManager() == null && getContextManager() != null)
    {
      pluginDirector.setContextManager((ContextManager) getContextManager());
    }
    
    return pluginDirector;
  }
  
  /**
   * Builds a server context manager over a root that has the server root's own entities
   * (register, login, ...) and of its children only the administration context, which the server
   * fires its info events in, on the server's database and plugin director (started if the setup
   * has not started them), and starts it. Tests add the children they need. A setup that loaded
   * the server's context tree (NORMAL, FULL) keeps it: its manager is returned.
   */
  protected ServerContextManager createContextManager() throws AggreGateException
  {
    // Checking contextManager first matters: once a test has built its own manager,
    // Server.getContextManager returns that one, and without the check a second call would return
    // it instead of building a fresh manager.
    if (contextManager == null && Server.getContextManager() != null)
    {
      return Server.getContextManager();
    }
    
    return setUpContextManager(new RootContext()
    {
      @Override
      public void setupChildren() throws ContextException
      {
        addChild(new AdministrationContext());
      }
    });
  }
  
  protected ServerContextManager setUpContextManager(ServerContext root) throws AggreGateException
  {
    // A manager built earlier in the same test is stopped before it is replaced.
    if (contextManager != null)
    {
      contextManager.stop();
    }
    
    // The database is started first because the new manager is built on Server.getDaoFactory.
    fixture.startDatabase();
    
    DefaultServerConfig config = Server.getConfig();
    ServerPluginDirector pluginDirector = Server.getPluginDirector();
    
    // The permission checker, DAO factory, plugin director, event queue length and operation
    // thread count all come from the running server.
    DefaultServerContextManager cm = new DefaultServerContextManager(Server.getPermissionChecker(), Server.getDaoFactory(), pluginDirector, config.getExtMaxEventQueueLength(),
        config.getExtCoreContextOperationThreads());
    
    // as Server.loadContextTree and startContextManager: the manager becomes the server's before
    // the root is set, so plugins installing into the new contexts find it through Server
    if (contextManager == null)
    {
      // Saved only on the first swap: after it, Server.getContextManager returns the test's
      // manager, which must not become what stopServer restores.
      serverContextManager = Server.getContextManager();
    }
    ServerFixture.setServerField("contextManager", cm);
    pluginDirector.setContextManager(cm);
    
    // Set before setRoot, so getContextManager already returns the new manager while the root and
    // its children are being set up.
    contextManager = cm;
    cm.setRoot(root);
    cm.start();
    Server.getDeviceManager().setContextManager(cm);
    
    return cm;
  }
  
  /**
   * The context manager the test built, else the one of the server's context tree.
   */
  public ServerContextManager getContextManager()
  {
    return contextManager != null ? contextManager : Server.getContextManager();
  }
  
  public CallerController getCallerController()
  {
    ServerContextManager cm = getContextManager();
    // Null when there is no manager at all, as in a setup that loaded no tree and before
    // createContextManager is called.
    return cm != null ? cm.getCallerController() : null;
  }
  
  public CallerController getCaller()
  {
    return getCallerController();
  }
  
  public ServerContext getServerContext(String path)
  {
    // With no context manager this throws NullPointerException; the lookup uses the manager's own
    // caller controller.
    return getContextManager().get(path, getCallerController());
  }
  
  /**
   * Adds the context under the root, building a context manager first if there is none.
   */
  protected void addToRoot(ServerContext context) throws AggreGateException
  {
    // Reached only when the server has no tree either, so createContextManager always builds the
    // minimal root here.
    if (getContextManager() == null)
    {
      createContextManager();
    }
    
    getContextManager().getRoot().addChild(context);
  }
  
  /**
   * Creates a started virtual device in the owner's devices and waits until it is synchronized,
   * so its variables are there.
   */
  protected DefaultDeviceContext createVirtualDevice(ContextManager cm, String owner, String name) throws ContextException
  {
    // The cast requires the context at the owner's devices path to be a DevicesContext; a missing
    // one gives the ContextException below.
    DevicesContext devices = (DevicesContext) cm.get(ContextUtils.devicesContextPath(owner), cm.getCallerController());
    
    if (devices == null)
    {
      throw new ContextException("No devices context for user '" + owner + "'");
    }
    
    return createVirtualDevice(devices, name);
  }
  
  protected DefaultDeviceContext createVirtualDevice(DevicesContext devices, String name) throws ContextException
  {
    DefaultDeviceContext device = (DefaultDeviceContext) Server.getDeviceManager().create(devices, name, name, ServerFixture.VIRTUAL_DEVICE_PLUGIN, true);
    
    waitForSync(device, VIRTUAL_DEVICE_SYNC_TIMEOUT);
    
    return device;
  }
  
  protected DefaultDeviceContext createVirtualDevice(String owner, String name) throws ContextException
  {
    // Goes through the current manager, so a tree the test built must already hold the owner's
    // devices context.
    return createVirtualDevice((ContextManager) getContextManager(), owner, name);
  }
  
  protected DefaultDeviceContext createVirtualDevice(String name) throws ContextException
  {
    return createVirtualDevice(DEFAULT_OWNER, name);
  }
  
  protected void deleteVirtualDevice(DeviceContext device) throws ContextException
  {
    // The parent must be a DevicesContext; the device manager deletes the device by its name
    // within that parent.
    Server.getDeviceManager().delete((DevicesContext) device.getParent(), device.getName());
  }
  
  /**
   * Waits until the device has synchronized; fails the test if it has not within timeout ms.
   */
  public static void waitForSync(final DeviceContext device, int timeout)
  {
    TestUtils.wait(timeout, WAIT_PERIOD, "Device " + device.getPath() + " not synchronized in " + timeout + " ms", new Condition()
    {
      @Override
      public boolean check()
      {
        // Because of this cast, only DefaultDeviceContext devices can be waited on; any other kind
        // fails with ClassCastException on the first check.
        DefaultDeviceContext dc = (DefaultDeviceContext) device;
        // A sync still running or queued (a new device gets one more for its description) may yet
        // rewrite the values, so the device counts as synchronized only when none is left.
        return dc.getSyncStatus() == SYNC_STATUS_OK && !dc.getSynchronizationLock().isLocked() && !dc.getSynchronizationLock().hasQueuedThreads();
      }
    });
  }
  
  /**
   * Waits until the device status (sync status plus connection status, e.g. 21 for synchronized
   * and online) equals status; fails the test if it does not within timeout ms.
   */
  public static void waitForStatus(final DeviceContext device, int timeout, final int status)
  {
    TestUtils.wait(timeout, WAIT_PERIOD, "Device " + device.getPath() + " did not reach status " + status + " in " + timeout + " ms", new Condition()
    {
      @Override
      public boolean check()
      {
        DefaultDeviceContext dc = (DefaultDeviceContext) device;
        // Compared as a sum: a sync status of SYNC_STATUS_OK (20) plus a connection status of 1
        // gives the 21 named above.
        return dc.getSyncStatus() + dc.getConnectionStatus() == status;
      }
    });
  }
}
