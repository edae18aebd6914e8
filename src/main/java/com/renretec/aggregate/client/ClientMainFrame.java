/*
 * Starts the desktop client and runs its main window. main sets the home folder and logging,
 * launch builds the window on the event thread, and start fills it from the saved workspace: a
 * main dashboard, the system tree, favourites and trackers. Frames reach dashboards through
 * addFrame, which makes a dashboard on first use and does its work on the event thread. Closing
 * the window runs shutdown on a thread of its own; it saves frame data, layouts and accounts to
 * the workspace, then disconnects every controller and disposes the window. The tree's controllers
 * set the client's user and permissions when they log in.
 */
package com.renretec.aggregate.client;

import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.DockingManagerGroup;
import com.renretec.aggregate.client.action.DefaultExecutors;
import com.renretec.aggregate.client.device.DeviceControllerFactory;
import com.renretec.aggregate.client.device.DeviceList;
import com.renretec.aggregate.client.gui.DashboardDockableHolder;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.protocol.AggreGateDevice;
import com.renretec.aggregate.common.protocol.AggreGateDeviceController;
import com.renretec.aggregate.common.protocol.AggreGateDeviceControllerProvider;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.UserContextConstants;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.Favourites;
import com.renretec.aggregate.component.Trackers;
import com.renretec.aggregate.component.systemtree.SystemTree;
import com.renretec.aggregate.resource.Resource;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The client's main window: dashboards of dockable frames, the system tree over the saved server
 * accounts, favourites and trackers. Accounts and frame places are kept in the workspace of the
 * client's user folder.
 */
public class ClientMainFrame extends ClientFrame
{
  /**
   * Name of the logging configuration, handed to Log.start together with the home folder.
   */
  public static final String LOGGING_CONFIG_FILE = "logging-client.xml";
  /**
   * The workspace file is WORKSPACE_FILE inside this folder under the home folder, as launch
   * builds the path.
   */
  public static final String USER_FOLDER = "user";
  public static final String WORKSPACE_FILE = "workspace.xml";
  
  /**
   * Passed to ComponentHelper as frame data storage in start; it is the one store that
   * saveFrameData and saveWorkspace write.
   */
  private final Workspace workspace;
  /**
   * Holds the docking managers of all dashboards; addDashboard adds each new dashboard's manager
   * to it.
   */
  private final DockingManagerGroup dockingManagerGroup = new DockingManagerGroup();
  /**
   * Starts as a single space, as setMessage keeps it, so the bar keeps its height when there is no
   * message.
   */
  private final JLabel statusBar = new JLabel(" ");
  
  /**
   * Set in start only after favourites and trackers exist, and null until start has run.
   */
  private SystemTree systemTree;
  private Favourites favourites;
  private Trackers trackers;
  
  /**
   * Only held here: these four are set and read through the accessors below and never used by this
   * class itself.
   */
  private File commonDirectory;
  private File dataTableDirectory;
  private File propertiesDirectory;
  private File dataDirectory;
  
  /**
   * Starts the client with its home folder as the only argument (the working folder if none):
   * logging, shared state and resources, then the main window.
   */
  public static void main(String[] args) throws Exception
  {
    // Only the first argument is read; any further ones are ignored.
    if (args.length > 0)
    {
      ComponentHelper.getConfig().setHomeDirectory(args[0]);
    }
    
    // Logging is started before any other part of the client runs.
    Log.start(ComponentHelper.getConfig().getHomeDirectory(), LOGGING_CONFIG_FILE);
    
    launch();
  }
  
  /**
   * Everything of the start after logging; returns the main window, shown and with its tree being
   * loaded.
   */
  public static ClientMainFrame launch() throws Exception
  {
    // Done once, before any window exists.
    ComponentHelper.initialStartup();
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);
    DefaultExecutors.registerAll();
    
