/*
 * Registers the MySQL monitoring resources: widgets built from bundled XML templates, a two-column
 * dashboard that lays those widgets out for MySQL database devices, statistics channels fed from
 * the statistics query's result, and synchronization settings for each monitoring query.
 * createResources is the single entry point and runs the steps in a fixed order. Widgets and the
 * dashboard are not built at once: each is wrapped in a resource builder handed to the
 * RepositoryManager, whose build method later runs for a given user. Each widget built that way is
 * also filed into a shared widget group via addToGroup.
 */
package com.renretec.linkserver.plugin.context.netmanagement.mysql;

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
import java.util.HashMap;
import java.util.Map;

import org.rrd4j.DsType;

/**
 * Holds only static members, so all state lives in the constants and in the managers reached
 * through Server and the various get() singletons.
 */
public class MySqlMonitoring
{
  /**
   * Public so other code can recognise MySQL JDBC URLs by the same prefix that the dashboard
   * validity check uses.
   */
  public static final String MY_SQL_PREFIX = "jdbc:mysql";
  
  private static final String VALIDITY_EXPRESSION = "{.:#type}==\"device.database\" && startsWith({connectionProperties$url},\"" + MY_SQL_PREFIX + "\")";
  
  /**
   * Name of the widget group that every MySQL widget joins; the same string is also the resource
   * key for the group description.
   */
  private static final String MY_SQL_MONITORING = "mySqlMonitoring";
  /**
   * Each widget constant serves three roles: the widget name, the resource key for its description
   * and title, and the base name of its template file, so mySqlOverview loads mySqlOverview.xml.
   */
  private static final String MY_SQL_OVERVIEW = "mySqlOverview";
  private static final String BUFFER_AND_CACHE_HITRATIO = "mySqlBufferAndCacheHitratio";
  private static final String CONNECTION_STATISTICS = "mySqlConnectionStatistics";
  private static final String DATABASE_SIZE = "mySqlDatabaseSize";
  private static final String FUNCTION_STATUS = "mySqlFunctionStatus";
  private static final String HITRATIO = "mySqlHitratio";
  private static final String PROCESS_LIST = "mySqlProcessList";
  private static final String QUERY_STATICTICS = "mySqlQueryStatistics";
  private static final String REQUEST_STATICTICS = "mySqlRequestStatistics";
  private static final String TABALE_LOCKS = "mySqlTableLocks";
  private static final String TABLES = "mySqlTables";
  private static final String THREADS_COUNT = "mySqlThreadsCount";
  private static final String TRAFFIC = "mySqlTraffic";
  
  /**
   * Channel names; any name ending in Ratio is stored as a gauge by createChannel, and all the
   * others as counters.
   */
  private static final String MY_SQL_ABORTED_CLIENTS = "mySqlAbortedClients";   
  private static final String MY_SQL_BYTES_RECEIVED = "mySqlBytesReceived";    
  private static final String MY_SQL_ABORTED_CONNECTS = "mySqlAbortedConnects";    
  private static final String MY_SQL_CONNECTIONS = "mySqlConnections";     
  private static final String MY_SQL_BYTES_SENT = "mySqlBytesSent";   
  private static final String MY_SQL_TABLE_LOCK_IMMEDIATE = "mySqlTableLockImmediate";
  private static final String MY_SQL_TABLE_LOCK_WAIT = "mySqlTableLockWait"; 
  private static final String MY_SQL_QUESTIONS = "mySqlQuestions";    
  private static final String MY_SQL_QUERIES = "mySqlQueries";
  private static final String MY_SQL_COM_DELETE = "mySqlComDelete";    
  private static final String MY_SQL_COM_INSERT = "mySqlComInsert";
  private static final String MY_SQL_COM_SELECT = "mySqlComSelect";    
  private static final String MY_SQL_KEY_BUFFER_READ_RATIO = "mySqlKeyBufferReadRatio"; 
  private static final String MY_SQL_KEY_BUFFER_WRITE_RATIO = "mySqlKeyBufferWriteRatio";   
  private static final String MY_SQL_Q_CACHE_HIT_RATIO = "mySqlQCacheHitRatio";   
  private static final String MY_SQL_INNO_DB_BUFFER_HIT_RATIO = "mySqlInnoDbBufferHitRatio";
  
  /**
   * Public query names shared with the code that runs these queries; the statistics query also
   * acts as the source that every channel below reads from.
   */
  public static final String MY_SQL_QUERY_SHOW_FUNCTION_STATUS = "mySqlShowFunctionStatus";
  public static final String MY_SQL_QUERY_SHOW_OPEN_TABLES = "mySqlShowOpenTables";
  public static final String MY_SQL_QUERY_SHOW_STATISTICS = "mySqlShowStatistics";
  public static final String MY_SQL_QUERY_SHOW_PROCESS = "mySqlShowProcess";
  public static final String MY_SQL_QUERY_SHOW_SERVER_CONFIGURATION = "mySqlShowServerConfiguration";
  public static final String MY_SQL_QUERY_SHOW_VARIABLE = "mySqlShowVariable";
  public static final String MY_SQL_QUERY_SHOW_DATABASE_SIZE = "mySqlShowDatabaseSize";
  
