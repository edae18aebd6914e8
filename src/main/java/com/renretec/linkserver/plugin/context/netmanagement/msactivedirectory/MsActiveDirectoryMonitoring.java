/*
 * Registers the Active Directory monitoring resources with the server: 36 widgets whose templates
 * load from XML files beside this class, a two-column dashboard built from data tables and those
 * widgets, eight counter-based statistics channels on the activeDirectoryNtds table, and
 * synchronization options for eight tables. createResources is the single public entry point and
 * runs these four steps in a fixed order. Widgets and the dashboard are registered with
 * RepositoryManager as builder objects, and their build methods create the contexts for a given
 * username. Every widget built that way also joins one shared widget group, which is created on
 * first use. Each dashboard element is shown only when its hasVariable expression finds the
 * matching device variable. The only shared state is static strings, and one string often serves
 * as a widget name, a template file name, a resource key and a table name at once, so these must
 * change together.
 */
package com.renretec.linkserver.plugin.context.netmanagement.msactivedirectory;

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

import org.rrd4j.DsType;

/**
 * Holds only static constants and static methods and is never instantiated here; only the
 * table-name constants and createResources are public.
 */
public class MsActiveDirectoryMonitoring {
  
  /*
   * Name of the Microsoft Active Directory dashboard.
   */
  private static final String MS_ACTIVE_DIRECTORY = "msActiveDirectory";
  
   /*
    * Group with Microsoft Active Directory widgets.
    */
  private static final String MS_ACTIVE_DIRECTORY_MONITORING = "msActiveDirectoryMonitoring";
  
  /*
   * If this expression returns 'true', Microsoft Active Directory dashboard will be shown on NT Directory Service.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryNtds\")";
  
  /*
   * If this expression returns 'true', widgets for Active Directory Web Services (activeDirectoryAdws) will be available
   * in Microsoft Active Directory dashboard.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_ADWS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryAdws\")";
  
  /*
   * If this expression returns 'true', widgets for Active Directory Database (activeDirectoryEsentDatabase) will be available
   * in Microsoft Active Directory dashboard.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryEsentDatabase\")";
  
  /*
   * If this expression returns 'true', widget for DFS Namespace Service API Requests (activeDirectoryDfsNamespaceServiceApiRequests) will be available
   * in Microsoft Active Directory dashboard.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_DFS_REQUESTS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryDfsNamespaceServiceApiRequests\")";
  
  /*
   * If this expression returns 'true', widget for DFS Namespace Service referrals (activeDirectoryDfsNamespaceServiceReferrals) will be available
   * in Microsoft Active Directory dashboard.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_DFS_REFERRALS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryDfsNamespaceServiceReferrals\")";

  /*
   * If this expression returns 'true', widget for DFS API queue length (activeDirectoryDfsApiQueueLength) will be available
   * in Microsoft Active Directory dashboard.
   */ 
  private static final String MS_ACTIVE_DIRECTORY_DFS_API_VALIDITY_EXPRESSION = "hasVariable({.:}, \"activeDirectoryDfsApiQueueLength\")";
      
  /*
   * Supported tables structures.
   */
  public static final String MS_ACTIVE_DIRECTORY_SERVICES = "activeDirectoryServices";
  /**
   * Each table name in this block is the key passed to defineSynchronizationOptions, and the
   * services and processes names also serve as data-table element names and as the Lres keys for
   * their descriptions.
   */
  public static final String MS_ACTIVE_DIRECTORY_PROCESSES = "activeDirectoryProcesses";
  /**
   * The validity expressions above repeat this value as a literal instead of using the constant,
   * so renaming the table means editing both; the eight statistics channels also attach to this
   * table.
   */
  public static final String MS_ACTIVE_DIRECTORY_NTDS = "activeDirectoryNtds";
  public static final String MS_ACTIVE_DIRECTORY_ADWS = "activeDirectoryAdws";
  public static final String MS_ACTIVE_DIRECTORY_ESENT_DATABASE = "activeDirectoryEsentDatabase";
  /**
   * This table name differs from the queue-length widget name activeDirectoryNetDfsAPIQueueLength,
   * so the table and the widget are linked only through
   * MS_ACTIVE_DIRECTORY_DFS_API_VALIDITY_EXPRESSION.
   */
  public static final String MS_ACTIVE_DIRECTORY_DFS_API_QUEUE_LENGTH = "activeDirectoryDfsApiQueueLength";
  /**
   * Same string as MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE_API_REQUESTS, so this table, the
   * widget and its template file all share one name.
   */
  public static final String MS_ACTIVE_DIRECTORY_DFS_NAMESPACE_SERVICE_API_REQUESTS = "activeDirectoryDfsNamespaceServiceApiRequests";
  /**
   * Same string as MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE__REFERRALS; this constant is used
   * only for the synchronization options, while the widget uses the other one.
   */
  public static final String MS_ACTIVE_DIRECTORY_DFS_NAMESPACE_SERVICE_REFARRALS = "activeDirectoryDfsNamespaceServiceReferrals";
  
