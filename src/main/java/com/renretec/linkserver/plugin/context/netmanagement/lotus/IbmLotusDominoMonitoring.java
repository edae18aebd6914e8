/*
 * Registers Lotus Domino monitoring resources with the link server. It adds eighteen widget
 * builders and one dashboard builder to the repository, defines statistics channels over device
 * counter variables, and sets synchronization periods for those variables. createResources is the
 * only public method and runs four private steps in a fixed order. The widget and dashboard steps
 * only register builders, whose build methods later create contexts for a given user; the widget
 * builder loads an XML template and files the widget into a shared group through addToGroup. The
 * string constants link these parts: widget names double as template file stems, resource keys and
 * dashboard element targets, while the ln-prefixed names are the device variables that validity
 * expressions, channels and synchronization options all refer to.
 */
package com.renretec.linkserver.plugin.context.netmanagement.lotus;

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
 * Every member is static and the class keeps no state between calls. The constants below are what
 * connect builders, channels and options, so a value changed in one place must also be changed
 * wherever the same text is repeated as a literal, as in createWidgets and the table
 * synchronization option.
 */
public class IbmLotusDominoMonitoring {
	/**
	 * Name of the dashboard resource and also the Lres key for its description; the dashboard
	 * builder receives it both directly as its name and, looked up through Lres, as its
	 * description.
	 */
	private static final String IBM_LOTUS_DOMINO = "ibmLotusDomino";

	/**
	 * Has three roles: the Lres key whose text is handed to both the widget and dashboard
	 * builders, the name of the widget group that addToGroup creates or reuses, and the key for
	 * that group's description. Changing the value sends newly built widgets into a group with a
	 * different name.
	 */
	private static final String IBM_LOTUS_DOMINO_MONITORING = "ibmLotusDominoMonitoring";
	/**
	 * Used as the dashboard's validity expression and the information widget's; the dashboard and
	 * that element apply only to contexts that expose the lnNotesServerState variable.
	 */
	private static final String IBM_LOTUS_DOMINO_VALIDITY_EXPRESSION = "hasVariable({.:}, \"lnNotesServerState\")";

	/**
	 * Widget names. Each one is the name given to createWidget, the stem of the XML template
	 * loaded in build (for example ibmLotusDominoMail.xml), the Lres key for its description, and
	 * the widget name a dashboard element points at, so renaming a value touches all four places.
	 */
	private static final String IBM_LOTUS_DOMINO_COMMAND_CACHE = "ibmLotusDominoCommandCache";
	private static final String IBM_LOTUS_DOMINO_COMMANDS = "ibmLotusDominoCommands";
	private static final String IBM_LOTUS_DOMINO_DATABASE_CACHE = "ibmLotusDominoDatabaseCache";
	private static final String IBM_LOTUS_DOMINO_DATABASE_CACHE_ENTRIES = "ibmLotusDominoDatabaseCacheEntries";
	private static final String IBM_LOTUS_DOMINO_EXTERNAL_MANAGER_POOLS = "ibmLotusDominoExternalManagerPools";
	private static final String IBM_LOTUS_DOMINO_FULL_TEXT_INDEXING = "ibmLotusDominoFullTextIndexing";
	private static final String IBM_LOTUS_DOMINO_INFORMATION = "ibmLotusDominoInformation";
	private static final String IBM_LOTUS_DOMINO_MAIL = "ibmLotusDominoMail";
	private static final String IBM_LOTUS_DOMINO_NIF_POOLS = "ibmLotusDominoNifPools";
	private static final String IBM_LOTUS_DOMINO_OPEN_COMMANDS = "ibmLotusDominoOpenCommands";
	/**
	 * The constant name says total, but the value is "ibmLotusDominoRequests", which is also the
	 * widget name, the resource-string key and the statistics channel name for the request
	 * counter.
	 */
	private static final String IBM_LOTUS_DOMINO_REQUEST_TOTAL = "ibmLotusDominoRequests";
	private static final String IBM_LOTUS_DOMINO_TASKS = "ibmLotusDominoTasks";
	private static final String IBM_LOTUS_DOMINO_TRAFFIC = "ibmLotusDominoTraffic";
	private static final String IBM_LOTUS_DOMINO_USERS = "ibmLotusDominoUsers";
	private static final String IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS = "ibmLotusDominoImapSessionsThreads";
	private static final String IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS = "ibmLotusDominoLdapSessionsThreads";
	private static final String IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS = "ibmLotusDominoPop3SessionsThreads";
	private static final String IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS = "ibmLotusDominoSmtpSessionsThreads";
	
