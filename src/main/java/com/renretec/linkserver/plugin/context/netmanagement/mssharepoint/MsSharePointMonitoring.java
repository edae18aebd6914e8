/*
 * Registers, with the repository manager, the resource builders that give each user a set of
 * SharePoint metric widgets and one two-column dashboard showing them, and sets how device
 * settings for the SharePoint variable groups synchronize. createResources is the only public
 * method: it adds twenty widget builders, then one dashboard builder, then sets synchronization
 * options, then calls createChannels. Each widget builder loads its template from a packaged XML
 * file named after the widget, creates the widget for the given user and files it into a per-user
 * group, creating that group on first use. The dashboard builder places each of those twenty
 * widgets by name, and each placed element gets a validity expression that tests the current
 * context for one device variable. Widget names double as localization keys, so one string ties
 * together the widget, its template file, its localized text and its dashboard element.
 */
package com.renretec.linkserver.plugin.context.netmanagement.mssharepoint;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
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
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Dimension;

/**
 * Class describing objects for monitoring Microsoft SharePoint.
 */
public class MsSharePointMonitoring
{
    /**
     * Name of the dashboard resource, and also the localization key for the text passed next to it
     * in the dashboard builder's constructor.
     */
    private static final String MS_SHARE_POINT_SERVER = "msSharePointServer";
    /**
     * Localization key passed to every builder's constructor, and the name of the per-user widget
     * group that addToGroup fills with all twenty widgets.
     */
    private static final String MS_SHARE_POINT_SERVER_MONITORING = "msSharePointServerMonitoring";

    /**
     * The dashboard-level expression calls hasVariable on the current context {.:} for the
     * sandboxed code process pool variable. The variable name is written out literally rather than
     * built from MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL, so renaming that constant's
     * value leaves this string unchanged.
     */
    private static final String MS_SHARE_POINT_SERVER_VALIDITY_EXPRESSION = "hasVariable({.:}, \"sharePointServerSandboxedCodeProcessPool\")";

    /**
     * Each widget name from here through the PowerPoint viewing widget has three roles: it is the
     * widget's resource name, the base name of its template file (name + ".xml"), and the
     * localization key for its description and for the text of its dashboard element.
     */
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_COUNT = "sharePointServerFoundationHeapCount";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_SIZE = "sharePointServerFoundationHeapSize";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_OBJECT_CACHE_COUNT = "sharePointServerFoundationObjectCacheCount";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_SIZE_OF_CACHE_OBJECT = "sharePointServerFoundationSizeOfCacheObject";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_RECORD_COUNT = "sharePointServerFoundationTemplateCacheRecordCount";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_EXECUTING_SQL_QUERIES = "sharePointServerFoundationExecutingSqlQueries";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_CURRENT_PAGE = "sharePointServerFoundationCurrentPageRequests";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_PAGE_REQUEST_RATE = "sharePointServerFoundationPageRequestsRate";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_USAGE = "sharePointServerFoundationTemplateCacheUsage";
    private static final String MS_SHARE_POINT_SERVER_FOUNDATION_ACTIVE_THREADS = "sharePointServerFoundationActiveThreads";

    private static final String MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_PROCESSES = "sharePointServerCodeProcessPoolProcesses";
    private static final String MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS = "sharePointServerCodeProcessPoolRequests";
    private static final String MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS_RATE = "sharePointServerCodeProcessPoolRequestsRate";

    private static final String MS_SHARE_POINT_SERVER_CACHE_INSTANCES_HIT_RATIO = "sharePointServerCacheInstancesHitRatio";
    private static final String MS_SHARE_POINT_SERVER_CACHE_INSTANCES_USAGE = "sharePointServerCacheInstancesUsage";

    private static final String MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SESSIONS = "sharePointServerExcelCalculationSessions";

