/*
 * Registers IIS monitoring resources with the server in four steps: widget builders, one dashboard
 * builder, statistics channels and device synchronization options. The widget and dashboard
 * builders are only registered with the RepositoryManager here; their build methods receive a
 * username and create per-user contexts when called. Each widget builder loads an XML template
 * named after the widget, creates the widget and files it into a per-user widget group. The
 * dashboard builder places every one of the nineteen widgets in a two-column layout that is valid
 * only for contexts holding the msIISWebService variable. Every statistics channel reads a field
 * of that same variable, and the class keeps no state beyond its constants.
 */
package com.renretec.linkserver.plugin.context.netmanagement.msiis;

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
 * Holder for static constants and methods only; createResources is the single public entry point
 * and nothing here is stored between calls.
 */
public class MsIISMonitoring
{
  
  
  /**
   * Name of the dashboard resource, and also the key for the dashboard's localized description.
   */
  private static final String MS_IIS = "msIIS";
  /**
   * Name of the widget group every created widget joins, and the resource-string key for that
   * group's description and the builders' shared label.
   */
  private static final String MS_IIS_MONITORING = "msIISMonitoring";
  /**
   * Validity test applied to the dashboard and to each of its elements: true where the context "."
   * has a variable named msIISWebService. The variable name is written out literally here, so
   * renaming MS_IIS_WEB_SERVICE also requires editing this string.
   */
  private static final String MS_IIS_VALIDITY_EXPRESSION = "hasVariable({.:}, \"msIISWebService\")";
  
  /**
   * Variable that owns all thirty-two statistics channels and the first of the three
   * synchronization settings.
   */
  public static final String MS_IIS_WEB_SERVICE = "msIISWebService";
  /**
   * Used here only to give this variable synchronization options; no channel reads it.
   */
  public static final String MS_IIS_HTTP_SERVICE_REQUEST_QUEUES = "msIISHTTPServiceRequestQueues";
  /**
   * Like the request-queue variable above, it receives synchronization options but no statistics
   * channel in this class.
   */
  public static final String MS_IIS_SERVICE_CACHE = "msIISWebServiceCache";
  
  /**
   * Each widget name does three jobs: resource name of its builder, key for its localized
   * description, and base name of its template file, so msIISTraffic loads "msIISTraffic.xml".
   * Renaming a constant therefore also requires renaming the XML resource and the string entry.
   */
  private static final String MS_IIS_ACTIVE_FLUSHED_ENTRIES = "msIISActiveFlushedEntries";
  private static final String MS_IIS_CACHE_FLUSHES = "msIISCacheFlushes";
  private static final String MS_IIS_CACHE_HIT_RATIO = "msIISCacheHitRatio";
  private static final String MS_IIS_CACHE_MEMORY_USAGE = "msIISCacheMemoryUsage";
  private static final String MS_IIS_CACHED_FIELDS = "msIISCachedFields";
  private static final String MS_IIS_CONNECTIONS = "msIISConnections";
  private static final String MS_IIS_CURRENT_CONNECTIONS = "msIISCurrentConnections";
  private static final String MS_IIS_ACTIVE_USERS = "msIISActiveUsers";
  private static final String MS_IIS_ERRORS = "msIISErrors";
  private static final String MS_IIS_FILES = "msIISFiles";
  private static final String MS_IIS_IO_REQUESTS = "msIISIoRequests";
  private static final String MS_IIS_LOCKS = "msIISLocks";
  private static final String MS_IIS_LOGONS = "msIISLogons";
  private static final String MS_IIS_QUEUE_SIZE = "msIISQueueSize";
  private static final String MS_IIS_REQUEST_QUEUES_HIT_RATIO = "msIISRequestQueuesHitRatio";
  private static final String MS_IIS_REQUESTS = "msIISRequests";
  private static final String MS_IIS_REQUESTS_METHODS = "msIISRequestMethods";
  private static final String MS_IIS_TRAFFIC = "msIISTraffic";
  private static final String MS_IIS_WEB_DAV = "msIISWebDav";
  
