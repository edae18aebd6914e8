/*
 * Registers everything the server needs to monitor PostgreSQL database devices: ten widget
 * builders, one dashboard builder, nine statistics channels and synchronization options for ten
 * queries. createResources runs these four steps. The widget and dashboard steps only add builders
 * to the repository manager; their build methods run later with a username, so each user gets
 * their own widget contexts, widget group and dashboard. A widget's build loads its template from
 * "<name>.xml" beside this class and puts the new widget into the shared widget group. The
 * dashboard refers to those widgets by name and applies to database devices whose connection URL
 * starts with the prefix.
 */
package com.renretec.linkserver.plugin.context.netmanagement.postgresql;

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
 * Creates the PostgreSQL widgets, dashboard, statistics channels and synchronization options.
 */
public class PostgreSqlMonitoring
{
  ////////////////////////////////////////////////////////////////////////////
  //Constants
  public static final String POSTGRE_SQL_PREFIX = "jdbc:postgresq";
  /**
   * A device qualifies when it is a database device whose connection URL starts with the prefix
   * above.
   */
  public static final String VALIDITY_EXPRESSION = "{.:#type}==\"device.database\" && startsWith({connectionProperties$url},\"" + POSTGRE_SQL_PREFIX + "\")";
  
  /**
   * Names the dashboard and is also the resource key for the dashboard description.
   */
  private static final String POSTGRE_SQL = "postgreSql";
  /**
   * Names the shared widget group and is its resource key; its localized text is also passed to
   * every widget builder and to the dashboard builder.
   */
  private static final String POSTGRE_SQL_MONITORING = "postgreSqlMonitoring";
  
  /**
   * Each widget name below serves three purposes: it names the widget, it names the template file
   * "<name>.xml" loaded beside this class, and it is the resource key for the widget's
   * description. The dashboard elements reuse the same strings to point at the widgets, so
   * changing one value means renaming the XML file and the resource entry too.
   */
  private static final String POSTGRE_SQL_ACTIVE_USERS = "postgreSqlActiveUsers";
  private static final String POSTGRE_SQL_OPERATION_STATISTICS = "postgreSqlOperationStatistics";
  private static final String POSTGRE_SQL_DATABASE_SIZE = "postgreSqlDatabaseSize";
  private static final String POSTGRE_SQL_OPERATION_SUCCESS_STATISTICS = "postgreSqlOperationSuccessStatistics";
  private static final String POSTGRE_SQL_OPERATION_SUCCESS_RATE = "postgreSqlOperationSuccessRate";
  private static final String POSTGRE_SQL_OPERATION_BUFFER_RATE = "postgreSqlOperationBufferRate";
  
  /**
   * These four widgets, together with the active users widget, form column 0 of the dashboard.
   */
  private static final String POSTGRE_SQL_TABLES_COUNT = "postgreSqlTablesCount";
  private static final String POSTGRE_SQL_LOCKS_COUNT = "postgreSqlLocksCount";
  /**
   * These two values read "postgreSq", not "postgreSql"; they double as widget names, XML file
   * names and resource keys, so all of those must match as written.
   */
  private static final String POSTGRE_SQL_INDEX_COUNT = "postgreSqIndexCount";
  private static final String POSTGRE_SQL_TRIGGERS_COUNT = "postgreSqTriggersCount";

