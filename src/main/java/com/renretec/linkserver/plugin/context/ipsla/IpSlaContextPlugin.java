/*
 * Plugs IP SLA support into the server. initialize registers a default permission, globalInit
 * builds the global configuration context, and install(ContextManager) creates the aggregation
 * context, device groups, alerts, queries, widgets, dashboards and statistics channels before the
 * base install. Per context, install(ServerContext) gives user contexts a builder for the IP SLA
 * tests child. For device contexts it checks the responder table at once and again asynchronously
 * on each "updated" event, adding two manager actions when that table holds an Integer. The
 * listener map ties each device to its listener so deinstall removes exactly that one.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.ipsla.actions.ChangeResponderStatusAction;
import com.renretec.linkserver.plugin.context.ipsla.actions.CopyConfigurationAction;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * IP SLA context plugin
 */
public class IpSlaContextPlugin extends AbstractContextPlugin implements ContextPlugin {
    private static final String LOG = "ag.context.ipsla";
    /**
     * Shared by the other classes of this package; for example, IpSlaBean logs its fill progress
     * and per-field errors here.
     */
    public static final Logger LOGGER = Logger.getLogger(LOG);

    // Contexts and IDs
    public static final String CTX_IPSLA = "ipsla";
    public static final String ID = "com.renretec.linkserver.plugin.context.ipsla";
    /**
     * One shared controller instance, passed by IpSlaBean to every table read it makes through
     * IpSlaCashingProxy.
     */
    public static final SynchronousRequestController SYNCHRONOUS_REQUEST_CONTROLLER = new SynchronousRequestController(20000L);

    // Actions
    public static final String ACTION_COPY_RUNNING_CONF_TO_STARTUP = "copyRunningConfToStartup";
    /**
     * Both names serve as the action definition names in checkResponder and as the keys
     * isContainsAction compares against, so renaming one changes which existing definition counts
     * as present.
     */
    public static final String ACTION_CHANGE_RESPONDER_STATUS = "changeResponderStatus";

    // Alerts
    public static final String ALERT_THRESHOLDS = "ipslaThresholds";
    public static final String ALERT_DISCONNECT = "ipslaDisconnect";
    public static final String ALERT_UNREACHABLE = "ipslaUnreachable";
    public static final String ALERT_CRITICAL = "ipslaCritical";

    // group
    public static final Group GROUP_IPSLA = new Group(CTX_IPSLA, Lres.get().getString("ipsla"), true);

    public static final String DASHBOARD_SUMMARY = "dashboardSummary";
    public static final String DASHBOARD_TOP10 = "dashboardTop10";
    public static final String DASHBOARD_TEST = "dashboardTest";

    // Queries
    public static final String QUERY_TESTS_WITH_PROBLEMS = "testsWithProblems";
    public static final String QUERY_ACTIVE_TEST_ALERTS = "activeTestAlerts";
    public static final String QUERY_TESTS_OVERVIEW = "testsOverview";
    public static final String QUERY_ABOUT_TEST = "aboutTest";
    public static final String QUERY_JITTER_DETAILS = "jitterDetails";
    public static final String QUERY_ICMP_JITTER_DETAILS = "icmpJitterDetails";
    public static final String QUERY_PATH_ECHO_LINK_MAP = "pathEchoLinkMap";
    public static final String QUERY_TOP10_ALL = "top10All";
    public static final String QUERY_TOP10_TCP_CONNECT = "top10TCPConnect";
    public static final String QUERY_TOP10_DHCP = "top10DHCP";
    public static final String QUERY_TOP10_DNS = "top10DNS";
    public static final String QUERY_TOP10_FTP = "top10FTP";
    public static final String QUERY_TOP10_HTTP = "top10HTTP";
    public static final String QUERY_TOP10_JITTER = "top10Jitter";
    public static final String QUERY_TOP10_VOIP_JITTER_BY_MOS = "top10VoIPJitterByMOS";
    public static final String QUERY_TOP10_ECHO = "top10Echo";