  /**
   * Channel definitions come in pairs: the first string names the statistics channel, the second
   * is a reference of the form "msIISWebService$Field". The field parts differ in case and wording
   * from the channel names, so copy them as they stand rather than deriving them from the channel
   * name.
   */
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PROP_FIND_REQUESTS = "msIISWebServiceTotalPropFindRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PROP_FIND_REQUESTS_REFFERENCE = "msIISWebService$TotalPropfindRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_TRANSFERRED = "msIISWebServiceTotalBytesTransferred";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_TRANSFERRED_REFFERENCE = "msIISWebService$TotalBytesTransferred";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOCKED_ERRORS = "msIISWebServiceTotalLockedErrors";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOCKED_ERRORS_REFFERENCE = "msIISWebService$TotalLockedErrors";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_MOVE_REQUESTS = "msIISWebServiceTotalMoveRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_MOVE_REQUESTS_REFFERENCE = "msIISWebService$TotalMoveRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_SEARCH_REQUESTS = "msIISWebServiceTotalSearchRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_SEARCH_REQUESTS_REFFERENCE = "msIISWebService$TotalSearchRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_RECEIVED = "msIISWebServiceTotalFilesReceived";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_RECEIVED_REFFERENCE = "msIISWebService$TotalFilesReceived";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_SENT = "msIISWebServiceTotalFilesSent";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_SENT_REFFERENCE = "msIISWebService$TotalFilesSent";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_COPY_REQUESTS = "msIISWebServiceTotalCopyRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_COPY_REQUESTS_REFFERENCE = "msIISWebService$TotalCopyRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PROP_PATCH_REQUESTS = "msIISWebServiceTotalPropPatchRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PROP_PATCH_REQUESTS_REFFERENCE = "msIISWebService$TotalProppatchRequests";
  /**
   * The channel name and the field name in the following reference are spelled differently; each
   * must stay exactly as written, because one is the channel's registered name and the other must
   * match the variable's field.
   */
  private static final String MS_IIS_WEB_SERVICE_TOTAL_COUNT_TO_FFAILED_CAL_REQUESTS_FOR_SSL_CONNECTIONS = "msIISWebServiceTotalCounToFfailedCalRequestsForSslConnections";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_COUNT_TO_FFAILED_CAL_REQUESTS_FOR_SSL_CONNECTIONS_REFFERENCE = "msIISWebService$TotalcountoffailedCALrequestsforSSLconnections";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_BANDWIDTH_BYTES = "msIISWebServiceTotalBlockedBandwidthBytes";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_BANDWIDTH_BYTES_REFFERENCE = "msIISWebService$Totalblockedbandwidthbytes";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_HEAD_REQUESTS = "msIISWebServiceTotalHeadRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_HEAD_REQUESTS_REFFERENCE = "msIISWebService$TotalHeadRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PUT_REQUESTS = "msIISWebServiceTotalPutRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_PUT_REQUESTS_REFFERENCE = "msIISWebService$TotalPutRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_TRACE_REQUESTS = "msIISWebServiceTotalTraceRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_TRACE_REQUESTS_REFFERENCE = "msIISWebService$TotalTraceRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_CONNECTION_ATTEMPTS_ALL_INSTANCES = "msIISWebServiceTotalConnectionAttemptsAllInstances";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_CONNECTION_ATTEMPTS_ALL_INSTANCES_REFFERENCE = "msIISWebService$TotalConnectionAttemptsallinstances";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_OTHER_REQUEST_METHODS = "msIISWebServiceTotalOtherRequestMethods";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_OTHER_REQUEST_METHODS_REFFERENCE = "msIISWebService$TotalOtherRequestMethods";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_DELETE_REQUESTS = "msIISWebServiceTotalDeleteRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_DELETE_REQUESTS_REFFERENCE = "msIISWebService$TotalDeleteRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_UNLOCK_REQUESTS = "msIISWebServiceTotalUnlockRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_UNLOCK_REQUESTS_REFFERENCE = "msIISWebService$TotalUnlockRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_GET_REQUESTS = "msIISWebServiceTotalGetRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_GET_REQUESTS_REFFERENCE = "msIISWebService$TotalGetRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_RECEIVED = "msIISWebServiceTotalBytesReceived";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_RECEIVED_REFFERENCE = "msIISWebService$TotalBytesReceived";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_REJECTED_ASYNC_IO_REQUESTS = "msIISWebServiceTotalRejectedAsyncIoRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_REJECTED_ASYNC_IO_REQUESTS_REFFERENCE = "msIISWebService$TotalRejectedAsyncIORequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOGON_ATTEMPS = "msIISWebServiceTotalLogonAttempts";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOGON_ATTEMPS_REFFERENCE = "msIISWebService$TotalLogonAttempts";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_NOT_FOUND_ERRORS = "msIISWebServiceTotalNotFoundErrors";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_NOT_FOUND_ERRORS_REFFERENCE = "msIISWebService$TotalNotFoundErrors";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_OPTIONS_REQUESTS = "msIISWebServiceTotalOptionsRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_OPTIONS_REQUESTS_REFFERENCE = "msIISWebService$TotalOptionsRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOCK_REQUESTS = "msIISWebServiceTotalLockRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_LOCK_REQUESTS_REFFERENCE = "msIISWebService$TotalLockRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_TRANSFERRED = "msIISWebServiceTotalFilesTransferred";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_FILES_TRANSFERRED_REFFERENCE = "msIISWebService$TotalFilesTransferred";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_SENT = "msIISWebServiceTotalBytesSent";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BYTES_SENT_REFFERENCE = "msIISWebService$TotalBytesSent";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_MKCOL_REQUESTS = "msIISWebServiceTotalMkcolRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_MKCOL_REQUESTS_REFFERENCE = "msIISWebService$TotalMkcolRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_CGI_REQUESTS = "msIISWebServiceTotalCgiRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_CGI_REQUESTS_REFFERENCE = "msIISWebService$TotalCGIRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_POST_REQUESTS = "msIISWebServiceTotalPostRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_POST_REQUESTS_REFFERENCE = "msIISWebService$TotalPostRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_ALLOWED_ASYNC_IO_REQUESTS = "msIISWebServiceTotalAllowedAsyncIoRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_ALLOWED_ASYNC_IO_REQUESTS_REFFERENCE = "msIISWebService$TotalAllowedAsyncIORequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_ASYNC_IO_REQUESTS = "msIISWebServiceTotalBlockedAsyncIoRequests";
  private static final String MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_ASYNC_IO_REQUESTS_REFFERENCE = "msIISWebService$TotalBlockedAsyncIORequests";
  
