/*
 * Holds the client's process-wide state in static fields, so any component can reach it without
 * being handed references. initialStartup runs once: it creates the configuration and the
 * input/output pool, registers JIDE's default converters and, only when a display is present,
 * lengthens how long tooltips stay shown. The configuration and the pool are also made lazily
 * under the class lock, so a getter called before initialStartup still returns a working instance.
 * The frame, frame data storage, login and permissions stay null until their setters are called.
 */
package com.renretec.aggregate.component;

import com.jidesoft.converter.ObjectConverterManager;
import com.renretec.aggregate.client.ClientFrame;
import com.renretec.aggregate.client.ClientPermissionChecker;
import com.renretec.aggregate.client.Config;
import com.renretec.aggregate.client.gui.FrameDataStorage;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.Permissions;

import java.awt.Color;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ToolTipManager;

/**
 * State shared by the client's components: the main frame, the configuration, the logged-in user,
 * the device controllers and the pool for input/output work that must not run on the event thread.
 */
public class ComponentHelper
{
  /**
   * Shared with the system tree's task pane groups, which paint their content with these two
   * colours.
   */
  public static final Color BACKGROUND_COLOR = new Color(237, 242, 248);
  public static final Color BORDER_COLOR = new Color(153, 170, 196);
  
  private static final String CUSTOMIZATION_FILE = "customization.jar";
  
  /**
   * Tooltips of the client stay shown long enough to read the long ones of table cells.
   */
  private static final int TOOLTIP_DISMISS_DELAY = 60000;
  
  /**
   * Setters may run on any thread and getters read without locking; volatile makes a new reference
   * visible to other threads at once.
   */
  private static volatile ClientFrame mainFrame;
  private static volatile Config config;
  private static volatile FrameDataStorage frameDataStorage;
  private static volatile ExecutorService ioThreadPool;
  private static final PermissionChecker permissionChecker = new ClientPermissionChecker();
  /**
   * Copy-on-write means iteration sees a snapshot, so a controller added or removed while another
   * thread walks the list causes no ConcurrentModificationException; each write copies the whole
   * array.
   */
  private static final List<AggreGateDeviceController> deviceControllers = new CopyOnWriteArrayList<AggreGateDeviceController>();
  private static volatile String username;
  private static volatile String password;
  private static volatile Permissions perms;
  private static volatile boolean stopFlag;
  /**
   * Starts from the ag.debug system property, e.g. -Dag.debug=true, and setDebug can change it
   * later.
   */
  private static volatile boolean debug = Boolean.getBoolean("ag.debug");
  /**
   * Read and written only inside the synchronized initialStartup, so it needs no volatile.
   */
  private static boolean started;
  
  /**
   * Prepares the shared state before the first component is made; later calls do nothing.
   */
  public static synchronized void initialStartup()
  {
    // A second call returns here, so a test fixture may call this before every test without
    // rebuilding the pool or the converters.
    if (started)
    {
      return;
    }
    started = true;
    
    getConfig();
    getIoThreadPool();
    
    ObjectConverterManager.initDefaultConverter();
    
    // Skipped when there is no display, e.g. in a headless test run.
    if (!java.awt.GraphicsEnvironment.isHeadless())
    {
      ToolTipManager.sharedInstance().setDismissDelay(TOOLTIP_DISMISS_DELAY);
    }
  }
  
  public static ClientFrame getMainFrame()
  {
    return mainFrame;
  }
  
  public static void setMainFrame(ClientFrame frame)
  {
    mainFrame = frame;
  }
  
  public static synchronized Config getConfig()
  {
    if (config == null)
    {
      config = new Config();
    }
    return config;
  }
  
  public static FrameDataStorage getFrameDataStorage()
  {
    return frameDataStorage;
  }
  
  public static void setFrameDataStorage(FrameDataStorage storage)
  {
    frameDataStorage = storage;
  }
  
  /**
   * Pool of daemon threads for server calls and file access started from the user interface.
   */
  public static synchronized ExecutorService getIoThreadPool()
  {
    if (ioThreadPool == null)
    {
      final AtomicInteger count = new AtomicInteger();
      // A cached pool creates threads on demand and reuses idle ones. Daemon threads do not keep
      // the JVM alive at exit. The factory's AtomicInteger numbers the threads Client I/O 1,
      // Client I/O 2, and so on.
      ioThreadPool = Executors.newCachedThreadPool(new ThreadFactory()
      {
        public Thread newThread(Runnable r)
        {
          Thread t = new Thread(r, "Client I/O " + count.incrementAndGet());
          t.setDaemon(true);
          return t;
        }
      });
    }
    return ioThreadPool;
  }
  
  /**
   * The customization jar in the client's home directory, or null when there is none.
   */
  public static URI getCustomizationUrl()
  {
    // The home directory string is concatenated directly, so it must already end with a separator;
    // e.g. /home/u/ gives /home/u/customization.jar.
    File file = new File(getConfig().getHomeDirectory() + CUSTOMIZATION_FILE);
    return file.isFile() ? file.toURI() : null;
  }
  
  public static PermissionChecker getPermissionChecker()
  {
    return permissionChecker;
  }
  
  public static Permissions getPerms()
  {
    return perms;
  }
  
  public static void setPerms(Permissions permissions)
  {
    perms = permissions;
  }
  
  public static String getUsername()
  {
    return username;
  }
  
  public static void setUsername(String name)
  {
    username = name;
  }
  
  public static String getPassword()
  {
    return password;
  }
  
  public static void setPassword(String pwd)
  {
    password = pwd;
  }
  
  public static List<AggreGateDeviceController> getDeviceControllers()
  {
    return deviceControllers;
  }
  
  /**
   * True once the client is shutting down; background work then stops reporting.
   */
  public static boolean isStopFlag()
  {
    return stopFlag;
  }
  
  public static void setStopFlag(boolean flag)
  {
    stopFlag = flag;
  }
  
  public static boolean isDebug()
  {
    return debug;
  }
  
  public static void setDebug(boolean flag)
  {
    debug = flag;
  }
}
