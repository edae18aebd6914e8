/*
 * Sets up monitoring of msExchange device variables through one entry point, createResources,
 * which fills shared server managers in four steps. Widget and dashboard builders go into the
 * repository and only run later, once per user, while statistics channels and synchronization
 * options are defined immediately and take no username. Each per-user widget build loads an XML
 * template named after the widget and files the new widget in a per-user group through addToGroup.
 * The dashboard build lays out data tables and those same widgets by name, each behind its own
 * hasVariable check. The string constants are what tie these pieces together, so one name often
 * appears in several places.
 */
package com.renretec.linkserver.plugin.context.netmanagement.msexchange;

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
 * Has no instance state: every field is a static final string and every method is static. Nothing
 * here depends on an object of this class; callers reach it through createResources and the public
 * variable-name constants.
 */
public class MsExchangeMonitoring
{
  /**
   * The name of the dashboard and the localization key for its description.
   */
  private static final String MS_EXCHANGE = "msExchange";
  /**
   * The widget group name, also used as the resource category label for every entry registered
   * here.
   */
  private static final String MS_EXCHANGE_MONITORING = "msExchangeMonitoring";

  /**
   * Public variable names, used here as the targets of synchronization options and channels, and
   * inside the hasVariable checks.
   */
  public static final String MS_EXCHANGE_SERVICES = "msExchangeServices";
  /**
   * Feeds MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES, which guards the processes table, the AD
   * connections table and the CPU and memory widgets. The processes table expression itself names
   * this variable as literal text, not through the constant.
   */
  public static final String MS_EXCHANGE_PROCESSES = "msExchangeProcesses";
  /**
   * Feeds the check on the three database widgets (cache hit ratio, latency and sessions) and
   * receives synchronization options. It has no statistics channels.
   */
  public static final String MS_EXCHANGE_DATABASE = "msExchangeDatabase";
  /**
   * In this class this name is used only in setSynchronizationOptions. No channel, widget or
   * validity check refers to it.
   */
  public static final String MS_EXCHANGE_ADRESS_BOOK = "msExchangeAddressBook";
  /**
   * Its validity expression guards the two database-instance widgets, cache hit ratio and
   * sessions.
   */
  public static final String MS_EXCHANGE_DATABASE_INSTANCES = "msExchangeDatabaseInstances";
  /**
   * The variable with the most bindings in this class: eighteen statistics channels read its
   * fields, and its validity expression guards the ten ActiveSync widgets on the dashboard.
   */
  public static final String MS_EXCHANGE_ACTIVE_SYNC = "msExchangeActiveSync";
  /**
   * Receives exactly one statistics channel (LDAP searches) plus synchronization options. No
   * validity expression is built from it.
   */
  public static final String MS_EXCHANGE_AD_ACCESS_CACHES = "msExchangeAdAccessCaches";
  /**
   * The three AD data tables read this variable by writing its name as literal text inside their
   * expressions, and two of them also check it with a literal hasVariable. The constant itself is
   * passed only to setSynchronizationOptions.
   */
  public static final String MS_EXCHANGE_AD_ACCESS_PROCESSES = "msExchangeAdAccessProcesses";
  /**
   * Guards the six assistants widgets and is the target of the single EventsPolled channel.
   */
  public static final String MS_EXCHANGE_ASSISTANTS = "msExchangeAssistants";
  /**
   * Used here only to give this variable synchronization options.
   */
  public static final String MS_EXCHANGE_ASSISTANTS_PER_DATABASE = "msExchangeAssistantsPerDatabase";
  /**
   * Guards the two connection-filtering widgets and is the target of eight statistics channels,
   * one for each allow-list or block-list field.
   */
  public static final String MS_EXCHANGE_CONNECTION_FILTERING = "msExchangeConnectionFiltering";
  /**
   * Used here only to give this variable synchronization options.
   */
  public static final String MS_EXCHANGE_CONTENT_FILTER = "msExchangeContentFilter";
  /**
   * Drives two checks with identical text: the dashboard-wide validity expression and the
   * per-element one on the IS and RPC widgets. It is also the target of three RPC statistics
   * channels.
   */
  public static final String MS_EXCHANGE_IS = "msExchangeIs";
  /**
   * Guards the six public-folder widgets and is the target of the replication message channels.
   */
  public static final String MS_EXCHANGE_IS_PUBLIC = "msExchangeIsPublic";
  /**
   * Guards the four client RPC widgets and also the RPC client traffic widget from the
   * public-folder group.
   */
  public static final String MS_EXCHANGE_IS_CLIENT = "msExchangeIsClient";
  /**
   * Used here only to give this variable synchronization options.
   */
  public static final String MS_EXCHANGE_IS_MAILBOX = "msExchangeIsMailbox";
  /**
   * Guards the four OWA widgets and is the target of five channels: failed requests, requests,
   * proxy user requests, and proxy request and response bytes.
   */
  public static final String MS_EXCHANGE_OWA = "msExchangeOwa";
  /**
   * Target of four channels counting blocked senders. No validity expression is built from it; the
   * widget whose name contains ProtocolAnalysisAgent is guarded by the msExchangeOwa check
   * instead.
   */
  public static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT = "msExchangeProtocolAnalysisAgent";
  /**
   * Target of four channels. Three are COUNTERs; the pending-lookups channel is the only GAUGE in
   * createChannels.
   */
  public static final String MS_EXCHANGE_RECIPIENT_CACHE = "msExchangeRecipientCache";
  /**
   * Used here only to give this variable synchronization options.
   */
  public static final String MS_EXCHANGE_RECIPIENT_FILTER_AGENT = "msExchangeRecipientFilterAgent";
  /**
   * Guards the single DNS-queries widget.
   */
  public static final String MS_EXCHANGE_SENDER_ID_AGENT = "msExchangeSenderIdAgent";
  /**
   * Guards the single replication queue-length widget.
   */
  public static final String MS_EXCHANGE_REPLICATION = "msExchangeReplication";
  /**
   * Guards the two store-driver widgets, recipients and inbound delivered.
   */
  public static final String MS_EXCHANGE_STORE_DRIVER = "msExchangeStoreDriver";
  /**
   * Guards the six SMTP receive widgets.
   */
  public static final String MS_EXCHANGE_SMTP_RECEIVE = "msExchangeSmtpReceive";
  /**
   * Guards the transport-rule messages widget and is the target of six inbound and outbound
   * recipient channels.
   */
  public static final String MS_EXCHANGE_TRANSPORT_RULES = "msExchangeTransportRules";

  /**
   * This has the same text as MS_EXCHANGE_VALIDITY_EXPRESSION_IS. The dashboard as a whole depends
   * on the msExchangeIs variable.
   */
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION = "hasVariable({.:}, '" + MS_EXCHANGE_IS + "')";
  /**
   * Each of these is a compile-time constant; this one becomes hasVariable({.:},
   * 'msExchangeProcesses'). Changing a public variable name updates its check here automatically,
   * but not the hasVariable strings written inline in createDashboards.
   */
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES = "hasVariable({.:}, '" + MS_EXCHANGE_PROCESSES + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE = "hasVariable({.:}, '" + MS_EXCHANGE_DATABASE + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE_INSTANCES = "hasVariable({.:}, '" + MS_EXCHANGE_DATABASE_INSTANCES + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC = "hasVariable({.:}, '" + MS_EXCHANGE_ACTIVE_SYNC + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS = "hasVariable({.:}, '" + MS_EXCHANGE_ASSISTANTS + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_CONNECTION_FILTERING = "hasVariable({.:}, '" + MS_EXCHANGE_CONNECTION_FILTERING + "')";
  /**
   * Used per element on the IS and RPC widgets. Because the dashboard-wide expression has the same
   * text, the per-element check repeats the dashboard's own condition for these elements, unlike
   * every other element check.
   */
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_IS = "hasVariable({.:}, '" + MS_EXCHANGE_IS + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC = "hasVariable({.:}, '" + MS_EXCHANGE_IS_PUBLIC + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT = "hasVariable({.:}, '" + MS_EXCHANGE_IS_CLIENT + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_OWA = "hasVariable({.:}, '" + MS_EXCHANGE_OWA + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_SENDER_ID_AGENT = "hasVariable({.:}, '" + MS_EXCHANGE_SENDER_ID_AGENT + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_REPLICATION = "hasVariable({.:}, '" + MS_EXCHANGE_REPLICATION + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_STORE_DRIVER = "hasVariable({.:}, '" + MS_EXCHANGE_STORE_DRIVER + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE = "hasVariable({.:}, '" + MS_EXCHANGE_SMTP_RECEIVE + "')";
  private static final String MS_EXCHANGE_VALIDITY_EXPRESSION_TRANSPORT_RULES = "hasVariable({.:}, '" + MS_EXCHANGE_TRANSPORT_RULES + "')";