  /**
   * Only registers builders and definitions; no widget or dashboard context is created until a
   * registered builder's build method runs for a user.
   */
  public static void createResources()
  {
    // Nineteen widget builders, one per widget-name constant.
    createWidgets();
    // The dashboard elements refer to widgets by the same names used in createWidgets, so a widget
    // added there needs a matching element here to be shown.
    createDashboards();
    // Thirty-two counter channels on the msIISWebService variable.
    createChannels();
    // Synchronization periods for the three IIS variables.
    setSynchronizationOptions();
  }
  
  /**
   * Every widget here appears exactly once on the dashboard built in createDashboards; the
   * description of each is looked up with the widget name as the key.
   */
  private static void createWidgets()
  {
    createWidget(MS_IIS_ACTIVE_FLUSHED_ENTRIES, Lres.get().getString(MS_IIS_ACTIVE_FLUSHED_ENTRIES));
    createWidget(MS_IIS_CACHE_FLUSHES, Lres.get().getString(MS_IIS_CACHE_FLUSHES));
    createWidget(MS_IIS_CACHE_HIT_RATIO, Lres.get().getString(MS_IIS_CACHE_HIT_RATIO));
    createWidget(MS_IIS_CACHE_MEMORY_USAGE, Lres.get().getString(MS_IIS_CACHE_MEMORY_USAGE));
    createWidget(MS_IIS_CACHED_FIELDS, Lres.get().getString(MS_IIS_CACHED_FIELDS));
    createWidget(MS_IIS_CONNECTIONS, Lres.get().getString(MS_IIS_CONNECTIONS));
    createWidget(MS_IIS_CURRENT_CONNECTIONS, Lres.get().getString(MS_IIS_CURRENT_CONNECTIONS));
    createWidget(MS_IIS_ACTIVE_USERS, Lres.get().getString(MS_IIS_ACTIVE_USERS));
    createWidget(MS_IIS_ERRORS, Lres.get().getString(MS_IIS_ERRORS));
    createWidget(MS_IIS_FILES, Lres.get().getString(MS_IIS_FILES));
    createWidget(MS_IIS_IO_REQUESTS, Lres.get().getString(MS_IIS_IO_REQUESTS));
    createWidget(MS_IIS_LOCKS, Lres.get().getString(MS_IIS_LOCKS));
    createWidget(MS_IIS_LOGONS, Lres.get().getString(MS_IIS_LOGONS));
    createWidget(MS_IIS_QUEUE_SIZE, Lres.get().getString(MS_IIS_QUEUE_SIZE));
    createWidget(MS_IIS_REQUEST_QUEUES_HIT_RATIO, Lres.get().getString(MS_IIS_REQUEST_QUEUES_HIT_RATIO));
    createWidget(MS_IIS_REQUESTS, Lres.get().getString(MS_IIS_REQUESTS));
    createWidget(MS_IIS_REQUESTS_METHODS, Lres.get().getString(MS_IIS_REQUESTS_METHODS));
    createWidget(MS_IIS_TRAFFIC, Lres.get().getString(MS_IIS_TRAFFIC));
    createWidget(MS_IIS_WEB_DAV, Lres.get().getString(MS_IIS_WEB_DAV));
  }
  
