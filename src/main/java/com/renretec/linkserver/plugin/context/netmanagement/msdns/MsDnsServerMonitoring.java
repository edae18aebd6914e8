/*
 * Registers a DNS server monitoring package with the server: eleven widget resources, one
 * dashboard resource, a set of counter statistics channels and device synchronization options.
 * createResources is the single entry point and calls the four steps in turn. The widget and
 * dashboard steps only add resource builders to the RepositoryManager, and their build methods run
 * later, once for each user name passed in. When a widget is built for a user, it is filed into
 * that user's msDnsServerMonitoring widget group through addToGroup. The dashboard's elements
 * refer to the widgets by the same names the widget step registers.
 */
package com.renretec.linkserver.plugin.context.netmanagement.msdns;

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

public class MsDnsServerMonitoring
{
  /**
   * Name used in three places: the variable tested by the validity expression, the second argument
   * of every statistics channel definition, and the key for the synchronization options. Changing
   * it means changing all the literal copies below as well, since the methods spell the value out
   * instead of using this constant.
   */
  public static final String MS_DNS_SERVER = "msDnsServer";
  
  private static final String MS_DNS_SERVER_MONITORING = "msDnsServerMonitoring";
  
  /**
   * Validity test passed unchanged to the dashboard and to each of its elements, so both follow
   * the same rule: the context must have a variable named msDnsServer. The inner quotes are
   * escaped because the expression text contains a string literal.
   */
  private static final String MS_DNS_SERVER_VALIDITY_EXPRESSION = "hasVariable({.:}, \"msDnsServer\")";
  
  /**
   * Base name shared by a widget, its localized title key and its XML template resource; the ten
   * constants that follow up to the IXFR one work the same way.
   */
  private static final String MS_DNS_SERVER_AXFR = "msDnsServerAxfr";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATES = "msDnsServerDynamicUpdates";
  
  private static final String MS_DNS_SERVER_MEMORY = "msDnsServerMemory";
  
  private static final String MS_DNS_SERVER_NOTIFIES = "msDnsServerNotifies";
  
  private static final String MS_DNS_SERVER_QUERIES = "msDnsServerQueries";
  
  private static final String MS_DNS_SERVER_RECURSIVE_QUERIES = "msDnsServerRecursiveQueries";
  
  private static final String MS_DNS_SERVER_SECURE_UPDATES = "msDnsServerSecureUpdates";
  
  private static final String MS_DNS_SERVER_TOTAL_REQUESTS = "msDnsServerTotalRequests";
  
  private static final String MS_DNS_SERVER_WINS = "msDnsServerWins";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFERS = "msDnsServerZoneTransfers";
  
  private static final String MS_DNS_SERVER_IXFR = "msDnsServerIxfr";
  
  /**
   * From here on the constants come in pairs: the msDnsServer-prefixed name is a statistics
   * channel name, and the paired REFFERENCE value is the field the channel's expression reads. For
   * example, IXFRTCPSuccessReceived maps to msDnsServerIxfrTcpSuccessReceived.
   */
  private static final String MS_DNS_SERVER_AFXR_REQUEST_RECEIVED = "msDnsServerAxfrRequestReceived";
  
  private static final String MS_DNS_SERVER_AFXR_REQUEST_RECEIVED_REFFERENCE = "AXFRRequestReceived";
  
  private static final String MS_DNS_SERVER_AFXR_REQUEST_SENT = "msDnsServerAxfrRequestSent";
  
  private static final String MS_DNS_SERVER_AFXR_REQUEST_SENT_REFFERENCE = "AXFRRequestSent";
  
  private static final String MS_DNS_SERVER_AFXR_RESPONSE_RECEIVED = "msDnsServerAxfrResponseReceived";
  
  private static final String MS_DNS_SERVER_AFXR_RESPONSE_RECEIVED_REFFERENCE = "AXFRResponseReceived";
  
  private static final String MS_DNS_SERVER_AXFR_SUCCESS_RECEIVED = "msDnsServerAxfrSuccessReceived";
  
