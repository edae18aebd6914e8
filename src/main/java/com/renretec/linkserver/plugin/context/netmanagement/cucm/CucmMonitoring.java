/*
 * Registers Cisco call manager monitoring resources with the server: four widgets loaded from XML
 * templates, one overview dashboard, fifteen statistics channels and synchronization options for
 * the call manager device variables. Widgets and the dashboard are not built here; each is handed
 * to the repository as a builder whose build method later runs for a given username and creates
 * the user's own copy. The dashboard ties these together by referring to the widgets by name and
 * by reading device variables that the statistics channels and synchronization options also cover.
 * Widgets, dashboard builders, channels and synchronization options are set up in that order, all
 * by one public call.
 */
package com.renretec.linkserver.plugin.context.netmanagement.cucm;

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
 * Holds no instance state; every member is static and the only entry point is createResources.
 */
public class CucmMonitoring {

    /**
     * Builds a six-column table with one row per device kind: Phone, Gateway, Media, CTI,
     * VoiceMail and SIP Trunk. For the first five rows, total is the record count of the kind's
     * device table. The registered, unregistered and rejected columns each read their own
     * variable, and each shows null when the device lacks that variable. Total and percent show
     * null unless the table exists and has at least one record, so percent never divides by zero.
     * Percent is registered divided by records, times 100; 100 registered out of 100 records gives
     * 100. The SIP Trunk row fills only total. Variable names here are literals and must stay in
     * step with the constants below.
     */
    private static final String DEVICE_TABLE_SUMMARY_EXPRESSION =
            "table(\"<<deviceType><S><D=Device Type>><<total><L><F=N><D=Total>><<registered><L><F=N><D=Registered>><<unregistered><L><F=N><D=Unregistered>><<rejected><L><F=N><D=Rejected>><<percent><L><F=N><D=Percentage Ratio>>\","
            + "'Phone',(hasVariable({.:},'ccmPhoneTable') && records({.:ccmPhoneTable})>0) ? records({.:ccmPhoneTable}): null, hasVariable({.:},'ccmRegisteredPhones')   ? {.:ccmRegisteredPhones$ccmRegisteredPhones} : null, hasVariable({.:},'ccmUnregisteredPhones') ? {.:ccmUnregisteredPhones$ccmUnregisteredPhones} : null, hasVariable({.:},'ccmRejectedPhones')     ? {.:ccmRejectedPhones$ccmRejectedPhones} : null,(hasVariable({.:},'ccmPhoneTable') && records({.:ccmPhoneTable})>0) ? ({.:ccmRegisteredPhones$ccmRegisteredPhones}/records({.:ccmPhoneTable}))*100: null,"
            + "'Gateway',(hasVariable({.:},'ccmGatewayTable') && records({.:ccmGatewayTable})>0) ? records({.:ccmGatewayTable}): null, hasVariable({.:},'ccmRegisteredGateways')   ? {.:ccmRegisteredGateways$ccmRegisteredGateways} : null, hasVariable({.:},'ccmUnregisteredGateways') ? {.:ccmUnregisteredGateways$ccmUnregisteredGateways} : null, hasVariable({.:},'ccmRejectedGateways')     ? {.:ccmRejectedGateways$ccmRejectedGateways} : null,(hasVariable({.:},'ccmGatewayTable') && records({.:ccmGatewayTable})>0) ? ({.:ccmRegisteredGateways$ccmRegisteredGateways}/records({.:ccmGatewayTable}))*100 : null,"
            + "'Media',(hasVariable({.:},'ccmMediaDeviceTable') && records({.:ccmMediaDeviceTable})>0) ? records({.:ccmMediaDeviceTable}): null, hasVariable({.:},'ccmRegisteredMediaDevices')   ? {.:ccmRegisteredMediaDevices$ccmRegisteredMediaDevices} : null, hasVariable({.:},'ccmUnregisteredMediaDevices') ? {.:ccmUnregisteredMediaDevices$ccmUnregisteredMediaDevices} : null, hasVariable({.:},'ccmRejectedMediaDevices')     ? {.:ccmRejectedMediaDevices$ccmRejectedMediaDevices} : null,(hasVariable({.:},'ccmMediaDeviceTable') && records({.:ccmMediaDeviceTable})>0) ? ({.:ccmRegisteredMediaDevices$ccmRegisteredMediaDevices}/records({.:ccmMediaDeviceTable}))*100 : null,"
            + "'CTI',(hasVariable({.:},'ccmCTIDeviceTable') && records({.:ccmCTIDeviceTable})>0) ? records({.:ccmCTIDeviceTable}): null, hasVariable({.:},'ccmRegisteredCTIDevices')   ? {.:ccmRegisteredCTIDevices$ccmRegisteredCTIDevices} : null, hasVariable({.:},'ccmUnregisteredCTIDevices') ? {.:ccmUnregisteredCTIDevices$ccmUnregisteredCTIDevices} : null, hasVariable({.:},'ccmRejectedCTIDevices')     ? {.:ccmRejectedCTIDevices$ccmRejectedCTIDevices} : null,(hasVariable({.:},'ccmCTIDeviceTable') && records({.:ccmCTIDeviceTable})>0) ? ({.:ccmRegisteredCTIDevices$ccmRegisteredCTIDevices}/records({.:ccmCTIDeviceTable}))*100 : null,"
            + "'VoiceMail',(hasVariable({.:},'ccmVoiceMailDeviceTable') && records({.:ccmVoiceMailDeviceTable})>0) ? records({.:ccmVoiceMailDeviceTable}): null, hasVariable({.:},'ccmRegisteredVoiceMailDevices')   ? {.:ccmRegisteredVoiceMailDevices$ccmRegisteredVoiceMailDevices} : null, hasVariable({.:},'ccmUnregisteredVoiceMailDevices') ? {.:ccmUnregisteredVoiceMailDevices$ccmUnregisteredVoiceMailDevices} : null, hasVariable({.:},'ccmRejectedVoiceMailDevices')     ? {.:ccmRejectedVoiceMailDevices$ccmRejectedVoiceMailDevices} : null,(hasVariable({.:},'ccmVoiceMailDeviceTable') && records({.:ccmVoiceMailDeviceTable})>0) ? ({.:ccmRegisteredVoiceMailDevices$ccmRegisteredVoiceMailDevices}/records({.:ccmVoiceMailDeviceTable}))*100 : null,"
            + "'SIP Trunk',hasVariable({.:},'ccmSIPTableEntries') ? {.:ccmSIPTableEntries$ccmSIPTableEntries} : null,null,null,null,null)";
    /**
     * Cluster info and the five per-kind tables below each run a named query under
     * users.admin.queries. Each passes the current context reference as the argument, so the
     * results follow the device the dashboard is shown for.
     */
    private static final String CLUSTER_INFO_EXPRESSION =
            "{users.admin.queries.voipCcmClusterTable:execute('{.:}')}";
    private static final String PHONES_TABLE_EXPRESSION =
            "{users.admin.queries.voipCcmPhones:execute('{.:}')}";
    private static final String GATEWAYS_TABLE_EXPRESSION =
            "{users.admin.queries.voipCcmGateways:execute('{.:}')}";
    private static final String CTI_TABLE_EXPRESSION =
            "{users.admin.queries.voipCcmCtiDevices:execute('{.:}')}";
    private static final String MEDIA_TABLE_EXPRESSION =
            "{users.admin.queries.voipCcmMediaDevices:execute('{.:}')}";
    private static final String SIP_TRUNK_TABLE_EXPRESSION =
            "{users.admin.queries.voipCcmSipTrunks:execute('{.:}')}";
    /**
     * Shows the dashboard only for contexts whose type starts with device.ip or device.snmp and
     * that carry a ccmTable variable. That variable name is written as a literal, so it must match
     * CCM_TABLE.
     */
    private static final String VALIDITY_EXPRESSION =
            "(startsWith({.:#type}, \"device.ip\") || startsWith({.:#type}, \"device.snmp\")) && hasVariable({.:},'ccmTable')";