  /*
   * The names of generated widgets are also the names of their templates (name + ".xml"), which should be present
   * in the resources next to this class.
   */
  private static final String MS_ACTIVE_DIRECTORY_AB_CLIENT_SESSIONS = "activeDirectoryAbClientSessions";
  /**
   * Each value here is used in three places: as the widget name, as the template file name (value
   * plus ".xml"), and as the Lres key for the widget description. createDashboards then places
   * each widget by the same value, so all four uses must match.
   */
  private static final String MS_ACTIVE_DIRECTORY_ATQ_THREADS = "activeDirectoryAtqThreads";
  private static final String MS_ACTIVE_DIRECTORY_BASE_SEARCHES = "activeDirectoryBaseSearches"; 
  private static final String MS_ACTIVE_DIRECTORY_BINDS = "activeDirectoryBinds";
  private static final String MS_ACTIVE_DIRECTORY_DATABASE_OPERATIONS = "activeDirectoryDatabaseOperations";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OBJECTS = "activeDirectoryDraObjects";
  private static final String MS_ACTIVE_DIRECTORY_DRA_PROPERTIES = "activeDirectoryDraProperties";
  private static final String MS_ACTIVE_DIRECTORY_DRA_TRAFFIC = "activeDirectoryDraTraffic";
  private static final String MS_ACTIVE_DIRECTORY_DRA_VALUES = "activeDirectoryDraValues";
  private static final String MS_ACTIVE_DIRECTORY_DS_DIRECTORY_OPERATIONS = "activeDirectoryDsDirectoryOperations";
  private static final String MS_ACTIVE_DIRECTORY_DS_MONITOR_LIST_SIZE = "activeDirectoryDsMonitorListSize";
  private static final String MS_ACTIVE_DIRECTORY_DS_NAME_CACHE_HITRATE = "activeDirectoryDsNameCacheHitrate";
  private static final String MS_ACTIVE_DIRECTORY_DS_NOTIFY_QUEUE_SIZE = "activeDirectoryDsNotifyQueueSize";
  private static final String MS_ACTIVE_DIRECTORY_DS_READS = "activeDirectoryDsReads";
  private static final String MS_ACTIVE_DIRECTORY_DS_SEARCHES = "activeDirectoryDsSearches";
  private static final String MS_ACTIVE_DIRECTORY_DS_THREADS_IN_USE = "activeDirectoryDsThreadsInUse";
  private static final String MS_ACTIVE_DIRECTORY_DS_WRITES = "activeDirectoryDsWrites";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_ACTIVE_THREADS = "activeDirectoryLdapActiveThreads";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_BIND_TIME = "activeDirectoryLdapBindTime";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_BINDS = "activeDirectoryLdapBinds";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_CLIENT_SESSIONS = "activeDirectoryLdapClientSessions";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_CONNECTIONS = "activeDirectoryLdapConnections";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_SEARCHES = "activeDirectoryLdapSearches";
  /**
   * The constant name says LDAP_OPERATIONS, but the value says LdapUdpOperations; the template
   * file, the Lres key and the dashboard element all follow the value.
   */
  private static final String MS_ACTIVE_DIRECTORY_LDAP_OPERATIONS = "activeDirectoryLdapUdpOperations";
  private static final String MS_ACTIVE_DIRECTORY_LDAP_WRITES = "activeDirectoryLdapWrites";
  private static final String MS_ACTIVE_DIRECTORY_PHANTOMS = "activeDirectoryPhantoms";
  private static final String MS_ACTIVE_DIRECTORY_SAM_EVALUATION_LATENCY = "activeDirectorySamEvaluationLatency";
  private static final String MS_ACTIVE_DIRECTORY_SEARCHES = "activeDirectorySearches";
  