  //Widgets
  private static final String MS_EXCHANGE_AD_LDAP_LATENCY = "msExchangeAdLdapLatency";
  private static final String MS_EXCHANGE_AD_CONNECTIONS = "msExchangeAdConnections";
  private static final String MS_EXCHANGE_AD_REQUESTS = "msExchangeAdRequests";
  /**
   * Each value in this group is used twice. createWidgets registers a widget builder under it, and
   * createDashboards passes the same constant as the widget name of a WidgetElementBuilder, so
   * both places must keep using one constant.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_AVERAGE_REQUEST_TIME = "msExchangeActiveSyncAverageRequestTime";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_COMMANDS = "msExchangeActiveSyncCommands";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDERS = "msExchangeActiveSyncFolders";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_COMMANDS = "msExchangeActiveSyncGetCommands";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX = "msExchangeActiveSyncMailbox";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_REQUEST_PROCESSING = "msExchangeActiveSyncRequestProcessing";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_LOOKUPS = "msExchangeActiveSyncRecipientCacheLookups";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_REQUESTS = "msExchangeActiveSyncRecipientCacheRequests";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_FILTER_REJECTS = "msExchangeActiveSyncRecipientFilterRejects";
  /**
   * Besides naming a widget, this constant is also the channel name of the RequestsTotal
   * statistics channel bound to msExchangeActiveSync. The two uses go to different managers, the
   * repository and the statistics manager.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_REQUESTS = "msExchangeActiveSyncRequests";

  /**
   * Widgets for the assistants variable. On the dashboard all six are guarded by the
   * msExchangeAssistants check and placed with location 0.
   */
  private static final String MS_EXCHANGE_ASSISTANTS_EVENT_QUEUE_SIZE = "msExchangeAssistantsEventQueueSize";
  private static final String MS_EXCHANGE_ASSISTANTS_MAILBOX_SESSIONS = "msExchangeAssistantsMailboxSessions";
  private static final String MS_EXCHANGE_ASSISTANTS_MAILBOXES_PROCESSED = "msExchangeAssistantsMailboxesProcessed";
  private static final String MS_EXCHANGE_ASSISTANTS_POLLING_LATENCY = "msExchangeAssistantsPollingLatency";
  private static final String MS_EXCHANGE_ASSISTANTS_PROCESSING_TIME = "msExchangeAssistantsProcessingTime";
  private static final String MS_EXCHANGE_ASSISTANTS_THREADS = "msExchangeAssistantsThreads";

  /**
   * Two widgets guarded by the connection-filtering check. The eight channels on the same variable
   * have their own names further down.
   */
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_CONNECTIONS = "msExchangeConnectionFilteringConnections";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES = "msExchangeConnectionFilteringMessages";

  /**
   * The values for the instance widgets begin with msExchangeDatabaseInstances. That full string
   * is what the template file, localization key and dashboard element must match, whatever the
   * constant is called.
   */
  private static final String MS_EXCHANGE_DATABASE_INSTANCE_CACHE_HIT_RATIO = "msExchangeDatabaseInstancesCacheHitRatio";
  private static final String MS_EXCHANGE_DATABASE_INSTANCE_SESSIONS = "msExchangeDatabaseInstancesSessions";
  private static final String MS_EXCHANGE_DATABASE_CACHE_HIT_RATIO = "msExchangeDatabaseCacheHitRatio";
  private static final String MS_EXCHANGE_DATABASE_LATENCY = "msExchangeDatabaseLatency";
  private static final String MS_EXCHANGE_DATABASE_SESSIONS = "msExchangeDatabaseSessions";

  /**
   * The first five IS widgets here go into location 0 on the dashboard. VM block size, VM free
   * blocks and notifications go into location 1, after the processes widgets.
   */
  private static final String MS_EXCHANGE_IS_CACHE_SIZE = "msExchangeIsCacheSize";
  private static final String MS_EXCHANGE_IS_CONNECTIONS = "msExchangeIsConnections";
  private static final String MS_EXCHANGE_IS_HEAPS = "msExchangeIsHeaps";
  private static final String MS_EXCHANGE_IS_MEMORY_ERRORS = "msExchangeIsMemoryErrors";
  private static final String MS_EXCHANGE_IS_USERS = "msExchangeIsUsers";
  private static final String MS_EXCHANGE_IS_VM_BLOCK_SIZE = "msExchangeIsVmBlockSize";
  private static final String MS_EXCHANGE_IS_VM_FREE_BLOCKS = "msExchangeIsVmFreeBlocks";
  private static final String MS_EXCHANGE_IS_NOTIFICATIONS = "msExchangeIsNotifications";

  /**
   * The four client RPC widgets, all guarded by msExchangeIsClient and placed in location 1.
   */
  private static final String MS_EXCHANGE_IS_CLIENT_RPC_AVERAGE_LATENCY = "msExchangeIsClientRpcAverageLatency";
  private static final String MS_EXCHANGE_IS_CLIENT_RPC_BYTES_RECEIVED = "msExchangeIsClientRpcBytesReceived";
  private static final String MS_EXCHANGE_IS_CLIENT_RPC_BYTES_SENT = "msExchangeIsClientRpcBytesSent";
  private static final String MS_EXCHANGE_IS_CLIENT_RPC_PACKETS = "msExchangeIsClientRpcPackets";

  /**
   * Public-folder widget values begin with msExchangeIsPublic, and all six are guarded by the
   * msExchangeIsPublic check.
   */
  private static final String MS_EXCHANGE_PUBLIC_AVERAGE_DELIVERY_TIME = "msExchangeIsPublicAverageDeliveryTime";
  private static final String MS_EXCHANGE_PUBLIC_CLIENT_LOGONS = "msExchangeIsPublicClientLogons";
  private static final String MS_EXCHANGE_PUBLIC_FOLDER_OPENS = "msExchangeIsPublicFolderOpens";
  private static final String MS_EXCHANGE_PUBLIC_MESSAGES = "msExchangeIsPublicMesages";
  private static final String MS_EXCHANGE_PUBLIC_REPLICATION_MESSAGES = "msExchangeIsPublicReplicationMessages";
  private static final String MS_EXCHANGE_PUBLIC_REPLICATION_RESEIVE_QUEUE_SIZE = "msExchangeIsPublicReplicationReceiveQueueSize";

  /**
   * Values in this group begin with msExchangeIsRpc, not msExchangeIsPublic, and the dashboard
   * checks them against msExchangeIs or msExchangeIsClient instead of the public-folder variable.
   */
  private static final String MS_EXCHANGE_PUBLIC_RPC_AVERAGET_LATENCY = "msExchangeIsRpcAveragedLatency";
  private static final String MS_EXCHANGE_PUBLIC_RPC_CLIENT_TRAFFIC = "msExchangeIsRpcClientTraffic";
  private static final String MS_EXCHANGE_PUBLIC_RPC_PACKETS = "msExchangeIsRpcPackets";
  /**
   * Same text as MS_EXCHANGE_IS_RPC_REQUESTS, which names a statistics channel. Here the string is
   * used only as a widget name.
   */
  private static final String MS_EXCHANGE_PUBLIC_RPC_REQUESTS = "msExchangeIsRpcRequests";

  /**
   * The four OWA widgets, guarded by msExchangeOwa and placed in location 1.
   */
  private static final String MS_EXCHANGE_OWA_LATENCY = "msExchangeOwaLatency";
  private static final String MS_EXCHANGE_OWA_PROXY_REQUESTS = "msExchangeOwaProxyRequests";
  /**
   * Despite the ProtocolAnalysisAgent part of its value, this widget is guarded by the
   * msExchangeOwa check on the dashboard, not by the msExchangeProtocolAnalysisAgent variable.
   */
  private static final String MS_EXCHANGE_OWA_PROTOCOL_ANALYSIS_AGENT = "msExchangeOwaProtocolAnalysisAgent";
  private static final String MS_EXCHANGE_OWA_PROXY_REQUEST_TRAFFIC = "msExchangeOwaProxyRequestTraffic";

  /**
   * The six SMTP receive widgets, all guarded by msExchangeSmtpReceive.
   */
  private static final String MS_EXCHANGE_SMTP_RECEIVE_CONNECTION_TRAFFIC = "msExchangeSmtpReceiveConnectionTraffic";
  private static final String MS_EXCHANGE_SMTP_RECEIVE_CONNECTIONS = "msExchangeSmtpReceiveConnections";
  private static final String MS_EXCHANGE_SMTP_RECEIVE_MESSAGES = "msExchangeSmtpReceiveMessages";
  private static final String MS_EXCHANGE_SMTP_RECEIVE_MESSAGE_PER_CONNECTION = "msExchangeSmtpReceiveMessagePerConnection";
  private static final String MS_EXCHANGE_SMTP_RECEIVE_RECIPIENT_PER_MESSAGE = "msExchangeSmtpReceiveRecipientPerMessage";
  private static final String MS_EXCHANGE_SMTP_RECEIVE_TRAFFIC = "msExchangeSmtpReceiveTraffic";

