/*
 * Registers the MS SQL Server monitoring resources: widget templates loaded from XML files next to
 * this class, one dashboard that lays out those widgets and three data tables, statistics channels
 * that store counter values, and synchronization options for the query-backed settings.
 * createResources is the entry point and runs four steps in a fixed order: widgets, dashboards,
 * channels, then synchronization options. Widgets and the dashboard are not built right away;
 * builders are added to RepositoryManager, and each builder's build method takes a username and
 * creates the resource for that user. Dashboard elements find widgets by the same name strings
 * that are passed to createWidget, so those names must stay in step.
 */
package com.renretec.linkserver.plugin.context.netmanagement.mssql;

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
import com.renretec.linkserver.plugin.context.dashboards.DataTableElementBuilder;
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
import java.util.HashMap;
import java.util.Map;

import org.rrd4j.DsType;

public class MsSqlMonitoring
{

    /**
     * JDBC URL prefix that marks a database device as SQL Server; it is embedded in
     * VALIDITY_EXPRESSION.
     */
    public static final String MS_SQL_PREFIX = "jdbc:sqlserver";
    public static final String VALIDITY_EXPRESSION = "{.:#type}==\"device.database\" && startsWith({connectionProperties$url},\"" + MS_SQL_PREFIX + "\")";

    /**
     * MS_SQL is the dashboard name and the Lres key for its description; MS_SQL_MONITORING is both
     * the Lres key for the resource label and the name of the widget group that every widget
     * joins.
     */
    private static final String MS_SQL = "msSql";
    private static final String MS_SQL_MONITORING = "msSqlMonitoring";

    /**
     * Each widget name does three jobs: it is an Lres key for the description, the base of the
     * classpath template file (name + ".xml"), and the widget name that the dashboard element
     * builders refer to.
     */
    private static final String MS_SQL_ACCESS_METHOD_STATISTICS = "msSqlAccessMethodStatistics";
    private static final String MS_SQL_BUFFER_HIT_RATIO = "msSqlBufferHitRatio";
    private static final String MS_SQL_CONNECTION_STATISTICS = "msSqlConnectionStatistics";
    private static final String MS_SQL_DATABASE_FILES = "msSqlDatabaseFiles";
    private static final String MS_SQL_DATABASE_FILES_READ = "msSqlDatabaseFilesRead";
    private static final String MS_SQL_DATABASE_FILES_WRITE = "msSqlDatabaseFilesWrite";
    private static final String MS_SQL_DATABASES = "msSqlDatabases";
    private static final String MS_SQL_LOCKS_STATISTICS = "msSqlLocksStatistics";
    private static final String MS_SQL_MEMORY = "msSqlMemory";
    private static final String MS_SQL_OPERATION_STATISTICS = "msSqlOperationStatistics";
    private static final String MS_SQL_PAGES = "msSqlPages";
    private static final String MS_SQL_STATISTICS = "msSqlStatistics";
    private static final String MS_SQL_SYSTEM_MEMORY = "msSqlSystemMemory";
    private static final String MS_SQL_USER_CONNECTIONS = "msSqlUserConnections";

