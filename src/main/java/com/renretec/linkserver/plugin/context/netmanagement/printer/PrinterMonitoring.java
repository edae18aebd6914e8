/*
 * Registers printer monitoring resources with the server: eight widgets loaded from XML templates,
 * one two-column dashboard that places those widgets, a counter statistics channel for the marker
 * life count, and synchronization intervals for seven device tables. Widgets and the dashboard are
 * registered as builders with the RepositoryManager; their build methods run per user and create
 * the contexts. Dashboard elements refer to the widgets by the same names used to create them, so
 * a renamed widget constant must stay in step across both. The widget, dashboard and group names
 * are also the keys used to fetch localized text from Lres.
 */
package com.renretec.linkserver.plugin.context.netmanagement.printer;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.ResourceAccessor;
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

public class PrinterMonitoring
{

    private static final String PRINTER = "printer";
    private static final String PRINTER_MONITORING = "printerMonitoring";
    /**
     * Validity expression shared by the dashboard and the overview element; it holds only when the
     * device context has a prtGeneralTable variable, so the dashboard applies only to devices that
     * expose that table.
     */
    private static final String PRINTER_VALIDITY_EXPRESSION = "hasVariable({.:}, \"prtGeneralTable\")";

    /**
     * Widget names; each also names the XML template loaded beside this class and the Lres key for
     * its description.
     */
    private static final String PRINTER_OVERVIEW = "printerOverview";
    private static final String PRINTER_MARKER_SUPPLIES = "printerMarkerSupplies";
    private static final String PRINTER_OUTPUT = "printerOutput";
    private static final String PRINTER_PAGES = "printerPages";
    private static final String PRINTER_INPUT = "printerInput";
    private static final String PRINTER_COVER_STATUS = "printerCoverStatus";
    private static final String PRINTER_ALERTS = "printerAlerts";
    private static final String PRINTER_DISPLAY = "printerDisplay";

    /**
     * Names of device variables (tables); they appear in per-element validity expressions, the
     * statistics channel and the synchronization options.
     */
    private static final String PRINTER_PRT_MARKER = "prtMarkerTable";
    private static final String PRINTER_PRT_MARKER_SUPPLIES = "prtMarkerSuppliesTable";
    private static final String PRINTER_PRT_CHANNEL = "prtChannelTable";
    private static final String PRINTER_PRT_COVER = "prtCoverTable";
    private static final String PRINTER_PRT_INPUT = "prtInputTable";
    private static final String PRINTER_PRT_OUTPUT = "prtOutputTable";
    private static final String PRINTER_PRT_ALERT = "prtAlertTable";
    private static final String PRINTER_CONSOLE_DISPLAY_BUFFER = "prtConsoleDisplayBufferTable";
    private static final String PRINTER_ALERT = "prtAlertTable";

    /**
     * Field of the marker table that the statistics channel reads.
     */
    private static final String PRINTER_PRT_MARKER_LIFE_COUNT = "prtMarkerLifeCount";

    public PrinterMonitoring()
    {
    }

    /**
     * Registers widgets before the dashboard whose elements point at them by name, then defines
     * the channel and synchronization options.
     */
    public static void createResources()
    {
        createWidgets();
        createDashboards();
        createChannels();
        setSynchronizationOptions();
    }

