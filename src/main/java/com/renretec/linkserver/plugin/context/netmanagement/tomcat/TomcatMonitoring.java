/*
 * Registers the Tomcat monitoring resources with the server: eleven widgets built from XML
 * templates stored next to this class, one dashboard that lays those widgets out, five statistics
 * channels read from the global request processor setting, and synchronization options for ten
 * settings. createResources runs the four steps in sequence. The widget and dashboard steps only
 * add builders to the repository, and each builder's build method takes a username and creates the
 * resource for that user. Each widget is then filed into a per-user widget group, which is created
 * the first time it is needed. Nothing is shared between the steps except the string constants, so
 * the same name must be spelled the same way in every place it is used.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tomcat;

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

/**
 * Every member is static and there are no fields besides constants, so the class is used only
 * through createResources.
 */
public class TomcatMonitoring
{
    private static final String TOMCAT = "tomcat";
    private static final String TOMCAT_MONITORING = "tomcatMonitoring";
    /**
     * Makes the dashboard valid only in contexts that have a tomcatServer variable; the quoted
     * name repeats TOMCAT_SERVER, so renaming one means editing the other.
     */
    private static final String TOMCAT_VALIDITY_EXPRESSION = "hasVariable({.:}, \"tomcatServer\")";
    
    /**
     * Each widget name is used four ways: as the widget's name, as the base of its template
     * resource (name + ".xml"), as the Lres key for its description, and as the widget reference
     * in a dashboard element.
     */
    private static final String TOMCAT_INFORMATION = "tomcatInformation";
    private static final String TOMCAT_MEMORY = "tomcatMemory";
    public static final String TOMCAT_CONNECTORS = "tomcatConnectors";
    private static final String TOMCAT_REQUEST_PROCESSOR = "tomcatRequestProcessor";
    private static final String TOMCAT_APPLICATIONS = "tomcatApplications";
    public static final String TOMCAT_ENGINE = "tomcatEngine";
    public static final String TOMCAT_CLASS_LOADER = "tomcatClassLoader";
    public static final String TOMCAT_SERVER = "tomcatServer";
    public static final String TOMCAT_MAPPER = "tomcatMapper";
    public static final String TOMCAT_GLOBAL_REQUEST_PROCESSOR = "tomcatGlobalRequestProcessor";
    public static final String TOMCAT_DEPLOYER = "tomcatDeployer";
    /**
     * These two names appear only as synchronization option keys and have no widget or channel.
     */
    private static final String TOMCAT_HEAP_MEMORY = "1508861468_HeapMemoryUsage";
    private static final String TOMCAT_NON_HEAP_MEMORY = "1508861468_NonHeapMemoryUsage";
    public static final String TOMCAT_WEB_MODULE = "tomcatWebModule";
    
    /**
     * Each of these names serves as both a widget name and a statistics channel name, so a chart
     * widget and its channel share one string.
     */
    private static final String TOMCAT_BYTES_SENT = "tomcatBytesSent";
    private static final String TOMCAT_BYTES_RECEIVED = "tomcatBytesReceived";
    private static final String TOMCAT_ERROR_COUNT = "tomcatErrorCount";
    private static final String TOMCAT_REQUEST_COUNT = "tomcatRequestCount";
    private static final String TOMCAT_PROCESSING_TIME = "tomcatProcessingTime";
    
    /**
     * Field names inside the tomcatGlobalRequestProcessor setting; each channel expression is a
     * plain reference to one of them.
     */
    private static final String TOMCAT_BYTES_SENT_REFFERENCE = "bytesSent";
    private static final String TOMCAT_BYTES_RECEIVED_REFFERENCE = "bytesReceived";
    private static final String TOMCAT_ERROR_COUNT_REFFERENCE = "errorCount";
    private static final String TOMCAT_REQUEST_COUNT_REFFERENCE = "requestCount";
    private static final String TOMCAT_PROCESSING_TIME_REFFERENCE = "processingTime";
    
    /**
     * Given to every channel as its key field, together with setUseKeyField(true).
     */
    private static final String TOMCAT_KEYFIELD_REFFERENCE = "mbean";
    
    /**
     * Used both as a widget name and as a synchronization option key.
     */
    public static final String TOMCAT_CACHE = "tomcatCache";
    
    /**
     * Runs the four registration steps one after another; each step only adds definitions to the
     * repository or the managers and does not read the others' results.
     */
    public static void createResources()
    {
        createWidgets();
        createDashboards();
        createChannels();
        setSynchronizationOptions();
    }
    