  /**
   * The two store-driver widgets, guarded by msExchangeStoreDriver.
   */
  private static final String MS_EXCHANGE_STORE_DRIVER_RECIPIENTS = "msExchangeStoreDriverRecipients";
  private static final String MS_EXCHANGE_STORE_DRIVER_INBOUND_DELIVERED = "msExchangeStoreDriverInboundDelivered";

  /**
   * The value's spelling is the key for the .xml template and the localization entry, so it must
   * be kept exactly as written.
   */
  private static final String MS_EXCHANGE_TRANSPORT_RULE_MESSAGES = "msExchangeTransportRuleMesages";

  /**
   * Guarded by msExchangeSenderIdAgent on the dashboard.
   */
  private static final String MS_EXCHANGE_SENDER_ID_AGENT_DNS_QUERIES = "msExchangeSenderIdAgentDnsQueries";

  /**
   * Guarded by msExchangeReplication. It is the last element added to the dashboard.
   */
  private static final String MS_EXCHANGE_REPLICATION_QUEUE_LENGTH = "msExchangeReplicationQueueLength";

  /**
   * The CPU and memory widgets are the first elements placed in location 1, and both use the
   * processes check.
   */
  private static final String MS_EXCHANGE_PROCESSES_CPU_LOAD = "msExchangeProcessesCpuLoad";
  private static final String MS_EXCHANGE_PROCESSES_MEMORY_USAGE = "msExchangeProcessesMemoryUsage";

  //statistics channels
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_UPDATE = "msExchangeActiveSyncFolderUpdate";
  /**
   * A bare field name with no variable prefix. defineStatisticsChannel supplies the variable
   * (msExchangeActiveSync for this group), so the same reference text could be reused on another
   * variable without conflict.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_UPDATE_REFFERENCE = "FolderUpdateTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_SYNC = "msExchangeActiveSyncFolderSync";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_SYNC_REFFERENCE = "FolderSyncTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ATTACHMENT_FETCH = "msExchangeActiveSyncMailboxAttachmentFetch";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ATTACHMENT_FETCH_REFFERENCE = "MailboxAttachmentFetchTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_CREATE = "msExchangeActiveSyncFolderCreate";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_FOLDER_CREATE_REFFERENCE = "FolderCreateTotal";
  private static final String MS_EXCHANGE_MS_EXCHANGE_ACTIVE_SYNC_FOLDER_DELETE = "msExchangeActiveSyncFolderDelete";
  private static final String MS_EXCHANGE_MS_EXCHANGE_ACTIVE_SYNC_FOLDER_DELETE_REFFERENCE = "FolderDeleteTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_SEARCH = "msExchangeActiveSyncMailboxSearch";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_SEARCH_REFFERENCE = "MailboxSearchTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_PING_TOTAL = "msExchangeActiveSyncPingTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_PING_TOTAL_REFFERENCE = "PingTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_PING_DROPPED = "msExchangeActiveSyncPingDropped";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_PING_DROPPED_REFFERENCE = "PingDroppedTotal";
  /**
   * The channel name here is msExchangeSyncTotal, with no ActiveSync in it, yet it is still bound
   * to msExchangeActiveSync in createChannels.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_TOTAL = "msExchangeSyncTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_TOTAL_REFFERENCE = "SyncTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_DROPPED = "msExchangeSyncDropped";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_DROPPED_REFFERENCE = "SyncDroppedTotal";
  /**
   * This reference has no channel-name constant of its own. It is paired with the widget-name
   * constant MS_EXCHANGE_ACTIVE_SYNC_REQUESTS when the channel is defined.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_REQUESTS_REFFERENCE = "RequestsTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_SEND_MAIL = "msExchangeActiveSyncSendMail";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_SEND_MAIL_REFFERENCE = "SendMailTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MEETING_RESPONSE = "msExchangeActiveSyncMeetingResponse";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MEETING_RESPONSE_REFFERENCE = "MeetingResponseTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_SEARCH = "msExchangeActiveSyncSearch";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_SEARCH_REFFERENCE = "SearchTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_ATTACHMENT = "msExchangeActiveSyncGetAttachment";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_ATTACHMENT_REFFERENCE = "GetAttachmentTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_ITEM_ESTIMATE = "msExchangeActiveSyncGetItemEstimate";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_ITEM_ESTIMATE_REFFERENCE = "GetItemEstimateTotal";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_HIERARCHY = "msExchangeActiveSyncGetHierarchy";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_GET_HIERARCHY_REFFERENCE = "GetHierarchyTotal";
  /**
   * This pair belongs to the ActiveSync family, but its channel is defined at the very end of
   * createChannels.
   */
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ITEM_FETCH = "msExchangeActiveSyncMailboxItemFetch";
  private static final String MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ITEM_FETCH_REFFERENCE = "MailboxItemFetchTotal";