    /**
     * Registers one widget builder under the widgets context pattern "%" with the common printer
     * monitoring type text; name is both the widget name and the template file stem.
     */
    private static void createWidget(String name, String description)
    {
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("printerMonitoring"), description, true)
        {

            @Override
            public void build(String username) throws ContextException
            {
                Widget hostInfo = new Widget(getName(), getDescription());

                try
                {
                    // Loads the template from the classpath as name + ".xml", resolved relative to
                    // this package, e.g. printerOverview.xml; any failure, including a missing
                    // file, is rethrown as ContextException so the build fails instead of creating
                    // an empty widget.
                    hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
                } catch (Exception ex)
                {
                    throw new ContextException(ex);
                }

                // Lets the widget resolve its text keys from the same bundle that Lres reads.
                hostInfo.setResourceBundle(ResourceAccessor.getBundleName(Lres.class));

                WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);

                // Puts every created widget in the shared printerMonitoring widget group, which
                // addToGroup creates on first use.
                addToGroup(username, widgetContext, PRINTER_MONITORING, Lres.get().getString(PRINTER_MONITORING));
            }
        });
    }

    private static void createWidgets()
    {
        createWidget(PRINTER_OVERVIEW, Lres.get().getString(PRINTER_OVERVIEW));
        createWidget(PRINTER_MARKER_SUPPLIES, Lres.get().getString(PRINTER_MARKER_SUPPLIES));
        createWidget(PRINTER_OUTPUT, Lres.get().getString(PRINTER_OUTPUT));
        createWidget(PRINTER_PAGES, Lres.get().getString(PRINTER_PAGES));
        createWidget(PRINTER_INPUT, Lres.get().getString(PRINTER_INPUT));
        createWidget(PRINTER_COVER_STATUS, Lres.get().getString(PRINTER_COVER_STATUS));
        createWidget(PRINTER_ALERTS, Lres.get().getString(PRINTER_ALERTS));
        createWidget(PRINTER_DISPLAY, Lres.get().getString(PRINTER_DISPLAY));
    }

    private static void createDashboards()
    {
        // Registers a single dashboard builder named printer; its context is built per user.
        RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), PRINTER, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(PRINTER_MONITORING), Lres.get().getString(PRINTER), true)
        {

            @Override
            public EditableChildContext buildContext(String username) throws ContextException
            {
                DashboardManager dashboardManager = DashboardManager.get();

                Dashboard dashboard = new Dashboard(getName(), getDescription());
                // The title is an expression, so it shows the description of the context it is
                // opened for, e.g. 'Printer  - ' followed by that description.
                dashboard.setTitle("'Printer  - ' + {.#description}");
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                // Two columns with relative placement; each element's WindowLocation first
                // argument picks the column, 0 or 1.
                dashboard.setColumns(2);
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                dashboard.setValidityExpression(PRINTER_VALIDITY_EXPRESSION);

                // Re-checks validity when the synchronized property of any device context changes,
                // so the dashboard can appear or disappear once a device's tables are read.
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

                DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

                // Column 0 holds overview, marker supplies and pages, each 700 by 350.
                DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_OVERVIEW), PRINTER_OVERVIEW);
                builder.setValidityExpression(PRINTER_VALIDITY_EXPRESSION);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 350))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_MARKER_SUPPLIES), PRINTER_MARKER_SUPPLIES);
                // Each remaining element is hidden unless the device has its own table, built as
                // hasVariable({.:},"tableName").
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_PRT_MARKER_SUPPLIES + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 350))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_PAGES), PRINTER_PAGES);
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_PRT_MARKER + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 350))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_OUTPUT), PRINTER_OUTPUT);
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_PRT_OUTPUT + "\")");
                // Column 1 starts here: output and input at 700 by 350, then cover status, alerts
                // and display at 700 by 150.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 350))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_INPUT), PRINTER_INPUT);
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_PRT_INPUT + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 350))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_COVER_STATUS), PRINTER_COVER_STATUS);
                // Cover status sets no validity expression of its own, so it shows whenever the
                // dashboard itself is valid.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 150))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_ALERTS), PRINTER_ALERTS);
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_PRT_ALERT + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 150))));

                builder = new WidgetElementBuilder(Lres.get().getString(PRINTER_DISPLAY), PRINTER_DISPLAY);
                builder.setValidityExpression("hasVariable({.:},\"" + PRINTER_CONSOLE_DISPLAY_BUFFER + "\")");
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 150))));

                return dashboardContext;
            }

        });
    }

    /**
     * Defines a statistics channel named after the life count field, kept for the marker table
     * variable.
     */
    private static void createChannels()
    {
        // Counters:
        ChannelProperties storage = new ChannelProperties(new Expression(new Reference(PRINTER_PRT_MARKER_LIFE_COUNT)));
        // As an rrd4j COUNTER the channel stores the rate of increase between samples rather than
        // the ever-growing lifetime page total.
        storage.setType(DsType.COUNTER.toString());
        Server.getStatisticsManager().defineStatisticsChannel(PRINTER_PRT_MARKER_LIFE_COUNT, PRINTER_PRT_MARKER, storage, false);
    }

    private static void setSynchronizationOptions()
    {

        // The same interval pair is set for all seven tables: 604800000 ms is seven days (7 × 24 ×
        // 3600 × 1000) and 60000 ms is one minute.
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_MARKER, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_MARKER_SUPPLIES, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_CHANNEL, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_COVER, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_INPUT, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_OUTPUT, new SettingSynchronizationOptions(604800000l, 60000l), false);
        Server.getDeviceManager().defineSynchronizationOptions(PRINTER_PRT_ALERT, new SettingSynchronizationOptions(604800000l, 60000l), false);

    }

    /**
     * Adds a widget context to a named group inside that user's widget groups, creating the group
     * when it is absent.
     */
    private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
    {
        GroupManager groupManager = GroupManager.get();

        WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);

        GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
        // A null result means no group with this name exists yet for the user.
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);

        if (defaultGroupContext == null)
        {
            Group group = new Group(groupName, groupDescription, true);
            // Only the first widget built for a user creates the group; later widgets reuse the
            // one found by name.
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }

        // Membership is recorded by the widget context's path, not by the context object.
        groupManager.addMember(defaultGroupContext, context.getPath());
    }
}