    // Widgets
    public static final String WIDGET_TEST_AVAILABILITY = "widgetTestAvailability";
    public static final String WIDGET_MIN_MAX_AVG_RTT = "widgetMinMaxAvgRtt";
    public static final String WIDGET_PATH_ECHO_CURRENT_RTT = "widgetPathEchoCurrentRtt";
    public static final String WIDGET_HTTP_MIN_MAX_AVG_RTT = "widgetHttpMinMaxAvgRtt";
    public static final String WIDGET_HTTP_CURRENT_RTT = "widgetHttpCurrentRtt";
    public static final String WIDGET_HTTP_DETAILS_RTT = "widgetHttpDetailsRtt";
    public static final String WIDGET_RTP_CURRENT_RTT = "widgetRtpCurrentRtt";
    public static final String WIDGET_RTP_MIN_MAX_AVG_RTT = "widgetRtpMinMaxAvgRtt";
    public static final String WIDGET_JITTER_MIN_MAX_AVG_MOS = "widgetJitterMinMaxAvgMos";
    public static final String WIDGET_JITTER_VOICE_SCORES = "widgetJitterVoiceScores";
    public static final String WIDGET_JITTER_PACKET_LOSS_JITTER = "widgetJitterPacketLossJitter";
    public static final String WIDGET_JITTER_LATENCIES = "widgetJitterLatencies";
    public static final String WIDGET_JITTER_MIN_MAX_AVG_PACKET_LOSS = "widgetJitterMinMaxAvgPacketLoss";
    public static final String WIDGET_JITTER_MIN_MAX_AVG_JITTER = "widgetJitterMinMaxAvgJitter";
    public static final String WIDGET_JITTER_MIN_MAX_AVG_LATENCY = "widgetJitterMinMaxAvgLatency";

    public static final String WIDGET_ICMP_JITTER_PACKET_LOSS_JITTER = "widgetIcmpJitterPacketLossJitter";
    public static final String WIDGET_ICMP_JITTER_LATENCIES = "widgetIcmpJitterLatencies";
    public static final String WIDGET_ICMP_JITTER_MIN_MAX_AVG_JITTER = "widgetIcmpJitterMinMaxAvgJitter";
    public static final String WIDGET_ICMP_JITTER_MIN_MAX_AVG_LATENCY = "widgetIcmpJitterMinMaxAvgLatency";
    public static final String WIDGET_ICMP_JITTER_MIN_MAX_AVG_PACKET_LOSS = "widgetIcmpJitterMinMaxAvgPacketLoss";

    /**
     * Each device's own listener, so deinstall removes the one belonging to that device.
     */
    private final Map<ServerContext, DefaultContextEventListener> listeners = new ConcurrentHashMap<ServerContext, DefaultContextEventListener>();

    /**
     * The same name must be used when adding and removing the listener, or deinstall would leave
     * it attached.
     */
    private static final String ACTION_LISTENER_NAME = "updated";
    
    public IpSlaContextPlugin() {
        super(IpSlaHelper.IP_SLA_DESCRIPTION);
    }