  /**
   * Registers a builder whose build method turns a template file into a widget for one user. The
   * name parameter is final because the anonymous builder reads it inside build to form the
   * template file name. The other constructor arguments are the widgets path from ContextUtils,
   * the shared "widget" and "rcNM" strings, and the monitoring group label; they are the same for
   * every widget.
   */
  private static void createWidget(final String name,
      String description)
  {
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(MS_IIS_MONITORING), description, false)
      {        
        // Runs once per user; it creates the widget, then adds it to the user's msIISMonitoring
        // group.
        @Override
        public void build(String username) throws ContextException
        {
          // Name and description come from the values this builder was constructed with, that is
          // the widget constant and its localized text.
          Widget hostInfo = new Widget(this.getName(), this.getDescription());
          
          // Widget template is stored as an XML resource next to this class
          try
          {
            // getClass() returns the anonymous builder class, which lives in this package, so the
            // relative name resolves next to MsIISMonitoring; for example "msIISQueueSize.xml" is
            // looked up in the msiis package directory.
            hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
          }
          catch (Exception ex)
          {
            // Any failure while reading or importing the template is rethrown as ContextException
            // before WidgetManager.create runs, so no widget context exists for that user when the
            // template cannot be loaded.
            throw new ContextException(ex);
          }
          
          // The widget must exist before grouping, because addToGroup adds the new context's path
          // as the group member.
          WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
          MsIISMonitoring.addToGroup(username, widgetContext, MS_IIS_MONITORING, Lres.get().getString(MS_IIS_MONITORING));
        }
      });
  }
  
  /**
   * Registers a single dashboard builder named msIIS; its buildContext creates the dashboard for a
   * user and returns that context for the builder to use.
   */
  private static void createDashboards()
  {
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_IIS, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(MS_IIS_MONITORING), Lres.get().getString(MS_IIS), false)
      {
        @Override
        public EditableChildContext buildContext(String username) throws ContextException
        {
          // The same manager instance creates the dashboard and adds all nineteen elements.
          DashboardManager dashboardManager = DashboardManager.get();
          Dashboard dashboard = new Dashboard(this.getName(), this.getDescription());
          // The title is an expression: the fixed text joined with the value of {.#description},
          // which is evaluated against the context the dashboard is shown for.
          dashboard.setTitle("'Microsoft Internet Information Services  - ' + {.#description}");
          dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
          // Two columns; the elements below pass 0 as the first WindowLocation argument for the
          // first nine and 1 for the last ten.
          dashboard.setColumns(2);
          dashboard.setType(Dashboard.TYPE_RELATIVE);
          // Uses the same expression as each element, so both the dashboard and every widget on it
          // require the msIISWebService variable.
          dashboard.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          // Ties validity to device contexts matched by the wildcard path and to their
          // "synchronized" event; editing either string changes which contexts and events affect
          // the dashboard's validity.
          dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
          // The dashboard context has to exist before any element is added, since addElement
          // receives it.
          DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
          // One builder variable is reassigned for each element; each builder is built and added
          // before the next one replaces it.
          DashboardElementBuilder builder;
          
          // Each element pairs a localized title with the widget name the element refers to,
          // repeats the validity expression and uses a 700 by 300 window. The widget name must
          // match a constant registered in createWidgets.
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CURRENT_CONNECTIONS), MS_IIS_CURRENT_CONNECTIONS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CONNECTIONS), MS_IIS_CONNECTIONS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_TRAFFIC), MS_IIS_TRAFFIC);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CACHE_HIT_RATIO), MS_IIS_CACHE_HIT_RATIO);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CACHE_MEMORY_USAGE), MS_IIS_CACHE_MEMORY_USAGE);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CACHED_FIELDS), MS_IIS_CACHED_FIELDS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_WEB_DAV), MS_IIS_WEB_DAV);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_QUEUE_SIZE), MS_IIS_QUEUE_SIZE);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 300))));
          
          // The only element taller than 300: with height 600 the nine first-group elements sum to
          // 8 × 300 + 600 = 3000, the same total as the ten second-group elements at 10 × 300.
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_REQUEST_QUEUES_HIT_RATIO), MS_IIS_REQUEST_QUEUES_HIT_RATIO);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700 , 600))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_ACTIVE_USERS), MS_IIS_ACTIVE_USERS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          // From here on, every element passes 1 as the WindowLocation's first argument.
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_LOGONS), MS_IIS_LOGONS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_ERRORS), MS_IIS_ERRORS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_FILES), MS_IIS_FILES);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_LOCKS), MS_IIS_LOCKS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_REQUESTS), MS_IIS_REQUESTS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_IO_REQUESTS), MS_IIS_IO_REQUESTS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_REQUESTS_METHODS), MS_IIS_REQUESTS_METHODS);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_ACTIVE_FLUSHED_ENTRIES), MS_IIS_ACTIVE_FLUSHED_ENTRIES);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          builder = new WidgetElementBuilder(Lres.get().getString(MS_IIS_CACHE_FLUSHES), MS_IIS_CACHE_FLUSHES);
          builder.setValidityExpression(MS_IIS_VALIDITY_EXPRESSION);
          dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700 , 300))));
          
          // Returned so the builder can use the dashboard created above, which already holds all
          // nineteen elements.
          return dashboardContext;
        }
      });
  }
  
  /**
   * Defines thirty-two channels in the same way: a reference to one msIISWebService field wrapped
   * in an Expression, COUNTER type, key field enabled, registered under the channel name with
   * msIISWebService as owner. Adding a metric means adding a name/reference constant pair and one
   * more block like these.
   */
  private static void createChannels()
  {
    ChannelProperties storage;
    
    // The Reference is the "msIISWebService$Field" string declared next to the channel name; the
    // Expression around it is what the channel evaluates for each sample.
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_PROP_FIND_REQUESTS_REFFERENCE)));
    // In rrd4j a COUNTER data source stores the per-second rate between readings: 1000 then 1600
    // taken sixty seconds apart gives 10. The type is passed as its enum name string.
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    // Registers the channel under its own name and the owning variable; the last argument is false
    // in every definition here.
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_PROP_FIND_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_BYTES_TRANSFERRED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_BYTES_TRANSFERRED, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_LOCKED_ERRORS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_LOCKED_ERRORS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_MOVE_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_MOVE_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_SEARCH_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_SEARCH_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_FILES_RECEIVED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_FILES_RECEIVED, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_FILES_SENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_FILES_SENT, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_COPY_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_COPY_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_PROP_PATCH_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_PROP_PATCH_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    // The longest pair; the reference field text here differs from the channel name in more than
    // case, so copy both strings unchanged.
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_COUNT_TO_FFAILED_CAL_REQUESTS_FOR_SSL_CONNECTIONS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_COUNT_TO_FFAILED_CAL_REQUESTS_FOR_SSL_CONNECTIONS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_BANDWIDTH_BYTES_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_BANDWIDTH_BYTES, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_HEAD_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_HEAD_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_PUT_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_PUT_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_TRACE_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_TRACE_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_CONNECTION_ATTEMPTS_ALL_INSTANCES_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_CONNECTION_ATTEMPTS_ALL_INSTANCES, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_OTHER_REQUEST_METHODS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_OTHER_REQUEST_METHODS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_DELETE_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_DELETE_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_UNLOCK_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_UNLOCK_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_GET_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_GET_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    // The byte counters, bytes received here and bytes sent below, are defined in the same way as
    // the request counters, so each is stored as a per-second rate rather than a raw total.
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_BYTES_RECEIVED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_BYTES_RECEIVED, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_REJECTED_ASYNC_IO_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_REJECTED_ASYNC_IO_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_LOGON_ATTEMPS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_LOGON_ATTEMPS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_NOT_FOUND_ERRORS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_NOT_FOUND_ERRORS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_OPTIONS_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_OPTIONS_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_LOCK_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_LOCK_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_FILES_TRANSFERRED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_FILES_TRANSFERRED, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_BYTES_SENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_BYTES_SENT, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_MKCOL_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_MKCOL_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_CGI_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_CGI_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_POST_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_POST_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_ALLOWED_ASYNC_IO_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_ALLOWED_ASYNC_IO_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
    
    // Last channel; the thirty-two definitions correspond one to one with the constant pairs at
    // the top of the class.
    storage = new ChannelProperties(new Expression(new Reference(MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_ASYNC_IO_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    storage.setUseKeyField(true);
    Server.getStatisticsManager().defineStatisticsChannel(MS_IIS_WEB_SERVICE_TOTAL_BLOCKED_ASYNC_IO_REQUESTS, MS_IIS_WEB_SERVICE, storage, false);
  }
  
  /**
   * All three variables get the same two period values; only the variable name differs between the
   * calls.
   */
  private static void setSynchronizationOptions()
  {
    // One week (604800000 ms) and half an hour (1800000 ms)
    Server.getDeviceManager().defineSynchronizationOptions(MS_IIS_WEB_SERVICE, new SettingSynchronizationOptions(Long.valueOf(604800000L), Long.valueOf(1800000L)), false);
    // This variable and the cache variable below have synchronization periods but no channels or
    // dashboard references in this class.
    Server.getDeviceManager().defineSynchronizationOptions(MS_IIS_HTTP_SERVICE_REQUEST_QUEUES, new SettingSynchronizationOptions(Long.valueOf(604800000L), Long.valueOf(1800000L)), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_IIS_SERVICE_CACHE, new SettingSynchronizationOptions(Long.valueOf(604800000L), Long.valueOf(1800000L)), false);
  }
  
  /**
   * Finds or creates the named group inside the user's own widget groups, then adds the widget's
   * path to it. Because the lookup starts from the user's widgets context, every user gets a
   * separate group with the same name.
   */
  private static void addToGroup(String username, WidgetContext context,
      String groupName, String groupDescription) throws ContextException
  {
    GroupManager groupManager = GroupManager.get();
    
    // Widgets context of the given user; the groups context below is derived from it, so groups
    // stay per user.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    // Lookup is by name; null means the group does not exist yet in this user's widget groups.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
    
    // The first widget built for a user creates the msIISMonitoring group; each later widget of
    // that user finds it and reuses it, so nineteen builds leave one group with nineteen members.
    if (defaultGroupContext == null)
    {
      // The group gets the given name and description; the third argument is true for this group.
      Group group = new Group(groupName, groupDescription, true);
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }
    
    // The member is recorded by the widget context's path string, not by the context object
    // itself.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
