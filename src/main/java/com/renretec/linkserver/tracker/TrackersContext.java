/*
 * Publishes trackers, which are named expressions evaluated for a user, as children of one
 * container context, and lets callers read their current values in a single table. A static block
 * registers six resource builders that each create a preset tracker, some with a threshold status,
 * when the repository asks for them. The constructor and setupMyself define the container: child
 * type and format, the trackers function, the track event, the create, build and hidden actions,
 * and a fixed child order. callFtrackers walks the children visible to the caller and takes the
 * create function's execution lock around each tracker it reads.
 */
package com.renretec.linkserver.tracker;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.TrackersHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

import java.awt.Color;
import java.util.concurrent.locks.Lock;

public class TrackersContext extends EditableChildrenContext {

  /**
   * Background colours attached to the threshold statuses that the memory and offline-device
   * builders add.
   */
  private static final Color INSUFFICIENT_MEMORY_COLOR = new Color(255, 225, 225);
  private static final Color OFFLINE_DEVICES_COLOR = new Color(255, 245, 245);

  private static final String TRACKER_USER_COUNT = "userCount";
  private static final String TRACKER_DEVICE_COUNT = "deviceCount";
  private static final String TRACKER_ONLINE_DEVICE_COUNT = "onlineDeviceCount";
  private static final String TRACKER_OFFLINE_DEVICE_COUNT = "offlineDeviceCount";
  private static final String TRACKER_SUSPENDED_DEVICE_COUNT = "suspendedDeviceCount";
  private static final String TRACKER_SERVER_MEMORY_USAGE = "serverMemoryUsage";
  
  private static final String FIF_TRACKERS_NAME = "name";
  /**
   * Input of the trackers function: exactly one record with a string name; callFtrackers treats a
   * null name as a request for every tracker.
   */
  private static final TableFormat FIFT_TRACKERS = new TableFormat(1, 1, "<" + FIF_TRACKERS_NAME + "><S><F=N>");
  private static final TableFormat EFT_TRACK = new TableFormat(1, 1);
  