    /**
     * Adds one widget builder under the widgets path, with the category, group, and title taken
     * from the Cres and Lres bundles; name becomes both the resource name and the template file
     * base.
     */
    private static void createWidget(final String name, final String description)
    {
        RepositoryManager.get().add(
                new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(TomcatMonitoring.TOMCAT_MONITORING), description, false)
                {
                    @Override
                    public void build(String username) throws ContextException
                    {
                        // The variable is named hostInfo, but it holds whichever widget this
                        // builder creates.
                        final Widget hostInfo = new Widget(this.getName(), this.getDescription());
                        
                        try
                        {
                            // getClass() is the anonymous builder subclass, which is in this
                            // package, so the lookup is relative: tomcatMemory loads
                            // tomcatMemory.xml from the same package directory.
                            hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
                        }
                        catch (Exception ex)
                        {
                            // Any failure while reading or importing the template, including a
                            // missing file, stops the build as a ContextException.
                            throw new ContextException(ex);
                        }
                        
                        WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
                        // Grouping happens only after the widget context exists, because the group
                        // stores that context's path.
                        addToGroup(username, widgetContext, TOMCAT_MONITORING, Lres.get().getString(TomcatMonitoring.TOMCAT_MONITORING));
                    }
                });
    }
    
    /**
     * Registers eleven widgets; adding one also needs a matching .xml template and an Lres entry
     * under the same name.
     */
    private static void createWidgets()
    {
        
        createWidget(TOMCAT_INFORMATION, Lres.get().getString("tomcatInformation"));
        createWidget(TOMCAT_MEMORY, Lres.get().getString("tomcatMemory"));
        createWidget(TOMCAT_CONNECTORS, Lres.get().getString("tomcatConnectors"));
        createWidget(TOMCAT_REQUEST_PROCESSOR, Lres.get().getString("tomcatRequestProcessor"));
        createWidget(TOMCAT_APPLICATIONS, Lres.get().getString("tomcatApplications"));
        createWidget(TOMCAT_CACHE, Lres.get().getString("tomcatCache"));
        createWidget(TOMCAT_BYTES_SENT, Lres.get().getString(TOMCAT_BYTES_SENT));
        createWidget(TOMCAT_BYTES_RECEIVED, Lres.get().getString(TOMCAT_BYTES_RECEIVED));
        createWidget(TOMCAT_ERROR_COUNT, Lres.get().getString(TOMCAT_ERROR_COUNT));
        createWidget(TOMCAT_REQUEST_COUNT, Lres.get().getString(TOMCAT_REQUEST_COUNT));
        createWidget(TOMCAT_PROCESSING_TIME, Lres.get().getString(TOMCAT_PROCESSING_TIME));
    }
    
    private static void createDashboards()
    {
        
        // The dashboard is registered under the name tomcat, with its description taken from Lres
        // under that same key.
        RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), TOMCAT, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(TomcatMonitoring.TOMCAT_MONITORING), Lres.get().getString(TOMCAT), false)
        {
            @Override
            public EditableChildContext buildContext(String username) throws ContextException
            {
                final DashboardManager dashboardManager = DashboardManager.get();
                
                final Dashboard dashboard = new Dashboard(this.getName(), this.getDescription());
                
                // This is an expression, not plain text: a quoted literal joined to the
                // description of the current context.
                dashboard.setTitle("'Tomcat  - ' + {.#description}");
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                // With two columns, the first WindowLocation argument used below is always 0 or 1.
                dashboard.setColumns(2);
                // The relative type works together with the validity expression, so the dashboard
                // applies to each context that passes the expression instead of to one fixed
                // context.
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                dashboard.setValidityExpression(TOMCAT_VALIDITY_EXPRESSION);
                // Listens to the synchronized entity on every device path (both parts wildcarded).
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*","*"), "synchronized"));
                // The dashboard context must be created before any element is added, because
                // addElement takes it as its target.
                DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

                // Each element points at a widget by the same constant that createWidget used, and
                // its caption comes from the same Lres key; the Dimension gives the width and
                // height of the window.
                DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_INFORMATION), TOMCAT_INFORMATION);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 250))));

                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_MEMORY), TOMCAT_MEMORY);
                // Memory is the first element placed in column 1, next to the information widget.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_CONNECTORS), TOMCAT_CONNECTORS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 150))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_REQUEST_PROCESSOR), TOMCAT_REQUEST_PROCESSOR);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 150))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_APPLICATIONS), TOMCAT_APPLICATIONS);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_CACHE), TOMCAT_CACHE);
                // The cache widget is given the tallest window, 500 pixels.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 500))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_BYTES_SENT), TOMCAT_BYTES_SENT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_BYTES_RECEIVED), TOMCAT_BYTES_RECEIVED);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_REQUEST_COUNT), TOMCAT_REQUEST_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_ERROR_COUNT), TOMCAT_ERROR_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                
                builder = new WidgetElementBuilder(Lres.get().getString(TOMCAT_PROCESSING_TIME), TOMCAT_PROCESSING_TIME);
                // Processing time goes in column 0, while the other four counter charts go in
                // column 1.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                // The builder returns the created context after all eleven elements have been
                // added.
                return dashboardContext;
            }
        });
    }
    
    /**
     * Gives the same option pair to all ten settings; only the setting name differs between calls.
     */
    private static void setSynchronizationOptions()
    {
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_CACHE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_CONNECTORS, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_ENGINE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_CLASS_LOADER, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_SERVER, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_MAPPER, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_GLOBAL_REQUEST_PROCESSOR, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_DEPLOYER, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_HEAP_MEMORY, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(TOMCAT_NON_HEAP_MEMORY, new SettingSynchronizationOptions(604800000L, 60000L), false);
    
    }
    
    /**
     * Puts a widget into a named group inside the user's widget groups, and creates the group
     * first when the lookup returns null.
     */
    private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
    {
        final GroupManager groupManager = GroupManager.get();
        
        // The lookup is made per user, so each user's widgets go into that user's own group.
        final WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        
        final GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
        
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
        
        if (defaultGroupContext == null)
        {
            // The group is created with the given name and description, and the third constructor
            // argument is true.
            Group group = new Group(groupName, groupDescription, true);
            
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }
        
        // Membership is stored as the widget context's path, not the object itself.
        groupManager.addMember(defaultGroupContext, context.getPath());
    }
    
    /**
     * Defines five channels on the tomcatGlobalRequestProcessor setting. Each one reads a single
     * field and stores it with the RRD4J COUNTER type, which records the rate of change per second
     * instead of the raw total: for example, if bytesSent rises from 1000 to 4000 over 60 seconds,
     * the stored value is 50.
     */
    private static void createChannels()
    {
    	//BYTES SENT
        ChannelProperties storage = new ChannelProperties(new Expression(new Reference(TOMCAT_BYTES_SENT_REFFERENCE)));
        // The RRD4J enum constant's name, COUNTER, is passed as the type string.
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        storage.setKeyField(TOMCAT_KEYFIELD_REFFERENCE);
        // The channel is named like its chart widget and attached to the global request processor
        // setting; the other four blocks repeat this pattern and differ only in their names.
        Server.getStatisticsManager().defineStatisticsChannel(TOMCAT_BYTES_SENT, TOMCAT_GLOBAL_REQUEST_PROCESSOR, storage, false);
        
        //BYTES RECEIVED
        storage = new ChannelProperties(new Expression(new Reference(TOMCAT_BYTES_RECEIVED_REFFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        storage.setKeyField(TOMCAT_KEYFIELD_REFFERENCE);
        Server.getStatisticsManager().defineStatisticsChannel(TOMCAT_BYTES_RECEIVED, TOMCAT_GLOBAL_REQUEST_PROCESSOR, storage, false);
        
      //ERROR COUNT
        storage = new ChannelProperties(new Expression(new Reference(TOMCAT_ERROR_COUNT_REFFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        storage.setKeyField(TOMCAT_KEYFIELD_REFFERENCE);
        Server.getStatisticsManager().defineStatisticsChannel(TOMCAT_ERROR_COUNT, TOMCAT_GLOBAL_REQUEST_PROCESSOR, storage, false);
        
      //REQUEST COUNT
        storage = new ChannelProperties(new Expression(new Reference(TOMCAT_REQUEST_COUNT_REFFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        storage.setKeyField(TOMCAT_KEYFIELD_REFFERENCE);
        Server.getStatisticsManager().defineStatisticsChannel(TOMCAT_REQUEST_COUNT, TOMCAT_GLOBAL_REQUEST_PROCESSOR, storage, false);
        
        //PROCESSING TIME
        storage = new ChannelProperties(new Expression(new Reference(TOMCAT_PROCESSING_TIME_REFFERENCE)));
        storage.setType(DsType.COUNTER.toString());
        storage.setUseKeyField(true);
        storage.setKeyField(TOMCAT_KEYFIELD_REFFERENCE);
        Server.getStatisticsManager().defineStatisticsChannel(TOMCAT_PROCESSING_TIME, TOMCAT_GLOBAL_REQUEST_PROCESSOR, storage, false);
    }
}