  /**
   * Each pair below gives a statistics channel name followed by the field it reads from the result
   * of the statistics query. A field name has to match a field that query returns.
   */
  private static final String POSTGRE_SQL_STATISTICS_COMMIT = "postgreSqlStatisticsCommit";
  private static final String POSTGRE_SQL_STATISTICS_COMMIT_REFERENCE = "commit";
  private static final String POSTGRE_SQL_STATISTICS_DISK_READS = "postgreSqlStatisticsDiskReads";
  private static final String POSTGRE_SQL_STATISTICS_DISK_READS_REFERENCE = "disk_reads";
  private static final String POSTGRE_SQL_STATISTICS_ROWS = "postgreSqlStatisticsRows";
  private static final String POSTGRE_SQL_STATISTICS_ROWS_REFERENCE = "rows";
  private static final String POSTGRE_SQLSTATISTICS_UPDATED = "postgreSqlStatisticsUpdated";
  private static final String POSTGRE_SQLSTATISTICS_UPDATED_REFERENCE = "updated";
  private static final String POSTGRE_SQL_STATISTICS_CONFLICTS = "postgreSqlStatisticsConflicts";
  private static final String POSTGRE_SQL_STATISTICS_CONFLICTS_REFERENCE = "conflicts";
  private static final String POSTGRE_SQL_STATISTICS_BUFFER_READ = "postgreSqlStatisticsBufferReads";
  private static final String POSTGRE_SQL_STATISTICS_BUFFER_READ_REFERENCE = "buffer_reads";
  private static final String POSTGRE_SQL_STATISTICS_ROLLBACK = "postgreSqlStatisticsRollback";
  private static final String POSTGRE_SQL_STATISTICS_ROLLBACK_REFERENCE = "rollback";
  private static final String POSTGRE_SQL_STATISTICS_INSERTED = "postgreSqlStatisticsInserted";
  private static final String POSTGRE_SQL_STATISTICS_INSERTED_REFERENCE = "inserted";
  private static final String POSTGRE_SQL_STATISTICS_DELETED = "postgreSqlStatisticsDeleted";
  private static final String POSTGRE_SQL_STATISTICS_DELETED_REFERENCE = "deleted";

  /**
   * Query names. Each of these is a key for synchronization options, and the statistics query also
   * feeds every channel defined in createChannels.
   */
  public static final String POSTGRE_SQL_QUERY_BUFFER_RATE = "postgreSqlBufferRate";
  public static final String POSTGRE_SQL_QUERY_OPERATION_RATE = "postgreSqlOperationRate";
  public static final String POSTGRE_SQL_QUERY_STATISTICS = "postgreSqlStatistics";
  public static final String POSTGRE_SQL_QUERY_TRIGGERS = "postgreSqlTriggers";
  public static final String POSTGRE_SQL_QUERY_INDEXES = "postgreSqlIndexes";
  public static final String POSTGRE_SQL_QUERY_ACTIVE_USERS_COUNT = "postgreSqlActiveUsersCount";
  /**
   * The "_v9_2" query names are built from the base names but get no synchronization options in
   * setSynchronizationOptions.
   */
  public static final String POSTGRE_SQL_QUERY_ACTIVE_USERS_COUNT_V9_2 = POSTGRE_SQL_QUERY_ACTIVE_USERS_COUNT + "_v9_2";
  public static final String POSTGRE_SQL_QUERY_ACTIVE_USERS_TABLE = "postgreSqlActiveUsersTable";
  public static final String POSTGRE_SQL_QUERY_ACTIVE_USERS_TABLE_V9_2 = POSTGRE_SQL_QUERY_ACTIVE_USERS_TABLE + "_v9_2";
  /**
   * Locks query; it is given the same week and minute options as the other queries.
   */
  public static final String POSTGRE_SQL_QUERY_LOCKS = "postgreSqlLocks";
  /**
   * Shares its string with the widget name, so the query and the widget use the same identifier.
   */
  public static final String POSTGRE_SQL_QUERY_TABLES_COUNT = POSTGRE_SQL_TABLES_COUNT;
  /**
   * Shares its string with the database size widget, in the same way as the tables count query
   * above.
   */
  public static final String POSTGRE_SQL_QUERY_DATABASE_SIZE = POSTGRE_SQL_DATABASE_SIZE;

  ////////////////////////////////////////////////////////////////////////////
  //Methods
  public static void createResources()
  {
    // Widgets come before the dashboard, since the dashboard elements point to these widgets by
    // name.
    createWidgets();
    // Registers the dashboard builder, whose elements refer to the widget names registered just
    // before.
    createDashboards();
    // Defines the nine COUNTER channels, all of which read the statistics query.
    createChannels();   
    // Assigns synchronization options to the ten base query names; the two "_v9_2" names get none.
    setSynchronizationOptions();
  }