  /*
   * AD Web Service widgets.
   */
  private static final String MS_ACTIVE_DIRECTORY_ACTIVE_WEB_SERVICE_SESSIONS = "activeDirectoryActiveWebServiceSessions";
  /**
   * Both web-service widgets are placed on the dashboard behind
   * MS_ACTIVE_DIRECTORY_ADWS_VALIDITY_EXPRESSION, so they appear only when the device has the
   * activeDirectoryAdws variable.
   */
  private static final String MS_ACTIVE_DIRECTORY_WEB_SERVICE_CONNECTIONS = "activeDirectoryWebServiceConnections";
  
  /*
   * AD Database widgets.
   */
  private static final String MS_ACTIVE_DIRECTORY_DATABASE_CONVERTATION = "activeDirectoryDatabaseConvertation";
  /**
   * The three database widgets, together with the Esent data table, are gated by
   * MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION.
   */
  private static final String MS_ACTIVE_DIRECTORY_DATABASE_IO_LATENCY = "activeDirectoryDatabaseIoLatency";
  private static final String MS_ACTIVE_DIRECTORY_DATABASE_SESSIONS = "activeDirectoryDatabaseSessions"; 
  
  /*
   * DFS Namespace widgets.
   */
  private static final String MS_ACTIVE_DIRECTORY_NET_DFS_API_QUEUE_LENGHT = "activeDirectoryNetDfsAPIQueueLength";
  /**
   * Each of the three DFS widgets is gated by its own variable check rather than by one shared
   * check.
   */
  private static final String MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE_API_REQUESTS = "activeDirectoryDfsNamespaceServiceApiRequests";
  private static final String MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE__REFERRALS = "activeDirectoryDfsNamespaceServiceReferrals";
   
  /*
   * Statistics channels for DRA inbound and outbound traffic and the fields they are based on.
   */
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_BEFORE_COMPRESSION = "activeDirectoryDraInboundBytesBeforeCompression";
  /**
   * The constants in this block come in pairs: the first is the statistics channel name and the
   * REFFERENCE partner is the field of the activeDirectoryNtds table that the channel reads.
   * createChannels wires each pair in exactly the same way.
   */
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_BEFORE_COMPRESSION_REFFERENCE = "DRAInboundBytesCompressedBetweenSitesBeforeCompressionSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_NOT_COMPRESSED = "activeDirectoryDraOutboundBytesNotCompressed";  
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_NOT_COMPRESSED_REFFERENCE = "DRAOutboundBytesNotCompressedWithinSiteSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_AFTER_COMPRESSION = "activeDirectoryDraOutboundBytesAfterCompression";
  /**
   * This value and the one at 166 differ only in After versus Before. That difference alone keeps
   * the two outbound compression channels reading different fields.
   */
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_AFTER_COMPRESSION_REFFERENCE = "DRAOutboundBytesCompressedBetweenSitesAfterCompressionSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_TOTAL_SINCE_BOOT = "activeDirectoryDraInboundBytesTotalSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_TOTAL_SINCE_BOOT_REFFERENCE = "DRAInboundBytesTotalSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_NOT_COMPRESSION = "activeDirectoryDraInboundBytesNotCompressed";
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_NOT_COMPRESSION_REFFERENCE = "DRAInboundBytesNotCompressedWithinSiteSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_COMPRESSION = "activeDirectoryDraOutboundBytesBeforeCompression";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_COMPRESSION_REFFERENCE = "DRAOutboundBytesCompressedBetweenSitesBeforeCompressionSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_AFTER_COMPRESSION = "activeDirectoryDraInboundBytesAfterCompression";
  /**
   * Same After/Before split as the outbound pair, here between this field and the one at 156.
   */
  private static final String MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_AFTER_COMPRESSION_REFFERENCE = "DRAInboundBytesCompressedBetweenSitesAfterCompressionSinceBoot";  
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_TOTAL_SINCE_BOOT = "activeDirectoryDraOutboundBytesTotalSinceBoot";
  private static final String MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_TOTAL_SINCE_BOOT_REFFERENCE = "DRAOutboundBytesTotalSinceBoot";
    
