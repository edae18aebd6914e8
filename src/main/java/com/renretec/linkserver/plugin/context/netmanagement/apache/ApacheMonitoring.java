/*
 * Registers the resources for Apache server monitoring: eight widget builders, one dashboard
 * builder, statistics channels and device setting synchronization options. createResources runs
 * four steps in a fixed sequence. The widget and dashboard steps only hand anonymous builder
 * subclasses to the RepositoryManager; the objects themselves are made inside those builders'
 * build and buildContext methods for a given username. Each widget is loaded from an XML template
 * beside this class and put into a per-user widget group, and the dashboard refers to the same
 * eight widgets by name. The channel and synchronization steps register directly with managers
 * obtained from Server.
 */
package com.renretec.linkserver.plugin.context.netmanagement.apache;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkManagementGroupResourceBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Dimension;

import org.rrd4j.DsType;

public class ApacheMonitoring {

    private static final String APACHE = "apache";
    /**
     * A conjunction of three hasVariable checks, so a context that lacks any one of serverName,
     * serverVersion or serverBuilt fails the dashboard's validity test.
     */
    private static final String VALIDITY_EXPRESSION =
            "hasVariable({.:}, \"serverName\") && hasVariable({.:}, \"serverVersion\") && hasVariable({.:}, \"serverBuilt\")";

    /**
     * Name and Lres key of the widget group that every widget built here joins, and the key for
     * the builders' shared category label.
     */
    private static final String APACHE_MONITORING = "apacheMonitoring";
    /**
     * Each widget constant from here down serves as the widget resource name, the Lres key for its
     * description, the base name of its XML template and the name the dashboard element points at.
     * Renaming one changes all four uses at once, so a matching ".xml" resource must exist.
     */
    private static final String APACHE_INFORMATION = "apacheInformation";
    private static final String APACHE_ERRORS = "apacheErrors";
    private static final String APACHE_ACCESS = "apacheAccess";
    private static final String APACHE_TRAFFIC = "apacheTraffic";
    private static final String APACHE_TRAFFIC_PER_REQUEST = "apacheTrafficPerRequest";
    private static final String APACHE_REQUESTS = "apacheRequests";
    private static final String APACHE_BUSY_PROCESS = "apacheBusyProcess";
    private static final String APACHE_IDLE_PROCESS = "apacheIdleProcess";
    /** channels **/
    private static final String APACHE_ACCESS_REFERENCE = "agentHttpAccess";
    /**
     * Used only as a synchronization key; no statistics channel is defined under this value.
     */
    private static final String APACHE_TRAFFIC_PER_REQUEST_REFFERENSE = "apacheTrafficPerRequestRefference";
    /**
     * Holds the same value as APACHE_ACCESS_REFERENCE, so the access channel and its
     * synchronization option share one key.
     */
    private static final String APACHE_HTTP_ACCESS_REFFERENCE = "agentHttpAccess";
    private static final String TOTAL_TRAFFIC_REFFERENCE = "totalTraffic";
    /**
     * Each error pair gives a channel name and the referenced value the channel reads; the
     * reference half is also reused as a synchronization key.
     */
    private static final String APACHE_ERROR_400 = "apacheError400";
    private static final String APACHE_ERROR_400_REFERENCE = "httpError400";
    private static final String APACHE_ERROR_403 = "apacheError403";
    private static final String APACHE_ERROR_403_REFERENCE = "httpError403";
    private static final String APACHE_ERROR_404 = "apacheError404";
    private static final String APACHE_ERROR_404_REFERENCE = "httpError404";
    private static final String APACHE_ERROR_405 = "apacheError405";
    private static final String APACHE_ERROR_405_REFERENCE = "httpError405";
    private static final String APACHE_ERROR_500 = "apacheError500";
    private static final String APACHE_ERROR_500_REFERENCE = "httpError500";
    private static final String APACHE_ERROR_501 = "apacheError501";
    private static final String APACHE_ERROR_501_REFERENCE = "httpError501";
    private static final String APACHE_ERROR_505 = "apacheError505";
    private static final String APACHE_ERROR_505_REFERENCE = "httpError505";
    /**
     * This reference and the four below it are only used as synchronization keys, and all five get
     * the longer ten-minute second argument.
     */
    private static final String APACHE_SERVER_KBYTES_PER_REQUEST_REFFERENSE = "serverKBytesPerRequest";
    private static final String APACHE_SBUSY_WORKERS_REFFERENSE = "busyWorkers";
    private static final String APACHE_TOTAL_ACCESS_REFFERENSE = "totalAccess";
    private static final String APACHE_IDLE_WORKERS_REFFERENSE = "idleWorkers";
    private static final String APACHE_REQUEST_PER_SECOND_REFFERENSE = "serverRequestsPerSec";