	/**
	 * Name of the task data-table element on the dashboard and the Lres key for its title. It has
	 * no widget and no template; the same text appears again as a literal in the last
	 * synchronization option.
	 */
	private static final String IBM_LOTUS_DOMINO_CURRENT_TASKS = "ibmLotusDominoCurrentTasks";
	/**
	 * Device variable names, prefixed ln. They are the strings tested by the hasVariable validity
	 * expressions, wrapped in Reference expressions for the statistics channels, and keyed for
	 * synchronization periods. Not every one serves all three roles: lnDBCacheHits appears only in
	 * setSynchronizationOptions, so it has no channel and gates no dashboard element.
	 */
	private static final String IBM_LOTUS_DOMINO_CACHE_COMMAND_HIT_RATE_REFFERENCE = "lnDominoCacheCommandHitRate";
	private static final String IBM_LOTUS_DOMINO_INITIAL_DB_OPENS_REFFERENCE = "lnDBCacheInitialDbOpens";
	private static final String IBM_LOTUS_DOMINO_CACHET_HITS_REFFERENCE = "lnDBCacheHits";
	private static final String IBM_LOTUS_DOMINO_CACHE_CURRENT_ENTRIES_REFFERENCE = "lnDBCacheCurrentEntries";
	private static final String IBM_LOTUS_DOMINO_EXT_MGR_POOL_USED_REFFERENCE = "lnDBExtMgrPoolUsed";
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_COUNT_REFFERENCE = "lnFTIndexCount";
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED_REFFERENCE = "lnFTIndexDocumentsAdded";
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED_REFFERENCE = "lnFTIndexDocumentsUpdated";
	private static final String IBM_LOTUS_DOMINO_NIF_POOL_USED_REFFERENCE = "lnDBNIFPoolUsed";
	private static final String IBM_LOTUS_DOMINO_REQUEST_TOTAL_REFFERENCE = "lnDominoRequestsTotal";
	private static final String IBM_LOTUS_DOMINO_TASK_COUNT_REFFERENCE = "lnTaskCount";
	private static final String IBM_LOTUS_DOMINO_SERVER_USERS_REFFERENCE = "lnServerUsers";
	/**
	 * Busy and idle thread variables come in pairs, one pair per protocol; the busy one gates that
	 * protocol's dashboard element, and both of them receive synchronization options.
	 */
	private static final String IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS_BUSY_REFFERENCE = "lnIMAPSessionsThreadsBusy";
	private static final String IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS_IDLE_REFFERENCE = "lnIMAPSessionsThreadsIdle";
	private static final String IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS_BUSY_REFFERENCE = "lnLDAPSessionsThreadsBusy";
	private static final String IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS_IDLE_REFFERENCE = "lnLDAPSessionsThreadsIdle";
	private static final String IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS_BUSY_REFFERENCE = "lnPOP3SessionsThreadsBusy";
	private static final String IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS_IDLE_REFFERENCE = "lnPOP3SessionsThreadsIdle";
	private static final String IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS_BUSY_REFFERENCE = "lnSMTPSessionsThreadsBusy";
	private static final String IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS_IDLE_REFFERENCE = "lnSMTPSessionsThreadsIdle";

	/**
	 * Inbound byte variables for the four protocols. Each one is sampled by a COUNTER channel in
	 * createChannels and synchronized in setSynchronizationOptions;
	 * lnPOP3SessionsInboundBytesReceived also decides whether the traffic widget is shown.
	 */
	private static final String IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED_REFFERENCE = "lnLDAPSessionsInboundBytesReceived";
	private static final String IBM_LOTUS_DOMINO_LDAP_BYTES_SENT_REFFERENCE = "lnLDAPSessionsInboundBytesSent";
	private static final String IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED_REFFERENCE = "lnIMAPSessionsInboundBytesReceived";
	private static final String IBM_LOTUS_DOMINO_IMAP_BYTES_SENT_REFFERENCE = "lnIMAPSessionsInboundBytesSent";
	private static final String IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED_REFFERENCE = "lnPOP3SessionsInboundBytesReceived";
	private static final String IBM_LOTUS_DOMINO_POP3_BYTES_SENT_REFFERENCE = "lnPOP3SessionsInboundBytesSent";
	private static final String IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED_REFFERENCE = "lnSMTPSessionsInboundBytesReceived";
	private static final String IBM_LOTUS_DOMINO_SMTP_BYTES_SENT_REFFERENCE = "lnSMTPSessionsInboundBytesSent";
	
	/**
	 * Per-command variables. The value, not the constant name, is what gets looked up on the
	 * device: the SEARCH constant, for instance, holds lnDominoCmdInfoSearchSite.
	 */
	private static final String IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT_REFFERENCE = "lnDominoCmdInfoCreateDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT_REFFERENCE = "lnDominoCmdInfoSaveDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT_REFFERENCE = "lnDominoCmdInfoEditDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT_REFFERENCE = "lnDominoCmdInfoDeleteDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW_REFFERENCE = "lnDominoCmdInfoSearchView";
	private static final String IBM_LOTUS_DOMINO_CMD_SEARCH_REFFERENCE = "lnDominoCmdInfoSearchSite";
	private static final String IBM_LOTUS_DOMINO_CMD_READ_FORM_REFFERENCE = "lnDominoCmdInfoReadForm";
	private static final String IBM_LOTUS_DOMINO_CMD_NAVIGATE_REFFERENCE = "lnDominoCmdInfoNavigate";
	private static final String IBM_LOTUS_DOMINO_CMD_UNKNOWN_REFFERENCE = "lnDominoCmdInfoUnknown";
	