  private static final String MS_DNS_SERVER_AXFR_SUCCESS_RECEIVED_REFFERENCE = "AXFRSuccessReceived";
  
  private static final String MS_DNS_SERVER_AXFR_SUCCESS_SENT = "msDnsServerAxfrSuccessSent";
  
  private static final String MS_DNS_SERVER_AXFR_SUCCESS_SENT_REFFERENCE = "AXFRSuccessSent";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_QUEUED = "msDnsServerDynamicUpdateQueued";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_QUEUED_REFFERENCE = "DynamicUpdateQueued";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_RECEIVED = "msDnsServerDynamicUpdateReceived";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_RECEIVED_REFFERENCE = "DynamicUpdateReceived";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_REJECTED = "msDnsServerDynamicUpdateRejected";
  
  private static final String MS_DNS_SERVER_DYNAMIC_UPDATE_REJECTED_REFFERENCE = "DynamicUpdateRejected";
  
  private static final String MS_DNS_SERVER_IXFR_REQUEST_RECEIVED = "msDnsServerIxfrRequestReceived";
  
  private static final String MS_DNS_SERVER_IXFR_REQUEST_RECEIVED_REFFERENCE = "IXFRRequestReceived";
  
  private static final String MS_DNS_SERVER_IXFR_REQUEST_SENT = "msDnsServerIxfrRequestSent";
  
  private static final String MS_DNS_SERVER_IXFR_REQUEST_SENT_REFFERENCE = "IXFRRequestSent";
  
  private static final String MS_DNS_SERVER_IXFR_RESPONSE_RECEIVED = "msDnsServerIxfrResponseReceived";
  
  private static final String MS_DNS_SERVER_IXFR_RESPONSE_RECEIVED_REFFERENCE = "IXFRResponseReceived";
  
  private static final String MS_DNS_SERVER_IXFR_SUCCESS_RECEIVED = "msDnsServerIxfrSuccessReceived";
  
  private static final String MS_DNS_SERVER_IXFR_SUCCESS_RECEIVED_REFFERENCE = "IXFRSuccessReceived";
  
  private static final String MS_DNS_SERVER_IXFR_SUCCESS_SENT = "msDnsServerIxfrSuccessSent";
  
  private static final String MS_DNS_SERVER_IXFR_SUCCESS_SENT_REFFERENCE = "IXFRSuccessSent";
  
  private static final String MS_DNS_SERVER_IXFR_TCP_SUCCESS_RECEIVED = "msDnsServerIxfrTcpSuccessReceived";
  
  private static final String MS_DNS_SERVER_IXFR_TCP_SUCCESS_RECEIVED_REFFERENCE = "IXFRTCPSuccessReceived";
  
  private static final String MS_DNS_SERVER_IXFR_UDP_SUCCESS_RECEIVED = "msDnsServerIxfrUdpSuccessReceived";
  
  private static final String MS_DNS_SERVER_IXFR_UDP_SUCCESS_RECEIVED_REFFERENCE = "IXFRUDPSuccessReceived";
  
  private static final String MS_DNS_SERVER_NOTIFY_RECEIVED = "msDnsServerNotifyReceived";
  
  private static final String MS_DNS_SERVER_NOTIFY_RECEIVED_REFFERENCE = "NotifyReceived";
  
  private static final String MS_DNS_SERVER_NOTIFY_SENT = "msDnsServerNotifySent";
  
  private static final String MS_DNS_SERVER_NOTIFY_SENT_REFFERENCE = "NotifySent";
  
  /**
   * This field backs the msDnsServerRecursiveQueries channel, whose name is the same as the widget
   * constant declared above, so no separate channel-name constant exists for it.
   */
  private static final String MS_DNS_SERVER_RECURSIVE_QUERIES_REFFERENCE = "RecursiveQueries";
  
  private static final String MS_DNS_SERVER_RECURSIVE_QUERY_FAILURE = "msDnsServerRecursiveQueryFailure";
  
  private static final String MS_DNS_SERVER_RECURSIVE_QUERY_FAILURE_REFFERENCE = "RecursiveQueryFailure";
  
