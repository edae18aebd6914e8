/*
 * Sets up the per-user container of trackers and the default trackers each user gets. The static
 * block registers six default resource builders, one per resource name below. Run for a user, each
 * builder creates a tracker from an expression (a user count, device counts by connection status,
 * or server memory use in percent). Two of them also attach a status that applies above a
 * threshold. An instance holds TrackerContext children built for its user, and setupMyself
 * publishes the listing function, the "track" event and the actions. callFtrackers lists the
 * children, optionally filtered by name, one row per tracker, holding the "create" function's
 * execution lock while each row is filled.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.server.TrackersContextConstants;
import com.renretec.aggregate.common.server.TrackersTableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

import java.awt.Color;
import java.util.concurrent.locks.Lock;

public class TrackersContext<C extends ServerContext> extends EditableChildrenContext<C, ServerContextManager> implements TrackersContextConstants {
    
    /**
     * Color given to the status that the memory-usage tracker attaches for usage above 90 percent.
     */
    private static final Color INSUFFICIENT_MEMORY_COLOR = new Color(0xFF, 0xE1, 0xE1);
    /**
     * Color given to the status that the offline-devices tracker attaches once any device is
     * offline.
     */
    private static final Color OFFLINE_DEVICES_COLOR = new Color(0xFF, 0xF5, 0xF5);

    /**
     * Resource names passed to the default builders in the static block, one per default tracker.
     */
    private static final String TRACKER_USER_COUNT = "userCount";
    private static final String TRACKER_DEVICE_COUNT = "deviceCount";
    private static final String TRACKER_ONLINE_DEVICE_COUNT = "onlineDeviceCount";
    private static final String TRACKER_OFFLINE_DEVICE_COUNT = "offlineDeviceCount";
    private static final String TRACKER_SUSPENDED_DEVICE_COUNT = "suspendedDeviceCount";
    private static final String TRACKER_SERVER_MEMORY_USAGE = "serverMemoryUsage";

    /**
     * Input of the "trackers" function: zero or one record with a string "name"; with no record,
     * callFtrackers returns every child.
     */
    private static final TableFormat FUNCTION_INPUT_FORMAT = new TableFormat(0, 1,
            "<name><S><F=N>");

    /**
     * Exactly one record whose fields parallel the per-tracker rows built in callFtrackers, with a
     * name in place of the path.
     */
    private static final TableFormat EVENT_FORMAT_TRACK = new TableFormat(1, 1);

    static {
        EVENT_FORMAT_TRACK.addField("<name><S>");
        EVENT_FORMAT_TRACK.addField("<description><S>");
        EVENT_FORMAT_TRACK.addField("<hidden><B>");
        EVENT_FORMAT_TRACK.addField("<value><S>");
        EVENT_FORMAT_TRACK.addField("<status><S>");
        EVENT_FORMAT_TRACK.addField("<color><C><F=N>");
    }

    static {
        // The "%" pattern matches the trackers path of any user, so each builder below applies to
        // every user's container.
        String pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_USER_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkTotalUsers"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // Starts from 0 and adds 1 for each context matched by users.*, using env/previous
                // as the running total, so three users give 3.
                String expression = "aggregate(\"users.*\", \"{env/previous} + 1\", 0)";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerManager.create(username, tracker);
            }
        });

        pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkTotalDevices"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + 1\", 0)";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerManager.create(username, tracker);
            }
        });

        pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_ONLINE_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkOnlineDevices"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // Adds 1 only for devices whose connectionStatus is 1; statuses 1, 0, 1 give 2.
                String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 1 ? 1 : 0)\", 0)";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerManager.create(username, tracker);
            }
        });
        
        pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_OFFLINE_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkOfflineDevices"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // Same walk counting connectionStatus 0; the created TrackerContext is kept so a
                // status can be attached to it.
                String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 0 ? 1 : 0)\", 0)";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerContext trackerContext = TrackerManager.create(username, tracker);

                // Status applies while the tracker value is above zero, that is, with at least one
                // offline device.
                TrackerStatus status = new TrackerStatus(Lsres.get().getString("trkOfflineDevicesDetected"), "{tracker/} > 0", OFFLINE_DEVICES_COLOR);

                TrackerManager.addStatus(trackerContext, status);
            }
        });

        pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_SUSPENDED_DEVICE_COUNT, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkSuspendedDevices"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // Counts devices whose connectionStatus is 2.
                String expression = "aggregate(\"users.*.devices.*\", \"{env/previous} + ({.:status$connectionStatus} == 2 ? 1 : 0)\", 0)";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerManager.create(username, tracker);
            }
        });

        pattern = ContextUtils.trackersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, TRACKER_SERVER_MEMORY_USAGE, Cres.get().getString("tracker"), Cres.get().getString("rcCore"), Lsres.get().getString("trkServerMemoryUsage"), true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // Used memory as a percentage of the maximum: total 600, free 88, max 1024 give
                // round(512 * 100 / 1024) = 50.
                String expression = "round(({:status$totalMemory} - {:status$freeMemory}) * 100 / {:status$maxMemory})";
                Tracker tracker = new Tracker(getName(), getDescription(), expression);
                TrackerContext trackerContext = TrackerManager.create(username, tracker);
                // Status applies once usage exceeds 90 percent; at exactly 90 it does not.
                TrackerStatus status = new TrackerStatus(Lsres.get().getString("trkInsufficientMemoryAvailable"), "{tracker/} > 90", INSUFFICIENT_MEMORY_COLOR);
                TrackerManager.addStatus(trackerContext, status);
            }
        });
    }

    /**
     * User every child tracker is built for; handed to each TrackerContext in buildChild.
     */
    private final UserContext userContext;

    public TrackersContext(UserContext userContext)
    {
        super("trackers", Cres.get().getString("tracker"), TrackerContext.class, Tracker.FORMAT);
        setChildrenConcurrencyEnabled(false);

        this.userContext = userContext;

        setDescription(Cres.get().getString("trackers"));
    }

    @Override
    public void setupMyself() throws ContextException
    {
        // Base setup runs first; the definitions below are added on top of what it defines.
        super.setupMyself();

        addFunctionDefinition(new FunctionDefinition("trackers", FUNCTION_INPUT_FORMAT, TrackersTableFormat.TRACKERS_FORMAT, Cres.get().getString("trackers")));

        EventDefinition ed = new EventDefinition("track", EVENT_FORMAT_TRACK);
        addEventDefinition(ed);

        // Create action for new trackers, opened with the given help id.
        addCreateAction(true, Lsres.get().getString("trkCreateTracker"), "ls_trackers_properties");

        ServerActionDefinition build = new ServerActionDefinition("build", Lsres.get().getString("trkBuildTracker"), BuildTrackerAction.class);
        // "*" lets the build action accept a context of any type, and only holders of manager
        // permissions may run it.
        build.setAcceptedContextTypes(new String[] { "*" });
        build.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(build);

        ServerActionDefinition ac = new ServerActionDefinition("trackerForVariable", TrackerForVariableAction.class);
        // Hidden from menus; it is reached through the variable action that the plugin registers
        // when installed on the context manager.
        ac.setHidden(true);
        ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(ac);

        this.allowGrouping(Lsres.get().getString("trkTrackerGroups"));
        this.setIconId("st_trackers");

        addHelpAction("ls_trackers");

        // Sorting is off and reordering on, so children stay in the order users arrange them.
        setChildrenSortingEnabled(false);

        setChildrenReorderable(true);
    }

    @Override
    protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
    {
        // Every child becomes a TrackerContext for this container's user under the given name,
        // whatever readOnly and type are.
        return new TrackerContext(userContext, cname);
    }

    public DataTable callFtrackers(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
        // An empty parameter table leaves name null, which makes every child match below.
        String name = parameters.getRecordCount() > 0 ? parameters.rec().getString("name") : null;

        DataTable res = new DataTable(def.getOutputFormat());

        // Walks the children as returned for this caller, keeping those whose name equals the
        // requested one when a name is given.
        for (Context con : getChildren(caller))
        {
            if (name == null || con.getName().equals(name))
            {
                TrackerContext trackerContext = (TrackerContext) con;

                // Each row is filled under the execution lock of this context's "create" function,
                // so it cannot overlap a running create; the lock is taken and released once per
                // tracker.
                Lock lock = getFunctionData("create").getExecutionLock();

                lock.lock();

                try
                {
                    // The record is added before the enabled check, so a disabled tracker still
                    // appears, with only path, description and hidden set to true.
                    DataRecord rec = res.addRecord();

                    Tracker tracker = trackerContext.getTracker();

                    rec.setValue("path", trackerContext.getPath());
                    rec.setValue("description", trackerContext.toString());

                    if (!tracker.isEnabled())
                    {
                        rec.setValue("hidden", true);
                        // The continue leaves the try block, so the finally clause still releases
                        // the lock.
                        continue;
                    }

                    // Value and status are read from the child, then rendered through
                    // valueToString for the row.
                    Object value = trackerContext.getValue();

                    TrackerStatus status = trackerContext.getTrackerStatus();

                    rec.setValue("value", TrackerContext.valueToString(value));
                    // Visibility comes from the tracker together with its current status.
                    rec.setValue("hidden", trackerContext.shouldBeHidden(tracker, status));
                    // With no status, the status and color fields stay unset.
                    if (status != null)
                    {
                        rec.setValue("status", status.getDescription());
                        rec.setValue("color", status.getColor());
                    }
                }
                finally
                {
                    lock.unlock();
                }
            }
        }

        return res;
    }
}
