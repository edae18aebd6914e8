/*
 * Registers everything the server needs to monitor GlassFish instances: widget and dashboard
 * resource builders, statistics channels, and device synchronization options. createResources is
 * the one entry point and runs the four steps in a fixed order. The widget and dashboard steps
 * only hand builders to the repository manager, and those builders create objects for a given user
 * when their build methods run. Widget names double as localization keys and as base names of XML
 * templates read from this package, and the dashboard names those widgets through the same
 * constants. The channel and synchronization steps act on setting names such as
 * glassFishHttpService, which the dashboard's validity expressions also name.
 */
package com.renretec.linkserver.plugin.context.netmanagement.glassfish;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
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
 * Every member is static, so callers use createResources directly and the class holds no mutable
 * state.
 */
public class GlassFishMonitoring {
   /**
    * Resource name of the dashboard and the Lres key for its description; only createDashboards
    * uses it.
    */
   private static final String GLASS_FISH                                       = "glassFish";
   /**
    * Used as the widget group name and as the Lres key for the text passed to both the widget and
    * the dashboard builders, and for the group's description.
    */
   private static final String GLASS_FISH_MONITOTING                            = "glassFishMonitoring";
   /**
    * Validity expression for the dashboard as a whole; it names the glassFishDeployment setting,
    * the same one the applications element checks.
    */
   private static final String GLASS_FISH_VALIDITY_EXPRESSION                   = "hasVariable({.:}, \"glassFishDeployment\")";
   
   /**
    * Names that createWidgets passes in play three roles in createWidget: resource name, Lres key
    * for the description, and base name of the template file, so glassFishCache loads
    * glassFishCache.xml.
    */
   private static final String GLASS_FISH_CACHE                                 = "glassFishCache";
   private static final String GLASS_FISH_APPLICATIONS                          = "glassFishApplications";
   private static final String GLASS_FISH_HEAP_MEMORY                           = "glassFishHeapMemory";
   private static final String GLASS_FISH_HTTP_ERROR200                         = "glassFishHttpError200";
   private static final String GLASS_FISH_HTTP_ERROR302                         = "glassFishHttpError302";
   private static final String GLASS_FISH_HTTP_ERROR304                         = "glassFishHttpError304";
   private static final String GLASS_FISH_HTTP_ERROR400                         = "glassFishHttpError400";
   private static final String GLASS_FISH_HTTP_ERROR403                         = "glassFishHttpError403";
   private static final String GLASS_FISH_HTTP_ERROR404                         = "glassFishHttpError404";
   private static final String GLASS_FISH_HTTP_ERROR503                         = "glassFishHttpError503";
   private static final String GLASS_FISH_SERVLET_REQUESTS                      = "glassFishServletRequests";
   private static final String GLASS_FISH_INFORMATION                           = "glassFishInformation";
   private static final String GLASS_FISH_NON_HEAP_MEMORY                       = "glassFishNonHeapMemory";
   private static final String GLASS_FISH_OPEN_CONNECTIONS                      = "glassFishOpenConnections";
   private static final String GLASS_FISH_POOLS                                 = "glassFishPools";
   private static final String GLASS_FISH_SERVLET_ERRORS                        = "glassFishServletErrors";
   private static final String GLASS_FISH_HTTP_REQUESTS                         = "glassFishHttpRequests";
   /**
    * Public, and its value also names a setting: the same string is a widget name in createWidgets
    * and receives synchronization options in setSynchronizationOptions.
    */
   public static final String GLASS_FISH_SESSION                                = "glassFishSession";
   private static final String GLASS_FISH_TRAFFIC                               = "glassFishTraffic";
   /**
    * Its value equals that of GLASS_FISH_WEB_REQUEST. So the widget template is
    * glassFishWebRequest.xml, and the two request channels that use this constant as their
    * variable attach to the glassFishWebRequest setting.
    */
   private static final String GLASS_FISH_WEB_REQUESTS                          = "glassFishWebRequest";
   