    /**
     * Names of the statistics channels that read counters by position from the msSqlStatistics
     * setting; getNamesStatisticsChannelsMap gives each one its index.
     */
    private static final String MS_SQL_BATCH_REQUESTS = "msSqlstatisticsBatchRequests";
    private static final String MS_SQL_CONNECTION_RESET = "msSqlstatisticsConnectionReset";
    private static final String MS_SQL_FREE_SPACE_SCANS = "msSqlstatisticsFreeSpaceScans";
    private static final String MS_SQL_FULL_SCANS = "msSqlstatisticsFullScans";
    private static final String MS_SQL_LATCH_WAITS = "msSqlstatisticsLatchWaits";
    private static final String MS_SQL_LAZY_WRITES = "msSqlstatisticsLazyWrites";
    private static final String MS_SQL_LOCK_REQUESTS = "msSqlstatisticsLockRequests";
    private static final String MS_SQL_LOCK_TIMEOUTS = "msSqlstatisticsLockTimeouts";
    private static final String MS_SQL_LOCK_WAITS = "msSqlstatisticsLockWaits";
    private static final String MS_SQL_LOGINS = "msSqlstatisticsLogins";
    private static final String MS_SQL_LOGOUTS = "msSqlstatisticsLogouts";
    private static final String MS_SQL_DEAD_LOCKS = "msSqlstatisticsDeadlocks";
    private static final String MS_SQL_PAGE_LOOKUPS = "msSqlstatisticsPageLookups";
    private static final String MS_SQL_PAGE_READS = "msSqlstatisticsPageReads";
    private static final String MS_SQL_PAGE_WRITES = "msSqlstatisticsPageWrites";
    private static final String MS_SQL_PROBE_SCANS = "msSqlstatisticsProbeScans";
    private static final String MS_SQL_RANGE_SCANS = "msSqlstatisticsRangeScans";
    private static final String MS_SQL_COMPILATIONS = "msSqlstatisticsSqlCompilations";
    private static final String MS_SQL_RE_COMPILATION = "msSqlstatisticsSqlReCompilation";
    private static final String MS_SQL_TRANSACTIONS = "msSqlstatisticsTransactions";

    /**
     * Each channel name is paired with the field name that its channel expression references in
     * the msSqlOperationStatistics setting.
     */
    private static final String MS_SQL_UPDATES = "msSqlOperationStatisticsUpdates";
    private static final String MS_SQL_UPDATES_REFERENCE = "updates";
    private static final String MS_SQL_DELETES = "msSqlOperationStatisticsDeletes";
    private static final String MS_SQL_DELETES_REFERENCE = "deletes";
    private static final String MS_SQL_INSERTS = "msSqlOperationStatisticsInserts";
    private static final String MS_SQL_INSERTS_REFERENCE = "inserts";
    private static final String MS_SQL_PAGELOCKS = "msSqlOperationStatisticsuPagelocks";
    private static final String MS_SQL_PAGELOCKS_REFERENCE = "pagelocks";
    private static final String MS_SQL_ROWLOCKS = "msSqlOperationStatisticsuRowlocks";
    private static final String MS_SQL_ROWLOCKS_REFERENCE = "rowlocks";

    /**
     * Public setting names that setSynchronizationOptions configures; several share their string
     * value with private constants above, such as "msSqlMemory" and "msSqlStatistics".
     */
    public static final String MS_SQL_QUERY_OPERATION_STATISTICS = "msSqlOperationStatistics";
    public static final String MS_SQL_QUERY_FILE_READ = "msSqlFileRead";
    public static final String MS_SQL_QUERY_FILE_WRITE = "msSqlFileWrite";
    public static final String MS_SQL_QUERY_MEMORY = "msSqlMemory";
    public static final String MS_SQL_QUERY_CONNECTION_COUNT = "msSqlUserConnectionsCount";
    public static final String MS_SQL_QUERY_USER_CONNECTIONS = "msSqlUserConnections";
    public static final String MS_SQL_QUERY_SYSTEM_MEMORY = "msSqlSystemMemory";
    public static final String MS_SQL_QUERY_DATABASE_FILES = "msSqlDatabaseFiles";
    public static final String MS_SQL_QUERY_DATABASES = "msSqlDatabases";
    public static final String MS_SQL_QUERY_BUFFER_HIT_RATIO = "msSqlBufferHitRatio";
    public static final String MS_SQL_QUERY_SQL_STATISTICS = "msSqlStatistics";

    /**
     * Dashboard elements name widgets that createWidgets registers first, and
     * setSynchronizationOptions runs after createChannels, which also defines options for
     * msSqlStatistics.
     */
    public static void createResources()
    {
        createWidgets();
        createDashboards();
        createChannels();
        setSynchronizationOptions();
    }