    /**
     * The string value ends in "Queues" while the constant name says queries; every lookup uses
     * the value, so the template file, the localization entry and the dashboard element all have
     * to match the value.
     */
    private static final String MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_QUERIES = "sharePointServerOssSearchArchivalQueues";
    private static final String MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_DOCUMENTS = "sharePointServerOssSearchArchivalDocuments";
    private static final String MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_INSERT_SESSIONS = "sharePointServerOssSearchArchivalInsertSessions";

    private static final String MS_SHARE_POINT_SERVER_WEB_APP_ACTIVE_VIEWING = "sharePointServerPowerPointWebAppActiveViewing";

    /**
     * Device variable names: setSynchronizationOptions registers options under each of these
     * seven, and all except the Office web apps storage name are also tested by at least one
     * dashboard element's validity expression.
     */
    public static final String MS_SHARE_POINT_SERVER_FOUNDATION = "sharePointServerFoundation";
    public static final String MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL = "sharePointServerSandboxedCodeProcessPool";
    public static final String MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SERVICES = "sharePointServerExcelCalculationServices";
    public static final String MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_PLUGIN = "sharePointServerOssSearchArchivalPlugin";
    public static final String MS_SHARE_POINT_SERVER_CACHE_INSTANCES = "sharePointServerCacheInstances";
    public static final String MS_SHARE_POINT_SERVER_OFFICE_WEB_APPS_STORAGE = "sharePointServerOfficeWebAppsStorage";
    public static final String MS_SHARE_POINT_SERVER_POVER_POINT_WEB_APP_VIEWING = "sharePointServerPowerPointWebAppViewing";

    /**
     * The builders are added in a fixed order: widgets first, then the dashboard whose elements
     * refer to those widgets by name. Synchronization options and channels follow. No value passes
     * between the steps, only the shared name constants.
     */
    public static void createResources()
    {
        createWidgets();
        createDashboards();
        setSynchronizationOptions();
        createChannels();
    }