  private static final String MS_DNS_SERVER_SECURE_UPDATE_FAILURE = "msDnsServerSecureUpdateFailure";
  
  private static final String MS_DNS_SERVER_SECURE_UPDATE_FAILURE_REFFERENCE = "SecureUpdateFailure";
  
  private static final String MS_DNS_SERVER_SECURE_UPDATE_RECEIVED = "msDnsServerSecureUpdateReceived";
  
  private static final String MS_DNS_SERVER_SECURE_UPDATE_RECEIVED_REFFERENCE = "SecureUpdateReceived";
  
  private static final String MS_DNS_SERVER_TCP_QUERY_RECEIVED = "msDnsServerTcpQueryReceived";
  
  private static final String MS_DNS_SERVER_TCP_QUERY_RECEIVED_REFFERENCE = "TCPQueryReceived";
  
  private static final String MS_DNS_SERVER_TCP_RESPONSE_SENT = "msDnsServerTcpResponseSent";
  
  private static final String MS_DNS_SERVER_TCP_RESPONSE_SENT_REFFERENCE = "TCPResponseSent";
  
  private static final String MS_DNS_SERVER_TOTAL_QUERY_RECEIVED = "msDnsServerTotalQueryReceived";
  
  private static final String MS_DNS_SERVER_TOTAL_QUERY_RECEIVED_REFFERENCE = "TotalQueryReceived";
  
  private static final String MS_DNS_SERVER_TOTAL_RESPONCE_SENT = "msDnsServerTotalResponseSent";
  
  private static final String MS_DNS_SERVER_TOTAL_RESPONCE_SENT_REFFERENCE = "TotalResponseSent";
  
  private static final String MS_DNS_SERVER_UDP_QUERY_RECEIVED = "msDnsServerUdpQueryReceived";
  
  private static final String MS_DNS_SERVER_UDP_QUERY_RECEIVED_REFFERENCE = "UDPQueryReceived";
  
  private static final String MS_DNS_SERVER_UDP_RESPONSE_SENT = "msDnsServerUdpResponseSent";
  
  private static final String MS_DNS_SERVER_UDP_RESPONSE_SENT_REFFERENCE = "UDPResponseSent";
  
  private static final String MS_DNS_SERVER_WINS_LOOKUP_RECEIVED = "msDnsServerWinsLookupReceived";
  
  private static final String MS_DNS_SERVER_WINS_LOOKUP_RECEIVED_REFFERENCE = "WINSLookupReceived";
  
  private static final String MS_DNS_SERVER_WINS_RESPONSE_SENT = "msDnsServerWinsResponseSent";
  
  private static final String MS_DNS_SERVER_WINS_RESPONSE_SENT_REFFERENCE = "WINSResponseSent";
  
  private static final String MS_DNS_SERVER_WINS_REVERSE_LOOKUP_RECEIVED = "msDnsServerWinsReverseLookupReceived";
  
  private static final String MS_DNS_SERVER_WINS_REVERSE_LOOKUP_RECEIVED_REFFERENCE = "WINSReverseLookupReceived";
  
  private static final String MS_DNS_SERVER_WINS_REVERSE_RESPONSE_SENT = "msDnsServerWinsReverseResponseSent";
  
  private static final String MS_DNS_SERVER_WINS_REVERSE_RESPONSE_SENT_REFFERENCE = "WINSReverseResponseSent";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_FAILURE = "msDnsServerZoneTransferFailure";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_FAILURE_REFFERENCE = "ZoneTransferFailure";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_REQUEST_RECEIVED = "msDnsServerZoneTransferRequestReceived";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_REQUEST_RECEIVED_REFFERENCE = "ZoneTransferRequestReceived";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_SOA_REQUEST_SENT = "msDnsServerZoneTransferSoaRequestSent";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_SOA_REQUEST_SENT_REFFERENCE = "ZoneTransferSOARequestSent";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_SUCCESS = "msDnsServerZoneTransferSuccess";
  
  private static final String MS_DNS_SERVER_ZONE_TRANSFER_SUCCESS_REFFERENCE = "ZoneTransferSuccess";
  