  /**
   * Order matters for readers: the widgets are registered before the dashboard whose elements name
   * them. Nothing here catches exceptions, so a runtime failure in one step skips every later
   * step, and channels and sync options would then be missing.
   */
  public static void createResources() {
    // Registers the widget builders that createDashboards later places by name.
    createWidgets();
    createDashboards();
    // Channels come after the dashboard and rely only on the activeDirectoryNtds table name, not
    // on any widget.
    createChannels();
    setSynchronizationOptions();
  }
    
  /**
   * Registers one builder per widget constant, 36 in all. Each literal Lres key equals its
   * constant's value, so every description is looked up under the widget's own name.
   */
  private static void createWidgets() {
    
    // The literal key repeats the constant's value. If the constant is changed without the
    // literal, the template file and the description key stop matching.
    createWidget(MS_ACTIVE_DIRECTORY_AB_CLIENT_SESSIONS, Lres
        .get()
        .getString("activeDirectoryAbClientSessions"));
    createWidget(MS_ACTIVE_DIRECTORY_ATQ_THREADS, Lres
        .get()
        .getString("activeDirectoryAtqThreads"));
    createWidget(MS_ACTIVE_DIRECTORY_BASE_SEARCHES, Lres
        .get()
        .getString("activeDirectoryBaseSearches"));
    createWidget(MS_ACTIVE_DIRECTORY_BINDS, Lres
        .get()
        .getString("activeDirectoryBinds"));
    createWidget(MS_ACTIVE_DIRECTORY_DATABASE_OPERATIONS, Lres
        .get()
        .getString("activeDirectoryDatabaseOperations"));
    createWidget(MS_ACTIVE_DIRECTORY_DRA_OBJECTS, Lres
        .get()
        .getString("activeDirectoryDraObjects"));
    createWidget(MS_ACTIVE_DIRECTORY_DRA_PROPERTIES, Lres
        .get()
        .getString("activeDirectoryDraProperties"));
    createWidget(MS_ACTIVE_DIRECTORY_DRA_TRAFFIC, Lres
        .get()
        .getString("activeDirectoryDraTraffic"));
    createWidget(MS_ACTIVE_DIRECTORY_DRA_VALUES, Lres
        .get()
        .getString("activeDirectoryDraValues"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_DIRECTORY_OPERATIONS, Lres
        .get()
        .getString("activeDirectoryDsDirectoryOperations"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_MONITOR_LIST_SIZE, Lres
        .get()
        .getString("activeDirectoryDsMonitorListSize"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_NAME_CACHE_HITRATE, Lres
        .get()
        .getString("activeDirectoryDsNameCacheHitrate"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_NOTIFY_QUEUE_SIZE, Lres
        .get()
        .getString("activeDirectoryDsNotifyQueueSize"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_READS, Lres
        .get()
        .getString("activeDirectoryDsReads"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_SEARCHES, Lres
        .get()
        .getString("activeDirectoryDsSearches"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_THREADS_IN_USE, Lres
        .get()
        .getString("activeDirectoryDsThreadsInUse"));
    createWidget(MS_ACTIVE_DIRECTORY_DS_WRITES, Lres
        .get()
        .getString("activeDirectoryDsWrites"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_ACTIVE_THREADS, Lres
        .get()
        .getString("activeDirectoryLdapActiveThreads"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_BIND_TIME, Lres
        .get()
        .getString("activeDirectoryLdapBindTime"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_BINDS, Lres
        .get()
        .getString("activeDirectoryLdapBinds"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_CLIENT_SESSIONS, Lres
        .get()
        .getString("activeDirectoryLdapClientSessions"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_CONNECTIONS, Lres
        .get()
        .getString("activeDirectoryLdapConnections"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_SEARCHES, Lres
        .get()
        .getString("activeDirectoryLdapSearches"));
    // The key follows the constant's value, activeDirectoryLdapUdpOperations, not the constant
    // name.
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_OPERATIONS, Lres
        .get()
        .getString("activeDirectoryLdapUdpOperations"));
    createWidget(MS_ACTIVE_DIRECTORY_LDAP_WRITES, Lres
        .get()
        .getString("activeDirectoryLdapWrites"));
    createWidget(MS_ACTIVE_DIRECTORY_SAM_EVALUATION_LATENCY, Lres
        .get()
        .getString("activeDirectorySamEvaluationLatency"));
    createWidget(MS_ACTIVE_DIRECTORY_PHANTOMS, Lres
        .get()
        .getString("activeDirectoryPhantoms"));
    createWidget(MS_ACTIVE_DIRECTORY_SEARCHES, Lres
        .get()
        .getString("activeDirectorySearches"));    
    // From here on, the widgets are shown only under the ADWS, database or DFS validity
    // expressions, not the NTDS one.
    createWidget(MS_ACTIVE_DIRECTORY_ACTIVE_WEB_SERVICE_SESSIONS, Lres
        .get()
        .getString("activeDirectoryActiveWebServiceSessions"));   
    createWidget(MS_ACTIVE_DIRECTORY_WEB_SERVICE_CONNECTIONS, Lres
        .get()
        .getString("activeDirectoryWebServiceConnections"));     
    createWidget(MS_ACTIVE_DIRECTORY_DATABASE_CONVERTATION, Lres
        .get()
        .getString("activeDirectoryDatabaseConvertation"));    
    createWidget(MS_ACTIVE_DIRECTORY_DATABASE_IO_LATENCY, Lres
        .get()
        .getString("activeDirectoryDatabaseIoLatency"));    
    createWidget(MS_ACTIVE_DIRECTORY_DATABASE_SESSIONS, Lres
        .get()
        .getString("activeDirectoryDatabaseSessions"));    
    // The key and widget name differ from the activeDirectoryDfsApiQueueLength table name that
    // gates this widget.
    createWidget(MS_ACTIVE_DIRECTORY_NET_DFS_API_QUEUE_LENGHT, Lres
        .get()
        .getString("activeDirectoryNetDfsAPIQueueLength"));    
    createWidget(MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE_API_REQUESTS, Lres
        .get()
        .getString("activeDirectoryDfsNamespaceServiceApiRequests"));    
    createWidget(MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE__REFERRALS, Lres
        .get()
        .getString("activeDirectoryDfsNamespaceServiceReferrals"));  
  }
  
  /**
   * Only registers a builder; no widget exists until build is called with a username. The builder
   * carries the localized group label as its category and the supplied description, under the
   * widgets context path with the "%" argument.
   */
  private static void createWidget(final String name, String description) {
    // name is declared final so the anonymous builder can capture it for the template lookup in
    // build.
    RepositoryManager.get().add(
        new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get()
        .getString("widget"), Cres.get()
        .getString("rcNM"), Lres.get().getString(MS_ACTIVE_DIRECTORY_MONITORING), description, true) {
          
      // Creates one user's copy of the widget from its template and then files it in the shared
      // widget group.
      @Override
      public void build(String username) throws ContextException {
        // getName and getDescription return the name and description handed to the builder at
        // registration.
        Widget hostInfo = new Widget(getName(), getDescription());
        try {
          // getClass() is the anonymous subclass, which lives in this package, so the relative
          // resource name resolves next to this class. For example, the name activeDirectoryBinds
          // loads activeDirectoryBinds.xml from the same resource directory.
          hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
        } catch (Exception ex) {
          // Any failure reading or importing the template surfaces as ContextException before the
          // widget is created, so that user gets neither the widget nor a group entry.
          throw new ContextException(ex);
        }
        // The widget context must exist before addToGroup, because group membership is recorded by
        // this context's path.
        WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
        // Every widget passes the same group name, so the first widget built for a user creates
        // the group and the others join it.
        addToGroup(username, widgetContext, MS_ACTIVE_DIRECTORY_MONITORING, Lres.get().getString(MS_ACTIVE_DIRECTORY_MONITORING));
      }
          
    });
  }
  
  /**
   * Registers a single dashboard builder; all the layout and element wiring happens inside
   * buildContext.
   */
  private static void createDashboards() {
    // The dashboard's name and its Lres description key are the same MS_ACTIVE_DIRECTORY constant,
    // and the category label is the same one the widgets use.
    RepositoryManager.get().add(
        new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_ACTIVE_DIRECTORY,
        Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(MS_ACTIVE_DIRECTORY_MONITORING), Lres
        .get()
        .getString(MS_ACTIVE_DIRECTORY), true) {
      
      // Builds the dashboard for one user: it configures the dashboard, creates its context, then
      // adds 39 elements (three data tables and all 36 widgets) and returns the context.
      @Override
      public EditableChildContext buildContext(String username) throws ContextException {
        DashboardManager dashboardManager = DashboardManager.get();
        Dashboard dashboard = new Dashboard(getName(), getDescription());
        // The title is an expression rather than fixed text. If {.#description} yields Server1,
        // the title reads "Microsoft Active Directory  - Server1", with the two spaces before the
        // dash kept as written.
        dashboard.setTitle("'Microsoft Active Directory  - ' + {.#description}");
        dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        // The WindowLocation first arguments used below are only 0 or 1, and the dashboard
        // declares two columns.
        dashboard.setColumns(2);
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        // The whole dashboard uses the same NTDS check as the 28 NTDS widgets, so without that
        // variable none of those would show even if the dashboard could be opened.
        dashboard.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        // The wildcard path covers every device context rather than one named device, and
        // "synchronized" is the listener's second argument.
        dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"),
            "synchronized"));
        
        // The dashboard context has to exist first, because every addElement call below takes it
        // as its target.
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
        
        // Shows the whole activeDirectoryServices variable. Its hasVariable check is built from
        // the same constant, so the element and its visibility test cannot drift apart; tables are
        // 700 wide, widgets 800.
        DashboardElementBuilder builder = new DataTableElementBuilder("{.:" + MS_ACTIVE_DIRECTORY_SERVICES + "}", Lres
            .get()
            .getString(MS_ACTIVE_DIRECTORY_SERVICES), MS_ACTIVE_DIRECTORY_SERVICES);
        builder.setValidityExpression("hasVariable({.:}, \"" + MS_ACTIVE_DIRECTORY_SERVICES + "\")");
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            700, 300))));
        
        // Same pattern as the services table, applied to the processes table.
        builder = new DataTableElementBuilder("{.:" + MS_ACTIVE_DIRECTORY_PROCESSES + "}", Lres
            .get()
            .getString(MS_ACTIVE_DIRECTORY_PROCESSES), MS_ACTIVE_DIRECTORY_PROCESSES);
        builder.setValidityExpression("hasVariable({.:}, \"" + MS_ACTIVE_DIRECTORY_PROCESSES + "\")");
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            700, 300))));
        
        // Widget elements take the localized description and the widget name. That name is one
        // registered in createWidgets, and its Lres key is the same name.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DATABASE_OPERATIONS),
            MS_ACTIVE_DIRECTORY_DATABASE_OPERATIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        // Each widget element below repeats the same three steps: construct, set the validity
        // expression, add it at a given location.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_CONNECTIONS),
            MS_ACTIVE_DIRECTORY_LDAP_CONNECTIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_SEARCHES),
            MS_ACTIVE_DIRECTORY_LDAP_SEARCHES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_OPERATIONS),
            MS_ACTIVE_DIRECTORY_LDAP_OPERATIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_WRITES),
            MS_ACTIVE_DIRECTORY_LDAP_WRITES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));       
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_BINDS),
            MS_ACTIVE_DIRECTORY_LDAP_BINDS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));    
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_BIND_TIME),
            MS_ACTIVE_DIRECTORY_LDAP_BIND_TIME);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_SAM_EVALUATION_LATENCY),
            MS_ACTIVE_DIRECTORY_SAM_EVALUATION_LATENCY);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DRA_OBJECTS),
            MS_ACTIVE_DIRECTORY_DRA_OBJECTS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DRA_PROPERTIES),
            MS_ACTIVE_DIRECTORY_DRA_PROPERTIES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DRA_TRAFFIC),
            MS_ACTIVE_DIRECTORY_DRA_TRAFFIC);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DRA_VALUES),
            MS_ACTIVE_DIRECTORY_DRA_VALUES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));

        // This is the 13th and last NTDS widget placed with first argument 0; the remaining 15
        // NTDS widgets use 1.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_AB_CLIENT_SESSIONS),
            MS_ACTIVE_DIRECTORY_AB_CLIENT_SESSIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));

        // From here the NTDS widgets switch to location argument 1. Together with the 13 above,
        // that places all 28 NTDS widgets registered in createWidgets, each exactly once.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_ACTIVE_THREADS),
            MS_ACTIVE_DIRECTORY_LDAP_ACTIVE_THREADS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_LDAP_CLIENT_SESSIONS),
            MS_ACTIVE_DIRECTORY_LDAP_CLIENT_SESSIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_BINDS),
            MS_ACTIVE_DIRECTORY_BINDS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_BASE_SEARCHES),
            MS_ACTIVE_DIRECTORY_BASE_SEARCHES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_SEARCHES),
            MS_ACTIVE_DIRECTORY_SEARCHES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));  

        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_PHANTOMS),
            MS_ACTIVE_DIRECTORY_PHANTOMS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));          
       
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_DIRECTORY_OPERATIONS),
            MS_ACTIVE_DIRECTORY_DS_DIRECTORY_OPERATIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_MONITOR_LIST_SIZE),
            MS_ACTIVE_DIRECTORY_DS_MONITOR_LIST_SIZE);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_NAME_CACHE_HITRATE),
            MS_ACTIVE_DIRECTORY_DS_NAME_CACHE_HITRATE);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));  
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_NOTIFY_QUEUE_SIZE),
            MS_ACTIVE_DIRECTORY_DS_NOTIFY_QUEUE_SIZE);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_READS),
            MS_ACTIVE_DIRECTORY_DS_READS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_SEARCHES),
            MS_ACTIVE_DIRECTORY_DS_SEARCHES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
    
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_THREADS_IN_USE),
            MS_ACTIVE_DIRECTORY_DS_THREADS_IN_USE);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DS_WRITES),
            MS_ACTIVE_DIRECTORY_DS_WRITES);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_ATQ_THREADS),
            MS_ACTIVE_DIRECTORY_ATQ_THREADS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_NTDS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        // The two ADWS widgets are split across the two location values, one each.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_ACTIVE_WEB_SERVICE_SESSIONS),
            MS_ACTIVE_DIRECTORY_ACTIVE_WEB_SERVICE_SESSIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_ADWS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        // Uses location 1, unlike its ADWS partner above.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_WEB_SERVICE_CONNECTIONS),
            MS_ACTIVE_DIRECTORY_WEB_SERVICE_CONNECTIONS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_ADWS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        // The three database widgets and the Esent table that follows all use location 0 and the
        // database validity expression.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DATABASE_CONVERTATION),
            MS_ACTIVE_DIRECTORY_DATABASE_CONVERTATION);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
               
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DATABASE_IO_LATENCY),
            MS_ACTIVE_DIRECTORY_DATABASE_IO_LATENCY);

        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_DATABASE_SESSIONS),
            MS_ACTIVE_DIRECTORY_DATABASE_SESSIONS);

        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            800, 300))));
        
        // subtable keeps only the five quoted fields of the Esent table. Those strings must match
        // that table's field names exactly, since they are not tied to any constant here.
        builder = new DataTableElementBuilder("subtable({.:" + MS_ACTIVE_DIRECTORY_ESENT_DATABASE + "}, 'Name', 'DatabaseCachePercentHit', 'DefragmentationTasks', 'DefragmentationTasksPending', 'LogThreadsWaiting')", Lres
            .get()
            .getString(MS_ACTIVE_DIRECTORY_ESENT_DATABASE), MS_ACTIVE_DIRECTORY_ESENT_DATABASE);
        // Uses the database expression rather than a hasVariable check built from the table
        // constant, although both test the same variable name.
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DATABASE_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(
            700, 300))));
        
        // The three DFS widgets are each gated by their own variable. A device that has the
        // referrals variable but not the queue-length variable shows only the referrals widget.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE_API_REQUESTS),
            MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE_API_REQUESTS);      
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DFS_REQUESTS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE__REFERRALS),
            MS_ACTIVE_DIRECTORY_NET_DFS_NAMESPACE_SERVICE__REFERRALS);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DFS_REFERRALS_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        // The widget name here is activeDirectoryNetDfsAPIQueueLength, but its gate tests
        // activeDirectoryDfsApiQueueLength.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_ACTIVE_DIRECTORY_NET_DFS_API_QUEUE_LENGHT),
            MS_ACTIVE_DIRECTORY_NET_DFS_API_QUEUE_LENGHT);
        builder.setValidityExpression(MS_ACTIVE_DIRECTORY_DFS_API_VALIDITY_EXPRESSION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(
            800, 300))));
        
        // Returns the context created above, now holding 39 elements: 3 tables plus 36 widgets.
        return dashboardContext;
      }
      
    });
  }
  
  /**
   * Defines eight statistics channels on the activeDirectoryNtds table; they differ only in
   * channel name and referenced field.
   */
  private static void createChannels() {
    // The expression is a plain Reference to one field, so the channel samples that field's value.
    ChannelProperties storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_BEFORE_COMPRESSION_REFFERENCE)));
    // An rrd4j COUNTER data source stores the rate of change between successive readings, so a
    // since-boot byte total becomes a throughput. For example, readings of 1000 and then 4000
    // bytes taken 60 seconds apart are stored as 50 bytes per second.
    storage.setType(DsType.COUNTER.toString());
    // Every channel in this method sets this flag to true.
    storage.setUseKeyField(true);
    // Attaches the channel to the activeDirectoryNtds table; the final false argument is the same
    // for all eight channels.
    Server.getStatisticsManager().defineStatisticsChannel(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_BEFORE_COMPRESSION,
        MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_NOT_COMPRESSED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the outbound within-site uncompressed field; the pairing follows the constants at 157
    // and 158.
    Server.getStatisticsManager().defineStatisticsChannel(
        MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_NOT_COMPRESSED, MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_AFTER_COMPRESSION_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the After field; the channel at 618 reads the matching Before field.
    Server.getStatisticsManager().defineStatisticsChannel(
        MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_AFTER_COMPRESSION, MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_TOTAL_SINCE_BOOT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the inbound total since boot; the outbound total is the last channel at 632.
    Server.getStatisticsManager().defineStatisticsChannel(
        MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_TOTAL_SINCE_BOOT, MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_NOT_COMPRESSION_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the inbound within-site uncompressed field, the counterpart of the outbound one at
    // 590.
    Server.getStatisticsManager().defineStatisticsChannel(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_NOT_COMPRESSION,
        MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_COMPRESSION_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // The stray space before the comma does not affect the call; this channel reads the outbound
    // Before field.
    Server.getStatisticsManager().defineStatisticsChannel(
        MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_BEFORE_COMPRESSION , MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_AFTER_COMPRESSION_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the inbound After field, the counterpart of the Before channel at 583.
    Server.getStatisticsManager().defineStatisticsChannel(MS_ACTIVE_DIRECTORY_DRA_INBOUND_BYTES_AFTER_COMPRESSION,
        MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
    
    storage = new ChannelProperties(new Expression(
        new Reference(MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_TOTAL_SINCE_BOOT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Reads the outbound total since boot and completes the set of eight channels.
    Server.getStatisticsManager().defineStatisticsChannel(
        MS_ACTIVE_DIRECTORY_DRA_OUTBOUND_BYTES_TOTAL_SINCE_BOOT, MS_ACTIVE_DIRECTORY_NTDS, storage, false);     
  }
  
  /**
   * Gives all eight tables the same pair of option values, including the services and processes
   * tables, which have no channels. The values are repeated literally on each line, so changing
   * one table's options affects only that line.
   */
  private static void setSynchronizationOptions() {
    // The same constant also names the services data table on the dashboard, so both refer to the
    // same variable.
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_SERVICES,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_PROCESSES,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // This is the table that the eight channels in createChannels read from.
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_NTDS,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_ADWS,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_ESENT_DATABASE,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_DFS_API_QUEUE_LENGTH,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_DFS_NAMESPACE_SERVICE_API_REQUESTS,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // The table key comes from the REFARRALS constant, whose value equals the referrals widget
    // name.
    Server.getDeviceManager().defineSynchronizationOptions(MS_ACTIVE_DIRECTORY_DFS_NAMESPACE_SERVICE_REFARRALS,
        new SettingSynchronizationOptions(604800000L, 1800000L), false);
  }
  
  /**
   * Finds or creates the named group inside the user's widget groups and adds the widget to it. It
   * is called once per widget build, so the group ends up holding every widget built for that
   * user.
   */
  private static void addToGroup(String username, WidgetContext context, 
      String groupName, String groupDescription) throws ContextException {
    GroupManager groupManager = GroupManager.get();
    // Resolves the per-user widgets context first, because the groups context is looked up beneath
    // it; a different username yields a different group.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    
    // Looks the group up by name alone, so an existing group with this name is reused whatever its
    // description.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);

    // A null result means this user has no such group yet. The description is applied only at
    // creation here and never updated for an existing group.
    if (defaultGroupContext == null) {
        Group group = new Group(groupName,
                                groupDescription,
                                true);
        // The new group context replaces the null, so the addMember call below always has a
        // target.
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }

    // Membership is recorded by the widget context's path string, not by the context object
    // itself.
    groupManager.addMember(defaultGroupContext, context.getPath());
 }
}