    /**
     * Widgets are registered before the dashboard that lays them out by name, and channels before
     * synchronization options; each step is a plain registration call.
     */
    public static void createResources() {
        createWidgets();
        createDashboards();
        createChannels();
        setSynchronizationOptions();
    }

    /**
     * Adds one widget builder whose build step loads the template, creates the widget for the
     * given user and files it into the shared group.
     */
    private static void createWidget(String name, String description) {
        RepositoryManager rm = RepositoryManager.get();
        rm.add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"),
                name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("apacheMonitoring"),
                description, true) {

            @Override
            public void build(String username) throws ContextException {

                Widget hostInfo = new Widget(getName(), getDescription());
                try {
                    // The template is looked up by the captured name parameter plus ".xml",
                    // resolved relative to this class's package because the anonymous builder
                    // lives in the same package.
                    hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
                } catch (Exception ex) {
                    // Any failure while reading or importing the template, checked or unchecked,
                    // is rethrown as a ContextException, so the widget is not created and no group
                    // membership is added.
                    throw new ContextException(ex);
                }
                WidgetManager wm = WidgetManager.get();
                WidgetContext widgetContext = wm.create(username, hostInfo);
                // Group membership is keyed by the path of the widget context just created, so it
                // must run after wm.create.
                addToGroup(username, widgetContext, APACHE_MONITORING, Lres.get().getString(APACHE_MONITORING));
            }
        });
    }

    /**
     * Each of the eight widgets uses its constant both as the name and as the Lres key for its
     * description.
     */
    private static void createWidgets() {
        createWidget(APACHE_ACCESS, Lres.get().getString(APACHE_ACCESS));
        createWidget(APACHE_TRAFFIC, Lres.get().getString(APACHE_TRAFFIC));
        createWidget(APACHE_ERRORS, Lres.get().getString(APACHE_ERRORS));
        createWidget(APACHE_TRAFFIC_PER_REQUEST, Lres.get().getString(APACHE_TRAFFIC_PER_REQUEST));
        createWidget(APACHE_REQUESTS, Lres.get().getString(APACHE_REQUESTS));
        createWidget(APACHE_BUSY_PROCESS, Lres.get().getString(APACHE_BUSY_PROCESS));
        createWidget(APACHE_IDLE_PROCESS, Lres.get().getString(APACHE_IDLE_PROCESS));
        createWidget(APACHE_INFORMATION, Lres.get().getString(APACHE_INFORMATION));
    }

    /**
     * Registers one dashboard builder named by APACHE; its description is the localized APACHE
     * text and its category is the localized monitoring label.
     */
    private static void createDashboards() {
        RepositoryManager rm = RepositoryManager.get();
        rm.add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), APACHE,
                Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(APACHE_MONITORING),
                Lres.get().getString(APACHE), true) {

            @Override
            public EditableChildContext buildContext(String username) throws ContextException {
                DashboardManager dm = DashboardManager.get();
                Dashboard dashboard = new Dashboard(this.getName(), this.getDescription());
                // Title expression joins the fixed 'Apache - ' prefix with the dashboard's own
                // description; NOI18N keeps it out of translation.
                dashboard.setTitle("'Apache - ' + {.#description}"); //NOI18N
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                dashboard.setColumns(2);
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                // Uses the three-variable expression above, so the dashboard is only valid where
                // all three Apache variables exist.
                dashboard.setValidityExpression(VALIDITY_EXPRESSION);
                // Pairs a device path built from two "*" wildcards with the "synchronized" name as
                // this dashboard's validity listener.
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"),
                        "synchronized")); //NOI18N

                // The dashboard context must exist before elements can be added, since every
                // addElement call below targets it.
                DashboardContext dashboardContext = dm.create(username, dashboard);
                // Each builder takes the localized description first and the widget name second;
                // the name must equal a widget created in createWidgets.
                DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(APACHE_INFORMATION),
                        APACHE_INFORMATION);
                // The first four elements pass 0 and the last four pass 1 in WindowLocation,
                // splitting the eight widgets evenly in line with the two columns set above; every
                // element is 500 by 300.
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_ACCESS), APACHE_ACCESS);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_REQUESTS), APACHE_REQUESTS);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_ERRORS), APACHE_ERRORS);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_TRAFFIC), APACHE_TRAFFIC);
                // From here on the elements use 1 in WindowLocation instead of 0.
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_TRAFFIC_PER_REQUEST),
                        APACHE_TRAFFIC_PER_REQUEST);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_BUSY_PROCESS), APACHE_BUSY_PROCESS);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(APACHE_IDLE_PROCESS), APACHE_IDLE_PROCESS);
                dm.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));

                return dashboardContext;
            }
        });
    }

    /**
     * Defines nine channels, one for access, one for traffic and one per listed HTTP error; each
     * reads the value named by its reference, and the reference is also passed as the second
     * argument.
     */
    private static void createChannels() {
        ChannelProperties storage;

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ACCESS_REFERENCE)));
        // rrd4j COUNTER data sources store the rate of change between readings rather than the raw
        // value; for example, readings of 1000 and then 1600 sixty seconds later store 10 per
        // second.
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ACCESS,
                APACHE_ACCESS_REFERENCE, storage, false); //NOI18N

        // The traffic channel reads totalTraffic, the same key that also receives a
        // synchronization option below.
        storage = new ChannelProperties(new Expression(new Reference(TOTAL_TRAFFIC_REFFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_TRAFFIC,
                TOTAL_TRAFFIC_REFFERENCE, storage, false); //NOI18N

        // The seven error channels follow the same pattern, each keyed by its apacheErrorNNN name
        // and reading the matching httpErrorNNN value.
        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_400_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_400,
                APACHE_ERROR_400_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_403_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_403,
                APACHE_ERROR_403_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_404_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_404,
                APACHE_ERROR_404_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_405_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_405,
                APACHE_ERROR_405_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_500_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_500,
                APACHE_ERROR_500_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_501_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_501,
                APACHE_ERROR_501_REFERENCE, storage, false); //NOI18N

        storage = new ChannelProperties(new Expression(new Reference(APACHE_ERROR_505_REFERENCE)));
        storage.setType(DsType.COUNTER.toString()); //NOI18N
        Server.getStatisticsManager().defineStatisticsChannel(APACHE_ERROR_505,
                APACHE_ERROR_505_REFERENCE, storage, false); //NOI18N
    }

    /**
     * Sixteen keys receive options: the first eleven use a second argument of one minute, and the
     * last five use ten minutes. All share a first argument of one week.
     */
    private static void setSynchronizationOptions() {
        // 7 * 24 * 60 * 60 * 1000l is 604,800,000 ms, one week; 60 * 1000l is 60,000 ms, one
        // minute. The trailing l only widens the final multiplication, and the int product before
        // it, 604,800, does not overflow.
        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_HTTP_ACCESS_REFFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_TRAFFIC_PER_REQUEST_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                TOTAL_TRAFFIC_REFFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        // Unlike its neighbours, this call uses the widget name constant apacheRequests as its key
        // rather than one of the reference constants.
        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_REQUESTS, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_400_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_403_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_404_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_405_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_500_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_501_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_ERROR_505_REFERENCE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 60 * 1000l), false); //NOI18N

        // 10 * 60 * 1000l is 600,000 ms, ten minutes, applied to this key and the four that
        // follow.
        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_SERVER_KBYTES_PER_REQUEST_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 10 * 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_REQUEST_PER_SECOND_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 10 * 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_SBUSY_WORKERS_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 10 * 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_TOTAL_ACCESS_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 10 * 60 * 1000l), false); //NOI18N

        Server.getDeviceManager().defineSynchronizationOptions(
                APACHE_IDLE_WORKERS_REFFERENSE, new SettingSynchronizationOptions(7 * 24 * 60 * 60 * 1000l, 10 * 60 * 1000l), false); //NOI18N
    }

    /**
     * Puts a widget into the named group under the user's widget groups and creates that group on
     * first use, so the first widget built creates it and later ones reuse it.
     */
    private static void addToGroup(
            String username,
            WidgetContext context,
            String groupName,
            String groupDescription) throws ContextException {
        GroupManager gm = GroupManager.get();
        WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        GroupsContext widgetGroupsContext = gm.getGroupsContext(widgetsContext);
        // A null result means the group does not exist yet for this user's widgets context.
        DefaultGroupContext defaultGroupContext = gm.getGroupContext(widgetGroupsContext, groupName);

        if (defaultGroupContext == null) {
            // The group is created with the given name and localized description plus a true flag,
            // and the returned context replaces the null so the member add below always has a
            // target.
            Group group = new Group(groupName, groupDescription, true);
            defaultGroupContext = gm.create(widgetGroupsContext, group);
        }

        // Membership is stored as the widget context's path.
        gm.addMember(defaultGroupContext, context.getPath());
    }
}