  ////////////////////////////////////////////////////////////////////////////
  //Private methods
  private static void createWidget(final String name, final String description)
  {
    // The builder is registered under the widgets context path formed from "%". The name and
    // description passed in are read back later through getName and getDescription.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(POSTGRE_SQL_MONITORING), description, false)
      {
      // Runs once for each username it is called with. It builds the widget, loads its template,
      // creates the widget context for that user and then adds the context to the group.
      public void build(String username) throws ContextException
      {
        // The builder's name is used as the widget name, so it must match the name used by the
        // dashboard's WidgetElementBuilder.
        Widget hostInfo = new Widget(this.getName(), this.getDescription());

        try
        {
          // Each widget loads "<name>.xml" from this class's package; a missing or bad file
          // becomes a ContextException.
          hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
        }
        catch (Exception ex)
        {
          // Any failure while loading the template stops the build at this point, so no widget
          // context is created and no group is touched.
          throw new ContextException(ex);
        }

        // The widget is created for the given user before it is grouped, because group membership
        // needs the new context's path.
        WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);

        // Every PostgreSQL widget goes into one shared group, which is created on first use.
        addToGroup(username, widgetContext, POSTGRE_SQL_MONITORING, Lres.get().getString(POSTGRE_SQL_MONITORING));
      }
    });
  }
  
  /**
   * Registers ten widget builders. Each description is looked up in Lres under the same key as the
   * widget name. The order here does not affect the dashboard, because its layout comes from the
   * order of calls in createDashboards.
   */
  private static void createWidgets()
  {
    createWidget(POSTGRE_SQL_ACTIVE_USERS, Lres.get().getString(POSTGRE_SQL_ACTIVE_USERS));
    createWidget(POSTGRE_SQL_OPERATION_STATISTICS, Lres.get().getString(POSTGRE_SQL_OPERATION_STATISTICS));
    createWidget(POSTGRE_SQL_DATABASE_SIZE, Lres.get().getString(POSTGRE_SQL_DATABASE_SIZE));
    createWidget(POSTGRE_SQL_OPERATION_SUCCESS_STATISTICS, Lres.get().getString(POSTGRE_SQL_OPERATION_SUCCESS_STATISTICS));
    createWidget(POSTGRE_SQL_OPERATION_SUCCESS_RATE, Lres.get().getString(POSTGRE_SQL_OPERATION_SUCCESS_RATE));
    createWidget(POSTGRE_SQL_OPERATION_BUFFER_RATE, Lres.get().getString(POSTGRE_SQL_OPERATION_BUFFER_RATE));

    createWidget(POSTGRE_SQL_TABLES_COUNT, Lres.get().getString(POSTGRE_SQL_TABLES_COUNT));
    createWidget(POSTGRE_SQL_LOCKS_COUNT, Lres.get().getString(POSTGRE_SQL_LOCKS_COUNT));
    createWidget(POSTGRE_SQL_INDEX_COUNT, Lres.get().getString(POSTGRE_SQL_INDEX_COUNT));
    createWidget(POSTGRE_SQL_TRIGGERS_COUNT, Lres.get().getString(POSTGRE_SQL_TRIGGERS_COUNT));
  }

  /**
   * Registers one dashboard builder named POSTGRE_SQL, using the same localized group text as the
   * widgets.
   */
  private static void createDashboards()
  {
    // The anonymous builder overrides buildContext and returns the dashboard context it creates
    // for the given user.
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), POSTGRE_SQL, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(POSTGRE_SQL_MONITORING), Lres.get().getString(POSTGRE_SQL), false)
      {
      public EditableChildContext buildContext(String username) throws ContextException
      {
        // A single manager instance is used both to create the dashboard and to add every element
        // to it.
        DashboardManager dashboardManager = DashboardManager.get();

        Dashboard dashboard = new Dashboard(this.getName(), this.getDescription());
        // The title is an expression that appends the context description to the fixed text.
        dashboard.setTitle("'PostgreSQL  - ' + {.#description}");
        dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        // Two columns, which the WindowLocation column indexes 0 and 1 below rely on.
        dashboard.setColumns(2);
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        // This expression is the one set before create; the setter call after create only changes
        // the local Dashboard object.
        dashboard.setValidityExpression(VALIDITY_EXPRESSION);
        // Validity is checked again whenever any device of any user fires synchronized.
        dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

        // The dashboard context is created with the title, layout, columns, type, validity
        // expression and listener set above. Every element that follows is added through this
        // returned context.
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
        dashboard.setValidityExpression("{.:#type}==device.database");
        
        // Each WidgetElementBuilder takes a localized title and a widget name, which must be one
        // of the names registered in createWidgets. The first widget in each column is 700x500 and
        // the others are 700x300. Column 0 therefore gets one 700x500 element and four 700x300
        // elements, and column 1 gets the same.
        DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_ACTIVE_USERS), POSTGRE_SQL_ACTIVE_USERS);
        // Column 0 holds the users, tables, locks, index and trigger widgets; column 1 holds the
        // size and operation widgets, matching the two columns set above.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 500))));
        
        // The same builder variable is reassigned for each element, and each element is built and
        // added before the next builder is made.
        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_TABLES_COUNT), POSTGRE_SQL_TABLES_COUNT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_LOCKS_COUNT), POSTGRE_SQL_LOCKS_COUNT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_INDEX_COUNT), POSTGRE_SQL_INDEX_COUNT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_TRIGGERS_COUNT), POSTGRE_SQL_TRIGGERS_COUNT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_DATABASE_SIZE), POSTGRE_SQL_DATABASE_SIZE);
        // The database size widget opens column 1 with the taller 500-pixel height, in the same
        // way the active users widget opens column 0.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 500))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_OPERATION_STATISTICS), POSTGRE_SQL_OPERATION_STATISTICS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_OPERATION_SUCCESS_STATISTICS), POSTGRE_SQL_OPERATION_SUCCESS_STATISTICS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_OPERATION_SUCCESS_RATE), POSTGRE_SQL_OPERATION_SUCCESS_RATE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(POSTGRE_SQL_OPERATION_BUFFER_RATE), POSTGRE_SQL_OPERATION_BUFFER_RATE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));

        // The caller receives the context that now holds all ten elements.
        return dashboardContext;
      }
    });
  }
  
  /**
   * Defines nine channels, all on the statistics query. That query gets its own synchronization
   * options in setSynchronizationOptions.
   */
  private static void createChannels()
  {
    // Every channel reads one field of the statistics query. COUNTER type means each stored value
    // is the rate of change between samples, not the raw total.
    ChannelProperties storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_COMMIT_REFERENCE)));
    // Under rrd4j COUNTER semantics, a commit field going from 1000 to 1600 across a 60-second
    // step is stored as 10 per second.
    storage.setType(DsType.COUNTER.toString());
    // The first argument is the channel name and the second is the query it reads from. Every
    // channel in this method passes the same query.
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_COMMIT, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_DISK_READS_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_DISK_READS, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_ROWS_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_ROWS, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQLSTATISTICS_UPDATED_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQLSTATISTICS_UPDATED, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_CONFLICTS_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_CONFLICTS, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_BUFFER_READ_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_BUFFER_READ, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_ROLLBACK_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_ROLLBACK, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_INSERTED_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_INSERTED, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
    
    storage = new ChannelProperties(new Expression(new Reference(POSTGRE_SQL_STATISTICS_DELETED_REFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(POSTGRE_SQL_STATISTICS_DELETED, POSTGRE_SQL_QUERY_STATISTICS, storage, false); 
  }
  
  /**
   * Applies one identical option pair to each of the ten base query names.
   */
  private static void setSynchronizationOptions()
  {
    // Every query is synchronized with the same pair: one week (7*24*3600000 = 604800000 ms) and
    // one minute (60000 ms).
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_BUFFER_RATE, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);     
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_OPERATION_RATE, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);     
    // The statistics query is the source of all nine channels, so its options decide when their
    // inputs are refreshed.
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_STATISTICS, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_TRIGGERS, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_INDEXES, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_LOCKS, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_TABLES_COUNT, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_DATABASE_SIZE, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    // Only the base active-users queries are listed here; their "_v9_2" variants are left out.
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_ACTIVE_USERS_COUNT, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
    Server.getDeviceManager().defineSynchronizationOptions(POSTGRE_SQL_QUERY_ACTIVE_USERS_TABLE, new SettingSynchronizationOptions(new Long(7*24*3600000), new Long(60000)), false);
  }
  
  /**
   * Adds a widget to the named group in the user's widget groups, creating the group if it does
   * not exist yet.
   */
  private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException
  {
    // Resolves the group for one user's widget tree. The username picks which widgets context, and
    // therefore which group set, is used.
    GroupManager groupManager = GroupManager.get();

    // The user's widgets context, whose groups context holds the PostgreSQL group.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    // Looks up the group by name. A later widget of the same user finds the group created by an
    // earlier one.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
    // The lookup returns null when the group is absent; it is then created so that later widgets
    // find it.
    if (defaultGroupContext == null)
    {
      // The new group takes the shared group name and its localized description.
      Group group = new Group(groupName, groupDescription, true);
      // The context returned by create is used directly, so the member is added to the new group
      // without a second lookup.
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }

    // Membership is stored by the widget context's path, so the widget has to be created before
    // this call, as it is in build.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