  /**
   * Runs the four registration steps in a fixed sequence. The first two steps only queue builders
   * in the repository, while the last two define channels and synchronization options directly on
   * the running server.
   */
  public static void createResources()
  {
    createWidgets();
    createDashboards();
    createChannels();
    setSynchronizationOptions();
  }
  
  /**
   * Each name passed to createWidget does three jobs. It is the widget name, the key for its
   * localized description, and the base name of its XML template. A widget added here also needs a
   * matching template file and resource string, or its build fails at that point.
   */
  private static void createWidgets()
  {
    createWidget("msDnsServerAxfr", Lres.get().getString("msDnsServerAxfr"));
    createWidget("msDnsServerDynamicUpdates", Lres.get().getString("msDnsServerDynamicUpdates"));
    createWidget("msDnsServerMemory", Lres.get().getString("msDnsServerMemory"));
    createWidget("msDnsServerNotifies", Lres.get().getString("msDnsServerNotifies"));
    createWidget("msDnsServerQueries", Lres.get().getString("msDnsServerQueries"));
    createWidget("msDnsServerRecursiveQueries", Lres.get().getString("msDnsServerRecursiveQueries"));
    createWidget("msDnsServerSecureUpdates", Lres.get().getString("msDnsServerSecureUpdates"));
    createWidget("msDnsServerTotalRequests", Lres.get().getString("msDnsServerTotalRequests"));
    createWidget("msDnsServerWins", Lres.get().getString("msDnsServerWins"));
    createWidget("msDnsServerZoneTransfers", Lres.get().getString("msDnsServerZoneTransfers"));
    createWidget("msDnsServerIxfr", Lres.get().getString("msDnsServerIxfr"));
  }
  