    /**
     * Group name, and resource key for its description, under which every widget built here is
     * placed.
     */
    private static final String VOIP_GROUP = "voip";
    /**
     * Name of the dashboard resource; the four widget names that follow also name their XML
     * template files.
     */
    private static final String CUCM_OVERVIEW = "voipCcmOverview";
    /**
     * The four count names are used three ways: as widget names, as template file base names, and
     * as the keys the dashboard uses to embed the widgets.
     */
    private static final String CCM_PHONES_COUNT = "ccmPhonesCount";
    private static final String CCM_GATEWAYS_COUNT = "ccmGatewaysCount";
    private static final String CCM_CTI_COUNT = "ccmCtiCount";
    private static final String CCM_MEDIA_COUNT = "ccmMediaCount";
    /**
     * The remaining names are device variables, shared by the summary expression, the statistics
     * channels and the synchronization options.
     */
    private static final String CCM_TABLE = "ccmTable";
    private static final String CCM_SIP_TABLE_ENTRIES = "ccmSIPTableEntries";
    private static final String CCM_PHONE_TABLE = "ccmPhoneTable";
    private static final String CCM_REGISTERED_PHONES = "ccmRegisteredPhones";
    private static final String CCM_UNREGISTERED_PHONES = "ccmUnregisteredPhones";
    private static final String CCM_REJECTED_PHONES = "ccmRejectedPhones";
    private static final String CCM_GATEWAY_TABLE = "ccmGatewayTable";
    private static final String CCM_REGISTERED_GATEWAYS = "ccmRegisteredGateways";
    private static final String CCM_UNREGISTERED_GATEWAYS = "ccmUnregisteredGateways";
    private static final String CCM_REJECTED_GATEWAYS = "ccmRejectedGateways";
    private static final String CCM_MEDIA_DEVICE_TABLE = "ccmMediaDeviceTable";
    private static final String CCM_REGISTERED_MEDIA_DEVICES = "ccmRegisteredMediaDevices";
    private static final String CCM_UNREGISTERED_MEDIA_DEVICES = "ccmUnregisteredMediaDevices";
    private static final String CCM_REJECTED_MEDIA_DEVICES = "ccmRejectedMediaDevices";
    private static final String CCM_CTI_DEVICE_TABLE = "ccmCTIDeviceTable";
    private static final String CCM_REGISTERED_CTI_DEVICES = "ccmRegisteredCTIDevices";
    private static final String CCM_UNREGISTERED_CTI_DEVICES = "ccmUnregisteredCTIDevices";
    private static final String CCM_REJECTED_CTI_DEVICES= "ccmRejectedCTIDevices";
    private static final String CCM_VOICE_MAIL_DEVICE_TABLE = "ccmVoiceMailDeviceTable";
    private static final String CCM_REGISTERED_VOICE_MAIL_DEVICES = "ccmRegisteredVoiceMailDevices";
    private static final String CCM_UNREGISTERED_VOICE_MAIL_DEVICES = "ccmUnregisteredVoiceMailDevices";
    private static final String CCM_REJECTED_VOICE_MAIL_DEVICES = "ccmRejectedVoiceMailDevices";