  static {
    EFT_TRACK.addField("<name><S>");
    EFT_TRACK.addField("<description><S>");
    EFT_TRACK.addField("<hidden><B>");
    EFT_TRACK.addField("<value><S>");
    EFT_TRACK.addField("<status><S>");
    EFT_TRACK.addField("<color><C><F=N>");
    
    // Each builder below uses the same pattern, the trackers context name built from "%", paired
    // with its own key, the shared tracker title and a localized description.
    String pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_USER_COUNT, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkTotalUsers")) {
      
      @Override
      public void build(String username) throws ContextException {
        // The aggregate call folds over every context matched by "users.*", starting from 0 and
        // adding 1 for each, so the tracker value is the count of matched contexts.
        String expression = "aggregate(\"users.*\", \"{env/previous} + 1\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(username, tracker);
      }
    });
    
    pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_DEVICE_COUNT, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkTotalDevices")) {
      
      @Override
      public void build(String username) throws ContextException {
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + 1\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(username, tracker);
      }
    });
    
    pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_ONLINE_DEVICE_COUNT, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkOnlineDevices")) {
      
      @Override
      public void build(String username) throws ContextException {
        // Same fold over all devices of all users, but each device adds 1 only when its status
        // connectionStatus equals 1; the offline and suspended builders differ only in comparing
        // with 0 and 2.
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 1 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(username, tracker);
      }
    });
    
    pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_OFFLINE_DEVICE_COUNT, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkOfflineDevices")) {
      
      @Override
      public void build(String username) throws ContextException {
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 0 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        // The created tracker context is kept here because the status must be attached to it; the
        // status expression fires once the tracker value is above zero.
        TrackerContext trackerContext = TrackerManager.create(username, tracker);
        TrackerManager.addStatus(trackerContext, new TrackerStatus(Lsres.get().getString("trkOfflineDevicesDetected"), "{tracker/} > 0", OFFLINE_DEVICES_COLOR));
      }
    });
    
    pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_SUSPENDED_DEVICE_COUNT, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkSuspendedDevices")) {
      
      @Override
      public void build(String username) throws ContextException {
        String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 2 ? 1 : 0)\", 0)";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerManager.create(username, tracker);
      }
    });

    pattern = ContextUtils.trackersContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, TRACKER_SERVER_MEMORY_USAGE, Lsres.get().getString("trkTracker"), Lsres.get().getString("trkServerMemoryUsage")) {
      
      @Override
      public void build(String username) throws ContextException {
        // Used memory as a rounded percentage of the maximum: total 512, free 128, max 1024 gives
        // (512 - 128) * 100 / 1024 = 37.5, rounded to 38, which stays below the 90 threshold of
        // the status added next.
        String expression = "round(({:status$totalMemory} - {:status$freeMemory}) * 100 / {:status$maxMemory})";
        Tracker tracker = new Tracker(getName(), getDescription(), expression);
        TrackerContext trackerContext = TrackerManager.create(username, tracker);
        TrackerManager.addStatus(trackerContext, new TrackerStatus(Lsres.get().getString("trkInsufficientMemoryAvailable"), "{tracker/} > 90", INSUFFICIENT_MEMORY_COLOR));
      }
    });
  }

  /**
   * Owning user's context, handed to every child that buildChild creates.
   */
  private final UserContext userContext;

  public TrackersContext(UserContext userContext)
   {
    // Children are TrackerContext instances whose stored data uses Tracker.FORMAT.
    super("trackers", Lsres.get().getString("trkTracker"), TrackerContext.class, Tracker.FORMAT);
    // Children concurrency is turned off at construction, before any children are built.
    setChildrenConcurrencyEnabled(false);
    this.userContext = userContext;
    setDescription(Lsres.get().getString("trkTrackers"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    // The parent setup runs first so the definitions added below extend it.
    super.setupMyself();

    addFunctionDefinition(new FunctionDefinition("trackers", FIFT_TRACKERS, TrackersHelper.TRACKERS_FORMAT, Lsres.get().getString("trkTrackers")));
    
    EventDefinition ed = new EventDefinition("track", EFT_TRACK);
    ed.setExpirationPeriod(0L);
    addEventDefinition(ed);
    
    addCreateAction(true, Lsres.get().getString("trkCreateTracker"), "ls_trackers_properties");
    ServerActionDefinition build = new ServerActionDefinition("build", Lsres.get().getString("trkBuildTracker"), BuildTrackerAction.class);
    // "*" lets the build action be offered on any context type, and only to callers holding
    // manager permissions.
    build.setAcceptedContextTypes("*");
    build.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(build);
    // Hidden helper action that shares the manager-only permission set of build.
    ServerActionDefinition ac = new ServerActionDefinition("trackerForVariable", TrackerForVariableAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    setIconId("st_trackers");
    addHelpAction("ls_conref_trackers");
    // Sorting is off and reordering on, so children keep the order they are given rather than
    // being sorted.
    setChildrenSortingEnabled(false);
    setChildrenReorderable(true);
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // The name and the owning user are all a child gets; readOnly and type are not consulted.
    return new TrackerContext(userContext, cname);
  }

  // ************************* User functions **********************************
  public DataTable callFtrackers(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // A missing name yields one row per tracker the caller can see; a given name keeps only exact,
    // case-sensitive matches, so an unknown name returns an empty table.
    String name = parameters.rec().getString(FIF_TRACKERS_NAME);
    DataTable res = new DataTable(def.getOutputFormat());

    for (Context con : getChildren(caller)) {
      if ((name == null) || con.getName().equals(name)) {
        TrackerContext trackerContext = (TrackerContext) con;
        // Reads are serialized with executions of the create function, so a tracker is not read
        // while create is running under the same lock.
        Lock lock = getFunctionData("create").getExecutionLock();
        lock.lock();
        try {
          DataRecord rec = res.addRecord();
          Tracker tracker = trackerContext.getTracker();
          rec.setValue("path", trackerContext.getPath());
          rec.setValue("description", trackerContext.toString());
          // A disabled tracker yields a row with only path, description and hidden set; the
          // continue still passes through finally, so the lock is released.
          if (!tracker.isEnabled()) {
            rec.setValue("hidden", true);
            continue;
          }
          Object value = trackerContext.getValue();
          TrackerStatus status = trackerContext.getTrackerStatus();
          rec.setValue("value", TrackerContext.valueToString(value));
          // Whether an enabled tracker is hidden is decided by the tracker context from the
          // tracker and its current status.
          rec.setValue("hidden", trackerContext.shouldBeHidden(tracker, status));
          // Without a current status, the status and colour cells stay unset.
          if (status != null) {
            rec.setValue("status", status.getDescription());
            rec.setValue("color", status.getColor());
          }
        } finally {
          lock.unlock();
        }
      }
    }

    return res;
  }
}