	/**
	 * Open-command variables. lnDominoCmdInfoOpenDocument is also the variable that decides
	 * whether the open-commands widget is valid on a context.
	 */
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_SERVER_REFFERENCE = "lnDominoCmdInfoOpenServer";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_HELP_REFFERENCE = "lnDominoCmdInfoOpenHelp";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_AGENT_REFFERENCE = "lnDominoCmdInfoOpenAgent";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT_REFFERENCE = "lnDominoCmdInfoOpenElement";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_VIEW_REFFERENCE = "lnDominoCmdInfoOpenView";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT_REFFERENCE = "lnDominoCmdInfoOpenAbout";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR_REFFERENCE = "lnDominoCmdInfoOpenNavigator";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT_REFFERENCE = "lnDominoCmdInfoOpenDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE_REFFERENCE = "lnDominoCmdInfoOpenDatabase";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE = "lnDominoCmdInfoOpenIcon";
	/**
	 * Mail queue variables. Only lnMailTotalPending is tested by a validity expression, for the
	 * mail widget; the dead, held, DNS-waiting and waiting mail variables and the
	 * waiting-recipients count are used only for synchronization options and have no statistics
	 * channel.
	 */
	private static final String IBM_LOTUS_DOMINO_MAIL_TOTAL_PENDING_REFFERENCE = "lnMailTotalPending";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_FORM_REFFERENCE = "lnDominoCmdInfoOpenForm";
	private static final String IBM_LOTUS_DOMINO_DEAD_MAIL_REFFERENCE = "lnDeadMail";
	private static final String IBM_LOTUS_DOMINO_MAIL_HOLD_REFFERENCE = "lnMailHold";
	/**
	 * The constant name says DNA while the value reads "lnMailWaitingforDNS"; the value, not the
	 * name, is the variable that synchronization options are defined for.
	 */
	private static final String IBM_LOTUS_DOMINO_MAIL_WAITING_FOR_DNA_REFFERENCE = "lnMailWaitingforDNS";
	private static final String IBM_LOTUS_DOMINO_WAITING_MAIL_REFFERENCE = "lnWaitingMail";
	private static final String IBM_LOTUS_DOMINO_WAITING_RECIPIENTS_REFFERENCE = "lnNumWaitingRecipients";

	/**
	 * Channel names for the byte variables, passed as the first argument of
	 * defineStatisticsChannel. Each is paired in createChannels with the byte reference of the
	 * same protocol and direction, not by the order of these declarations.
	 */
	private static final String IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED = "ibmLotusDominoSmtpBytesReceived";
	private static final String IBM_LOTUS_DOMINO_LDAP_BYTES_SENT = "ibmLotusDominoLdapBytesSent";
	private static final String IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED = "ibmLotusDominoImapBytesReceived";
	private static final String IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED = "ibmLotusDominoLdapBytesReceived";
	private static final String IBM_LOTUS_DOMINO_POP3_BYTES_SENT = "ibmLotusDominoPop3BytesSent";
	private static final String IBM_LOTUS_DOMINO_SMTP_BYTES_SENT = "ibmLotusDominoSmtpBytesSent";
	private static final String IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED = "ibmLotusDominoPop3BytesReceived";
	private static final String IBM_LOTUS_DOMINO_IMAP_BYTES_SENT = "ibmLotusDominoImapBytesSent";
	