    /**
     * Widgets go first so that the widget names the dashboard embeds have builders registered
     * before the dashboard builder that refers to them.
     */
    public static void createResources() {
        createWidgets();
        createDashboards();
        createChannels();
        setSynchronizationOptions();
    }

    /**
     * Registers a builder for a widget named name, filed under the voip category of network
     * management resources in every user's widgets context. Building it loads name plus ".xml" as
     * a template from this class's package, creates the widget for the user and adds it to the
     * voip widget group.
     */
    private static void createWidget(final String name, final String description) {
        RepositoryManager.get().add(new DefaultResourceBuilder(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("voip"), description, true) {

            @Override
            public void build(final String username) throws ContextException {
                final Widget hostInfo = new Widget(getName(), getDescription());
                // Any failure to read or import the template, including a missing resource, is
                // wrapped in a ContextException, so no half-built widget is created.
                try {
                    hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(name + ".xml")));
                } catch (Exception ex) {
                    throw new ContextException(ex);
                }

                // The widget context must exist before grouping, because the group stores its path
                // as a member.
                final WidgetContext widgetContext = WidgetManager.get().create(username, hostInfo);
                addToGroup(username, widgetContext, VOIP_GROUP, Lres.get().getString(VOIP_GROUP));
            }

        });
    }

    /**
     * Registers one builder per count widget; each name must have a matching XML template next to
     * this class.
     */
    private static void createWidgets() {
        createWidget(CCM_PHONES_COUNT, Lres.get().getString("cucmPhonesCount"));
        createWidget(CCM_GATEWAYS_COUNT, Lres.get().getString("cucmGatewaysCount"));
        createWidget(CCM_CTI_COUNT, Lres.get().getString("cucmCtiCount"));
        createWidget(CCM_MEDIA_COUNT, Lres.get().getString("cucmMediaCount"));
    }

    /**
     * Registers the overview dashboard builder. Each build creates the dashboard for the user,
     * then adds elements in a fixed order, so changing call order moves elements around on the
     * page.
     */
    private static void createDashboards() {
        RepositoryManager.get().add(new NetworkManagementGroupResourceBuilder(ContextUtils.dashboardsContextPath("%"), CUCM_OVERVIEW, Cres.get().getString("dashboard"), Cres.get().getString("rcNM"),
                Lres.get().getString("voip"), Lres.get().getString("cucmOverview"), true) {

            @Override
            public EditableChildContext buildContext(final String username) throws ContextException {
                final DashboardManager dashboardManager = DashboardManager.get();
                Dashboard dashboard = new Dashboard(getName(), getDescription());
                // Scrollable two-column layout; the first WindowLocation argument below alternates
                // between 0 and 1 in step with these two columns.
                dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
                dashboard.setColumns(2);
                dashboard.setType(Dashboard.TYPE_RELATIVE);
                // The dashboard appears only when the validity expression holds for the context it
                // is opened on.
                dashboard.setValidityExpression(VALIDITY_EXPRESSION);
                // Attaches the validity check to the synchronized event of device contexts, using
                // wildcards for both path parts.
                dashboard.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));
                final DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
                // The first pair of elements is the summary and cluster tables at height 214. Then
                // come the count widget pairs at height 300 and the connected-device table pairs
                // at height 400. All elements are 500 wide.
                DashboardElementBuilder builder = new DataTableElementBuilder(DEVICE_TABLE_SUMMARY_EXPRESSION, Lres.get().getString("cucmDeviceTableSummary"));
                // The element is built for the same user as the dashboard and added straight away;
                // the builder variable is reused for each following element.
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 214))));
                builder = new DataTableElementBuilder(CLUSTER_INFO_EXPRESSION, Lres.get().getString("cucmClusterInfo"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 214))));
                builder = new WidgetElementBuilder(Lres.get().getString("cucmPhonesCount"), CCM_PHONES_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
                builder = new WidgetElementBuilder(Lres.get().getString("cucmGatewaysCount"), CCM_GATEWAYS_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                builder = new DataTableElementBuilder(PHONES_TABLE_EXPRESSION, Lres.get().getString("cucmConnectedPhones"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 400))));
                builder = new DataTableElementBuilder(GATEWAYS_TABLE_EXPRESSION, Lres.get().getString("cucmConnectedGateways"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 400))));
                builder = new WidgetElementBuilder(Lres.get().getString("cucmCtiCount"), CCM_CTI_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));
                builder = new WidgetElementBuilder(Lres.get().getString("cucmMediaCount"), CCM_MEDIA_COUNT);
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 300))));
                builder = new DataTableElementBuilder(CTI_TABLE_EXPRESSION, Lres.get().getString("cucmConnectedCtiDevices"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 400))));
                builder = new DataTableElementBuilder(MEDIA_TABLE_EXPRESSION, Lres.get().getString("cucmConnectedMediaDevices"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(1, new Dimension(500, 400))));
                // The SIP trunk table is the last of eleven elements. It sits alone at position 0
                // with no partner at position 1.
                builder = new DataTableElementBuilder(SIP_TRUNK_TABLE_EXPRESSION, Lres.get().getString("cucmConnectedSipTrunk"));
                dashboardManager.addElement(dashboardContext, builder.build(username, new WindowLocation(0, new Dimension(500, 300))));

                return dashboardContext;
            }
        });
    }

    /**
     * Defines a statistics channel that stores the value of expression as a gauge. The channel
     * keeps average, minimum and maximum, and has minutely and hourly retention settings. Every
     * caller passes the same string as channel name and variable, and a reference to that same
     * variable as the expression.
     */
    private static void createCcmStatisticChannel(final String name, final String variable, final Expression expression) {
        ChannelProperties storage = new ChannelProperties(expression);
        // GAUGE from rrd4j records each sample as the value itself rather than as a rate of
        // change, which fits counts that rise and fall.
        storage.setType(DsType.GAUGE.toString());
        // Key fields are turned off, so the channel does not split the value by table key.
        storage.setUseKeyField(false);
        // All three consolidations are kept, so charts can show the spread as well as the mean.
        storage.setAverage(true);
        storage.setMinimum(true);
        storage.setMaximum(true);
        storage.setMinutelyStats(86400000L);
        storage.setHourlyStats(604800000L);
        Server.getStatisticsManager().defineStatisticsChannel(name, variable, storage, false);
    }

    /**
     * Defines fifteen channels: registered, unregistered and rejected counts for phones, gateways,
     * media, CTI and voice mail devices. The device tables and SIP trunk entries get no channel.
     */
    private static void createChannels() {
        createCcmStatisticChannel(CCM_REGISTERED_PHONES, CCM_REGISTERED_PHONES, new Expression(new Reference(CCM_REGISTERED_PHONES)));
        createCcmStatisticChannel(CCM_UNREGISTERED_PHONES, CCM_UNREGISTERED_PHONES, new Expression(new Reference(CCM_UNREGISTERED_PHONES)));
        createCcmStatisticChannel(CCM_REJECTED_PHONES, CCM_REJECTED_PHONES, new Expression(new Reference(CCM_REJECTED_PHONES)));
        createCcmStatisticChannel(CCM_REGISTERED_GATEWAYS, CCM_REGISTERED_GATEWAYS, new Expression(new Reference(CCM_REGISTERED_GATEWAYS)));
        createCcmStatisticChannel(CCM_UNREGISTERED_GATEWAYS, CCM_UNREGISTERED_GATEWAYS, new Expression(new Reference(CCM_UNREGISTERED_GATEWAYS)));
        createCcmStatisticChannel(CCM_REJECTED_GATEWAYS, CCM_REJECTED_GATEWAYS, new Expression(new Reference(CCM_REJECTED_GATEWAYS)));
        createCcmStatisticChannel(CCM_REGISTERED_MEDIA_DEVICES, CCM_REGISTERED_MEDIA_DEVICES, new Expression(new Reference(CCM_REGISTERED_MEDIA_DEVICES)));
        createCcmStatisticChannel(CCM_UNREGISTERED_MEDIA_DEVICES, CCM_UNREGISTERED_MEDIA_DEVICES, new Expression(new Reference(CCM_UNREGISTERED_MEDIA_DEVICES)));
        createCcmStatisticChannel(CCM_REJECTED_MEDIA_DEVICES, CCM_REJECTED_MEDIA_DEVICES, new Expression(new Reference(CCM_REJECTED_MEDIA_DEVICES)));
        createCcmStatisticChannel(CCM_REGISTERED_CTI_DEVICES, CCM_REGISTERED_CTI_DEVICES, new Expression(new Reference(CCM_REGISTERED_CTI_DEVICES)));
        createCcmStatisticChannel(CCM_UNREGISTERED_CTI_DEVICES, CCM_UNREGISTERED_CTI_DEVICES, new Expression(new Reference(CCM_UNREGISTERED_CTI_DEVICES)));
        createCcmStatisticChannel(CCM_REJECTED_CTI_DEVICES, CCM_REJECTED_CTI_DEVICES, new Expression(new Reference(CCM_REJECTED_CTI_DEVICES)));
        createCcmStatisticChannel(CCM_REGISTERED_VOICE_MAIL_DEVICES, CCM_REGISTERED_VOICE_MAIL_DEVICES, new Expression(new Reference(CCM_REGISTERED_VOICE_MAIL_DEVICES)));
        createCcmStatisticChannel(CCM_UNREGISTERED_VOICE_MAIL_DEVICES, CCM_UNREGISTERED_VOICE_MAIL_DEVICES, new Expression(new Reference(CCM_UNREGISTERED_VOICE_MAIL_DEVICES)));
        createCcmStatisticChannel(CCM_REJECTED_VOICE_MAIL_DEVICES, CCM_REJECTED_VOICE_MAIL_DEVICES, new Expression(new Reference(CCM_REJECTED_VOICE_MAIL_DEVICES)));
    }

    /**
     * Applies one identical pair of synchronization settings to twenty-two variables: the main
     * table, the five device tables, their fifteen status counts and the SIP trunk entries. A
     * variable left out here keeps whatever default the device manager uses.
     */
    private static void setSynchronizationOptions() {
        // Every line repeats the same option values, so changing the period for one variable means
        // editing only its own line.
        Server.getDeviceManager().defineSynchronizationOptions(CCM_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_PHONE_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REGISTERED_PHONES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_UNREGISTERED_PHONES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REJECTED_PHONES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_GATEWAY_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REGISTERED_GATEWAYS, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_UNREGISTERED_GATEWAYS, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REJECTED_GATEWAYS, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_MEDIA_DEVICE_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REGISTERED_MEDIA_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_UNREGISTERED_MEDIA_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REJECTED_MEDIA_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_CTI_DEVICE_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REGISTERED_CTI_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_UNREGISTERED_CTI_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REJECTED_CTI_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_VOICE_MAIL_DEVICE_TABLE, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REGISTERED_VOICE_MAIL_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_UNREGISTERED_VOICE_MAIL_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_REJECTED_VOICE_MAIL_DEVICES, new SettingSynchronizationOptions(604800000L, 60000L), false);
        Server.getDeviceManager().defineSynchronizationOptions(CCM_SIP_TABLE_ENTRIES, new SettingSynchronizationOptions(604800000L, 60000L), false);
    }

    /**
     * Adds a widget to a named group in the user's widget groups, creating the group on first use.
     * With four widgets built per user, the first build creates the voip group and the rest join
     * it.
     */
    private static void addToGroup(final String username, final WidgetContext context, final String groupName, final String groupDescription) throws ContextException {
        final GroupManager groupManager = GroupManager.get();
        final WidgetsContext widgetsContext = WidgetManager.get().getWidgetsContext(username);
        final GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);

        // Looks the group up by name first; getGroupContext returning null means this user has no
        // such group yet.
        DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, groupName);
        if (defaultGroupContext == null) {
            // The description is used only when the group is created; an existing group keeps its
            // own.
            final Group group = new Group(groupName, groupDescription, true);
            defaultGroupContext = groupManager.create(widgetGroupsContext, group);
        }

        // The membership is recorded as the widget context path, which is why the widget must be
        // created before this call.
        groupManager.addMember(defaultGroupContext, context.getPath());
    }
}