  /**
   * The only pair for msExchangeAdAccessCaches.
   */
  private static final String MS_EXCHANGE_AD_ACCESS_CACHES_LDAP_SEARCHES = "msExchangeAdAccessCachesLdapSearches";
  private static final String MS_EXCHANGE_AD_ACCESS_CACHES_LDAP_SEARCHES_REFFERENCE = "LDAPSearchesTotal";
  private static final String MS_EXCHANGE_ASSISTANTS_EVENTS_POLLED = "msExchangeAssistantsEventsPolled";
  /**
   * The field is EventsPolled, with no Total suffix, yet its channel is still stored as a COUNTER.
   */
  private static final String MS_EXCHANGE_ASSISTANTS_EVENTS_POLLED_REFFERENCE = "EventsPolled";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_PROVIDERS = "msExchangeConnectionFilteringAllowListProviders";
  /**
   * Connection-filtering references are run-together field names without spaces (for example
   * ConnectionsonIPAllowList). They must match the table columns letter for letter, including the
   * lower-case "on".
   */
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_PROVIDERS_REFFERENCE = "ConnectionsonIPAllowListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST = "msExchangeConnectionFilteringBlockList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_REFFERENCE = "ConnectionsonIPBlockList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_PROVIDERS = "msExchangeConnectionFilteringBlockListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_PROVIDERS_REFFERENCE = "ConnectionsonIPBlockListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST = "msExchangeConnectionFilteringAllowList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_REFFERENCE = "ConnectionsonIPAllowList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST = "msExchangeConnectionFilteringMessagesBlockList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_REFFERENCE = "MessageswithOriginatingIPonIPBlockList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_PROVIDERS = "msExchangeConnectionFilteringMessagesAllowListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_PROVIDERS_REFFERENCE = "MessageswithOriginatingIPonIPAllowListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST = "msExchangeConnectionFilteringMessagesAllowList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_REFFERENCE = "MessageswithOriginatingIPonIPAllowList";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_PROVIRERS = "msExchangeConnectionFilteringMessagasBlockListProviders";
  private static final String MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_PROVIRERS_REFFERENCE = "MessageswithOriginatingIPonIPBlockListProviders";
  /**
   * Three RPC pairs bound to msExchangeIs rather than to the client or public variables.
   */
  private static final String MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_READ = "msExchangeIsRpcClientsBytesRead";
  private static final String MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_READ_REFFERENCE = "RPCClientsBytesRead";
  private static final String MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_WRITTEN = "msExchangeIsRpcClientsBytesWritten";
  private static final String MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_WRITTEN_REFFERENCE = "RPCClientsBytesWritten";
  private static final String MS_EXCHANGE_IS_RPC_REQUESTS = "msExchangeIsRpcRequests";
  private static final String MS_EXCHANGE_IS_RPC_REQUESTS_REFFERENCE = "RPCRequests";
  /**
   * Replication message pairs, all bound to msExchangeIsPublic.
   */
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT = "msExchangeIsPublicReplicationMessagesSent";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT_REFFERENCE = "ReplicationMessagesSent";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_RECEIVED = "msExchangeIsPublicReplicationMessagesReceived";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_RECEIVED_REFFERENCE = "ReplicationMessagesReceived";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_STATUS_MESSAGES_SENT = "msExchangeIsPublicReplicationStatusMessagesSent";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_STATUS_MESSAGES_SENT_REFFERENCE = "ReplicationStatusMessagesSent";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_SATUS_MESSAGES_RECEIVED = "msExchangeIsPublicReplicationStatusMessagesReceived";
  private static final String MS_EXCHANGE_IS_PUBLIC_REPLICATION_SATUS_MESSAGES_RECEIVED_REFFERENCE = "ReplicationStatusMessagesReceived";
  /**
   * OWA pairs. The references are short generic names such as Requests, which only make sense
   * because the channel is bound to msExchangeOwa.
   */
  private static final String MS_EXCHANGE_OWA_REQUEST_FAILED = "msExchangeOwaRequestsFailed";
  private static final String MS_EXCHANGE_OWA_REQUEST_FAILED_REFFERENCE = "RequestsFailed";
  private static final String MS_EXCHANGE_OWA_PROXY_REQUEST_BYTES = "msExchangeOwaProxyRequestBytes";
  private static final String MS_EXCHANGE_OWA_PROXY_REQUEST_BYTES_REFFERENCE = "ProxyRequestBytes";
  private static final String MS_EXCHANGE_OWA_REQUESTS = "msExchangeOwaRequests";
  private static final String MS_EXCHANGE_OWA_REQUESTS_REFFERENCE = "Requests";
  private static final String MS_EXCHANGE_OWA_PROXY_USER_REQUESTS = "msExchangeOwaProxyUserRequests";
  private static final String MS_EXCHANGE_OWA_PROXY_USER_REQUESTS_REFFERENCE = "ProxyUserRequests";
  private static final String MS_EXCHANGE_OWA_PROXY_RESPONSE_BYTES = "msExchangeOwaProxyResponseBytes";
  private static final String MS_EXCHANGE_OWA_PROXY_RESPONSE_BYTES_REFFERENCE = "ProxyResponseBytes";
  /**
   * Blocked-sender pairs, bound to msExchangeProtocolAnalysisAgent.
   */
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_SRL = "msExchangeProtocolAnalysisAgentLocalSrl";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_SRL_REFFERENCE = "SendersBlockedBecauseofLocalSRL";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_OPEN_PROXY = "msExchangeProtocolAnalysisAgentLocalOpenProxy";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_OPEN_PROXY_REFFERENCE = "SendersBlockedBecauseofLocalOpenProxy";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_SRL = "msExchangeProtocolAnalysisAgentRemoteSrl";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_SRL_REFFERENCE = "SendersBlockedBecauseofRemoteSRL";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_OPEN_PROXY = "msExchangeProtocolAnalysisAgentRemoteOpenProxy";
  private static final String MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_OPEN_PROXY_REFFERENCE = "SendersBlockedBecauseofRemoteOpenProxy";
  /**
   * Recipient-cache pairs. AddressLookupsPending below is stored as a GAUGE, the rest as COUNTERs.
   */
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_EXPAND_GROUP_REQUESTS = "msExchangeRecipientCacheExpandGroupRequests";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_EXPAND_GROUP_REQUESTS_REFFERENCE = "ExpandGroupRequests";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_INDIVIDUAL_ADDRESS_LOOKUPS = "msExchangeRecipientCacheIndividualAddressLookups";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_INDIVIDUAL_ADDRESS_LOOKUPS_REFFERENCE = "IndividualAddressLookups";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_ADDRESS_LOOKUPS_PENDING = "msExchangeRecipientCacheAddressLookupsPending";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_ADDRESS_LOOKUPS_PENDING_REFFERENCE = "AddressLookupsPending";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_BATCHED_ADDRESS_LOOKUPS = "msExchangeRecipientCacheBatchedAddressLookups";
  private static final String MS_EXCHANGE_RECIPIENT_CACHE_BATCHED_ADDRESS_LOOKUPS_REFFERENCE = "BatchedAddressLookups";
  /**
   * Transport-rule pairs: five inbound fields and one outbound field, all bound to
   * msExchangeTransportRules.
   */
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_SUCCEEDED_RECIPIENTS = "msExchangeTransportRulesInboundSucceededRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_SUCCEEDED_RECIPIENTS_REFFERENCE = "InboundSucceededRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_REROUNDED_RECIPIENTS = "msExchangeTransportRulesInboundReroutedRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_REROUNDED_RECIPIENTS_REFFERENCE = "InboundReroutedRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_BYTES_DELIVERED = "msExchangeTransportRulesInboundBytesDelivered";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_BYTES_DELIVERED_REFFERENCE = "InboundBytesDelivered";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_OUTBOND_TOTAL_RECIPIENTS = "msExchangeTransportRulesOutboundTotalRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_OUTBOND_TOTAL_RECIPIENTS_REFFERENCE = "OutboundTotalRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_RETRIED_RECIPIENTS = "msExchangeTransportRulesInboundRetriedRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_RETRIED_RECIPIENTS_REFFERENCE = "InboundRetriedRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_FAILED_RECIPIENTS = "msExchangeTransportRulesInboundFailedRecipients";
  private static final String MS_EXCHANGE_TRANSPORT_RULES_INBOND_FAILED_RECIPIENTS_REFFERENCE = "InboundFailedRecipients";

  /**
   * Registers all Exchange monitoring resources: widget builders, the dashboard builder,
   * statistics channels, and per-variable synchronization options. Widgets are registered before
   * the dashboard, which embeds them by name.
   */
  public static void createResources()
  {
    createWidgets();
    createDashboards();
    // Channels and synchronization options are defined on Server's statistics and device managers
    // with no username, so they apply immediately, unlike the two builder steps above.
    createChannels();
    // Gives all twenty-five public variable names the same synchronization periods.
    setSynchronizationOptions();

  }