   //GLASSFISH_HTTP_SERVICE
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT200                 = "glassFishHttpServiceCount200";                  
   /**
    * Each REFERENCE expression reads the count cell of one field, named inside the braces, here
    * count200. createChannels wraps each one in an Expression and uses it as the source of one
    * channel.
    */
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT200_REFERENCE       = "cell({count200},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT302                 = "glassFishHttpServiceCount302";                   
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT302_REFERENCE       = "cell({count302},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT304                 = "glassFishHttpServiceCount304";                  
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT304_REFERENCE       = "cell({count304},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT400                 = "glassFishHttpServiceCount400";                  
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT400_REFERENCE       = "cell({count400},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT403                 = "glassFishHttpServiceCount403";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT403_REFERENCE       = "cell({count403},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT404                 = "glassFishHttpServiceCount404";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT404_REFERENCE       = "cell({count404},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT503                 = "glassFishHttpServiceCount503";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT503_REFERENCE       = "cell({count503},\"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_OPEN_CONNECTIONS  = "glassFishHttpServiceCountOpenConnections";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_OPEN_CONNECTIONS_REFERENCE = "cell({countopenconnections}, \"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_REQUESTS   = "glassFishHttpServiceCountRequests";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_REQUESTS_REFERENCE       = "cell({countrequests}, \"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_TRANSMITTED         = "glassFishHttpServiceCountBytesTransmitted";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_TRANSMITTED_REFERENCE       = "cell({countbytestransmitted}, \"count\")";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_RECEIVED        = "glassFishHttpServiceCountBytesReceived";
   private static final String GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_RECEIVED_REFERENCE       = "cell({countbytesreceived}, \"count\")";
   
   //GLASS_FISH_WEBMODULE
   private static final String GLASS_FISH_WEB_MODULE_JSP_ERROR                         = "glassFishWebModuleJspError";
   /**
    * JSP references read the jsperrorcount and jspreloadedcount fields; createChannels defines
    * both channels under glassFishWebModule.
    */
   private static final String GLASS_FISH_WEB_MODULE_JSP_ERROR_REFERENCE               = "cell({jsperrorcount}, \"count\")";
   private static final String GLASS_FISH_WEB_MODULE_JSP_LOADED                        = "glassFishWebModuleJspLoaded";
   private static final String GLASS_FISH_WEB_MODULE_JSP_LOADED_REFERENCE              = "cell({jspreloadedcount}, \"count\")";
   
   //GLASS_FISH_WEB_REQUESTS
   private static final String GLASS_FISH_WEB_REQUEST_ERROR                            = "glassFishWebRequestError";
   private static final String GLASS_FISH_WEB_REQUEST_ERROR_REFERENCE                  = "cell({errorcount}, \"count\")";
   /**
    * Same expression text as GLASS_FISH_WEB_SERVLET_REFERENCE. The two channels built from them
    * differ only in the variable each is defined under in createChannels.
    */
   private static final String GLASS_FISH_WEB_REQUEST_REFERENCE                        = "cell({requestcount}, \"count\")";
 
   /**
    * Its value equals that of GLASS_FISH_SERVLET, so the servlet request channel has the same name
    * as the setting it is defined under.
    */
   private static final String GLASS_FISH_WEB_SERVLET                                  = "glassFishServlet";
   private static final String GLASS_FISH_WEB_SERVLET_REFERENCE                        =  "cell({requestcount}, \"count\")";
   private static final String GLASS_FISH_WEB_SERVLET_ERROR                            = "glassFishServletError";
   private static final String GLASS_FISH_WEB_SERVLET_ERROR_REFERENCE                  = "cell({errorcount}, \"count\")";
   
   //GLASS_FISH_TRANSACTION
   private static final String GLASS_FISH_TRANSACTION_ROLLEDBACK_COUNT                 ="glassFishTransactionRolledbackCount";
   /**
    * The three transaction references feed channels that, unlike all the others, make no
    * setUseKeyField call.
    */
   private static final String GLASS_FISH_TRANSACTION_ROLLEDBACK_COUNT_REFFERENCE      ="cell({rolledbackcount}, \"count\")";
   private static final String GLASS_FISH_TRANSACTION_COMMITTED_COUNT                  ="glassFishTransactionCommittedCount";
   private static final String GLASS_FISH_TRANSACTION_COMMITTED_COUNT_REFFERENCE       ="cell({committedcount}, \"count\")";
   private static final String GLASS_FISH_TRANSACTION_ACTIVE_COUNT                     ="glassFishTransactionActiveCount";
   private static final String GLASS_FISH_TRANSACTION_ACTIVE_COUNT_REFFERENCE          ="cell({activecount}, \"count\")";
   
   /**
    * Public names from here down are setting names. setSynchronizationOptions gives each name it
    * lists the same options, and several of these names are also widget names or channel
    * variables.
    */
   public static final String GLASS_FISH_WEB_MODULE                             = "glassFishWebModule";
   public static final String GLASS_FISH_WEB_REQUEST                            = "glassFishWebRequest";
   /**
    * The same string names a widget in createWidgets, an element check in the dashboard, and a
    * synchronized setting.
    */
   public static final String GLASS_FISH_THREADS                                = "glassFishThreads";
   public static final String GLASS_FISH_HTTP_SERVICE                           = "glassFishHttpService";
   public static final String GLASS_FISH_SERVLET                                = "glassFishServlet";
   public static final String GLASS_FISH_RUNTIME_IMPL                           = "glassFishRuntimeImpl";
   public static final String GLASS_FISH_OPERATING_SYSTEM                       = "glassFishOperatingSystem";
   public static final String GLASS_FISH_CLASS_LOADING                          = "glassFishClassLoading";
   public static final String GLASS_FISH_COMPILATION                            = "glassFishCompilation";
   public static final String GLASS_FISH_MEMORY                                 = "glassFishMemory";
   public static final String GLASS_FISH_JMX_URL                                = "glassFishJmxUrl";
   public static final String GLASS_FISH_DOMAIN_ROOT                            = "glassFishDomainRoot";
   public static final String GLASS_FISH_J2EE_SERVER                            = "glassFishJ2EEServer";
   public static final String GLASS_FISH_VM                                     = "glassFishVM";
   public static final String GLASS_FISH_CONNECTION                             = "glassFishConnection";
   public static final String GLASS_FISH_DEPLOYMENT                             = "glassFishDeployment";
   public static final String GLASS_FISH_FILE_CACHE                             = "glassFishFileCache";
   public static final String GLASS_FISH_THREAD_POOL                            = "glassFishThreadPool";
   /**
    * Private, unlike its neighbours; setSynchronizationOptions is the only place that uses it.
    */
   private static final String GLASS_FISH_THREAD_SYSTEM                         = "glassFishThreadSystem";
   public static final String GLASS_FISH_THREAD_INFO                            = "glassFishThreadInfo";
   public static final String GLASS_FISH_TRANSACTION                            = "glassFishTransaction";
   public static final String GLASS_FISH_VIRTUAL_SERVER                         = "glassFishVirtualServer";
   public static final String GLASS_FISH_KEEP_ALIVE                             = "glassFishKeepAlive";
   
   /**
    * Widgets, then dashboards, then channels, then synchronization options. The first two steps
    * only queue builders with the repository manager, while the last two call the statistics and
    * device managers directly. Calling this again registers everything a second time under the
    * same names.
    */
   public static void createResources() {
      createWidgets();
      createDashboards();
      createChannels();
      setSynchronizationOptions();
   }
   
   
   private static void createWidgets() {
      // One call per widget. Each passes a name together with its localized description fetched
      // under the same key. This list must stay in step with the dashboard elements, which name
      // widgets by these constants.
      createWidget(GLASS_FISH_SERVLET_ERRORS, Lres.get().getString(GLASS_FISH_SERVLET_ERRORS));
      createWidget(GLASS_FISH_SERVLET_REQUESTS, Lres.get().getString(GLASS_FISH_SERVLET_REQUESTS));
      createWidget(GLASS_FISH_CACHE, Lres.get().getString(GLASS_FISH_CACHE));
      createWidget(GLASS_FISH_HEAP_MEMORY, Lres.get().getString(GLASS_FISH_HEAP_MEMORY));
      createWidget(GLASS_FISH_HTTP_ERROR200, Lres.get().getString(GLASS_FISH_HTTP_ERROR200));
      createWidget(GLASS_FISH_HTTP_ERROR302, Lres.get().getString(GLASS_FISH_HTTP_ERROR302));
      createWidget(GLASS_FISH_HTTP_ERROR304, Lres.get().getString(GLASS_FISH_HTTP_ERROR304));
      createWidget(GLASS_FISH_HTTP_ERROR400, Lres.get().getString(GLASS_FISH_HTTP_ERROR400));
      createWidget(GLASS_FISH_HTTP_ERROR403, Lres.get().getString(GLASS_FISH_HTTP_ERROR403));
      createWidget(GLASS_FISH_HTTP_ERROR404, Lres.get().getString(GLASS_FISH_HTTP_ERROR404));
      createWidget(GLASS_FISH_HTTP_ERROR503, Lres.get().getString(GLASS_FISH_HTTP_ERROR503));
      createWidget(GLASS_FISH_INFORMATION, Lres.get().getString(GLASS_FISH_INFORMATION));
      createWidget(GLASS_FISH_NON_HEAP_MEMORY, Lres.get().getString(GLASS_FISH_NON_HEAP_MEMORY));
      createWidget(GLASS_FISH_OPEN_CONNECTIONS, Lres.get().getString(GLASS_FISH_OPEN_CONNECTIONS));
      createWidget(GLASS_FISH_POOLS, Lres.get().getString(GLASS_FISH_POOLS));
      createWidget(GLASS_FISH_HTTP_REQUESTS, Lres.get().getString(GLASS_FISH_HTTP_REQUESTS));
      createWidget(GLASS_FISH_SESSION, Lres.get().getString(GLASS_FISH_SESSION));
      createWidget(GLASS_FISH_THREADS, Lres.get().getString(GLASS_FISH_THREADS));
      createWidget(GLASS_FISH_TRAFFIC, Lres.get().getString(GLASS_FISH_TRAFFIC));
      createWidget(GLASS_FISH_WEB_MODULE, Lres.get().getString(GLASS_FISH_WEB_MODULE));
      createWidget(GLASS_FISH_WEB_REQUESTS, Lres.get().getString(GLASS_FISH_WEB_REQUESTS));
      createWidget(GLASS_FISH_TRANSACTION, Lres.get().getString(GLASS_FISH_TRANSACTION));
   }
   
   private static void createWidget(String name, String description) {
      // Registers an anonymous DefaultResourceBuilder for the widgets context path built with the
      // % argument. The leading 1 and trailing false are passed through unchanged, and the
      // builder's build method runs later for one specific user.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"),
              Cres.get().getString("rcNM"), Lres.get().getString(GLASS_FISH_MONITOTING), description, false) {
         // Creates the Widget object, imports its template, creates it for the user, and then adds
         // it to the shared group. Each later step depends on the one before it.
         public void build(String username) throws ContextException {
            Widget hostInfo = new Widget(getName(), getDescription());
            
            try {
               // getClass() here is the anonymous builder class, which sits in this package. The
               // relative name therefore resolves next to this class, so for example
               // glassFishTraffic resolves to glassFishTraffic.xml.
               hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
            } catch (Exception ex) {
               // Any exception from reading or importing the template becomes a ContextException.
               // Because this happens before WidgetManager.create runs, no widget or group
               // membership is created for the user.
               throw new ContextException(ex);
            }
            
            // The widget must exist before it is grouped, because addToGroup adds the path of the
            // context returned here.
            WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
            // Every widget goes into the one group named by GLASS_FISH_MONITOTING, with the
            // localized text under the same key as its description.
            addToGroup(username, widgetContext, GLASS_FISH_MONITOTING, Lres.get().getString(GLASS_FISH_MONITOTING));
         }
      });
   }
   
   private static void createDashboards() {
      
      // Registers a single group resource builder for the dashboard context path built with %,
      // using GLASS_FISH as its name and the localized GLASS_FISH text as its description.
      RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), GLASS_FISH,
              Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(GLASS_FISH_MONITOTING), Lres.get().getString(GLASS_FISH), false) {
         // Runs per user. It creates the dashboard, then adds 23 widget elements to it in order,
         // and returns the populated context.
         public EditableChildContext buildContext(String username) throws ContextException {
            DashboardManager dashboardManager = DashboardManager.get();
            
            Dashboard dashboard = new Dashboard(getName(), getDescription());
            
            // The title is an expression: a quoted literal joined with + to the description
            // reference of the context.
            dashboard.setTitle("'GlassFish  - ' + {.#description}");
            dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
            // Two columns. The element locations below pass either 0 or 1 as their first argument.
            dashboard.setColumns(2);
            dashboard.setType(Dashboard.TYPE_RELATIVE);
            // The dashboard-level condition names glassFishDeployment, while each element adds its
            // own narrower condition.
            dashboard.setValidityExpression(GLASS_FISH_VALIDITY_EXPRESSION);
            // The listener pairs the device path built from two * wildcards with the name
            // synchronized. It is attached next to the validity expression above.
            dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
            
            // The dashboard must be created first, because every addElement call takes the context
            // returned here.
            DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

            // Every element follows this pattern: a builder for the widget named by a constant, a
            // validity expression naming the setting that widget needs, then a build with a
            // location and size. Information is the only element 600 high; all others are 700 by
            // 300.
            DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_INFORMATION), GLASS_FISH_INFORMATION);
            builder.setValidityExpression("hasVariable({.:},\"glassFishOperatingSystem\")");
            // Information is gated on glassFishOperatingSystem rather than on a setting of its own
            // name.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 600))));
            
            builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_SESSION), GLASS_FISH_SESSION);
            builder.setValidityExpression("hasVariable({.:},\"glassFishSession\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_OPEN_CONNECTIONS), GLASS_FISH_OPEN_CONNECTIONS);
            // Open connections is gated on glassFishConnection, while its channel data comes from
            // glassFishHttpService.
            builder.setValidityExpression("hasVariable({.:},\"glassFishConnection\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_TRAFFIC), GLASS_FISH_TRAFFIC); 
            // Traffic, HTTP requests and all seven status-code elements share the
            // glassFishHttpService condition.
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_WEB_REQUESTS), GLASS_FISH_WEB_REQUESTS); 
            // The web requests element checks glassFishWebRequest, the variable its two channels
            // are defined under.
            builder.setValidityExpression("hasVariable({.:},\"glassFishWebRequest\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_REQUESTS), GLASS_FISH_HTTP_REQUESTS); 
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_SERVLET_REQUESTS), GLASS_FISH_SERVLET_REQUESTS); 
            // Servlet requests and servlet errors both depend on glassFishServlet.
            builder.setValidityExpression("hasVariable({.:},\"glassFishServlet\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_SERVLET_ERRORS), GLASS_FISH_SERVLET_ERRORS);
            builder.setValidityExpression("hasVariable({.:},\"glassFishServlet\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
           
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_POOLS), GLASS_FISH_POOLS);
            // Pools is gated on glassFishThreadPool, one of the synchronized settings.
            builder.setValidityExpression("hasVariable({.:},\"glassFishThreadPool\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
             builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_WEB_MODULE), GLASS_FISH_WEB_MODULE);
            // Web module checks glassFishWebModule, the variable of the JSP channels.
            builder.setValidityExpression("hasVariable({.:},\"glassFishWebModule\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_APPLICATIONS), GLASS_FISH_APPLICATIONS);
            // Applications checks the same setting as the dashboard's own validity expression.
            builder.setValidityExpression("hasVariable({.:},\"glassFishDeployment\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HEAP_MEMORY), GLASS_FISH_HEAP_MEMORY);
            builder.setValidityExpression("hasVariable({.:},\"glassFishMemory\")");
            // From here the location's first argument is 1. Heap memory through the 503 element
            // form a second group of twelve, after the eleven that pass 0.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_NON_HEAP_MEMORY), GLASS_FISH_NON_HEAP_MEMORY);
            // Heap and non-heap elements share the glassFishMemory condition.
            builder.setValidityExpression("hasVariable({.:},\"glassFishMemory\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_THREADS), GLASS_FISH_THREADS);
            builder.setValidityExpression("hasVariable({.:},\"glassFishThreads\")");
            // The threads element and the glassFishThreads setting share one constant.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_CACHE), GLASS_FISH_CACHE);
            builder.setValidityExpression("hasVariable({.:},\"glassFishFileCache\")");
            // Cache is gated on glassFishFileCache, not on its own widget name.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_TRANSACTION), GLASS_FISH_TRANSACTION);
            builder.setValidityExpression("hasVariable({.:},\"glassFishTransaction\")");
            // Transaction checks glassFishTransaction, the variable of its three channels.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
           
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR200), GLASS_FISH_HTTP_ERROR200);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            // The seven status-code elements differ only in the widget they name; all share one
            // condition and size.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR302), GLASS_FISH_HTTP_ERROR302);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR304), GLASS_FISH_HTTP_ERROR304);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR400), GLASS_FISH_HTTP_ERROR400);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR403), GLASS_FISH_HTTP_ERROR403);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR404), GLASS_FISH_HTTP_ERROR404);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            builder =  new WidgetElementBuilder(Lres.get().getString(GLASS_FISH_HTTP_ERROR503), GLASS_FISH_HTTP_ERROR503);
            builder.setValidityExpression("hasVariable({.:},\"glassFishHttpService\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(700, 300))));
            
            // Returns the context with all 23 elements already added.
            return dashboardContext;
         }
      });
   }
   
   /**
    * Each channel pairs an expression that reads one count cell with an rrd4j data-source type. It
    * is registered under a channel name and the variable it samples. The trailing false is passed
    * through unchanged in every call.
    */
   private static void createChannels() {
      ChannelProperties storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT200_REFERENCE));
      // COUNTER makes rrd4j store the per-second rate of a growing total. If count200 reads 1000
      // and then 1600 one 60 s poll later, the stored value is (1600 - 1000) / 60 = 10 per second.
      storage.setType(DsType.COUNTER.toString());
      // Key field is switched on for every HTTP service, web module, web request and servlet
      // channel; the transaction channels below do not set it.
      storage.setUseKeyField(true);
      // Channel name first, then the variable. All eleven channels from count200 through bytes
      // received use glassFishHttpService.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT200, GLASS_FISH_HTTP_SERVICE, storage, false);
        
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT302_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT302, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT304_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT304, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT400_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT400, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT403_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT403, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT404_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT404, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT503_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT503, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT_OPEN_CONNECTIONS_REFERENCE));
      // GAUGE stores the sampled value itself. This suits an open-connection count, which can
      // fall between polls.
      storage.setType(DsType.GAUGE.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT_OPEN_CONNECTIONS, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_TRANSMITTED_REFERENCE));
      // Bytes transmitted as a COUNTER yields bytes per second: 6,000,000 more bytes over a 60 s
      // poll store 100,000.
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_TRANSMITTED, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT_REQUESTS_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT_REQUESTS, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_RECEIVED_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_HTTP_SERVICE_COUNT_BYTES_RECEIVED, GLASS_FISH_HTTP_SERVICE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_MODULE_JSP_ERROR_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // JSP error and reload counts are both sampled from glassFishWebModule.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_MODULE_JSP_ERROR, GLASS_FISH_WEB_MODULE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_MODULE_JSP_LOADED_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_MODULE_JSP_LOADED, GLASS_FISH_WEB_MODULE, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_REQUEST_ERROR_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // GLASS_FISH_WEB_REQUESTS here has the same value as GLASS_FISH_WEB_REQUEST, so both web
      // request channels sample glassFishWebRequest.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_REQUEST_ERROR, GLASS_FISH_WEB_REQUESTS, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_REQUEST_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // The request channel's name is the same string as its variable.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_REQUEST, GLASS_FISH_WEB_REQUESTS, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_SERVLET_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      // The servlet request channel also has the same string, glassFishServlet, as both name and
      // variable. Its expression text matches the web request one, and only the variable sets them
      // apart.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_SERVLET, GLASS_FISH_WEB_SERVLET, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_WEB_SERVLET_ERROR_REFERENCE));
      storage.setType(DsType.COUNTER.toString());
      storage.setUseKeyField(true);
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_WEB_SERVLET_ERROR, GLASS_FISH_WEB_SERVLET, storage, false);
 
      
      // Transaction channels make no setUseKeyField call, unlike every channel above.
      storage = new ChannelProperties(new Expression(GLASS_FISH_TRANSACTION_ROLLEDBACK_COUNT_REFFERENCE));
      storage.setType(DsType.COUNTER.toString());
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_TRANSACTION_ROLLEDBACK_COUNT, GLASS_FISH_TRANSACTION, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_TRANSACTION_COMMITTED_COUNT_REFFERENCE));
      // Committed and rolled-back totals become per-second rates: 30 new commits over 60 s store
      // 0.5.
      storage.setType(DsType.COUNTER.toString());
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_TRANSACTION_COMMITTED_COUNT, GLASS_FISH_TRANSACTION, storage, false);
      
      storage = new ChannelProperties(new Expression(GLASS_FISH_TRANSACTION_ACTIVE_COUNT_REFFERENCE));
      // activecount is stored as a GAUGE, so the stored value is the level itself.
      storage.setType(DsType.GAUGE.toString());
      // All three transaction channels sample glassFishTransaction.
      Server.getStatisticsManager().defineStatisticsChannel(GLASS_FISH_TRANSACTION_ACTIVE_COUNT, GLASS_FISH_TRANSACTION, storage, false);
   }
   
   // Synchronization period of one week, poll interval of one minute
   private static void setSynchronizationOptions() {
      // Gives 23 settings the same pair of values. In milliseconds, 604800000 is 7 × 24 × 3600 ×
      // 1000 and 60000 is 60 × 1000. Each call builds its own SettingSynchronizationOptions, and
      // the trailing false is passed through unchanged.
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_WEB_MODULE, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_WEB_REQUEST, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_THREADS, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_HTTP_SERVICE, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_SERVLET, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_RUNTIME_IMPL, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_OPERATING_SYSTEM, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_CLASS_LOADING, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_COMPILATION, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_MEMORY, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_JMX_URL, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_DOMAIN_ROOT, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_J2EE_SERVER, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_VM, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_CONNECTION, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_DEPLOYMENT, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_FILE_CACHE, new SettingSynchronizationOptions(604800000L, 60000L), false);
      // glassFishSession appears both here and as a widget name in createWidgets.
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_SESSION, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_THREAD_POOL, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_THREAD_SYSTEM, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_THREAD_INFO, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_TRANSACTION, new SettingSynchronizationOptions(604800000L, 60000L), false);
      Server.getDeviceManager().defineSynchronizationOptions(GLASS_FISH_VIRTUAL_SERVER, new SettingSynchronizationOptions(604800000L, 60000L), false);
   }
   
   /**
    * Adds a widget context's path as a member of the named group among the user's widget groups,
    * and creates the group first if it is absent. The first widget built for a user therefore
    * creates the group, and later widgets reuse it.
    */
   private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
      // Groups are looked up under the user's own widgets context, so each user has a separate
      // group.
      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
      
      // A null lookup means the group does not exist yet. groupDescription is used only in that
      // case, so a changed description does not reach a group that already exists.
      if (defaultGroupContext == null) {
         Group group = new Group(groupName, groupDescription, true);
         defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }
      
      // Membership is recorded by the path of the context that WidgetManager created in build.
      groupManager.addMember(defaultGroupContext, context.getPath());
   }
}