  /**
   * Wraps one widget in a repository resource whose build runs once for each user. The name
   * parameter is captured by the anonymous builder and read again inside build to locate the
   * template.
   */
  private static void createWidget(final String name, String description)
  {
    // The resource goes under the widgets context path built with the "%" argument. Its category
    // strings and group label come from the common and local resource bundles, so the labels shown
    // depend on the loaded locale.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.
        widgetsContextPath("%"), name, Cres.get().getString("widget"), 
        Cres.get().getString("rcNM"), Lres.get()
        .getString("msDnsServerMonitoring"), description, true)
        {
          public void build(String username) throws ContextException
          {
            // The widget takes its name and description from the builder, which is the same pair
            // given to createWidget.
            Widget hostInfo = new Widget(getName(), getDescription());
            try
            {
              // getClass() here is the anonymous builder class, which sits in this package, so the
              // relative name resolves next to this class. For example, "msDnsServerAxfr" loads
              // msDnsServerAxfr.xml from the msdns package directory on the classpath.
              hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
            }
            catch (Exception ex)
            {
              // Any exception from loading or parsing the template is wrapped as a
              // ContextException. The build is then abandoned before any widget context is created
              // for the user.
              throw new ContextException(ex);
            }
            // The widget context has to exist before grouping, because the group member is
            // recorded by the context's path.
            WidgetContext widgetContext = 
              WidgetManager.get().create(username, hostInfo);
            // All eleven widgets go into the single msDnsServerMonitoring group of the user. The
            // first widget built creates the group and later ones reuse it.
            MsDnsServerMonitoring.addToGroup(username, widgetContext, "msDnsServerMonitoring", 
                Lres.get().getString("msDnsServerMonitoring"));
          }
        });
  }
  
  /**
   * Registers one dashboard resource for the msDnsServer name, built through the network
   * management group builder. Its elements are widget references laid out across two columns.
   */
  private static void createDashboards()
  {
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.
        dashboardsContextPath("%"), "msDnsServer", Cres.get().getString(
        "dashboard"), Cres.get().
        getString("rcNM"), Lres.get().getString("msDnsServerMonitoring"), 
        Lres.get().getString("msDnsServer"), true)
        {
          // Creates the dashboard context first and then attaches eleven widget elements to it.
          // Each element is addressed by widget name, so a renamed widget in createWidgets must be
          // renamed here too.
          public EditableChildContext buildContext(String username) throws ContextException
          {
            DashboardManager dashboardManager = DashboardManager.get();
            Dashboard dashboard = new Dashboard(getName(), getDescription());
            
            // The title is an expression rather than plain text. It joins a fixed prefix with the
            // description of the context the dashboard is shown for, taken from the
            // {.#description} reference.
            dashboard.setTitle("'Microsoft DNS Server  - ' + {.#description}");
            dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
            dashboard.setColumns(2);
            // The relative type, together with the validity expression below, lets one dashboard
            // definition be shown against each context that passes the check rather than being
            // tied to one fixed context.
            dashboard.setType(Dashboard.TYPE_RELATIVE);
            dashboard.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            // Registers interest in the "synchronized" event of every device context the wildcard
            // path matches, so that validity can be re-evaluated when device data changes.
            dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.
                  deviceContextPath("*", "*"), "synchronized"));
            // The dashboard context must be created before any addElement call, because each
            // element is added to this returned context.
            DashboardContext dashboardContext = 
              dashboardManager.create(username, dashboard);
            
            // The first argument is the localized title of the element; the second is the widget
            // name, which has to match a name registered in createWidgets.
            DashboardElementBuilder builder = new WidgetElementBuilder(
                Lres.get().getString("msDnsServerTotalRequests"), 
                "msDnsServerTotalRequests");
            // Each element repeats the dashboard's validity test on its own, so an element follows
            // the same msDnsServer rule as the dashboard that holds it.
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            // In WindowLocation the first argument takes the values 0 and 1 here, matching the two
            // columns set above: the first six elements use 0 and the last five use 1. All eleven
            // elements share the same 700 by 300 size.
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerQueries"), 
                "msDnsServerQueries");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerRecursiveQueries"), 
                "msDnsServerRecursiveQueries");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerIxfr"), 
                "msDnsServerIxfr");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerAxfr"), 
                "msDnsServerAxfr");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerWins"), 
                "msDnsServerWins");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    0, new Dimension(700, 300))));
            
            // First element given location 1. It and the four elements after it form the second
            // group in the layout.
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerMemory"), "msDnsServerMemory");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    1, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get()
                .getString("msDnsServerDynamicUpdates"), "msDnsServerDynamicUpdates");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    1, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get()
                .getString("msDnsServerSecureUpdates"), "msDnsServerSecureUpdates");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    1, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerNotifies"), 
                "msDnsServerNotifies");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    1, new Dimension(700, 300))));
            
            builder = new WidgetElementBuilder(Lres.get().getString("msDnsServerZoneTransfers"), 
                "msDnsServerZoneTransfers");
            builder.setValidityExpression("hasVariable({.:}, \"msDnsServer\")");
            dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(
                    1, new Dimension(700, 300))));
            
            // The context is returned only after all eleven elements are added. If any build or
            // addElement call throws, the ContextException propagates and nothing is returned.
            return dashboardContext;
          }
        });
  }
  
  /**
   * Defines one statistics channel for each counter field of the DNS server data, 35 in all. Every
   * channel follows the same three steps: an expression referencing one field, the COUNTER data
   * source type, and a definition under the msDnsServer name.
   */
  private static void createChannels()
  {
    // The Reference names the field the expression reads; the channel defined just after carries
    // the msDnsServer-prefixed form of that field name.
    ChannelProperties storage = 
      new ChannelProperties(new Expression(new Reference(
      "AXFRRequestReceived")));
    
    // COUNTER makes RRD4J store the rate of change per second, not the raw reading, and treat a
    // drop in value as a counter wrap. For example, readings of 1000 and then 1600 taken 300
    // seconds apart are stored as 2 per second.
    storage.setType(DsType.COUNTER.toString());
    // The second argument ties the channel to the msDnsServer name, the same name the validity
    // expression and the synchronization options use.
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerAxfrRequestReceived", 
        "msDnsServer", storage, false);
    
    // A new ChannelProperties object is built for each channel, so setting the type on the
    // variable affects only the channel defined next.
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "AXFRRequestSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerAxfrRequestSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "AXFRResponseReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerAxfrResponseReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "AXFRSuccessReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerAxfrSuccessReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("AXFRSuccessSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerAxfrSuccessSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "DynamicUpdateQueued")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerDynamicUpdateQueued", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "DynamicUpdateReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerDynamicUpdateReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("DynamicUpdateRejected")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerDynamicUpdateRejected", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRRequestReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrRequestReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRRequestSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrRequestSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRResponseReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrResponseReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRSuccessReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrSuccessReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRSuccessSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrSuccessSent", 
        "msDnsServer", storage, false);
    
    // This channel and the next split IXFR successes by transport; each reads its own field.
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRTCPSuccessReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrTcpSuccessReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("IXFRUDPSuccessReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerIxfrUdpSuccessReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("NotifyReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerNotifyReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("NotifySent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerNotifySent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("RecursiveQueryFailure")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerRecursiveQueryFailure", 
        "msDnsServer", storage, false);
    
    // The field name and the channel name here follow the same pattern as the rest, but the
    // channel shares its name with a widget.
    storage = 
      new ChannelProperties(new Expression(new Reference("RecursiveQueries")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerRecursiveQueries", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("SecureUpdateFailure")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerSecureUpdateFailure", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("SecureUpdateReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerSecureUpdateReceived", 
        "msDnsServer", storage, false);
    
    // This and the following channels cover queries and responses by transport (TCP and UDP) and
    // in total. Each pair reads a received field and a sent field.
    storage = 
      new ChannelProperties(new Expression(new Reference("TCPQueryReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerTcpQueryReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("TCPResponseSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerTcpResponseSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("TotalQueryReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerTotalQueryReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("TotalResponseSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerTotalResponseSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("UDPQueryReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerUdpQueryReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("UDPResponseSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerUdpResponseSent", 
        "msDnsServer", storage, false);
    
    // The four WINS channels separate forward from reverse lookups, each with its own received and
    // sent field.
    storage = 
      new ChannelProperties(new Expression(new Reference("WINSLookupReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerWinsLookupReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("WINSResponseSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerWinsResponseSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "WINSReverseLookupReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerWinsReverseLookupReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "WINSReverseResponseSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerWinsReverseResponseSent", 
        "msDnsServer", storage, false);
    
    // The zone transfer channels close the list. Any new counter has to be added here with the
    // same three steps and its own unique channel name.
    storage = 
      new ChannelProperties(new Expression(new Reference("ZoneTransferFailure")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerZoneTransferFailure", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "ZoneTransferRequestReceived")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerZoneTransferRequestReceived", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference(
      "ZoneTransferSOARequestSent")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerZoneTransferSoaRequestSent", 
        "msDnsServer", storage, false);
    
    storage = 
      new ChannelProperties(new Expression(new Reference("ZoneTransferSuccess")));
    
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel("msDnsServerZoneTransferSuccess", 
        "msDnsServer", storage, false);
  }
  
  /**
   * The two values are in milliseconds: 86400000 is 24 hours and 1800000 is 30 minutes. They are
   * defined under the msDnsServer key, the same key the channels use.
   */
  private static void setSynchronizationOptions()
  {
    Server.getDeviceManager().defineSynchronizationOptions("msDnsServer", 
        new SettingSynchronizationOptions(
        Long.valueOf(86400000L), Long.valueOf(1800000L)), false);
  }
  
  /**
   * Finds the user's widget group by name and creates it when the lookup returns null, then adds
   * the widget context's path as a member. Because of the null check, the group is created only
   * once per user and later widgets join the existing group.
   */
  private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription)
      throws ContextException
  {
    GroupManager groupManager = GroupManager.get();
    // The groups are looked up under this user's widgets context, so each user has a separate
    // msDnsServerMonitoring group.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
    if (defaultGroupContext == null)
    {
      // The description is used only on this creation path. When the group already exists, the
      // description passed in is ignored.
      Group group = new Group(groupName, groupDescription, true);
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }
    // Membership is recorded by the widget context's path, not by the object, which is why the
    // widget context must already exist when this is called.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