	/**
	 * Channel names for full-text indexing and the commands. The command names leave out the Cmd
	 * part of the variable, so lnDominoCmdInfoSaveDocument feeds channel
	 * ibmLotusDominoSaveDocument and lnDominoCmdInfoUnknown feeds ibmLotusDominoUnknown.
	 */
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED = "ibmLotusDominoFullTextIndexDocumentsAdded";
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED = "ibmLotusDominoFullTextIndexDocumentsUpdated";
	private static final String IBM_LOTUS_DOMINO_FT_INDEX_COUNT = "ibmLotusDominoFullTextIndexCount";
	private static final String IBM_LOTUS_DOMINO_CMD_UNKNOWN = "ibmLotusDominoUnknown";
	private static final String IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT = "ibmLotusDominoSaveDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_NAVIGATE = "ibmLotusDominoNavigate";
	private static final String IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT = "ibmLotusDominoEditDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW = "ibmLotusDominoSearchView";
	/**
	 * Paired in createChannels with lnDominoCmdInfoSearchSite, although this name carries no Site
	 * part.
	 */
	private static final String IBM_LOTUS_DOMINO_CMD_SEARCH = "ibmLotusDominoSearch";
	private static final String IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT = "ibmLotusDominoDeleteDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT = "ibmLotusDominoCreateDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_READ_FORM = "ibmLotusDominoReadForm";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_SERVER = "ibmLotusDominoOpenServer";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_HELP = "ibmLotusDominoOpenHelp";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_AGENT = "ibmLotusDominoOpenAgent";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT = "ibmLotusDominoOpenElement";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_VIEW = "ibmLotusDominoOpenView";	
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT = "ibmLotusDominoOpenAbout";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_FORM = "ibmLotusDominoOpenForm";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR = "ibmLotusDominoOpenNavigator";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT = "ibmLotusDominoOpenDocument";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE = "ibmLotusDominoOpenDatabase";
	private static final String IBM_LOTUS_DOMINO_CMD_OPEN_ICON = "ibmLotusDominoOpenIcon";
	
	/**
	 * Registers every Lotus Domino resource in turn: widget templates, the dashboard, statistics
	 * channels and then per-variable synchronization options.
	 */
	public static void createResources() {
		// Adds the widget builders first. Nothing is built at this point; each widget is created
		// for a user when its builder's build method is called.
		createWidgets();
		// Registers the dashboard builder. Its elements name widgets by the same strings used in
		// createWidgets, so the two lists have to be kept in step when a widget is added or
		// removed.
		createDashboards();
		// Unlike the two steps above, this defines channels right away on the statistics manager
		// instead of leaving work to a builder.
		createChannels();
		// Each call in this step goes straight to the device manager; the shown code passes no
		// result from it back to the other steps.
		setSynchronizationOptions();
	}

	/**
	 * Each widget name must match an XML template stored next to this class, because createWidget
	 * loads "<name>.xml".
	 */
	private static void createWidgets() {
		// Each call passes the constant as the widget name and an Lres string fetched by a literal
		// equal to that constant's value, so the lookup key and the name have to change together.
		createWidget(IBM_LOTUS_DOMINO_COMMAND_CACHE, Lres.get().getString("ibmLotusDominoCommandCache"));
		createWidget(IBM_LOTUS_DOMINO_COMMANDS, Lres.get().getString("ibmLotusDominoCommands"));
		createWidget(IBM_LOTUS_DOMINO_DATABASE_CACHE, Lres.get().getString("ibmLotusDominoDatabaseCache"));
		createWidget(IBM_LOTUS_DOMINO_DATABASE_CACHE_ENTRIES, Lres.get().getString("ibmLotusDominoDatabaseCacheEntries"));
		createWidget(IBM_LOTUS_DOMINO_EXTERNAL_MANAGER_POOLS, Lres.get().getString("ibmLotusDominoExternalManagerPools"));
		createWidget(IBM_LOTUS_DOMINO_FULL_TEXT_INDEXING, Lres.get().getString("ibmLotusDominoFullTextIndexing"));
		createWidget(IBM_LOTUS_DOMINO_INFORMATION, Lres.get().getString("ibmLotusDominoInformation"));
		createWidget(IBM_LOTUS_DOMINO_MAIL, Lres.get().getString("ibmLotusDominoMail"));
		createWidget(IBM_LOTUS_DOMINO_NIF_POOLS, Lres.get().getString("ibmLotusDominoNifPools"));
		createWidget(IBM_LOTUS_DOMINO_OPEN_COMMANDS, Lres.get().getString("ibmLotusDominoOpenCommands"));
		// The constant IBM_LOTUS_DOMINO_REQUEST_TOTAL holds ibmLotusDominoRequests, which is why
		// the lookup key here reads Requests and not RequestTotal.
		createWidget(IBM_LOTUS_DOMINO_REQUEST_TOTAL, Lres.get().getString("ibmLotusDominoRequests"));
		createWidget(IBM_LOTUS_DOMINO_TASKS, Lres.get().getString("ibmLotusDominoTasks"));
		createWidget(IBM_LOTUS_DOMINO_TRAFFIC, Lres.get().getString("ibmLotusDominoTraffic"));
		createWidget(IBM_LOTUS_DOMINO_USERS, Lres.get().getString("ibmLotusDominoUsers"));
		// The four session-threads widgets are registered last, yet they sit in the first column
		// of the dashboard; placement is set separately by the WindowLocation each element
		// receives in createDashboards.
		createWidget(IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS, Lres.get().getString("ibmLotusDominoImapSessionsThreads"));
		createWidget(IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS, Lres.get().getString("ibmLotusDominoLdapSessionsThreads"));
		createWidget(IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS, Lres.get().getString("ibmLotusDominoPop3SessionsThreads"));
		createWidget(IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS, Lres.get().getString("ibmLotusDominoSmtpSessionsThreads"));
	}
	