    final File userFolder = new File(ComponentHelper.getConfig().getHomeDirectory(), USER_FOLDER);
    // One-slot arrays carry the frame and any failure out of the Runnable, whose run can neither
    // return a value nor throw a checked exception.
    final ClientMainFrame[] frame = new ClientMainFrame[1];
    final Exception[] error = new Exception[1];
    // The window is built and shown on the event thread while launch waits;
    // SwingUtilities.invokeAndWait throws an Error if launch itself runs on that thread.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        try
        {
          // A missing workspace file gives an empty workspace; an unreadable one throws
          // IOException, and no window is built.
          frame[0] = new ClientMainFrame(new Workspace(new File(userFolder, WORKSPACE_FILE)));
          frame[0].start();
        }
        catch (Exception ex)
        {
          error[0] = ex;
        }
      }
    });
    // A failure caught on the event thread is rethrown here to the caller of launch unchanged.
    if (error[0] != null)
    {
      throw error[0];
    }
    return frame[0];
  }
  
  /**
   * Only builds the window; nothing is shown or registered with ComponentHelper until start is
   * called.
   */
  public ClientMainFrame(Workspace workspace)
  {
    this.workspace = workspace;
    
    setTitle(getDefaultTitle());
    // Closing is left to the listener below, so shutdown can refuse and keep the window open.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    getContentPane().add(statusBar, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        // Off the event thread: the tree's loaders hold its locks while they wait for that thread
        new Thread("Client shutdown")
        {
          public void run()
          {
            // System.exit runs only when every dashboard agreed to close; otherwise the thread
            // just ends and the window stays.
            if (shutdown())
            {
              System.exit(0);
            }
          }
        }.start();
      }
    });
  }
  
  /**
   * Makes the main dashboard, then (the frame being the main frame already, as the tree's setup
   * needs) favourites, trackers and the system tree over the saved accounts, and shows the window.
   */
  public void start()
  {
    ComponentHelper.setFrameDataStorage(workspace);
    ComponentHelper.setMainFrame(this);
    
    // The main dashboard must exist before addFrame is used, since frames that name no dashboard
    // go onto it; its saved layout is applied as it is made.
    addDashboard(MAIN_DASHBOARD_NAME, MAIN_DASHBOARD_DESCRIPTION);
    
    // Resolves a controller by account name through the tree. systemTree is read at call time, so
    // favourites and trackers can be built before the tree exists, but must not ask for a
    // controller before start has set it.
    AggreGateDeviceControllerProvider provider = new AggreGateDeviceControllerProvider()
    {
      public AggreGateDeviceController getDeviceController(String name)
      {
        return systemTree.getDeviceController(name);
      }
    };
    favourites = new Favourites(this, provider);
    trackers = new Trackers(this, provider);
    
    DeviceList accounts = new DeviceList();
    // getDevices returns a copy, so later changes to the tree's list reach the workspace only
    // through saveWorkspace.
    for (AggreGateDevice device : workspace.getDevices())
    {
      accounts.add(device);
    }
    systemTree = new SystemTree(accounts, new DeviceControllerFactory()
    {
      public AggreGateDeviceController createDeviceController(AggreGateDevice device)
      {
        // Every saved account is cast to RemoteServer, and each gets a ClientServerController,
        // which sets the client's user and permissions on login.
        return new ClientServerController((RemoteServer) device);
      }
    });
    
    // The tree cannot be closed, nor stay hidden by a layout saved before
    InternalFrame treeFrame = new InternalFrame(InternalFrame.FRAME_KEY_SYSTEMTREE, Cres.get().getString("wSystemTree"), new WindowLocation(0, 0, InternalFrame.SIZE_SYSTEM_TREE), systemTree, false, false, "cl_system_tree");
    treeFrame.setHidable(false);
    // showFrame is called on the manager addFrame returns, the one of the dashboard that now holds
    // the tree.
    addFrame(treeFrame).showFrame(treeFrame.getKey());
    addFrame(new InternalFrame(InternalFrame.FRAME_KEY_FAVOURITES, Cres.get().getString("favourites"), new WindowLocation(3, 0, InternalFrame.SIZE_FAVOURITES), favourites, false, false, "cl_favourites"));
    addFrame(new InternalFrame(InternalFrame.FRAME_KEY_TRACKERS, Cres.get().getString("trackers"), new WindowLocation(3, 1, InternalFrame.SIZE_TRACKERS), trackers, false, false, "cl_trackers"));
    
    // 1024 by 768 pixels; setLocationRelativeTo(null) centres the window on the screen.
    setSize(1024, 768);
    setLocationRelativeTo(null);
    setVisible(true);
  }
  
  /**
   * Makes a dashboard as a frame of the window's own docking manager; its content holds a second
   * docking manager, which joins the group. Only the main dashboard is made unclosable. The layout
   * saved under the dashboard name is applied after the frame is added.
   */
  private DashboardDockableHolder addDashboard(String name, String description)
  {
    DashboardDockableHolder holder = new DashboardDockableHolder(dockingManagerGroup);
    dockingManagerGroup.add(holder.getDockingManager());
    WindowLocation location = new WindowLocation(WindowLocation.STATE_DOCKED, 0, 0, InternalFrame.SIZE_DASHBOARD);
    location.setClosable(!MAIN_DASHBOARD_NAME.equals(name));
    // A null description falls back to the dashboard name as caption.
    InternalFrame frame = new InternalFrame(name, description != null ? description : name, location, holder, true, false, null);
    getDockingManager().addFrame(frame);
    holder.getDockingManager().setLayoutRawData(workspace.getLayoutData(name));
    return holder;
  }
  
  /**
   * Null when no frame of the window has that name or the frame holds something other than a
   * dashboard, so callers use it both to find a dashboard and to test for one.
   */
  public DashboardDockableHolder getDashboard(String dashboardName)
  {
    InternalFrame frame = (InternalFrame) getDockingManager().getFrame(dashboardName);
    return frame != null && frame.getMainComponent() instanceof DashboardDockableHolder ? (DashboardDockableHolder) frame.getMainComponent() : null;
  }
  
  /**
   * Maps each dashboard name to its docking manager, in the order the window's manager lists its
   * frames; frames that are not dashboards are skipped.
   */
  public Map<String, DockingManager> getDockingManagers()
  {
    Map<String, DockingManager> res = new LinkedHashMap<String, DockingManager>();
    for (String name : getDockingManager().getAllFrames())
    {
      DashboardDockableHolder holder = getDashboard(name);
      if (holder != null)
      {
        res.put(name, holder.getDockingManager());
      }
    }
    return res;
  }
  
  public DockingManager addFrame(InternalFrame frame)
  {
    return addFrame(frame.getWindowLocation(), frame);
  }
  
  /**
   * A location that names no dashboard puts the frame on the main one.
   */
  public DockingManager addFrame(WindowLocation location, InternalFrame frame)
  {
    // A location naming a dashboard sends the frame there with the location's description; a null
    // location counts as naming none.
    if (location != null && location.getDashboardName() != null)
    {
      return addFrame(location.getDashboardName(), location.getDashboardDescription(), frame);
    }
    return addFrame(MAIN_DASHBOARD_NAME, MAIN_DASHBOARD_DESCRIPTION, frame);
  }
  
  /**
   * Makes the dashboard if it is not there; off the event thread the frame is added on it.
   */
  public DockingManager addFrame(final String dashboardName, final String dashboardDescription, final InternalFrame frame)
  {
    // Off the event thread the same call is rerun on it and waited for, so dashboards and docking
    // are only touched on that thread.
    if (!SwingUtilities.isEventDispatchThread())
    {
      final DockingManager[] res = new DockingManager[1];
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            res[0] = addFrame(dashboardName, dashboardDescription, frame);
          }
        });
      }
      catch (Exception ex)
      {
        // Interruption or a failure inside comes out unchecked, with the frame key in the message.
        throw new IllegalStateException("Error adding frame " + frame.getKey() + ": " + ex.getMessage(), ex);
      }
      return res[0];
    }
    
    // An existing dashboard keeps its own description; the given one is used only when the
    // dashboard is made here.
    DashboardDockableHolder holder = getDashboard(dashboardName);
    if (holder == null)
    {
      holder = addDashboard(dashboardName, dashboardDescription);
    }
    holder.getDockingManager().addFrame(frame);
    return holder.getDockingManager();
  }
  
  /**
   * Removes the window frame of that name; a layout already stored in the workspace under it is
   * not removed.
   */
  public void removeDashboard(String name)
  {
    getDockingManager().removeFrame(name);
  }
  
  /**
   * Callable from any thread: the text is set later on the event thread, and null or empty shows a
   * single space.
   */
  public void setMessage(final String message)
  {
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        statusBar.setText(message != null && message.length() > 0 ? message : " ");
      }
    });
  }
  
  /**
   * True as soon as one of ComponentHelper's controllers is connected; false when there are none.
   */
  public boolean hasActiveControllers()
  {
    for (AggreGateDeviceController controller : ComponentHelper.getDeviceControllers())
    {
      if (controller.isConnected())
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Stores the data of every frame and the layout of every dashboard, and writes the workspace.
   */
  public void saveFrameData()
  {
    // Frames save their own data first, then each dashboard's layout is stored under its name, and
    // the file is written once at the end.
    for (Map.Entry<String, DockingManager> entry : getDockingManagers().entrySet())
    {
      for (String key : entry.getValue().getAllFrames())
      {
        // Frames that are not InternalFrame have no data to save.
        if (entry.getValue().getFrame(key) instanceof InternalFrame)
        {
          ((InternalFrame) entry.getValue().getFrame(key)).saveFrameData();
        }
      }
      workspace.setLayoutData(entry.getKey(), entry.getValue().getLayoutRawData());
    }
    writeWorkspace();
  }
  
  /**
   * Writes the server accounts of the system tree to the workspace.
   */
  public void saveWorkspace()
  {
    // Replaces the stored accounts with the tree's current list before writing.
    workspace.setDevices(systemTree.getDeviceList().getDevices());
    writeWorkspace();
  }
  
  /**
   * A failed write is only logged, so shutdown goes on after it.
   */
  private void writeWorkspace()
  {
    try
    {
      workspace.save();
    }
    catch (IOException ex)
    {
      Log.CORE.error("Error saving workspace", ex);
    }
  }
  
  /**
   * Does nothing and returns false if a frame refuses; else saves the workspace, shuts the frames
   * down, disconnects from the servers and closes the window. Not to be called on the event thread.
   */
  public boolean shutdown()
  {
    // Every dashboard is asked before any is touched, so one refusal leaves everything as it was.
    for (String name : getDockingManagers().keySet())
    {
      if (!getDashboard(name).canShutdown())
      {
        return false;
      }
    }
    
    // Saving happens while frames, tree and connections are still intact, before the stop flag and
    // the shutdown of frames; each of the two calls writes the file.
    saveFrameData();
    saveWorkspace();
    
    ComponentHelper.setStopFlag(true);
    
    // Dashboards shut down first, then every controller known to ComponentHelper is disconnected,
    // connected or not.
    for (String name : getDockingManagers().keySet())
    {
      getDashboard(name).shutdown();
    }
    
    for (AggreGateDeviceController controller : ComponentHelper.getDeviceControllers())
    {
      controller.disconnect();
    }
    
    // Only disposes the window; exiting is left to the closing listener.
    dispose();
    return true;
  }
  
  public SystemTree getSystemTree()
  {
    return systemTree;
  }
  
  public String getDefaultTitle()
  {
    return Pres.get().getString("mfTitle");
  }
  
  public Trackers getTrackers()
  {
    return trackers;
  }
  
  public Favourites getFavourites()
  {
    return favourites;
  }
  
  public File getCommonDirectory()
  {
    return commonDirectory;
  }
  
  public File getDataTableDirectory()
  {
    return dataTableDirectory;
  }
  
  public File getPropertiesDirectory()
  {
    return propertiesDirectory;
  }
  
  public File getDataDirectory()
  {
    return dataDirectory;
  }
  
  public void setCommonDirectory(File commonDirectory)
  {
    this.commonDirectory = commonDirectory;
  }
  
  public void setDataTableDirectory(File dataTableDirectory)
  {
    this.dataTableDirectory = dataTableDirectory;
  }
  
  public void setPropertiesDirectory(File propertiesDirectory)
  {
    this.propertiesDirectory = propertiesDirectory;
  }
  
  public void setDataDirectory(File dataDirectory)
  {
    this.dataDirectory = dataDirectory;
  }
  
  /**
   * The connection of an account of the tree; after login the client's user and permissions are
   * those of the account.
   */
  private static class ClientServerController extends RemoteServerController
  {
    public ClientServerController(RemoteServer server)
    {
      super(server, true);
    }
    
    /**
     * After a successful login the client's user name and permissions are replaced with this
     * account's; a failed login leaves them as they were.
     */
    @Override
    public synchronized boolean login() throws ContextException, DisconnectionException, IOException, InterruptedException, RemoteDeviceErrorException
    {
      if (!super.login())
      {
        return false;
      }
      ComponentHelper.setUsername(getDevice().getUsername());
      ComponentHelper.setPerms(readPermissions());
      return true;
    }
    
    /**
     * The client's level from the user's rule for all contexts: admin, manager (manager and up) or
     * none. A user with no rules is an administrator, as on the server.
     */
    private Permissions readPermissions() throws ContextException
    {
      // The user's context is looked up by the account's user name through this connection's
      // context manager.
      Context user = getContextManager().get(ContextUtils.userContextName(getDevice().getUsername()));
      DataTable rules = user != null ? user.getVariable(UserContextConstants.V_PERMISSIONS) : null;
      // No user context or no permission table gives null, the same result as a user without a
      // wildcard rule.
      if (rules == null)
      {
        return null;
      }
      if (rules.getRecordCount() == 0)
      {
        return ClientPermissionChecker.ADMIN;
      }
      ServerPermissionChecker checker = new ServerPermissionChecker();
      // Only the first rule whose mask is the all-contexts wildcard decides, and rules for other
      // masks are ignored. For example, a level that passes the manager check but not the admin
      // check gives MANAGER, and a level below manager gives null.
      for (DataRecord rule : rules)
      {
        if (ContextUtils.CONTEXT_NAME_WILDCARD.equals(rule.getString("mask")))
        {
          String level = rule.getString("type");
          return checker.hasNecessaryLevel(level, ServerPermissionChecker.ADMIN) ? ClientPermissionChecker.ADMIN : checker.hasNecessaryLevel(level, ServerPermissionChecker.MANAGER) ? ClientPermissionChecker.MANAGER : null;
        }
      }
      return null;
    }
  }
}