  /**
   * Widget builders are registered before the dashboard builder that refers to them by name, and
   * the channels are defined before the final synchronization options for the statistics query are
   * set.
   */
  public static void createResources()
  {
    createWidgets();
    createDashboards();
    createChannels();
    setSynchronizationOptions();
  }
  
  /**
   * name is final because the anonymous builder's build method reads it later, when the template
   * is loaded, long after this call has returned.
   */
  private static void createWidget(final String name, String description)
  {
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), 
        name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("mySqlMonitoring"), description, true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        // getName and getDescription return the name and description passed to the builder, so the
        // widget is named after the constant, for example mySqlTraffic.
        Widget hostInfo = new Widget(getName(), getDescription());
        try
        {
          // getClass() is the anonymous subclass declared here, so the relative resource name
          // resolves in this class's package, for example to mySqlTraffic.xml beside this class.
          hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
        }
        catch (Exception ex)
        {
          // Any failure while reading or parsing the template, including a missing file, is
          // rethrown as a ContextException, so build fails instead of creating a widget that has
          // no template.
          throw new ContextException(ex);
        }
        
        WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
        
        // The first widget built for a user creates the mySqlMonitoring group; each later widget
        // finds that group by name and joins it.
        addToGroup(username, widgetContext, MY_SQL_MONITORING, Lres.get().getString("mySqlMonitoring"));
      }
    });
  }
  
  /**
   * Registers one builder per widget constant; the description comes from the resource bundle
   * under a key equal to the constant's value.
   */
  private static void createWidgets()
  {
    createWidget(MY_SQL_OVERVIEW, Lres.get().getString("mySqlOverview"));
    createWidget(BUFFER_AND_CACHE_HITRATIO, Lres.get().getString("mySqlBufferAndCacheHitratio"));
    createWidget(CONNECTION_STATISTICS, Lres.get().getString("mySqlConnectionStatistics"));
    createWidget(DATABASE_SIZE, Lres.get().getString("mySqlDatabaseSize"));
    createWidget(FUNCTION_STATUS, Lres.get().getString("mySqlFunctionStatus"));
    createWidget(HITRATIO, Lres.get().getString("mySqlHitratio"));
    createWidget(PROCESS_LIST, Lres.get().getString("mySqlProcessList"));
    createWidget(QUERY_STATICTICS, Lres.get().getString("mySqlQueryStatistics"));
    createWidget(REQUEST_STATICTICS, Lres.get().getString("mySqlRequestStatistics"));
    createWidget(TABALE_LOCKS, Lres.get().getString("mySqlTableLocks"));
    createWidget(TABLES, Lres.get().getString("mySqlTables"));
    createWidget(THREADS_COUNT, Lres.get().getString("mySqlThreadsCount"));
    createWidget(TRAFFIC, Lres.get().getString("mySqlTraffic"));
  }
  
  private static void createDashboards()
  {
    // The dashboard reuses the name mySqlOverview, which is also the overview widget's name, but
    // it lives under the dashboards context path rather than the widgets path.
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MY_SQL_OVERVIEW, 
        Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString("mySqlMonitoring"), 
          Lres.get().getString("mySqlMonitoring"), true)
    {
      @Override
      public EditableChildContext buildContext(String username) throws ContextException
      {
        DashboardManager dashboardManager = DashboardManager.get();
        
        Dashboard dashboard = new Dashboard(getName(), getDescription());
        // The title is an expression rather than fixed text: it joins the literal prefix with the
        // description of the context the dashboard is opened on.
        dashboard.setTitle("'MySQL  - ' + {.#description}");
        dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        dashboard.setColumns(2);
        // A relative dashboard combined with the validity expression below is bound to whichever
        // matching device it is opened for, instead of to one fixed device.
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        dashboard.setValidityExpression(VALIDITY_EXPRESSION);
        dashboard.setValidityExpression(VALIDITY_EXPRESSION);
        // Registers a validity listener for synchronized on device contexts matching the wildcard
        // pattern, so validity is tied to those devices rather than evaluated only once.
        dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
        
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
  
        // Each element title comes from the resource bundle under the widget's own name, and the
        // second argument points the element at the widget created earlier under that name.
        DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(MY_SQL_OVERVIEW), MY_SQL_OVERVIEW);
        // The first group of elements uses location index 0 and the second group uses index 1;
        // every element is 700 by 300 except the database size element.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(CONNECTION_STATISTICS), CONNECTION_STATISTICS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(TRAFFIC), TRAFFIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(FUNCTION_STATUS), FUNCTION_STATUS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(QUERY_STATICTICS), QUERY_STATICTICS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(THREADS_COUNT), THREADS_COUNT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(TABALE_LOCKS), TABALE_LOCKS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(DATABASE_SIZE), DATABASE_SIZE);
        // The database size element is twice as tall, 600 instead of 300, so its location index 1
        // group takes up more vertical space.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 600))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(BUFFER_AND_CACHE_HITRATIO), BUFFER_AND_CACHE_HITRATIO);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(HITRATIO), HITRATIO);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(PROCESS_LIST), PROCESS_LIST);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(REQUEST_STATICTICS), REQUEST_STATICTICS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(TABLES), TABLES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        return dashboardContext;
      }
    });
  }
  
  // Maps a row index of the statistics query result to a channel name
  private static Map<Integer, String> getNamesStatisticsChannelsMap()
  {
    // Keys are row positions in the statistics query result; createChannels turns a key such as 7
    // into the reference value[7].
    Map<Integer, String> map = new HashMap<Integer, String>();
    
    map.put(0, MY_SQL_ABORTED_CLIENTS);
    map.put(2, MY_SQL_BYTES_RECEIVED);
    map.put(1, MY_SQL_ABORTED_CONNECTS);
    map.put(7, MY_SQL_CONNECTIONS);
    map.put(3, MY_SQL_BYTES_SENT);
    map.put(18, MY_SQL_TABLE_LOCK_IMMEDIATE);
    map.put(19, MY_SQL_TABLE_LOCK_WAIT);
    map.put(17, MY_SQL_QUESTIONS);
    map.put(16, MY_SQL_QUERIES);
    map.put(5, MY_SQL_COM_INSERT);
    map.put(6, MY_SQL_COM_SELECT);
    map.put(4, MY_SQL_COM_DELETE);
    map.put(11, MY_SQL_KEY_BUFFER_READ_RATIO);
    map.put(12, MY_SQL_KEY_BUFFER_WRITE_RATIO);
    map.put(17, MY_SQL_Q_CACHE_HIT_RATIO);
    map.put(8, MY_SQL_INNO_DB_BUFFER_HIT_RATIO);
    
    return map;
  }
  
  private static void createChannels()
  {
    Map<Integer, String> map = getNamesStatisticsChannelsMap();
    // Iterating a HashMap key set gives no set order, so the channels are not created in index
    // order; each channel is defined separately, so nothing here depends on that order.
    for (Integer key : map.keySet())
    {
      String channelName = map.get(key);
      // For key 11, the channel mySqlKeyBufferReadRatio reads value[11] from each statistics query
      // result.
      String reference = "value[" + key + "]";
      
      createChannel(channelName, reference);
    }
  }
  
  /**
   * Builds a storage definition that evaluates the reference against the statistics query result,
   * then defines the channel and the query's synchronization period.
   */
  private static void createChannel(String channelName, String reference)
  {
    ChannelProperties storage = new ChannelProperties(new Expression(new Reference(reference)));
    // With the rrd4j COUNTER type, the stored value is the per-second rate of change between
    // samples, not the raw number, so the referenced column must be a growing total. Ratio
    // channels use the GAUGE type and store the value as read.
    storage.setType((channelName.endsWith("Ratio") ? DsType.GAUGE : DsType.COUNTER).toString());
    
    // Links the channel to the statistics query, so samples are taken whenever that query's result
    // is refreshed.
    Server.getStatisticsManager().defineStatisticsChannel(channelName, MY_SQL_QUERY_SHOW_STATISTICS, storage, false);
    
    // Runs once per channel with the same one-argument options for the statistics query;
    // setSynchronizationOptions later defines options for that query again, this time with two
    // arguments.
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_STATISTICS, 
        new SettingSynchronizationOptions(60000L), false);
  }
  
  /**
   * Gives each monitoring query the same pair of synchronization values; the statistics query is
   * included here even though createChannel already defined options for it.
   */
  private static void setSynchronizationOptions()
  {
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_FUNCTION_STATUS, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_OPEN_TABLES, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_STATISTICS, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_PROCESS, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_SERVER_CONFIGURATION, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_VARIABLE, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_DATABASE_SIZE, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MY_SQL_QUERY_SHOW_OPEN_TABLES, 
        new SettingSynchronizationOptions(604800000L, 60000L), false);
  }
  
  /**
   * Looks the group up through the user's own widgets context, so each user's widget groups are
   * kept apart.
   */
  private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
  {
    GroupManager groupManager = GroupManager.get();
    
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
    
    // A missing group is created on first use, so callers need not create the group before adding
    // widgets.
    if (defaultGroupContext == null)
    {
      Group group = new Group(groupName, groupDescription, true);
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }
    
    // Group membership is recorded by the widget's context path, not by the widget object.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