    /**
     * Twenty calls, one per metric widget. Adding a metric takes a constant, a call here, a
     * matching XML template beside this class and a localization entry. It also needs an element
     * in createDashboards if it is to appear on the dashboard.
     */
    private static void createWidgets()
    {
        createWidget(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_PROCESSES, Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_PROCESSES));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_COUNT, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_COUNT));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_SIZE, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_SIZE));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_OBJECT_CACHE_COUNT, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_OBJECT_CACHE_COUNT));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_SIZE_OF_CACHE_OBJECT, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_SIZE_OF_CACHE_OBJECT));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_RECORD_COUNT, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_RECORD_COUNT));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_EXECUTING_SQL_QUERIES, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_EXECUTING_SQL_QUERIES));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_CURRENT_PAGE, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_CURRENT_PAGE));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_PAGE_REQUEST_RATE, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_PAGE_REQUEST_RATE));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_USAGE, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_USAGE));
        createWidget(MS_SHARE_POINT_SERVER_FOUNDATION_ACTIVE_THREADS, Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_ACTIVE_THREADS));
        createWidget(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS, Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS));
        createWidget(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS_RATE, Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS_RATE));
        createWidget(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_HIT_RATIO, Lres.get().getString(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_HIT_RATIO));
        createWidget(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_USAGE, Lres.get().getString(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_USAGE));
        createWidget(MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SESSIONS, Lres.get().getString(MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SESSIONS));
        createWidget(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_QUERIES, Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_QUERIES));
        createWidget(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_DOCUMENTS, Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_DOCUMENTS));
        createWidget(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_INSERT_SESSIONS, Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_INSERT_SESSIONS));
        createWidget(MS_SHARE_POINT_SERVER_WEB_APP_ACTIVE_VIEWING, Lres.get().getString(MS_SHARE_POINT_SERVER_WEB_APP_ACTIVE_VIEWING));
    }

    /**
     * Wraps one widget in an anonymous DefaultResourceBuilder and adds it to the repository. The
     * anonymous class captures name, so its build method can later find the template file for the
     * same widget.
     */
    private static void createWidget(final String name, final String description)
    {
        // The widgets context path is given here with "%", while build receives a concrete
        // username. The localized monitoring text and the widget's own description are passed in
        // through the constructor.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"),
                Lres.get().getString(MS_SHARE_POINT_SERVER_MONITORING), description, true)
        {
            @Override
            public void build(String username) throws ContextException
            {
                // The widget takes its name and description from the builder, that is, the values
                // given to createWidget.
                Widget hostInfo = new Widget(getName(), getDescription());
                try
                {
                    // getClass() here is the anonymous subclass, which sits in this class's
                    // package, so the relative name resolves beside MsSharePointMonitoring on the
                    // classpath. For example, "sharePointServerFoundationHeapCount" loads
                    // "sharePointServerFoundationHeapCount.xml".
                    hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
                }
                catch (Exception ex)
                {
                    // Any exception from reading or importing the template becomes a
                    // ContextException, so build stops before the widget is created or added to
                    // any group.
                    throw new ContextException(ex);
                }

                // The widget is created for the given user. Its context is kept because addToGroup
                // records the context's path as the group member.
                WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);

                // Every widget joins the same group, named by the monitoring key, with its
                // localized text as the group description.
                addToGroup(username, widgetContext, MS_SHARE_POINT_SERVER_MONITORING, Lres.get().getString(MS_SHARE_POINT_SERVER_MONITORING));
            }
        });
    }

    /**
     * Adds one dashboard builder. Its buildContext creates the dashboard for a user, adds twenty
     * widget elements to it and returns its context.
     */
    private static void createDashboards()
    {
        RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_SHARE_POINT_SERVER, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"),
                Lres.get().getString(MS_SHARE_POINT_SERVER_MONITORING), Lres.get().getString(MS_SHARE_POINT_SERVER), true)
        {
            @Override
            public EditableChildContext buildContext(String username) throws ContextException
            {
                DashboardManager dashboardManager = DashboardManager.get();
                Dashboard dashboard = new Dashboard(getName(), getDescription());
                // The title is an expression, not literal text: a fixed prefix joined with the
                // description field of the context, referenced as {.#description}.
                dashboard.setTitle("'Microsoft SharePoint Server - ' + {.#description}");
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                // Two columns. The WindowLocation values below use 0 for the first ten elements
                // and 1 for the other ten.
                dashboard.setColumns(2);
                // Relative type. Every expression in this builder refers to the current context as
                // {.:} rather than to a fixed device path.
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                dashboard.setValidityExpression(MS_SHARE_POINT_SERVER_VALIDITY_EXPRESSION);
                // Attaches a validity listener for the "synchronized" event on device contexts
                // matching the wildcard path. The variables the validity expressions test are the
                // same names whose synchronization setSynchronizationOptions configures.
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

                // The dashboard is created first because every addElement call below needs its
                // context.
                DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

                // Each element pairs localized text with a widget name, and that name must match
                // one registered in createWidgets. Here the active-viewing widget tests the
                // PowerPoint web app viewing variable rather than a variable named after the
                // widget itself.
                DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_WEB_APP_ACTIVE_VIEWING), MS_SHARE_POINT_SERVER_WEB_APP_ACTIVE_VIEWING);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_POVER_POINT_WEB_APP_VIEWING + "\")");
                // Every element uses the same 700 by 400 size. They are added in the order
                // written, ten with location 0 followed by ten with location 1.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SESSIONS), MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SESSIONS);
                // The Excel sessions widget tests the calculation services variable, not a
                // variable of its own name.
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SERVICES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                // The Foundation widgets placed with location 0 (executing SQL queries, current
                // page requests, heap count, heap size, page request rate) all test the Foundation
                // variable.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_EXECUTING_SQL_QUERIES), MS_SHARE_POINT_SERVER_FOUNDATION_EXECUTING_SQL_QUERIES);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_CURRENT_PAGE), MS_SHARE_POINT_SERVER_FOUNDATION_CURRENT_PAGE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_COUNT), MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_COUNT);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_SIZE), MS_SHARE_POINT_SERVER_FOUNDATION_HEAP_SIZE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_PAGE_REQUEST_RATE), MS_SHARE_POINT_SERVER_FOUNDATION_PAGE_REQUEST_RATE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                // All three search archival widgets (queues, documents, insert sessions) test the
                // archival plugin variable.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_QUERIES), MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_QUERIES);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_PLUGIN + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_DOCUMENTS), MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_DOCUMENTS);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_PLUGIN + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_INSERT_SESSIONS), MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_INSERT_SESSIONS);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_PLUGIN + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 400))));

                // From here on the elements use location 1. The three sandboxed pool widgets test
                // the same variable as the dashboard-level expression.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS), MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS_RATE), MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_REQUESTS_RATE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_PROCESSES), MS_SHARE_POINT_SERVER_CODE_PROCESS_POOL_PROCESSES);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                // Both cache instance widgets, hit ratio and usage, test the cache instances
                // variable.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_HIT_RATIO), MS_SHARE_POINT_SERVER_CACHE_INSTANCES_HIT_RATIO);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_CACHE_INSTANCES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_CACHE_INSTANCES_USAGE), MS_SHARE_POINT_SERVER_CACHE_INSTANCES_USAGE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_CACHE_INSTANCES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                // The remaining Foundation widgets (object cache count, cache object size,
                // template cache record count and usage, active threads) test the Foundation
                // variable, as do those placed with location 0.
                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_OBJECT_CACHE_COUNT), MS_SHARE_POINT_SERVER_FOUNDATION_OBJECT_CACHE_COUNT);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_SIZE_OF_CACHE_OBJECT), MS_SHARE_POINT_SERVER_FOUNDATION_SIZE_OF_CACHE_OBJECT);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_RECORD_COUNT), MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_RECORD_COUNT);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_USAGE), MS_SHARE_POINT_SERVER_FOUNDATION_TEMPLATE_CACHE_USAGE);
                builder.setValidityExpression("hasVariable({.:}, \"" + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                builder = new WidgetElementBuilder(Lres.get().getString(MS_SHARE_POINT_SERVER_FOUNDATION_ACTIVE_THREADS), MS_SHARE_POINT_SERVER_FOUNDATION_ACTIVE_THREADS);
                builder.setValidityExpression("hasVariable({.:}, \""  + MS_SHARE_POINT_SERVER_FOUNDATION + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 400))));

                // The returned context holds all twenty elements: each widget from createWidgets
                // appears exactly once.
                return dashboardContext;
            }
        });
    }

    private static void createChannels()
    {

    }

    /**
     * Registers options for each of the seven variable names. Every call passes the same pair of
     * values and the same false flag, so changing the schedule for one group means changing only
     * its line.
     */
    private static void setSynchronizationOptions()
    {
        // Options are keyed by variable name: the same strings that the dashboard's hasVariable
        // expressions test for.
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_SANDBOXED_CODE_PROCESS_POOL, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_FOUNDATION, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_EXEL_CALCULATION_SERVICES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_OSS_SEARCH_ARCHIVAL_PLUGIN, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_CACHE_INSTANCES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        // Office web apps storage gets synchronization options, but no dashboard element's
        // validity expression tests for it.
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_OFFICE_WEB_APPS_STORAGE, new SettingSynchronizationOptions(604800000L, 1800000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(MS_SHARE_POINT_SERVER_POVER_POINT_WEB_APP_VIEWING, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    }

    /**
     * Finds the named group among the user's widget groups and creates it if it is not there, then
     * adds the widget as a member. The first widget built for a user creates the group and later
     * widgets reuse it, since the lookup is by name.
     */
    private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
    {
        GroupManager groupManager = GroupManager.get();
        // Groups are looked up under the given user's widgets context, so each user has a separate
        // group with the same name.
        WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
        // A null lookup result means no group of that name exists yet for this user.
        if (defaultGroupContext == null)
        {
            Group group = new Group(groupName, groupDescription, true);
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }
        // The member recorded is the widget context's path, taken from the context that
        // WidgetManager returned in build.
        groupManager.addMember(defaultGroupContext, context.getPath());
    }
}