	/**
	 * Adds a repository resource that builds the widget only when build() is called for a user,
	 * not at registration time.
	 */
	private static void createWidget(final String name, final String description) {
		// One builder per widget, each keeping its own name and description. The path is built
		// with the % wildcard as in the dashboard builder, the two category strings come from Cres
		// as widget and rcNM, and the Lres monitoring text is the same for all widgets.
		RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString(IBM_LOTUS_DOMINO_MONITORING), description, false) {
			// Called with the user the widget is built for. Each call creates a fresh Widget,
			// loads its template, creates the widget context for that user and then files that
			// context into the monitoring group.
			public void build(String username) throws ContextException {
				// getName and getDescription return the values given to createWidget, so the
				// Widget carries the same name and description as its repository entry.
				Widget hostInfo = new Widget(getName(), getDescription());
				
				try {
					// The template is read from a classpath resource named after the widget,
					// resolved relative to the anonymous builder's own class.
					hostInfo.setTemplate(WidgetExport.importWidget(this.getClass().getResourceAsStream(name + ".xml")));
				} catch (Exception ex) {
					// Any exception thrown while reading or importing the template is wrapped in
					// ContextException, so the method leaves before a widget context is created or
					// grouped.
					throw new ContextException(ex);
				}
				
				// The widget context has to exist before it is grouped, because addToGroup records
				// its path.
				WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);				
				// All widgets built by these builders go into the same group, named by
				// IBM_LOTUS_DOMINO_MONITORING with its description from Lres; the first widget
				// built for a user leads to the group being created, and later ones join it.
				addToGroup(username, widgetContext, IBM_LOTUS_DOMINO_MONITORING, Lres.get().getString(IBM_LOTUS_DOMINO_MONITORING));
			}
		});
	}

	/**
	 * Registers a single dashboard builder whose buildContext, run per user, creates the
	 * dashboard, sets its layout and validity, then adds eighteen widget elements and one data
	 * table spread over two columns.
	 */
	private static void createDashboards() {
		// The dashboard builder is registered under the dashboards path with the "%" wildcard,
		// named ibmLotusDomino, and uses the same "rcNM" category as the widgets.
		RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), IBM_LOTUS_DOMINO, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"), Lres.get().getString(IBM_LOTUS_DOMINO_MONITORING), Lres.get().getString(IBM_LOTUS_DOMINO), false) {
			// Returns the created DashboardContext, unlike the widget builder's build, which
			// returns nothing. All elements are added before the return.
			public EditableChildContext buildContext(String username) throws ContextException {
				DashboardManager dashboardManager = DashboardManager.get();
				// The Dashboard takes the builder's name, ibmLotusDomino, and its Lres
				// description; the title set below is evaluated separately, so for a context
				// described as Mail server it reads IBM Lotus Domino  - Mail server, keeping the
				// two spaces of the literal.
				Dashboard dashboard = new Dashboard(getName(), getDescription());
				// The title is an expression, so the literal is quoted and the context description
				// is appended when it is evaluated.
				dashboard.setTitle("'IBM Lotus Domino  - ' + {.#description}");
				// Scrollable layout with two columns; the elements below use WindowLocation index
				// 0 or 1 only, which fits this column count.
				dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
				dashboard.setColumns(2);
				dashboard.setType(Dashboard.TYPE_RELATIVE);
				// Each element added below also carries a hasVariable check of its own in addition
				// to this dashboard-level one.
				dashboard.setValidityExpression(IBM_LOTUS_DOMINO_VALIDITY_EXPRESSION);
				// The dashboard's validity is looked at again when the "synchronized" event fires
				// on any device context; "*" matches any user and any device.
				dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
				
				// The dashboard context must be created before elements are added, since every
				// addElement call targets it.
				DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

				// WidgetElementBuilder takes the element title from Lres and the widget name,
				// which must equal one of the names used in createWidgets. The builder variable is
				// reassigned for each element, so a validity expression set on one builder does
				// not carry over to the next.
				DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_INFORMATION), IBM_LOTUS_DOMINO_INFORMATION);
				// The information element reuses the dashboard's lnNotesServerState check, while
				// every later element tests a variable of its own.
				builder.setValidityExpression(IBM_LOTUS_DOMINO_VALIDITY_EXPRESSION);
				// Elements with location 0 make up the first of the two columns and elements with
				// location 1 the second; the information panel is 800x600, and most other panels
				// are 800x300.
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 600))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS), IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS);
				// Each session-threads widget is shown only if its "busy" variable is present; the
				// matching "idle" variable is not checked.
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS_BUSY_REFFERENCE + "\")");
				// Column 0 continues with the four session-threads panels, each 800x300, in IMAP,
				// LDAP, POP3, SMTP order.
				dashboardManager.addElement(dashboardContext, builder.build(username , new WindowLocation(0, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS), IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS_BUSY_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username , new WindowLocation(0, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS), IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS_BUSY_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username , new WindowLocation(0, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS), IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS_BUSY_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username , new WindowLocation(0, new Dimension(800, 300))));
				// The two pool panels follow: external manager pools gated on lnDBExtMgrPoolUsed
				// and, next, NIF pools gated on lnDBNIFPoolUsed.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_EXTERNAL_MANAGER_POOLS), IBM_LOTUS_DOMINO_EXTERNAL_MANAGER_POOLS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_EXT_MGR_POOL_USED_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_NIF_POOLS), IBM_LOTUS_DOMINO_NIF_POOLS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_NIF_POOL_USED_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));
				// The mail panel closes column 0 and tests only lnMailTotalPending; the other mail
				// variables declared above are not part of its check.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_MAIL), IBM_LOTUS_DOMINO_MAIL);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_MAIL_TOTAL_PENDING_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(800, 300))));
				
				// The describe() expression lists pairs of a task-table field and its column
				// header, here Index, Type, Data and Name; adding a column means adding both the
				// field name and the header as a pair.
				builder = new DataTableElementBuilder("describe({.:lnTaskTable},\"lnTaskIndex\",\"Index\",\"lnTaskType\",\"Type\",\"lnTaskData\",\"Data\",\"lnTaskName\",\"Name\")", Lres.get().getString(IBM_LOTUS_DOMINO_CURRENT_TASKS), IBM_LOTUS_DOMINO_CURRENT_TASKS);
				// The table's validity tests lnTaskTable directly, written as a literal, which is
				// the same variable the describe expression reads, so the table appears only where
				// that variable exists.
				builder.setValidityExpression("hasVariable({.:}, \"lnTaskTable\")");
				// The task table opens column 1 at the taller 800x600 size, matching the
				// information panel at the top of column 0.
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 600))));
				
				// Requests panel; its widget name ibmLotusDominoRequests is also the statistics
				// channel name defined over lnDominoRequestsTotal in createChannels.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_REQUEST_TOTAL), IBM_LOTUS_DOMINO_REQUEST_TOTAL);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_REQUEST_TOTAL_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// Users panel, gated on lnServerUsers, which also has a synchronization option but
				// no statistics channel.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_USERS), IBM_LOTUS_DOMINO_USERS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_SERVER_USERS_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// Command cache panel, gated on lnDominoCacheCommandHitRate.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_COMMAND_CACHE), IBM_LOTUS_DOMINO_COMMAND_CACHE);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_CACHE_COMMAND_HIT_RATE_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// The database cache panel is gated on lnDBCacheInitialDbOpens and not on
				// lnDBCacheHits, although both variables receive synchronization options.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_DATABASE_CACHE), IBM_LOTUS_DOMINO_DATABASE_CACHE);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_INITIAL_DB_OPENS_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// Cache entries panel, gated on lnDBCacheCurrentEntries.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_DATABASE_CACHE_ENTRIES), IBM_LOTUS_DOMINO_DATABASE_CACHE_ENTRIES);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_CACHE_CURRENT_ENTRIES_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// Full-text indexing panel, gated on lnFTIndexCount, which also feeds one of the
				// three full-text channels.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_FULL_TEXT_INDEXING), IBM_LOTUS_DOMINO_FULL_TEXT_INDEXING);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_FT_INDEX_COUNT_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				// Tasks panel, gated on lnTaskCount, a check separate from the lnTaskTable test on
				// the data table.
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_TASKS), IBM_LOTUS_DOMINO_TASKS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_TASK_COUNT_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_TRAFFIC), IBM_LOTUS_DOMINO_TRAFFIC);
				// Traffic is shown whenever the POP3 bytes-received variable exists, even though
				// the widget may plot other protocols.
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_COMMANDS), IBM_LOTUS_DOMINO_COMMANDS);
				// Commands and open-commands widgets each depend on one representative variable:
				// create-document and open-document.
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT_REFFERENCE + "\")");
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				builder = new WidgetElementBuilder(Lres.get().getString(IBM_LOTUS_DOMINO_OPEN_COMMANDS), IBM_LOTUS_DOMINO_OPEN_COMMANDS);
				builder.setValidityExpression("hasVariable({.:}, \"" + IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT_REFFERENCE + "\")");
				// Column 1 ends here with eleven elements, against eight in column 0.
				dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(800, 300))));
				
				// The context returned is the one created before the elements were added; nothing
				// is added to it after this point.
				return dashboardContext;
			}
		});
	}

	/**
	 * Each channel samples one device variable through a Reference expression. The channel names
	 * are the "ibmLotusDomino..." constants and the sources are the "ln..." variables.
	 */
	private static void createChannels() {
		// Reused for each channel, but every block assigns a new ChannelProperties, so the type
		// and key-field settings of one channel do not leak into the next.
		ChannelProperties storage;
		
		//STATISTICS CHANNELS
		//BYTES
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED_REFFERENCE)));
		// COUNTER makes the stored series a rate derived from successive readings rather than the
		// raw value; a decreasing reading is treated by RRD4J as a wrap or reset, not a negative
		// rate.
		storage.setType(DsType.COUNTER.toString());
		// Key fields are turned on, so values are stored separately for each row key of the
		// variable and not merged into one series.
		storage.setUseKeyField(true);
		// Arguments are the channel name, the variable it reads, the properties just built and
		// false. Channel name and variable are different strings, for example
		// ibmLotusDominoSmtpBytesReceived over lnSMTPSessionsInboundBytesReceived.
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED, IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED_REFFERENCE, storage, false);
		
		// The byte channels mix protocols and directions in their order; each block pairs one
		// reference constant with the channel constant of the same protocol and direction.
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_LDAP_BYTES_SENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_LDAP_BYTES_SENT, IBM_LOTUS_DOMINO_LDAP_BYTES_SENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED, IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED, IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_POP3_BYTES_SENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_POP3_BYTES_SENT, IBM_LOTUS_DOMINO_POP3_BYTES_SENT_REFFERENCE, storage, false);

		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_SMTP_BYTES_SENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_SMTP_BYTES_SENT, IBM_LOTUS_DOMINO_SMTP_BYTES_SENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED, IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED_REFFERENCE, storage, false);

		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_IMAP_BYTES_SENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_IMAP_BYTES_SENT, IBM_LOTUS_DOMINO_IMAP_BYTES_SENT_REFFERENCE, storage, false);
		
		//FULL TEXT INDEX
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED, IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED, IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_FT_INDEX_COUNT_REFFERENCE)));
		// lnFTIndexCount is stored as a COUNTER here as well, so the channel records its rate of
		// change rather than its absolute count.
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_FT_INDEX_COUNT, IBM_LOTUS_DOMINO_FT_INDEX_COUNT_REFFERENCE, storage, false);
		
		//REQUEST
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_REQUEST_TOTAL_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_REQUEST_TOTAL, IBM_LOTUS_DOMINO_REQUEST_TOTAL_REFFERENCE, storage, false);
		
		//COMMANDS
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_UNKNOWN_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_UNKNOWN, IBM_LOTUS_DOMINO_CMD_UNKNOWN_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT, IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_NAVIGATE_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_NAVIGATE, IBM_LOTUS_DOMINO_CMD_NAVIGATE_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT, IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW, IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW_REFFERENCE, storage, false);

		// The search channel reads lnDominoCmdInfoSearchSite; its shorter channel name
		// ibmLotusDominoSearch is tied to that variable only by these two arguments.
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_SEARCH_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_SEARCH, IBM_LOTUS_DOMINO_CMD_SEARCH_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT, IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT, IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_READ_FORM_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_READ_FORM, IBM_LOTUS_DOMINO_CMD_READ_FORM_REFFERENCE, storage, false);
		
		//OPEN COMMANDS
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_SERVER_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_SERVER, IBM_LOTUS_DOMINO_CMD_OPEN_SERVER_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_HELP_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_HELP, IBM_LOTUS_DOMINO_CMD_OPEN_HELP_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_AGENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_AGENT, IBM_LOTUS_DOMINO_CMD_OPEN_AGENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT, IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_VIEW_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_VIEW, IBM_LOTUS_DOMINO_CMD_OPEN_VIEW_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT, IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT_REFFERENCE, storage, false);
		
		// The open-form reference constant is declared among the mail variables, so its pairing
		// here rests on the constant names and not on where they are declared.
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_FORM_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_FORM, IBM_LOTUS_DOMINO_CMD_OPEN_FORM_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR, IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT, IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE, IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE_REFFERENCE, storage, false);
		
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_ICON, IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE, storage, false);

		// The open-icon channel is defined a second time here with the same name, reference and
		// properties as the block just above.
		storage = new ChannelProperties(new Expression(new Reference(IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE)));
		storage.setType(DsType.COUNTER.toString());
		storage.setUseKeyField(true);
		Server.getStatisticsManager().defineStatisticsChannel(IBM_LOTUS_DOMINO_CMD_OPEN_ICON, IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE, storage, false);
	}

	/**
	 * All listed variables share the same two periods. The first argument is 604800000 ms, which
	 * is 7 × 24 × 3600 × 1000, and the second is 600000 ms, which is 10 × 60 × 1000.
	 */
	private static void setSynchronizationOptions() {
		// 604800000 ms is one week, 600000 ms is ten minutes
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CACHE_COMMAND_HIT_RATE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// Each call builds its own SettingSynchronizationOptions object, so the periods for one
		// variable can be edited here without touching the others.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_INITIAL_DB_OPENS_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// lnDBCacheHits appears nowhere else in the class, so this option is the only setting it
		// receives here.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CACHET_HITS_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);		
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CACHE_CURRENT_ENTRIES_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_EXT_MGR_POOL_USED_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The three full-text variables are synchronized with the same periods as the channels
		// that sample them.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_FT_INDEX_COUNT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_ADDED_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_FT_INDEX_DOCUMENTS_UPDATED_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_NIF_POOL_USED_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The request counter gets options under its variable name lnDominoRequestsTotal, not
		// under the channel name used in createChannels.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_REQUEST_TOTAL_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_TASK_COUNT_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		// lnServerUsers is synchronized here and checked on the dashboard, but no channel samples
		// it.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_SERVER_USERS_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		//IMAP SESSIONS THREADS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS_BUSY_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// Idle thread variables get options although no validity check or channel in this class
		// refers to them.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_IMAP_SESSIONS_THREADS_IDLE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		//LDAP SESSIONS THREADS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS_BUSY_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_LDAP_SESSIONS_THREADS_IDLE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		//POP3 SESSIONS THREADS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS_BUSY_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_POP3_SESSIONS_THREADS_IDLE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		//SMTP SESSIONS THREADS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS_BUSY_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_SMTP_SESSIONS_THREADS_IDLE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		
		//BYTES
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_LDAP_BYTES_RECEIVED_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The eight byte variables synchronized in this group are the same eight that feed COUNTER
		// channels in createChannels.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_LDAP_BYTES_SENT_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_IMAP_BYTES_RECEIVED_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_IMAP_BYTES_SENT_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_POP3_BYTES_RECEIVED_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_POP3_BYTES_SENT_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_SMTP_BYTES_RECEIVED_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_SMTP_BYTES_SENT_REFFERENCE,
						new SettingSynchronizationOptions(604800000L, 600000L), false); 
		
		//COMMANDS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_CREATE_DOCUMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The command variables here match those sampled by the command channels, listed in a
		// different order.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_SAVE_DOCUMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_EDIT_DOCUMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_DELETE_DOCUMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_SEARCH_VIEW_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_SEARCH_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_READ_FORM_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_NAVIGATE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_UNKNOWN_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		
		//OPEN COMMANDS
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_SERVER_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The open-command variables follow, in the same order as their constants are declared
		// near the top of the class.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_HELP_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_AGENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_ELEMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_VIEW_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_ABOUT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_NAVIGATOR_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_DOCUMENT_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_DATABASE_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_CMD_OPEN_ICON_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		
		//MAIL
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_MAIL_TOTAL_PENDING_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// Mail variables other than lnMailTotalPending appear only in this method, so their
		// synchronization periods are all this class sets for them.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_DEAD_MAIL_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_MAIL_HOLD_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_MAIL_WAITING_FOR_DNA_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_WAITING_MAIL_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
		// The call after this one keys its options on a literal string and not on a constant; its
		// text equals the value of IBM_LOTUS_DOMINO_CURRENT_TASKS, so the two have to change
		// together.
		Server.getDeviceManager().defineSynchronizationOptions(IBM_LOTUS_DOMINO_WAITING_RECIPIENTS_REFFERENCE,
				new SettingSynchronizationOptions(604800000L, 600000L), false);
				
		//SYNCHRONIZATION OPTIONS FOR TABLE
		Server.getDeviceManager().defineSynchronizationOptions("ibmLotusDominoCurrentTasks",
				new SettingSynchronizationOptions(604800000L, 600000L), false);
	}

	/**
	 * Adds a widget to the named group in the user's widgets groups context, creating the group
	 * first if it does not exist, so repeated builds reuse the same group.
	 */
	private static void addToGroup(String username, WidgetContext context, String groupName, String groupDescription) throws ContextException {
		// The group is looked up through the widgets context of the given user, so each user gets
		// a monitoring group of their own.
		GroupManager groupManager = GroupManager.get();
		WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
		// Groups are searched within the groups context that belongs to that widgets context.
		GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);		
		// Returns null when no group of that name exists yet, which is the case for the first
		// widget built for a user.
		DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
		
		if (defaultGroupContext == null) {
			// The group is created with the description from the resource bundle; the third
			// constructor argument is set to true.
			Group group = new Group(groupName, groupDescription, true);
			// create returns the new group context, which takes the place of the null so that the
			// addMember call below has a target.
			defaultGroupContext = groupManager.create(widgetGroupsContext, group);
		}
		
		// Membership is recorded by the widget context's path, so the widget context must already
		// exist, and createWidget's builder creates it first; building the same widget again for a
		// user calls addMember again with the same path.
		groupManager.addMember(defaultGroupContext, context.getPath());
	}
}