    @Override
    public void initialize() throws PluginException {
        super.initialize();
        // Runs after the base initialization; the permission covers the IP SLA context path built
        // for the owner "%".
        Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(contextPath("%"), Lres.get().getString("ipsla"), true, true));
    }

    public void globalInit(Context rootContext) throws PluginException {
        try {
            // A ContextException here is wrapped into a PluginException, so the caller sees a
            // plugin failure.
            IpSlaHelper.createGlobalConfigContext(this, rootContext);
        } catch (ContextException ex) {
            throw new PluginException(ex);
        }
    }

    @Override
    public void install(ContextManager cm) throws ContextException, PluginException {
        // Used only as the owner of the created queries.
        String username = "admin";

        try {
            // Steps run in this order. Any exception from one of them stops the rest and is
            // rethrown as a ContextException, so super.install(cm) runs only when every step
            // succeeded.
            IpSlaHelper.createAggregationContext(cm);
            IpSlaHelper.createDeviceTypeDynamicGroups();

            IpSlaHelper.createAlerts(GROUP_IPSLA);
            IpSlaHelper.createQueries(GROUP_IPSLA, username);
            IpSlaHelper.createWidgets(GROUP_IPSLA);
            IpSlaHelper.createDashboards(GROUP_IPSLA);
            IpSlaHelper.createDefaultStatisticsChannels();
            IpSlaHelper.setGlobalSynchronizationOptionsForNecessaryTables();
        } catch (Exception ex) {
            throw new ContextException(ex);
        }

        super.install(cm);
    }

    @Override
    public void install(final ServerContext context) throws ContextException, PluginException {
        if (context instanceof UserContext) {
            final UserContext uc = (UserContext) context;

            // The builder adds the IpSlaTestsContext child before marking CTX_IPSLA visible.
            // Dismantling undoes this in reverse order, hiding the child before removing it.
            uc.registerContainerBuilder(new DefaultResourceContainerBuilder(contextPath("%")) {
                public void buildImpl(UserContext context) throws ContextException {
                    context.addChild(new IpSlaTestsContext());
                    context.addVisibleChild(CTX_IPSLA, false);
                }

                public void dismantleImpl(UserContext context) throws ContextException {
                    context.removeVisibleChild(CTX_IPSLA, false);
                    context.removeChild(CTX_IPSLA);
                }
            });
        }

        // Runs for every installed context but acts only on a DeviceContext, synchronously on the
        // calling thread, so a device that already reports its responder gets the actions at
        // install time.
        checkResponder(context);

        if (context instanceof DeviceContext) {
            // Built with the caller controller current at install time. handle does no device
            // access itself; it queues checkResponder on the context manager's executor.
            DefaultContextEventListener listener = new DefaultContextEventListener(Server.getCallerController()) {
                public void handle(Event event) throws EventHandlingException {
                    checkResponderAsync(context);
                }
            };
            context.addEventListener(ACTION_LISTENER_NAME, listener);
            // Stored under the context so deinstall can find and remove exactly this listener
            // instance.
            listeners.put(context, listener);
        }
        super.install(context);
    }

    @Override
    public void deinstall(ServerContext context) throws ContextException, PluginException {
        // Contexts that never got a listener, such as user contexts, have no map entry, so removed
        // is null and only the base deinstall runs.
        super.deinstall(context);
        DefaultContextEventListener removed = listeners.remove(context);
        if (removed != null) {
            context.removeEventListener(ACTION_LISTENER_NAME, removed);
        }
    }

    private void checkResponderAsync(final ServerContext context) {
        // A null context is ignored. Otherwise the task is submitted and its Future is not kept,
        // so the caller never waits for or sees the check's outcome.
        if (context != null) {
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    checkResponder(context);
                }
            };
            context.getContextManager().getExecutorService().submit(task);
        }
    }

    private void checkResponder(ServerContext context) {
        if (context instanceof DeviceContext) {
            try {
                // The table is read again on every check rather than cached, so each "updated"
                // event sees the device's current responder value.
                DataTable dt = context.getVariable("rttMonApplResponder", Server.getCallerController());
                // Only the type of the first field of the first record is tested, not its value.
                // Any Integer, zero included, enables the actions, while null or another type adds
                // nothing.
                Object i = dt.rec().getValue(0);

                if (i instanceof Integer) {
                    String ipslaGroupDescription = Lres.get().getString(CTX_IPSLA);
                    // The presence checks keep repeated runs from adding a second definition with
                    // the same name, since this method runs at install and again after every
                    // "updated" event.
                    if (!isContainsAction(context, ACTION_COPY_RUNNING_CONF_TO_STARTUP)) {
                        ServerActionDefinition def = new ServerActionDefinition(ACTION_COPY_RUNNING_CONF_TO_STARTUP, Lres.get().getString("actionCopyRunningConfToStartup"), CopyConfigurationAction.class);
                        // Both actions require manager permissions and appear under the group text
                        // Lres returns for CTX_IPSLA.
                        def.setPermissions(ServerPermissionChecker.getManagerPermissions());
                        def.setGroup(ipslaGroupDescription);
                        context.addActionDefinition(def);
                    }
                    if (!isContainsAction(context, ACTION_CHANGE_RESPONDER_STATUS)) {
                        ServerActionDefinition def = new ServerActionDefinition(ACTION_CHANGE_RESPONDER_STATUS, Lres.get().getString("actionChangeResponderStatus"), ChangeResponderStatusAction.class);
                        def.setPermissions(ServerPermissionChecker.getManagerPermissions());
                        def.setGroup(ipslaGroupDescription);
                        context.addActionDefinition(def);
                    }
                }
            } catch (ContextException ex) {
            }
        }
    }

    /**
     * Scans the definitions visible to the context manager's caller controller and matches names
     * exactly and case-sensitively. An empty list returns false.
     */
    private boolean isContainsAction(ServerContext context, String actionName) {
        List<ServerActionDefinition> actions = context.getActionDefinitions(context.getContextManager().getCallerController());

            for(ServerActionDefinition action : actions) {
                if (action.getName().equals(actionName)) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Returns path to IP SLA context of corresponding user
     * @param owner username of corresponding user
     * @return string that represents path to IP SLA context
     */
    public static String contextPath(String owner) {
        // Joins the owner's user context path with CTX_IPSLA; it is called with "%" for the
        // permission and the container builder above.
        return ContextUtils.createName(new String[]{ContextUtils.userContextPath(owner), CTX_IPSLA});
    }

    public static String contextPath(String owner, String device) {
        // Appends the device name one level below the owner's IP SLA context.
        return ContextUtils.createName(new String[]{contextPath(owner), device});
    }

    public static String groupsContextPath(String owner) {
        // Uses the fixed sibling name "ipsla_groups" under the same user context path, beside
        // CTX_IPSLA.
        return ContextUtils.createName(new String[]{ContextUtils.userContextPath(owner), "ipsla_groups"});

    }

    public static String groupContextPath(String owner, String device) {
        // Appends the given name one level below the owner's groups context.
        return ContextUtils.createName(new String[]{groupsContextPath(owner), device});
    }
}