  /**
   * Registers one widget builder per widget name. Each name doubles as the localization key for
   * its description and as the base name of its XML template.
   */
  private static void createWidgets()
  {
    // The description is looked up in Lres now, when the builder is registered, not when a user's
    // widget is built. Each widget therefore carries the text Lres returned at this moment.
    createWidget(MS_EXCHANGE_ACTIVE_SYNC_AVERAGE_REQUEST_TIME, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_AVERAGE_REQUEST_TIME));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_COMMANDS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_COMMANDS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_FOLDERS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_FOLDERS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_GET_COMMANDS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_GET_COMMANDS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_REQUEST_PROCESSING, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_REQUEST_PROCESSING));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_LOOKUPS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_LOOKUPS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_REQUESTS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_REQUESTS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_FILTER_REJECTS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_FILTER_REJECTS));

    createWidget(MS_EXCHANGE_ACTIVE_SYNC_REQUESTS, Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_REQUESTS));

    // Assistants widgets. Each name needs a matching .xml resource next to this class, or that
    // user's build fails with a ContextException.
    createWidget(MS_EXCHANGE_ASSISTANTS_EVENT_QUEUE_SIZE, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_EVENT_QUEUE_SIZE));

    createWidget(MS_EXCHANGE_ASSISTANTS_MAILBOX_SESSIONS, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_MAILBOX_SESSIONS));

    createWidget(MS_EXCHANGE_ASSISTANTS_MAILBOXES_PROCESSED, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_MAILBOXES_PROCESSED));

    createWidget(MS_EXCHANGE_ASSISTANTS_POLLING_LATENCY, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_POLLING_LATENCY));

    createWidget(MS_EXCHANGE_ASSISTANTS_PROCESSING_TIME, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_PROCESSING_TIME));

    createWidget(MS_EXCHANGE_ASSISTANTS_THREADS, Lres.get().getString(MS_EXCHANGE_ASSISTANTS_THREADS));

    createWidget(MS_EXCHANGE_CONNECTION_FILTERING_CONNECTIONS, Lres.get().getString(MS_EXCHANGE_CONNECTION_FILTERING_CONNECTIONS));

    createWidget(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES, Lres.get().getString(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES));

    // Database-instance widgets, then plain database widgets. They use different variables on the
    // dashboard.
    createWidget(MS_EXCHANGE_DATABASE_INSTANCE_CACHE_HIT_RATIO, Lres.get().getString(MS_EXCHANGE_DATABASE_INSTANCE_CACHE_HIT_RATIO));

    createWidget(MS_EXCHANGE_DATABASE_INSTANCE_SESSIONS, Lres.get().getString(MS_EXCHANGE_DATABASE_INSTANCE_SESSIONS));

    createWidget(MS_EXCHANGE_DATABASE_CACHE_HIT_RATIO, Lres.get().getString(MS_EXCHANGE_DATABASE_CACHE_HIT_RATIO));

    createWidget(MS_EXCHANGE_DATABASE_LATENCY, Lres.get().getString(MS_EXCHANGE_DATABASE_LATENCY));

    createWidget(MS_EXCHANGE_DATABASE_SESSIONS, Lres.get().getString(MS_EXCHANGE_DATABASE_SESSIONS));

    // IS widgets. The dashboard places some of them in location 0 and some in location 1, which
    // this registration order does not show.
    createWidget(MS_EXCHANGE_IS_CACHE_SIZE, Lres.get().getString(MS_EXCHANGE_IS_CACHE_SIZE));

    createWidget(MS_EXCHANGE_IS_CONNECTIONS, Lres.get().getString(MS_EXCHANGE_IS_CONNECTIONS));

    createWidget(MS_EXCHANGE_IS_HEAPS, Lres.get().getString(MS_EXCHANGE_IS_HEAPS));

    createWidget(MS_EXCHANGE_IS_MEMORY_ERRORS, Lres.get().getString(MS_EXCHANGE_IS_MEMORY_ERRORS));

    createWidget(MS_EXCHANGE_IS_USERS, Lres.get().getString(MS_EXCHANGE_IS_USERS));

    createWidget(MS_EXCHANGE_IS_VM_BLOCK_SIZE, Lres.get().getString(MS_EXCHANGE_IS_VM_BLOCK_SIZE));

    createWidget(MS_EXCHANGE_IS_VM_FREE_BLOCKS, Lres.get().getString(MS_EXCHANGE_IS_VM_FREE_BLOCKS));

    createWidget(MS_EXCHANGE_IS_NOTIFICATIONS, Lres.get().getString(MS_EXCHANGE_IS_NOTIFICATIONS));

    createWidget(MS_EXCHANGE_IS_CLIENT_RPC_AVERAGE_LATENCY, Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_AVERAGE_LATENCY));

    createWidget(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_RECEIVED, Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_RECEIVED));

    createWidget(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_SENT, Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_SENT));

    createWidget(MS_EXCHANGE_IS_CLIENT_RPC_PACKETS, Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_PACKETS));

    // Public-folder and RPC widgets. Registration order here has no link to dashboard order, which
    // follows the addElement calls in createDashboards.
    createWidget(MS_EXCHANGE_PUBLIC_AVERAGE_DELIVERY_TIME, Lres.get().getString(MS_EXCHANGE_PUBLIC_AVERAGE_DELIVERY_TIME));

    createWidget(MS_EXCHANGE_PUBLIC_CLIENT_LOGONS, Lres.get().getString(MS_EXCHANGE_PUBLIC_CLIENT_LOGONS));

    createWidget(MS_EXCHANGE_PUBLIC_FOLDER_OPENS, Lres.get().getString(MS_EXCHANGE_PUBLIC_FOLDER_OPENS));

    createWidget(MS_EXCHANGE_PUBLIC_MESSAGES, Lres.get().getString(MS_EXCHANGE_PUBLIC_MESSAGES));

    createWidget(MS_EXCHANGE_PUBLIC_REPLICATION_MESSAGES, Lres.get().getString(MS_EXCHANGE_PUBLIC_REPLICATION_MESSAGES));

    createWidget(MS_EXCHANGE_PUBLIC_REPLICATION_RESEIVE_QUEUE_SIZE, Lres.get().getString(MS_EXCHANGE_PUBLIC_REPLICATION_RESEIVE_QUEUE_SIZE));

    createWidget(MS_EXCHANGE_PUBLIC_RPC_AVERAGET_LATENCY, Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_AVERAGET_LATENCY));

    createWidget(MS_EXCHANGE_PUBLIC_RPC_CLIENT_TRAFFIC, Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_CLIENT_TRAFFIC));

    createWidget(MS_EXCHANGE_PUBLIC_RPC_PACKETS, Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_PACKETS));

    createWidget(MS_EXCHANGE_PUBLIC_RPC_REQUESTS, Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_REQUESTS));

    // OWA widgets, including the one whose value mentions ProtocolAnalysisAgent.
    createWidget(MS_EXCHANGE_OWA_LATENCY, Lres.get().getString(MS_EXCHANGE_OWA_LATENCY));

    createWidget(MS_EXCHANGE_OWA_PROXY_REQUEST_TRAFFIC, Lres.get().getString(MS_EXCHANGE_OWA_PROXY_REQUEST_TRAFFIC));

    createWidget(MS_EXCHANGE_OWA_PROXY_REQUESTS, Lres.get().getString(MS_EXCHANGE_OWA_PROXY_REQUESTS));

    createWidget(MS_EXCHANGE_OWA_PROTOCOL_ANALYSIS_AGENT, Lres.get().getString(MS_EXCHANGE_OWA_PROTOCOL_ANALYSIS_AGENT));

    // SMTP receive widgets.
    createWidget(MS_EXCHANGE_SMTP_RECEIVE_CONNECTION_TRAFFIC, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_CONNECTION_TRAFFIC));

    createWidget(MS_EXCHANGE_SMTP_RECEIVE_CONNECTIONS, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_CONNECTIONS));

    createWidget(MS_EXCHANGE_SMTP_RECEIVE_MESSAGES, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_MESSAGES));

    createWidget(MS_EXCHANGE_SMTP_RECEIVE_MESSAGE_PER_CONNECTION, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_MESSAGE_PER_CONNECTION));

    createWidget(MS_EXCHANGE_SMTP_RECEIVE_RECIPIENT_PER_MESSAGE, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_RECIPIENT_PER_MESSAGE));

    createWidget(MS_EXCHANGE_SMTP_RECEIVE_TRAFFIC, Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_TRAFFIC));

    // Store-driver, transport-rule, sender ID and replication widgets, one builder each.
    createWidget(MS_EXCHANGE_STORE_DRIVER_RECIPIENTS, Lres.get().getString(MS_EXCHANGE_STORE_DRIVER_RECIPIENTS));

    createWidget(MS_EXCHANGE_STORE_DRIVER_INBOUND_DELIVERED, Lres.get().getString(MS_EXCHANGE_STORE_DRIVER_INBOUND_DELIVERED));

    createWidget(MS_EXCHANGE_TRANSPORT_RULE_MESSAGES, Lres.get().getString(MS_EXCHANGE_TRANSPORT_RULE_MESSAGES));

    createWidget(MS_EXCHANGE_SENDER_ID_AGENT_DNS_QUERIES, Lres.get().getString(MS_EXCHANGE_SENDER_ID_AGENT_DNS_QUERIES));

    createWidget(MS_EXCHANGE_REPLICATION_QUEUE_LENGTH, Lres.get().getString(MS_EXCHANGE_REPLICATION_QUEUE_LENGTH));

    // Registered last here, but on the dashboard these two processes widgets are the first ones
    // placed in location 1.
    createWidget(MS_EXCHANGE_PROCESSES_CPU_LOAD, Lres.get().getString(MS_EXCHANGE_PROCESSES_CPU_LOAD));
    
    createWidget(MS_EXCHANGE_PROCESSES_MEMORY_USAGE, Lres.get().getString(MS_EXCHANGE_PROCESSES_MEMORY_USAGE));
  }

  /**
   * Registers a builder that, for a given user, imports the named widget template, creates the
   * widget, and files it under the msExchangeMonitoring widget group.
   */
  private static void createWidget(final String name, final String description)
  {
    // The entry is registered with the repository and only built when build() is called for a
    // user. The "%" in the path stands for that user's widgets context. The flag 1 and the final
    // false are passed through to DefaultResourceBuilder unchanged.
    RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"),
            name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(MS_EXCHANGE_MONITORING), description, false)
    {
      // Runs once per user build. Each call creates a new Widget and a new widget context, so two
      // users never share a widget object.
      @Override
      public void build(String username) throws ContextException
      {
        // A fresh Widget per call keeps one user's template and state separate from another's.
        Widget widget = new Widget(getName(), getDescription());

        // Only template loading is wrapped here. A ContextException thrown by WidgetManager.create
        // or addToGroup below is not rewrapped and propagates as it is.
        try
        {
          // The widget template is loaded from "<name>.xml" next to this builder's class, so each
          // name passed to createWidget needs a matching resource file. getClass() here is the
          // anonymous subclass, which sits in the same package as this class.
          widget.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
        } catch (Exception ex)
        {
          // Both a missing resource and a failed import end up here. Either one aborts build()
          // before any widget context is created.
          throw new ContextException(ex);
        }
        // The widget is created first because addToGroup needs the new context's path.
        WidgetContext widgetContext = WidgetManager.get().create(username, widget);
        // The group description is looked up on every build but is only used if addToGroup has to
        // create the group. If addToGroup throws, the widget context created just above stays in
        // place, because nothing here removes it.
        addToGroup(username, widgetContext, MS_EXCHANGE_MONITORING, Lres.get().getString(MS_EXCHANGE_MONITORING));
      }
    });
  }

  /**
   * Registers the per-user builder for the Exchange dashboard. The first five elements are data
   * tables and the rest are embedded widgets, each shown only when its source variable exists.
   */
  private static void createDashboards()
  {
    // As with widgets, this registers a builder rather than creating the dashboard now. The
    // dashboard is named msExchange and is built per user when buildContext() runs.
    RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), MS_EXCHANGE,
            Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(MS_EXCHANGE_MONITORING), Lres.get().getString(MS_EXCHANGE), false)
    {
      // Builds the whole msExchange dashboard for one user and returns its context. Any exception
      // partway through leaves the dashboard with the elements added so far, since nothing here
      // rolls back.
      @Override
      public EditableChildContext buildContext(String username) throws ContextException
      {
        // Fetched once and reused for the create call and every addElement call below.
        DashboardManager dashboardManager = DashboardManager.get();

        // The dashboard's name is MS_EXCHANGE and its description is the Lres text for that key,
        // both passed through the builder's constructor.
        Dashboard dashboard = new Dashboard(getName(), getDescription());

        // This is an expression, not literal text. The quoted part is a string constant and
        // {.#description} is appended when the dashboard is rendered, so the device description
        // shows in the title.
        dashboard.setTitle("'Microsoft Exchange Server  - ' + {.#description}");
        // The layout code 1 and type 0 are passed to Dashboard as they are. The two columns set
        // here are what the 0 and 1 in each WindowLocation below refer to.
        dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        dashboard.setColumns(2);

        dashboard.setType(Dashboard.TYPE_RELATIVE);
        // The dashboard is valid only for contexts that have the msExchangeIs variable. The
        // listener on the next line re-checks this whenever any device context fires
        // "synchronized", so the dashboard can appear once the variable exists after a sync.
        dashboard.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION);
        // The "*", "*" path covers every device of every user, not a single device.
        dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

        // The dashboard context must exist before any element is added, because every addElement
        // call below targets it.
        DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

        // The first argument is the expression that produces the table, the second is its
        // localized title, and the third is the element name.
        DashboardElementBuilder builder = new DataTableElementBuilder("{.:msExchangeServices}",Lres.get().getString("msExchangeServices"), "msExchangeServices");
        // Each element has its own hasVariable check. That way a section is hidden when its
        // variable is missing, even while the dashboard as a whole is valid.
        builder.setValidityExpression("hasVariable({.:}, 'msExchangeServices')");
        // By java.awt.Dimension, this is 700 wide by 300 high. All five data tables use 700, while
        // every widget element below uses 800.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        // describe() renames the raw field names to readable column headers. The arguments come in
        // pairs of a field name followed by its label.
        builder = new DataTableElementBuilder("describe({.:msExchangeProcesses},'PageFileBytes', 'Page File, bytes' ,'VirtualBytes', 'Virtual, bytes', 'WorkingSet', 'Working Set, bytes')",Lres.get().getString("msExchangeProcesses"), "msExchangeProcesses");
        // The same kind of check as the services table above, but built from the shared constant
        // instead of written out inline.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES);
        // Placed in location 0, directly after the services table.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        // subtable() keeps only Name plus the three listed fields before describe() relabels them.
        // The element is shown only when msExchangeProcesses exists, even though it reads
        // msExchangeAdAccessProcesses.
        builder = new DataTableElementBuilder("describe(subtable({.:msExchangeAdAccessProcesses}, 'Name','OpenConnectionstoDomainControllers', 'OpenConnectionstoGlobalCatalogs', 'LDAPTimeoutErrorsPersec'),'OpenConnectionstoDomainControllers', 'Open Connections to Domain Controllers', 'OpenConnectionstoGlobalCatalogs', 'Open Connections to Global Catalogs', 'LDAPTimeoutErrorsPersec', 'LDAP Timeout Errors per second')",Lres.get().getString("msExchangeAdAccessProcesses"), "msExchangeAdConnections");
        // The element name here is the same text as MS_EXCHANGE_AD_CONNECTIONS, written out as a
        // literal.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        // The LDAP timing fields are labelled in milliseconds, and the element depends on
        // msExchangeAdAccessProcesses being present.
        builder = new DataTableElementBuilder("describe(subtable({.:msExchangeAdAccessProcesses}, 'Name','LDAPReadTime', 'LDAPSearchTime', 'LDAPWriteTime'), 'LDAPReadTime', 'LDAP Read Time, ms', 'LDAPSearchTime', 'LDAP Search Time, ms', 'LDAPWriteTime', 'LDAP Write Time, ms')",Lres.get().getString("msExchangeLdapLatensy"), "msExchangeAdLdapLatency");
        // Written inline, but it is exactly the string the shared pattern would build for
        // msExchangeAdAccessProcesses. The title key msExchangeLdapLatensy must exist in Lres with
        // this exact spelling.
        builder.setValidityExpression("hasVariable({.:}, 'msExchangeAdAccessProcesses')");
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        // subtable keeps Name together with the outstanding-requests, LDAP pages, search calls and
        // long-running operation fields. describe then gives each one a readable label, including
        // the per-second and per-minute units.
        builder = new DataTableElementBuilder("describe(subtable({.:msExchangeAdAccessProcesses}, 'Name', 'NumberofOutstandingRequests', 'LDAPPagesPersec', 'LDAPPagesPersec' ,'LDAPSearchCallsPersec', 'LongRunningLDAPOperationsPermin'),'NumberofOutstandingRequests','Outstanding Requests','LDAPPagesPersec','LDAP Pages per second', 'LDAPPagesPersec', 'LDAP Pages per second', 'LDAPSearchCallsPersec', 'LDAP Search Calls per second', 'LongRunningLDAPOperationsPermin', 'Long Running LDAP Operations per minute')",Lres.get().getString("msExchangeLdapRequests"), "msExchangeAdRequests");
        // The same inline check as the latency table, so both LDAP tables appear or disappear
        // together.
        builder.setValidityExpression("hasVariable({.:}, 'msExchangeAdAccessProcesses')");
        // The last of the five data tables. From here on, every element is an embedded widget.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(700, 300))));

        // Widgets start
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_AVERAGE_REQUEST_TIME), MS_EXCHANGE_ACTIVE_SYNC_AVERAGE_REQUEST_TIME);
        // The second argument is the same constant that createWidget registered the widget under,
        // which ties this element to that user's widget by name.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        // By java.awt.Dimension, 800 wide by 300 high, the size used for every widget element
        // here.
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_COMMANDS), MS_EXCHANGE_ACTIVE_SYNC_COMMANDS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_FOLDERS), MS_EXCHANGE_ACTIVE_SYNC_FOLDERS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_GET_COMMANDS), MS_EXCHANGE_ACTIVE_SYNC_GET_COMMANDS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX), MS_EXCHANGE_ACTIVE_SYNC_MAILBOX);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_REQUEST_PROCESSING), MS_EXCHANGE_ACTIVE_SYNC_REQUEST_PROCESSING);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_LOOKUPS), MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_LOOKUPS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_REQUESTS), MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_CACHE_REQUESTS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_FILTER_REJECTS), MS_EXCHANGE_ACTIVE_SYNC_RECIPIENT_FILTER_REJECTS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ACTIVE_SYNC_REQUESTS), MS_EXCHANGE_ACTIVE_SYNC_REQUESTS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ACTIVE_SYNC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_EVENT_QUEUE_SIZE), MS_EXCHANGE_ASSISTANTS_EVENT_QUEUE_SIZE);
        // All six assistants widgets share the msExchangeAssistants check, so they appear or
        // disappear as one block.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_MAILBOX_SESSIONS), MS_EXCHANGE_ASSISTANTS_MAILBOX_SESSIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_MAILBOXES_PROCESSED), MS_EXCHANGE_ASSISTANTS_MAILBOXES_PROCESSED);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_POLLING_LATENCY), MS_EXCHANGE_ASSISTANTS_POLLING_LATENCY);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_PROCESSING_TIME), MS_EXCHANGE_ASSISTANTS_PROCESSING_TIME);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_ASSISTANTS_THREADS), MS_EXCHANGE_ASSISTANTS_THREADS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_ASSISTANTS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_CONNECTION_FILTERING_CONNECTIONS), MS_EXCHANGE_CONNECTION_FILTERING_CONNECTIONS);
        // The two connection-filtering widgets share one check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_CONNECTION_FILTERING);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES), MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_CONNECTION_FILTERING);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_DATABASE_INSTANCE_CACHE_HIT_RATIO), MS_EXCHANGE_DATABASE_INSTANCE_CACHE_HIT_RATIO);
        // The instance widgets check msExchangeDatabaseInstances, while the three database widgets
        // after them check msExchangeDatabase. A device can have one without the other.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE_INSTANCES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_DATABASE_INSTANCE_SESSIONS), MS_EXCHANGE_DATABASE_INSTANCE_SESSIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE_INSTANCES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_DATABASE_CACHE_HIT_RATIO), MS_EXCHANGE_DATABASE_CACHE_HIT_RATIO);
        // The database widgets start here with the plain msExchangeDatabase check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_DATABASE_LATENCY), MS_EXCHANGE_DATABASE_LATENCY);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_DATABASE_SESSIONS), MS_EXCHANGE_DATABASE_SESSIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_DATABASE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CACHE_SIZE), MS_EXCHANGE_IS_CACHE_SIZE);
        // The first of five IS widgets in location 0. The remaining IS widgets come later, in
        // location 1.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CONNECTIONS), MS_EXCHANGE_IS_CONNECTIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_HEAPS), MS_EXCHANGE_IS_HEAPS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_MEMORY_ERRORS), MS_EXCHANGE_IS_MEMORY_ERRORS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_USERS), MS_EXCHANGE_IS_USERS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));

        // From this element on the WindowLocation argument is 1, not 0, so the remaining widgets
        // are placed differently from the ones above, given the dashboard's two columns.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PROCESSES_CPU_LOAD), MS_EXCHANGE_PROCESSES_CPU_LOAD);
        // Guarded by the processes check, the same one used for the processes and AD connections
        // tables in location 0.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PROCESSES_MEMORY_USAGE), MS_EXCHANGE_PROCESSES_MEMORY_USAGE);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_PROCESSES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        // Back on the msExchangeIs check. The VM and notifications widgets follow the processes
        // widgets in location 1, not the other IS widgets.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_VM_BLOCK_SIZE), MS_EXCHANGE_IS_VM_BLOCK_SIZE);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_VM_FREE_BLOCKS), MS_EXCHANGE_IS_VM_FREE_BLOCKS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_NOTIFICATIONS), MS_EXCHANGE_IS_NOTIFICATIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_AVERAGE_LATENCY), MS_EXCHANGE_IS_CLIENT_RPC_AVERAGE_LATENCY);
        // The four client RPC widgets all use the msExchangeIsClient check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_RECEIVED), MS_EXCHANGE_IS_CLIENT_RPC_BYTES_RECEIVED);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_BYTES_SENT), MS_EXCHANGE_IS_CLIENT_RPC_BYTES_SENT);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_IS_CLIENT_RPC_PACKETS), MS_EXCHANGE_IS_CLIENT_RPC_PACKETS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_AVERAGE_DELIVERY_TIME), MS_EXCHANGE_PUBLIC_AVERAGE_DELIVERY_TIME);
        // All six public-folder widgets use the msExchangeIsPublic check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_CLIENT_LOGONS), MS_EXCHANGE_PUBLIC_CLIENT_LOGONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_FOLDER_OPENS), MS_EXCHANGE_PUBLIC_FOLDER_OPENS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_MESSAGES), MS_EXCHANGE_PUBLIC_MESSAGES);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_REPLICATION_MESSAGES), MS_EXCHANGE_PUBLIC_REPLICATION_MESSAGES);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_REPLICATION_RESEIVE_QUEUE_SIZE), MS_EXCHANGE_PUBLIC_REPLICATION_RESEIVE_QUEUE_SIZE);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_PUBLIC);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        // This element and the two RPC ones after it use the msExchangeIs check, not the IsPublic
        // check used by the public-folder widgets just above.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_AVERAGET_LATENCY), MS_EXCHANGE_PUBLIC_RPC_AVERAGET_LATENCY);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        // This element uses the IsClient variable check rather than the IsPublic one.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_CLIENT_TRAFFIC), MS_EXCHANGE_PUBLIC_RPC_CLIENT_TRAFFIC);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS_CLIENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_PACKETS), MS_EXCHANGE_PUBLIC_RPC_PACKETS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_PUBLIC_RPC_REQUESTS), MS_EXCHANGE_PUBLIC_RPC_REQUESTS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_IS);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_OWA_LATENCY), MS_EXCHANGE_OWA_LATENCY);
        // The four OWA widgets share the msExchangeOwa check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_OWA);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_OWA_PROXY_REQUESTS), MS_EXCHANGE_OWA_PROXY_REQUESTS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_OWA);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        // Shown whenever msExchangeOwa exists, even if the msExchangeProtocolAnalysisAgent
        // variable does not.
        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_OWA_PROTOCOL_ANALYSIS_AGENT), MS_EXCHANGE_OWA_PROTOCOL_ANALYSIS_AGENT);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_OWA);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_OWA_PROXY_REQUEST_TRAFFIC), MS_EXCHANGE_OWA_PROXY_REQUEST_TRAFFIC);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_OWA);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_CONNECTION_TRAFFIC), MS_EXCHANGE_SMTP_RECEIVE_CONNECTION_TRAFFIC);
        // All six SMTP receive widgets share the msExchangeSmtpReceive check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_CONNECTIONS), MS_EXCHANGE_SMTP_RECEIVE_CONNECTIONS);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_MESSAGES), MS_EXCHANGE_SMTP_RECEIVE_MESSAGES);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_MESSAGE_PER_CONNECTION), MS_EXCHANGE_SMTP_RECEIVE_MESSAGE_PER_CONNECTION);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_RECIPIENT_PER_MESSAGE), MS_EXCHANGE_SMTP_RECEIVE_RECIPIENT_PER_MESSAGE);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SMTP_RECEIVE_TRAFFIC), MS_EXCHANGE_SMTP_RECEIVE_TRAFFIC);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SMTP_RECEIVE);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_STORE_DRIVER_RECIPIENTS), MS_EXCHANGE_STORE_DRIVER_RECIPIENTS);
        // The two store-driver widgets share the msExchangeStoreDriver check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_STORE_DRIVER);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_STORE_DRIVER_INBOUND_DELIVERED), MS_EXCHANGE_STORE_DRIVER_INBOUND_DELIVERED);
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_STORE_DRIVER);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_TRANSPORT_RULE_MESSAGES), MS_EXCHANGE_TRANSPORT_RULE_MESSAGES);
        // The only element guarded by the transport-rules check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_TRANSPORT_RULES);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_SENDER_ID_AGENT_DNS_QUERIES), MS_EXCHANGE_SENDER_ID_AGENT_DNS_QUERIES);
        // The only element guarded by the sender ID agent check.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_SENDER_ID_AGENT);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        builder = new WidgetElementBuilder(Lres.get().getString(MS_EXCHANGE_REPLICATION_QUEUE_LENGTH), MS_EXCHANGE_REPLICATION_QUEUE_LENGTH);
        // The only element guarded by the replication check, and the last one added.
        builder.setValidityExpression(MS_EXCHANGE_VALIDITY_EXPRESSION_REPLICATION);
        dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));

        // Returns the context created near the top, now holding every element in the order it was
        // added.
        return dashboardContext;
      }
    });
  }

  /**
   * Defines rrd4j statistics channels on the Exchange device variables. Each step builds
   * properties from one field reference, marks it as a COUNTER (or a GAUGE for a value that rises
   * and falls), and binds it under a channel name to a variable.
   */
  private static void createChannels()
  {
    // Each channel reads a single field of a device variable through a plain Reference, such as
    // "FolderUpdateTotal". The string must match the field name in that variable's table exactly,
    // or the channel gets no value.
    ChannelProperties storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_UPDATE_REFFERENCE)));
    // COUNTER makes rrd4j store the rate of change between samples rather than the raw value. That
    // only fits fields that keep growing, like the "...Total" counters here.
    storage.setType(DsType.COUNTER.toString());
    // The first argument names the channel and the second is the device variable it samples, so
    // every channel in this block is bound to msExchangeActiveSync. The false flag is passed the
    // same way to every definition in this class.
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_UPDATE, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    // A new ChannelProperties is created for each channel instead of the previous one being
    // changed, so setting a type here cannot alter a channel already defined. As a COUNTER
    // example, readings of 5000 then 5600 taken 300 seconds apart store (5600 - 5000) / 300 = 2
    // per second.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_SYNC_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_SYNC, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ATTACHMENT_FETCH_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ATTACHMENT_FETCH, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_CREATE_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_FOLDER_CREATE, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_MS_EXCHANGE_ACTIVE_SYNC_FOLDER_DELETE_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_MS_EXCHANGE_ACTIVE_SYNC_FOLDER_DELETE, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_SEARCH_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_SEARCH, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    // The ping pair: total pings and dropped pings, both counted as rates.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_PING_TOTAL_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_PING_TOTAL, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_PING_DROPPED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_PING_DROPPED, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    // Sync total and sync dropped, whose channel names lack the ActiveSync part but are still
    // bound to msExchangeActiveSync.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_TOTAL_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_TOTAL, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_DROPPED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_DROPPED, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    // The channel name comes from the widget-name constant MS_EXCHANGE_ACTIVE_SYNC_REQUESTS, so
    // renaming that widget would rename this channel too.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_REQUESTS, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_SEND_MAIL_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_SEND_MAIL, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_MEETING_RESPONSE_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_MEETING_RESPONSE, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_SEARCH_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_SEARCH, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_GET_ATTACHMENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_GET_ATTACHMENT, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_GET_ITEM_ESTIMATE_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_GET_ITEM_ESTIMATE, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_GET_HIERARCHY_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_GET_HIERARCHY, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