    /**
     * Registers a deferred builder for one widget; name selects both the widget name and its
     * template resource.
     */
    private static void createWidget(final String name, String description)
    {
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name,
                Cres.get().getString("widget"), Cres.get().getString("rcNM"),
                Lres.get().getString(MS_SQL_MONITORING), description, true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // The widget takes the name and description that were handed to the builder
                // constructor above.
                Widget hostInfo = new Widget(getName(), getDescription());
                try
                {
                    // getClass() here is the anonymous subclass, which lives in this package, so
                    // name + ".xml" is resolved next to MsSqlMonitoring on the classpath; any
                    // exception from the import is wrapped in ContextException and aborts the
                    // build.
                    hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
                } catch (Exception ex)
                {
                    throw new ContextException(ex);
                }
                // The widget has to be created before it can join the group, because addToGroup
                // records the created context's path as the member.
                WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
                addToGroup(username, widgetContext, MS_SQL_MONITORING, Lres.get().getString(MS_SQL_MONITORING));

            }
        });
    }

    /**
     * Registers eleven widgets, and the dashboard below places each of them, six in one column and
     * five in the other.
     */
    private static void createWidgets()
    {
        createWidget(MS_SQL_USER_CONNECTIONS, Lres.get().getString(MS_SQL_USER_CONNECTIONS));
        createWidget(MS_SQL_ACCESS_METHOD_STATISTICS, Lres.get().getString(MS_SQL_ACCESS_METHOD_STATISTICS));
        createWidget(MS_SQL_BUFFER_HIT_RATIO, Lres.get().getString(MS_SQL_BUFFER_HIT_RATIO));
        createWidget(MS_SQL_CONNECTION_STATISTICS, Lres.get().getString(MS_SQL_CONNECTION_STATISTICS));
        createWidget(MS_SQL_DATABASE_FILES_READ, Lres.get().getString(MS_SQL_DATABASE_FILES_READ));
        createWidget(MS_SQL_DATABASE_FILES_WRITE, Lres.get().getString(MS_SQL_DATABASE_FILES_WRITE));
        createWidget(MS_SQL_LOCKS_STATISTICS, Lres.get().getString(MS_SQL_LOCKS_STATISTICS));
        createWidget(MS_SQL_MEMORY, Lres.get().getString(MS_SQL_MEMORY));
        createWidget(MS_SQL_OPERATION_STATISTICS, Lres.get().getString(MS_SQL_OPERATION_STATISTICS));
        createWidget(MS_SQL_PAGES, Lres.get().getString(MS_SQL_PAGES));
        createWidget(MS_SQL_STATISTICS, Lres.get().getString(MS_SQL_STATISTICS));
    }

    /**
     * Registers a deferred builder for the single MS SQL dashboard; buildContext creates it for
     * the given user and fills it with elements.
     */
    private static void createDashboards()
    {
        RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_SQL,
                Cres.get().getString("dashboard"), Cres.get().getString("rcNM"),
                Lres.get().getString(MS_SQL_MONITORING), Lres.get().getString(MS_SQL), true)
        {
            @Override
            public EditableChildContext buildContext(String username) throws ContextException
            {
                DashboardManager dashboardManager = DashboardManager.get();
                Dashboard dashboard = new Dashboard(getName(), getDescription());
                // The title is an expression that joins a fixed prefix with the current context's
                // description.
                dashboard.setTitle("'Microsoft SQL Server - ' + {.#description}");
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                // Every element below is placed with a first WindowLocation argument of 0 or 1,
                // matching these two columns.
                dashboard.setColumns(2);
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                dashboard.setValidityExpression(VALIDITY_EXPRESSION);
                // Ties the dashboard's validity to "synchronized" on device paths built from two
                // wildcards, alongside the expression set just above.
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

                // The dashboard is created with the validity settings made above; every element is
                // then added to the returned context.
                DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

                dashboard.setValidityExpression("{.:#type}==device.database");

                // The first widget in column 0 is 700x600, twice the height of the 700x300
                // elements that follow.
                DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_MEMORY), MS_SQL_MEMORY);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 600))));

                // Data table bound to the current context's msSqlSystemMemory variable; its
                // validity expression makes it valid only on contexts that have that variable.
                builder = new DataTableElementBuilder("{.:" + MS_SQL_SYSTEM_MEMORY + "}", Lres.get().getString(MS_SQL_SYSTEM_MEMORY), MS_SQL_SYSTEM_MEMORY);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SQL_SYSTEM_MEMORY + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_PAGES), MS_SQL_PAGES);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_BUFFER_HIT_RATIO), MS_SQL_BUFFER_HIT_RATIO);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_STATISTICS), MS_SQL_STATISTICS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_OPERATION_STATISTICS), MS_SQL_OPERATION_STATISTICS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_LOCKS_STATISTICS), MS_SQL_LOCKS_STATISTICS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

                // Column 1 also starts with a 700x600 widget, then continues with 700x300
                // elements.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_USER_CONNECTIONS), MS_SQL_USER_CONNECTIONS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 600))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_CONNECTION_STATISTICS), MS_SQL_CONNECTION_STATISTICS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_ACCESS_METHOD_STATISTICS), MS_SQL_ACCESS_METHOD_STATISTICS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_DATABASE_FILES_READ), MS_SQL_DATABASE_FILES_READ);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SQL_DATABASE_FILES_WRITE), MS_SQL_DATABASE_FILES_WRITE);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                // Same pattern as the system memory table: the table binds to the msSqlDatabases
                // variable and is valid only where that variable exists.
                builder = new DataTableElementBuilder("{.:" + MS_SQL_DATABASES + "}", Lres.get().getString(MS_SQL_DATABASES), MS_SQL_DATABASES);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SQL_DATABASES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                // The last element lists database files and carries the same hasVariable guard for
                // msSqlDatabaseFiles.
                builder = new DataTableElementBuilder("{.:" + MS_SQL_DATABASE_FILES + "}", Lres.get().getString(MS_SQL_DATABASE_FILES), MS_SQL_DATABASE_FILES);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SQL_DATABASE_FILES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

                // The caller receives the context that holds the dashboard and its elements.
                return dashboardContext;
            }
        });
    }

    /**
     * Defines one counter channel on the msSqlStatistics setting; createChannels calls it once for
     * each of the twenty map entries.
     */
    private static void createChannel(String channelName, String reference)
    {
        // reference is an indexed expression such as "value[5]", which selects one position of the
        // statistics value.
        ChannelProperties storage = new ChannelProperties(new Expression(new Reference(reference)));
        // An RRD4J COUNTER data source stores the per-second rate between successive readings
        // rather than the raw running total.
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(channelName, MS_SQL_STATISTICS, storage, false);
        // The same one-minute (60000 ms) option for msSqlStatistics is defined again on every
        // call, so twenty times with the same value.
        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_STATISTICS,
                new SettingSynchronizationOptions(60000L), false);
    }

    /**
     * Maps each value index to its channel name; the indexes 0 through 19 are contiguous and each
     * name appears once.
     */
    private static Map<Integer, String> getNamesStatisticsChannelsMap()
    {
        // HashMap does not guarantee iteration order, so createChannels may define these channels
        // in any order; each definition stands alone.
        Map<Integer, String> map = new HashMap<>();

        map.put(0, MS_SQL_BATCH_REQUESTS);
        map.put(1, MS_SQL_CONNECTION_RESET);
        map.put(2, MS_SQL_FREE_SPACE_SCANS);
        map.put(3, MS_SQL_FULL_SCANS);
        map.put(4, MS_SQL_LATCH_WAITS);
        map.put(5, MS_SQL_LAZY_WRITES);
        map.put(6, MS_SQL_LOCK_REQUESTS);
        map.put(7, MS_SQL_LOCK_TIMEOUTS);
        map.put(8, MS_SQL_LOCK_WAITS);
        map.put(9, MS_SQL_LOGINS);
        map.put(10, MS_SQL_LOGOUTS);
        map.put(11, MS_SQL_DEAD_LOCKS);
        map.put(12, MS_SQL_PAGE_LOOKUPS);
        map.put(13, MS_SQL_PAGE_READS);
        map.put(14, MS_SQL_PAGE_WRITES);
        map.put(15, MS_SQL_PROBE_SCANS);
        map.put(16, MS_SQL_RANGE_SCANS);
        map.put(17, MS_SQL_COMPILATIONS);
        map.put(18, MS_SQL_RE_COMPILATION);
        map.put(19, MS_SQL_TRANSACTIONS);

        return map;
    }

    /**
     * Defines five counter channels on msSqlOperationStatistics that reference named fields, then
     * twenty indexed counter channels on msSqlStatistics.
     */
    private static void createChannels()
    {
        // Each storage object is configured separately and handed to one channel definition before
        // the variable is assigned a new instance.
        ChannelProperties storage = new ChannelProperties(new Expression(new Reference(MS_SQL_UPDATES_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(MS_SQL_UPDATES, MS_SQL_OPERATION_STATISTICS, storage, false);

        storage = new ChannelProperties(new Expression(new Reference(MS_SQL_DELETES_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(MS_SQL_DELETES, MS_SQL_OPERATION_STATISTICS, storage, false);

        storage = new ChannelProperties(new Expression(new Reference(MS_SQL_INSERTS_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(MS_SQL_INSERTS, MS_SQL_OPERATION_STATISTICS, storage, false);

        storage = new ChannelProperties(new Expression(new Reference(MS_SQL_PAGELOCKS_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(MS_SQL_PAGELOCKS, MS_SQL_OPERATION_STATISTICS, storage, false);

        storage = new ChannelProperties(new Expression(new Reference(MS_SQL_ROWLOCKS_REFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(MS_SQL_ROWLOCKS, MS_SQL_OPERATION_STATISTICS, storage, false);

        Map<Integer, String> map = getNamesStatisticsChannelsMap();
        // For every index in the map, builds an indexed reference and defines one channel.
        for (Integer key : map.keySet())
        {
            String channelName = map.get(key);
            // For example, key 13 yields "value[13]", which feeds the msSqlstatisticsPageReads
            // channel.
            String reference = "value[" + key + "]";

            createChannel(channelName, reference);
        }
    }

    /**
     * Applies the same pair of values to eleven settings: 604800000 ms is 7 days (7 × 24 × 3600 ×
     * 1000) and 60000 ms is one minute.
     */
    private static void setSynchronizationOptions()
    {
        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_OPERATION_STATISTICS,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_FILE_READ,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_FILE_WRITE,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_MEMORY,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_CONNECTION_COUNT,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_USER_CONNECTIONS,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_SYSTEM_MEMORY,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_DATABASE_FILES,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_DATABASES,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_BUFFER_HIT_RATIO,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

        // msSqlStatistics also received one-argument options in createChannel; this call runs
        // after those because createResources calls createChannels first.
        Server.getDeviceManager().defineSynchronizationOptions(MS_SQL_QUERY_SQL_STATISTICS,
                new SettingSynchronizationOptions(604800000L, 60000L), false);

    }

    /**
     * Finds the named group among the user's widget groups, creates it when absent, and adds the
     * widget's path to it.
     */
    private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
    {
        GroupManager groupManager = GroupManager.get();
        // The group lookup is per user: each user's widgets context has its own groups context.
        WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
        // The first widget built for a user creates the group; later widgets find it and only add
        // themselves as members.
        if (defaultGroupContext == null)
        {
            // The group takes the given description and a true flag; groupName is the
            // MS_SQL_MONITORING string passed in from createWidget.
            Group group = new Group(groupName, groupDescription, true);
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }
        groupManager.addMember(defaultGroupContext, context.getPath());
    }

}