// msExchangeAdAccessCaches
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_AD_ACCESS_CACHES_LDAP_SEARCHES_REFFERENCE)));
    // The only channel bound to msExchangeAdAccessCaches.
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_AD_ACCESS_CACHES_LDAP_SEARCHES, MS_EXCHANGE_AD_ACCESS_CACHES, storage, false);

    // EventsPolled is the only channel bound to msExchangeAssistants.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ASSISTANTS_EVENTS_POLLED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ASSISTANTS_EVENTS_POLLED, MS_EXCHANGE_ASSISTANTS, storage, false);

    // The first of eight connection-filtering channels: four count connections and four count
    // messages, each split into allow list, block list and their providers.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_PROVIDERS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_PROVIDERS, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_PROVIDERS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_BLOCKLIST_PROVIDERS, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_ALLOW_LIST, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_PROVIDERS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_PROVIDERS, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_ALLOW_LIST, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_PROVIRERS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_CONNECTION_FILTERING_MESSAGES_BLOCKLIST_PROVIRERS, MS_EXCHANGE_CONNECTION_FILTERING, storage, false);

    // The three RPC channels read from msExchangeIs, the variable that also controls whether the
    // whole dashboard is valid.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_READ_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_READ, MS_EXCHANGE_IS, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_WRITTEN_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_RPC_CLIENTS_BYTES_WRITTEN, MS_EXCHANGE_IS, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_RPC_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_RPC_REQUESTS, MS_EXCHANGE_IS, storage, false);

    // Replication messages and replication status messages, sent and received, all bound to
    // msExchangeIsPublic.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT, MS_EXCHANGE_IS_PUBLIC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_RECEIVED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_RECEIVED, MS_EXCHANGE_IS_PUBLIC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_PUBLIC_REPLICATION_STATUS_MESSAGES_SENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_PUBLIC_REPLICATION_STATUS_MESSAGES_SENT, MS_EXCHANGE_IS_PUBLIC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_PUBLIC_REPLICATION_SATUS_MESSAGES_RECEIVED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_PUBLIC_REPLICATION_SATUS_MESSAGES_RECEIVED, MS_EXCHANGE_IS_PUBLIC, storage, false);

    // Five OWA channels. Failed requests, requests and proxy user requests count requests; the two
    // proxy channels count bytes.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_OWA_REQUEST_FAILED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_OWA_REQUEST_FAILED, MS_EXCHANGE_OWA, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_OWA_PROXY_REQUEST_BYTES_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_OWA_PROXY_REQUEST_BYTES, MS_EXCHANGE_OWA, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_OWA_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_OWA_REQUESTS, MS_EXCHANGE_OWA, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_OWA_PROXY_USER_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_OWA_PROXY_USER_REQUESTS, MS_EXCHANGE_OWA, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_OWA_PROXY_RESPONSE_BYTES_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_OWA_PROXY_RESPONSE_BYTES, MS_EXCHANGE_OWA, storage, false);

    // Blocked senders, local SRL and local open proxy. The remote pair comes a little further
    // down.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_SRL_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_SRL, MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_OPEN_PROXY_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_LOCAL_OPEN_PROXY, MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT, storage, false);

    // This transport-rules channel sits between the protocol-analysis channels. Order makes no
    // difference here, because each call names its own variable.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_INBOND_SUCCEEDED_RECIPIENTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_INBOND_SUCCEEDED_RECIPIENTS, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    // Remote SRL blocked senders, bound to msExchangeProtocolAnalysisAgent.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_SRL_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_SRL, MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_IS_PUBLIC_REPLICATION_MESSAGES_SENT, MS_EXCHANGE_IS_PUBLIC, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_OPEN_PROXY_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT_REMOTE_OPEN_PROXY, MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT, storage, false);

    // Recipient-cache channels. All are COUNTERs except the pending-lookups channel below.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_RECIPIENT_CACHE_EXPAND_GROUP_REQUESTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_RECIPIENT_CACHE_EXPAND_GROUP_REQUESTS, MS_EXCHANGE_RECIPIENT_CACHE, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_RECIPIENT_CACHE_INDIVIDUAL_ADDRESS_LOOKUPS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_RECIPIENT_CACHE_INDIVIDUAL_ADDRESS_LOOKUPS, MS_EXCHANGE_RECIPIENT_CACHE, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_RECIPIENT_CACHE_ADDRESS_LOOKUPS_PENDING_REFFERENCE)));
    // The only GAUGE in this method: rrd4j stores the sampled value itself, so a pending count of
    // 12 is recorded as 12, not as a rate.
    storage.setType(DsType.GAUGE.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_RECIPIENT_CACHE_ADDRESS_LOOKUPS_PENDING, MS_EXCHANGE_RECIPIENT_CACHE, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_RECIPIENT_CACHE_BATCHED_ADDRESS_LOOKUPS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_RECIPIENT_CACHE_BATCHED_ADDRESS_LOOKUPS, MS_EXCHANGE_RECIPIENT_CACHE, storage, false);

    // The remaining transport-rule channels: rerouted, bytes delivered, outbound total, retried
    // and failed.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_INBOND_REROUNDED_RECIPIENTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_INBOND_REROUNDED_RECIPIENTS, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_INBOND_BYTES_DELIVERED_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_INBOND_BYTES_DELIVERED, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_OUTBOND_TOTAL_RECIPIENTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_OUTBOND_TOTAL_RECIPIENTS, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_INBOND_RETRIED_RECIPIENTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_INBOND_RETRIED_RECIPIENTS, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_TRANSPORT_RULES_INBOND_FAILED_RECIPIENTS_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_TRANSPORT_RULES_INBOND_FAILED_RECIPIENTS, MS_EXCHANGE_TRANSPORT_RULES, storage, false);

    // The last channel defined. It belongs to the ActiveSync group and is bound to
    // msExchangeActiveSync like the others in it.
    storage = new ChannelProperties(new Expression(new Reference(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ITEM_FETCH_REFFERENCE)));
    storage.setType(DsType.COUNTER.toString());
    Server.getStatisticsManager().defineStatisticsChannel(MS_EXCHANGE_ACTIVE_SYNC_MAILBOX_ITEM_FETCH, MS_EXCHANGE_ACTIVE_SYNC, storage, false);

  }

  /**
   * Sets the same synchronization periods for every Exchange variable that a device may expose.
   */
  private static void setSynchronizationOptions()
  {
    // 604800000 ms is 7 days (7 × 24 × 3600 × 1000) and 1800000 ms is 30 minutes (30 × 60 × 1000).
    // Every Exchange variable below gets this same pair, so changing one period means changing all
    // of these lines.
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_ACTIVE_SYNC, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // A new SettingSynchronizationOptions object is created for each variable, so no two variables
    // share one options instance.
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_SERVICES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_PROCESSES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_DATABASE, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // For several variables, such as this one, these synchronization options are the only thing
    // this class defines.
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_ADRESS_BOOK, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_DATABASE_INSTANCES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_AD_ACCESS_CACHES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_AD_ACCESS_PROCESSES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_ASSISTANTS, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_ASSISTANTS_PER_DATABASE, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_CONNECTION_FILTERING, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_CONTENT_FILTER, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // msExchangeIs is the variable the dashboard's validity depends on. Its synchronization is
    // what can fire the "synchronized" event the dashboard listens for.
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_IS, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_IS_PUBLIC, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_IS_CLIENT, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_IS_MAILBOX, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_OWA, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_PROTOCOL_ANALYSIS_AGENT, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_RECIPIENT_CACHE, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_RECIPIENT_FILTER_AGENT, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_SENDER_ID_AGENT, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_REPLICATION, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_STORE_DRIVER, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_SMTP_RECEIVE, new SettingSynchronizationOptions(604800000L, 1800000L), false);
    // The last of twenty-five calls, one for each public variable-name constant and none twice.
    Server.getDeviceManager().defineSynchronizationOptions(MS_EXCHANGE_TRANSPORT_RULES, new SettingSynchronizationOptions(604800000L, 1800000L), false);
  }

  /**
   * Adds the widget context to the user's widget group named groupName. The group is created on
   * first use, so the first widget built for a user creates it.
   */
  private static void addToGroup(final String username, final WidgetContext context, final String groupName, final String groupDescription)
          throws ContextException
  {
    // Every lookup and create below goes through this one GroupManager instance.
    GroupManager groupManager = GroupManager.get();
    // Widget groups are kept per user under that user's widgets context, so each user gets their
    // own msExchangeMonitoring group.
    WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
    // The groups context hangs off the widgets context, which is why the widgets context is
    // fetched first.
    GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
    // A null result means this user has no such group yet.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);

    // An existing group is reused as it is. groupDescription only matters when the group is
    // created here, and an existing group's description is not changed.
    if (defaultGroupContext == null)
    {
      // The true flag is passed to the Group constructor as is.
      Group group = new Group(groupName, groupDescription, true);
      // The new group context replaces the null, so addMember below always receives a group
      // context.
      defaultGroupContext = groupManager.create(widgetGroupsContext, group);
    }
    // The group stores the widget by its context path.
    groupManager.addMember(defaultGroupContext, context.getPath());
  }
}
