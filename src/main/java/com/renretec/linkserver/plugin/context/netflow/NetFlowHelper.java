/*
 * Static helpers that register a flow-statistics feature on the server and build the SQL and
 * display text it needs. Setup methods add event definitions, query functions, widgets,
 * dashboards, an event filter, a common table of application ports and an action, and schedule
 * periodic jobs. The record count of databaseStorageConfig, plus one, decides how many event
 * definitions and jobs exist. The makeQueryWhere overloads grow a WHERE clause step by step using
 * key_-prefixed column names. Description helpers return a localized all-text for null and the
 * bare number when no name is known, and two helpers convert dotted IPv4 text to and from a long.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.PersistenceOptions;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.cdata.CommonDataContext;
import com.renretec.linkserver.plugin.context.cdata.CommonDataManager;
import com.renretec.linkserver.plugin.context.cdata.CommonTable;
import com.renretec.linkserver.plugin.context.cdata.CommonTableContext;
import com.renretec.linkserver.plugin.context.cdata.CommonTableField;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.netflow.dashboards.DashboardEndpoint;
import com.renretec.linkserver.plugin.context.netflow.dashboards.DashboardTrafficSummary;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionAggregateStorage;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetApplications;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetAutonomousSystems;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetDestinationAddresses;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetEndpointDetails;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetInterfaces;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetProtocols;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSensors;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSourceAddresses;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopAS;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopASData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopApplications;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopApplicationsData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopConversations;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopDestinationCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopDestinationCountriesData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopProtocols;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopProtocolsData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopSourceCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopSourceCountriesData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopToS;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTopToSData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTotalBytesTransferred;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTotalBytesTransferredData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTotalPacketsTransferred;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetSubTotalPacketsTransferredData;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopAS;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopApplications;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopConversations;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopCountries;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopEndpoints;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopFilters;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopInterfaces;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopProtocols;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopSensors;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTopToS;
import com.renretec.linkserver.plugin.context.netflow.functions.FunctionGetTypesOfServices;
import com.renretec.linkserver.plugin.context.netflow.protocol.Flow;
import com.renretec.linkserver.plugin.context.netflow.protocol.VersionManager;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetEndpointDetails;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5AS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Applications;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Converstions;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5DestinationCountries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Protocols;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5SourceCountries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5ToS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTotalBytesTransferred;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTotalPacketsTransferred;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10AS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Applications;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Conversations;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Countries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Endpoints;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Filters;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Interfaces;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Protocols;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Sensors;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10ToS;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members; apart from the compiled address pattern and the public constants, no
 * state is kept between calls.
 */
public class NetFlowHelper
{

    /**
     * Resolved once at class initialisation from the same resource key that createEventFilter and
     * createCommonTables look up directly on each call.
     */
    public static final String CATEGORY = Cres.get().getString("rcNM");
    
    public static final String DESCRIPTION = Lres.get().getString("netflow");

    /**
     * Pattern for SimpleDateFormat with day, month, two-digit year and 24-hour time; the date
     * overload of makeQueryWhere formats with its own fixed pattern instead.
     */
    public static String DATE_TIME_FORMAT = "dd-MM-yy HH:mm";

    /**
     * These keywords are both appended between conditions and matched by the regex in
     * makeQueryWhere that strips a dangling connector from the end of a query, so changing one
     * value changes both behaviours.
     */
    public static String SQL_AND = "AND";

    public static String SQL_OR = "OR";
    
    /**
     * Column names of a flow event: createEventDefinition binds each to a typed column, and the
     * query builders address them through prefixKey, e.g. key_sensor.
     */
    public static final String FIELD_SENSOR = "sensor";

    public static final String FIELD_SOURCE_ADDRESS = "srcaddr";

    public static final String FIELD_DESTINATION_ADDRESS = "dstaddr";

    public static final String FIELD_INPUT_INTERFACE = "inif";

    public static final String FIELD_OUTPUT_INTERFACE = "outif";

    public static final String FIELD_IN_BYTES = "inbytes";

    public static final String FIELD_OUT_BYTES = "outbytes";

    public static final String FIELD_IN_PACKETS = "inpackets";

    public static final String FIELD_OUT_PACKETS = "outpackets";

    public static final String FIELD_START_TIME = "starttime";

    public static final String FIELD_END_TIME = "endtime";

    public static final String FIELD_SOURCE_PORT = "srcport";

    public static final String FIELD_DESTINATION_PORT = "dstport";

    public static final String FIELD_PROTOCOL = "protocol";

    public static final String FIELD_SOURCE_TOS = "srctos";

    public static final String FIELD_DESTINATION_TOS = "dsttos";

    public static final String FIELD_SOURCE_AS = "srcas";

    public static final String FIELD_DESTINATION_AS = "dstas";

    public static final String FIELD_SOURCE_MASK = "srcmask";

    public static final String FIELD_DESTINATION_MASK = "dstmask";
    
    public static final String FIELD_SOURCE_COUNTRY_ID = "srccountry";

    public static final String FIELD_DESTINATION_COUNTRY_ID = "dstcountry";
    
    public static final String FIELD_PARSER = "parser";
    
    public static final Integer ALL_I = -100;
    
    public static final String ALL_S = "all";
    
    /**
     * Name under which createCommonTables creates the application-type table and
     * getApplicationTypesFromCommonTablesMap looks it up; both depend on this single value.
     */
    private final static String APPLICATION_TYPES_TABLE_NAME = "applicationTypes";   
    
    /**
     * Field names of that table in creation order, port first and description second; readers
     * fetch them by index 0 and 1, so the order matters more than the names.
     */
    protected static final String FIELD_PORT = "port";
    
    protected static final String FIELD_DESCRIPTION = "description";

    /**
     * Example: number 3 gives netflow_3. createEventDefinitions starts numbering at 1, so the
     * first definition is netflow_1.
     */
    public static final String makeTableNameWithoutPrefix(int number)
    {
        return "netflow_" + number;
    }
    
    /**
     * Adds ag_ in front of the plain name, so 3 gives ag_netflow_3.
     */
    public static final String makeTableNameWithPrefixAG(int number)
    {
        return "ag_" + makeTableNameWithoutPrefix(number);
    }

    /**
     * Every condition built by the DataTable overload of makeQueryWhere names its column through
     * here, e.g. srcaddr becomes key_srcaddr.
     */
    public static String prefixKey(String fieldName)
    {
        return "key_" + fieldName;
    }
    
    /**
     * Registers a resource builder with the RepositoryManager instead of creating the filter
     * directly; the context path is built with % as its argument, giving a pattern rather than one
     * concrete path.
     */
    public static void createEventFilter()
    {
        String pattern = ContextUtils.eventFiltersContextPath("%");
        final String FILTER_NAME = "flowFilter";

        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, FILTER_NAME, Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"), Lres.get().getString("netflowEvents"), true)
        {

            @Override
            public void build(String owner) throws ContextException
            {
                // The steps depend on each other in this order: create returns the filter context,
                // and both addRule and setPrimaryVisibleFields act on that context.
                EventFilterManager eventFilterManager = EventFilterManager.get();

                EventFilter filter = new EventFilter(getName(), getDescription());

                EventFilterContext fc = eventFilterManager.create(owner, filter);

                // The rule reuses the builder's description together with two fixed strings, and
                // its level is set to NOTICE.
                EventFilterRule rule = new EventFilterRule(getDescription(), "netmanagement", "netflow");
                rule.setLevel(EventLevel.NOTICE);
                eventFilterManager.addRule(fc, rule);

                // All five primary visible columns are switched off for this filter.
                PrimaryVisibleFields pf = new PrimaryVisibleFields();
                pf.setContext(false);
                pf.setEvent(false);
                pf.setData(false);
                pf.setLevel(false);
                pf.setAcknowledgements(false);

                eventFilterManager.setPrimaryVisibleFields(fc, pf);
            }
        });
    }

    /**
     * Adds one definition per storage configuration record plus one more: with 2 records in
     * databaseStorageConfig it adds netflow_1, netflow_2 and netflow_3. scheduleJobs derives its
     * slot count from the same record count, so the two stay in step while the configuration is
     * unchanged between the calls.
     */
    public static void createEventDefinitions(Context context, Group group) throws ContextException
    {
        NetFlowContextPlugin.LOGGER.debug("Start create event definitions");

        // The count is read afresh on every call through the current caller controller, so a
        // changed configuration yields a different number of definitions.
        Integer eventCount = NetFlowConfigurations.getConfigContext().getVariable("databaseStorageConfig", Server.getCallerController()).getRecordCount();

        for (int i = 0; i < eventCount + 1; i++)
        {
            context.addEventDefinition(createEventDefinition(makeTableNameWithoutPrefix(i + 1)));
        }
    }
    
    /**
     * Builds a definition whose events carry only the flow bindings: every standard persisted part
     * (context, name, level, data and the rest) is switched off and a dedicated table is marked as
     * preferred, so each netflow_N can hold its own table of flow columns.
     */
    public static EventDefinition createEventDefinition(String tableName)
    {
        EventDefinition ed = new EventDefinition(tableName, null, Lres.get().getString("netflowEvent"), "default");
        PersistenceOptions po = ed.getPersistenceOptions();
        po.setDedicatedTablePreferred(true);
        
        po.setPersistContext(false);
        po.setPersistName(false);
        po.setPersistExpirationtime(false);
        po.setPersistLevel(false);
        po.setPersistPermissions(false);
        po.setPersistCount(false);
        po.setPersistAcknowledgements(false);
        po.setPersistEnrichments(false);
        po.setPersistFormat(false);
        po.setPersistData(false);
        
        // Types follow the values: byte and packet counters are long, start and end are timestamp,
        // sensor and addresses are strings, and interfaces, ports, protocol, ToS, AS, masks,
        // country ids and parser id are int. Only the sensor binding passes a third argument, se.
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SENSOR, "string", "se", null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_ADDRESS, "string", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_ADDRESS, "string", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_INPUT_INTERFACE, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_OUTPUT_INTERFACE, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_IN_BYTES, "long", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_OUT_BYTES, "long", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_IN_PACKETS, "long", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_OUT_PACKETS, "long", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_START_TIME, "timestamp", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_END_TIME, "timestamp", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_PORT, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_PORT, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_PROTOCOL, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_TOS, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_TOS, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_AS, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_AS, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_MASK, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_MASK, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_SOURCE_COUNTRY_ID, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_DESTINATION_COUNTRY_ID, "int", null, null));
        po.addPersistenceBinding(PersistentEvent.createPersistenceBinding(NetFlowHelper.FIELD_PARSER, "int", null, null));

        return ed;
    }
    
    /**
     * Adds one fresh instance of each function class to the configuration context: the
     * aggregate-storage function first, then list functions, top-N functions and the Sub
     * functions, most of which come paired with a Data variant.
     */
    public static void createFunctions(Context configContext)
    {
        NetFlowContextPlugin.LOGGER.debug("Start create functions");

        configContext.addFunctionDefinition(new FunctionAggregateStorage());
        configContext.addFunctionDefinition(new FunctionGetSensors());
        configContext.addFunctionDefinition(new FunctionGetInterfaces());
        configContext.addFunctionDefinition(new FunctionGetApplications());
        configContext.addFunctionDefinition(new FunctionGetCountries());
        configContext.addFunctionDefinition(new FunctionGetSourceAddresses());
        configContext.addFunctionDefinition(new FunctionGetDestinationAddresses());
        configContext.addFunctionDefinition(new FunctionGetProtocols());
        configContext.addFunctionDefinition(new FunctionGetAutonomousSystems());
        configContext.addFunctionDefinition(new FunctionGetTypesOfServices());
        configContext.addFunctionDefinition(new FunctionGetTopFilters());
        configContext.addFunctionDefinition(new FunctionGetTopSensors());
        configContext.addFunctionDefinition(new FunctionGetTopInterfaces());
        configContext.addFunctionDefinition(new FunctionGetTopEndpoints());
        configContext.addFunctionDefinition(new FunctionGetTopApplications());
        configContext.addFunctionDefinition(new FunctionGetTopConversations());
        configContext.addFunctionDefinition(new FunctionGetTopCountries());
        configContext.addFunctionDefinition(new FunctionGetTopProtocols());
        configContext.addFunctionDefinition(new FunctionGetTopToS());
        configContext.addFunctionDefinition(new FunctionGetTopAS());
        configContext.addFunctionDefinition(new FunctionGetEndpointDetails());
        configContext.addFunctionDefinition(new FunctionGetSubTopApplications());
        configContext.addFunctionDefinition(new FunctionGetSubTopApplicationsData());
        configContext.addFunctionDefinition(new FunctionGetSubTopProtocols());
        configContext.addFunctionDefinition(new FunctionGetSubTopProtocolsData());        
        configContext.addFunctionDefinition(new FunctionGetSubTotalBytesTransferred());
        configContext.addFunctionDefinition(new FunctionGetSubTotalBytesTransferredData());
        configContext.addFunctionDefinition(new FunctionGetSubTotalPacketsTransferred());
        configContext.addFunctionDefinition(new FunctionGetSubTotalPacketsTransferredData());
        configContext.addFunctionDefinition(new FunctionGetSubTopConversations());
        configContext.addFunctionDefinition(new FunctionGetSubTopSourceCountries());
        configContext.addFunctionDefinition(new FunctionGetSubTopSourceCountriesData());
        configContext.addFunctionDefinition(new FunctionGetSubTopDestinationCountries());
        configContext.addFunctionDefinition(new FunctionGetSubTopDestinationCountriesData());
        configContext.addFunctionDefinition(new FunctionGetSubTopToS());
        configContext.addFunctionDefinition(new FunctionGetSubTopToSData());
        configContext.addFunctionDefinition(new FunctionGetSubTopAS());
        configContext.addFunctionDefinition(new FunctionGetSubTopASData());
    }

    /**
     * Registers one repository resource per widget, each constructed with the given group.
     */
    public static void createWidgets(Group group)
    {
        NetFlowContextPlugin.LOGGER.debug("Start create widgets");
        
        RepositoryManager.get().add(new WidgetTop10Filters(group));
        RepositoryManager.get().add(new WidgetTop10Sensors(group));
        RepositoryManager.get().add(new WidgetTop10Interfaces(group));
        RepositoryManager.get().add(new WidgetTop10Endpoints(group));
        RepositoryManager.get().add(new WidgetTop10Applications(group));
        RepositoryManager.get().add(new WidgetTop10Conversations(group));
        RepositoryManager.get().add(new WidgetTop10Countries(group));
        RepositoryManager.get().add(new WidgetTop10Protocols(group));
        RepositoryManager.get().add(new WidgetTop10ToS(group));
        RepositoryManager.get().add(new WidgetTop10AS(group));
        RepositoryManager.get().add(new WidgetEndpointDetails(group));
        RepositoryManager.get().add(new WidgetSubTop5Applications(group));
        RepositoryManager.get().add(new WidgetSubTop5Protocols(group));
        RepositoryManager.get().add(new WidgetSubTotalBytesTransferred(group));
        RepositoryManager.get().add(new WidgetSubTotalPacketsTransferred(group));
        RepositoryManager.get().add(new WidgetSubTop5Converstions(group));
        RepositoryManager.get().add(new WidgetSubTop5SourceCountries(group));
        RepositoryManager.get().add(new WidgetSubTop5DestinationCountries(group));
        RepositoryManager.get().add(new WidgetSubTop5ToS(group));
        RepositoryManager.get().add(new WidgetSubTop5AS(group));
    }

    /**
     * The traffic summary dashboard is constructed with a null group, while the endpoint dashboard
     * receives the given group.
     */
    public static void createDashboards(Group group)
    {
        NetFlowContextPlugin.LOGGER.debug("Start create dashboards");

        RepositoryManager.get().add(new DashboardTrafficSummary(null));
        RepositoryManager.get().add(new DashboardEndpoint(group));
    }
    
    /**
     * Registers a builder that, when built for an owner, creates the applicationTypes common table
     * with an integer port field and a string description field and fills it with the pairs parsed
     * from the bundled applicationTypes.txt resource.
     */
    public static void createCommonTables()
    {
        String pattern = ContextUtils.commonDataContextPath("%");
        
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, APPLICATION_TYPES_TABLE_NAME, Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcNM"), Lres.get().getString("netflow"), Lres.get().getString("applicationTypes"), true)
        {            
            @Override
            public void build(String owner) throws ContextException
            {
                CommonDataManager commonDataManager = CommonDataManager.get();

                CommonTable table = new CommonTable(getName(), getDescription());

                // The table context must exist before fields are added, and fields must be added
                // before getData, so the data table it returns already has the port and
                // description columns.
                CommonTableContext tableContext = commonDataManager.create(owner, table);
                
                commonDataManager.addField(tableContext, new CommonTableField(FIELD_PORT, 'I', Cres.get().getString("type")));
                commonDataManager.addField(tableContext, new CommonTableField(FIELD_DESCRIPTION, 'S', Cres.get().getString("description")));
                
                DataTable data = commonDataManager.getData(tableContext);

                // Each record receives its values in field order, port then description;
                // getApplicationTypesFromCommonTablesMap casts index 0 to Integer and index 1 to
                // String on that basis. Rows appear in file-line order because the map is a
                // LinkedHashMap.
                for (Map.Entry<Object, String> e : makeApplicationTypes().entrySet())
                {
                    data.addRecord().addValue(e.getKey()).addValue(e.getValue());
                }

                // The rows are stored through this setData call; the additions made above are only
                // handed back to the manager here.
                commonDataManager.setData(tableContext, data);                
            }
        });        
    }

    /**
     * Creates one job per slot, matching createEventDefinitions: slot 0 repeats at the memory
     * cache period and slot i (1 and up) at the period of databaseStorageConfig record i-1. With 2
     * storage records and the feature enabled, jobs 0, 1 and 2 are created.
     */
    public static void scheduleJobs(Context configContext, Group group) throws ContextException
    {
        Integer eventCount = NetFlowConfigurations.getConfigContext().getVariable("databaseStorageConfig", Server.getCallerController()).getRecordCount();

        JobScheduler jobScheduler = new JobScheduler(configContext, group);

        // Declared outside the loop so its final value reaches removeAllNextJobs: eventCount + 1
        // after a full loop, or 0 when the feature is disabled and the loop never runs.
        int i = 0;

        // rec() reads the first record of the config variable; its enabled flag gates all job
        // creation below.
        boolean isNetFlowEnabled = NetFlowConfigurations.getConfigContext().getVariable("config", Server.getCallerController()).rec().getBoolean("enabled");

        if (isNetFlowEnabled)
        {
            for (i = 0; i < eventCount + 1; i++)
            {
                try
                {
                    Long repeatInterval;

                    // Slot 0 has its own period setting; later slots map to storage records
                    // shifted by one, so record 0 drives slot 1 and record 1 drives slot 2.
                    if (i == 0)
                    {
                        repeatInterval = NetFlowConfigurations.getConfigContext().getVariable("memoryCacheConfig", Server.getCallerController()).getRecord(i).getLong("memoryCacheConfigPeriod");
                    }
                    else
                    {
                        repeatInterval = NetFlowConfigurations.getConfigContext().getVariable("databaseStorageConfig", Server.getCallerController()).getRecord(i - 1).getLong("databaseStorageConfigPeriod");
                    }

                    // A missing period is logged as an error and that slot gets no job, but the
                    // loop goes on with the next slot.
                    if (repeatInterval != null)
                    {
                        jobScheduler.createJob(i, repeatInterval);
                    }
                    else
                    {
                        NetFlowContextPlugin.LOGGER.error("Error initial repeatInterval !");
                    }
                }
                catch (ContextException ex)
                {
                    // A ContextException while reading one slot's configuration is only logged as
                    // a warning, so the remaining slots are still scheduled.
                    NetFlowContextPlugin.LOGGER.warn(ex);
                }
            }
        }

        // Runs whether or not the feature is enabled, receiving the first index this call did not
        // schedule.
        jobScheduler.removeAllNextJobs(i);
    }

    /**
     * Adds an action that calls the aggregateStorage function on the same context, so that name
     * must match a function defined there. The action asks for parameters first, shows the result,
     * is marked concurrent and carries the server's admin permissions.
     */
    public static void createAction(Context context)
    {
        CallFunctionAction action = new CallFunctionAction("aggregateFlows", Lres.get().getString("aggregateStorage"), context, "aggregateStorage");
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setConcurrent(true);
        action.setPermissions(ServerPermissionChecker.getAdminPermissions());

        context.addActionDefinition(action);
    }

    /**
     * Does nothing for a null group. Otherwise it finds the group by name under the groups context
     * reached from the given context, creates it from the Group object when absent, and adds the
     * context path as a member; the context argument only serves to locate the groups context.
     */
    public static void moveContextToGroup(EditableChildrenContext context, String contextPath, Group group) throws ContextException
    {
        if (group != null)
        {
            GroupManager groupManager = GroupManager.get();

            GroupsContext groupsContext = groupManager.getGroupsContext(context);

            DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(groupsContext, group.getName());

            if (defaultGroupContext == null)
            {
                defaultGroupContext = groupManager.create(groupsContext, group);
            }

            groupManager.addMember(defaultGroupContext, contextPath);
        }
    }

    /**
     * Appends one comparison, expression1 followed by the value. Example: ("SELECT * FROM t",
     * "key_protocol=", 6) adds " WHERE " because none is present, then the column and the unquoted
     * number, giving "SELECT * FROM t WHERE key_protocol=6".
     */
    public static String makeQueryWhere(String query, String expression1, Object expression2)
    {
        if (expression2 == null)
        {
            // With no value, only a keyword at the very end preceded by one space is removed: "...
            // a=1 AND" becomes "... a=1", while "... a=1 AND " with a trailing space stays as it
            // is.
            return query.replaceFirst(" (" + SQL_AND + "|" + SQL_OR + ")$", "");
        }

        if (query == null)
        {
            query = "";
        }

        String quote = "";

        // contains looks anywhere in the text, so only the first condition added to a query brings
        // WHERE and later ones append directly.
        if (!query.contains("WHERE"))
        {
            query = query + " WHERE ";
        }

        if (!query.endsWith(" "))
        {
            query = query + " ";
        }

        query = query + expression1;

        // Strings are wrapped in single quotes with embedded quotes doubled, so it's becomes
        // 'it''s'; numbers and other objects are appended through their string form without
        // quotes.
        if (expression2 instanceof String)
        {
            quote = "'";
            // Escape quotes inside the string literal
            expression2 = ((String) expression2).replace("'", "''");
        }

        query = query + quote + expression2 + quote;

        return query;
    }

    /**
     * Adds an ag_creationtime BETWEEN range. A missing start becomes the epoch and a missing stop
     * becomes the current time; with both missing it only strips a trailing AND or OR, like the
     * value overload.
     */
    public static String makeQueryWhere(String query, Date startTime, Date stopTime)
    {
        if ((startTime == null) && (stopTime == null))
        {
            return query.replaceFirst(" (" + SQL_AND + "|" + SQL_OR + ")$", "");
        }

        if (startTime == null)
        {
            startTime = new Date(0);
        }

        if (stopTime == null)
        {
            stopTime = new Date(System.currentTimeMillis());
        }

        // A new formatter per call, using the JVM default time zone, so both bounds are written as
        // local wall-clock times with second precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        if (!query.contains("WHERE"))
        {
            query = query + " WHERE ";
        }

        // Appended without any AND, so callers must supply a separator before it themselves; after
        // an added WHERE the text holds two spaces, which SQL ignores.
        query = query + " ag_creationtime BETWEEN '" + dateFormat.format(startTime) + "' AND '" + dateFormat.format(stopTime) + "'";

        return query;
    }

    /**
     * Joins a clause and an expression with one space; a null clause becomes "WHERE ", so (null,
     * "a=1") gives "WHERE  a=1" with two spaces.
     */
    public static String makeQueryWhere(String where, String expression)
    {
        if (where == null)
        {
            where = "WHERE ";
        }

        return where + " " + expression;
    }

    /**
     * Appends the conditions for all non-null parameters. If none is set, the trailing keyword of the query is stripped.
     */
    public static String makeQueryWhere(String query, DataTable parameters)
    {
        // All nine filter values come from the first parameter record; a null value leaves that
        // filter out of the clause entirely, so null is the only way to express any value.
        String sensor = parameters.rec().getString("sensor");
        Integer interf = parameters.rec().getInt("interface");
        Integer port = parameters.rec().getInt("port");
        Integer country = parameters.rec().getInt("country");
        String srcAddr = parameters.rec().getString("srcAddr");
        String dstAddr = parameters.rec().getString("dstAddr");
        Integer protocol = parameters.rec().getInt("protocol");
        Integer tos = parameters.rec().getInt("tos");
        Integer as = parameters.rec().getInt("as");

        if (query == null)
        {
            query = "";
        }

        // A non-empty query gets a separating space first; when no condition follows, the final
        // strip finds the last word through this space, e.g. "SELECT * FROM t WHERE " loses "
        // WHERE ".
        if (!query.isEmpty())
        {
            query = query + " ";
        }

        // Becomes true with the first condition and stays true, so every later condition is
        // preceded by AND, while the two columns inside each parenthesised pair are joined by OR.
        boolean addSeparator = false;

        if (sensor != null)
        {
            query = makeQueryWhere(query, NetFlowHelper.prefixKey(NetFlowHelper.FIELD_SENSOR) + "=", sensor);
            query = query + " ";
            addSeparator = true;
        }

        // Interface, port, country, ToS and AS each match either direction against both columns.
        // Example: sensor s1 and interface 3 on "SELECT * FROM t WHERE" give "SELECT * FROM t
        // WHERE key_sensor='s1' AND (key_inif=3 OR key_outif=3)".
        if (interf != null)
        {
            if (addSeparator)
            {
                query = query + NetFlowHelper.SQL_AND + " ";
            }

            // The opening parenthesis travels inside expression1, so the inner call places it
            // directly after the WHERE or AND that precedes it.
            query = makeQueryWhere(query, "(" + NetFlowHelper.prefixKey(NetFlowHelper.FIELD_INPUT_INTERFACE) + "=", interf);
            query = query + " " + NetFlowHelper.SQL_OR + " ";
            query = makeQueryWhere(query, NetFlowHelper.prefixKey(NetFlowHelper.FIELD_OUTPUT_INTERFACE) + "=", interf);
            query = query + ")";
            addSeparator = true;
        }

        if (port != null)
        {
            if (addSeparator)
            {
                query = query + NetFlowHelper.SQL_AND + " ";
            }

            query = makeQueryWhere(query, "(" + NetFlowHelper.prefixKey(NetFlowHelper.FIELD_SOURCE_PORT) + "=", port);
            query = query + " " + NetFlowHelper.SQL_OR + " ";
            query = makeQueryWhere(query, NetFlowHelper.prefixKey(NetFlowHelper.FIELD_DESTINATION_PORT) + "=", port);
            query = query + ")";
            addSeparator = true;
        }

        if (country != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, "(" + prefixKey(NetFlowHelper.FIELD_SOURCE_COUNTRY_ID) + "=", country);
            query = query + " " + SQL_OR + " ";
            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_DESTINATION_COUNTRY_ID) + "=", country);
            query = query + ")";
            addSeparator = true;
        }

        // Addresses are compared with one column each, source or destination, unlike the paired
        // fields; setting both requires a flow to match both.
        if (srcAddr != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_SOURCE_ADDRESS) + "=", srcAddr);
            addSeparator = true;
        }

        if (dstAddr != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_DESTINATION_ADDRESS) + "=", dstAddr);
            addSeparator = true;
        }

        if (protocol != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_PROTOCOL) + "=", protocol);
            query = query + " ";
            addSeparator = true;
        }

        if (tos != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, "(" + prefixKey(NetFlowHelper.FIELD_SOURCE_TOS) + "=", tos);
            query = query + " " + SQL_OR + " ";
            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_DESTINATION_TOS) + "=", tos);
            query = query + ")";
            addSeparator = true;
        }

        if (as != null)
        {
            if (addSeparator)
            {
                query = query + SQL_AND + " ";
            }

            query = makeQueryWhere(query, "(" + prefixKey(NetFlowHelper.FIELD_SOURCE_AS) + "=", as);
            query = query + " " + SQL_OR + " ";
            query = makeQueryWhere(query, prefixKey(NetFlowHelper.FIELD_DESTINATION_AS) + "=", as);
            query = query + ")";
            addSeparator = true;
        }

        // With no condition added, the last word and the spaces around it are removed; an empty
        // query stays empty because the regex finds nothing to remove.
        if (!addSeparator)
        {
            query = query.replaceFirst("\\s\\w+\\s{0,1}$", "");
        }
        
        return query;
    }
    
    /**
     * Converts each flow with its own toPersistentEvent; the list follows the set's iteration
     * order, which for a HashSet is unspecified.
     */
    public static List flowsToPersistentEvents(Set<Flow> flows)
    {
        List<PersistentEvent> list = new LinkedList<PersistentEvent>();
        
        for (Flow flow : flows)
        {
            list.add(flow.toPersistentEvent());
        }
        
        return list;
    }
    
    /**
     * Wraps each raw query row in a Flow; collecting into a HashSet drops rows that Flow's equals
     * and hashCode treat as the same, so the result can be smaller than the input.
     */
    public static Set<Flow> convertQueryResultToFlows(List list)
    {
        Set<Flow> res = new HashSet<Flow>();
        
        for (Object o : list)
        {
            res.add(new Flow(o));
        }
        
        return res;
    }

    /**
     * Keys are IP protocol numbers, e.g. 6 for TCP and 17 for UDP, kept in ascending order by the
     * LinkedHashMap. A new map is built on every call, so a caller's changes never reach later
     * calls.
     */
    public static Map<Object, String> getTransportProtocolsMap()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        
        map.put(1, "ICMP");
        map.put(2, "IGMP");
        map.put(3, "GGP");
        map.put(6, "TCP");
        map.put(8, "EGP");
        map.put(17, "UDP");
        map.put(27, "RDP");
        map.put(28, "IRTP");
        map.put(29, "ISO TP4");
        map.put(47, "GRE"); 
        map.put(80, "ISO IP");
        map.put(89, "OSPF");
        
        return map;
    }
    
    /**
     * Goes through Class.getResourceAsStream, so a name without a leading slash is resolved
     * relative to the given class's package. A missing resource and a read failure both end in
     * IllegalArgumentException, the latter with the IOException as its cause.
     */
    public static String getResourceFileText(String resource, Class resourceClass)
    {
        InputStream is = resourceClass.getResourceAsStream(resource);

        if (is == null)
        {
            throw new IllegalArgumentException("Resource not found: " + resource);
        }

        try
        {
            return new String(Util.readStream(is));
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /**
     * Parses the bundled applicationTypes.txt into port to description pairs in file order. Text
     * is split on CRLF only; lines the pattern does not find are skipped, and a repeated port
     * keeps its first position but takes the last description.
     */
    public static Map<Object, String> makeApplicationTypes()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        
        String file = getResourceFileText("applicationTypes.txt", NetFlowHelper.class);
        
        for (String str : file.split("\r\n"))
        {
            // A line such as "8080=tcp proxy server " yields port 8080 and description "proxy
            // server "; the word after = is required but discarded. The description stops at the
            // first character that is not a letter, digit, underscore, whitespace or hyphen.
            Matcher m = Pattern.compile("(\\d+)=[\\w/-]+\\s([\\w\\s-]+)").matcher(str);

            if (m.find())
            {
                // A digit run beyond the int range makes the Integer constructor throw
                // NumberFormatException, which nothing here catches.
                Integer port = new Integer(m.group(1));
                String description = m.group(2);
                // Only one trailing space is trimmed; a description ending in two spaces keeps one
                // of them.
                if (description.endsWith(" "))
                {
                    description = description.substring(0, description.length() - 1);
                }
                
                map.put(port, description);
            }
        }
        
        return map;
    }
    
    /**
     * Reads the admin user's applicationTypes table into port to "description (port)", e.g. 8080
     * to "proxy server (8080)". Returns null when the common data context or the table is absent,
     * but an empty or partly filled map when a ContextException occurs, which is logged.
     */
    public static Map<Object, String> getApplicationTypesFromCommonTablesMap()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();

        try
        {
            CommonDataManager commonDataManager = CommonDataManager.get();
            CommonDataContext commonDataContext = commonDataManager.getCommonDataContext("admin");
            CommonTableContext tableContext = commonDataContext != null ? (CommonTableContext) commonDataContext.getChild(APPLICATION_TYPES_TABLE_NAME, Server.getCallerController()) : null;
            
            if (tableContext == null)
            {
                return null;
            }
            
            DataTable data = commonDataManager.getData(tableContext);
            
            for (DataRecord rec : data.getRecords())
            {
                // The casts rely on the field order set in createCommonTables: column 0 holds the
                // integer port and column 1 the string description.
                Integer port = (Integer) rec.getValue(0);
                map.put(port, (String) rec.getValue(1) + " (" + port + ")");
            }
        }
        catch (ContextException ex)
        {
            NetFlowContextPlugin.LOGGER.error(ex.getMessage());
        }
        
        return map;
    }
    
    /**
     * A null port yields the localized all-applications text. Otherwise the table is read anew on
     * each call; a known port returns the table form, already carrying its number in parentheses,
     * and an unknown port or a missing table gives the bare number, e.g. 12345 gives "12345".
     */
    public static String getApplicationTypeDescription(Integer port)
    {
        if (port == null)
        {
            return Lres.get().getString("allApplications");
        }
        
        Map<Object, String> applicationTypes = getApplicationTypesFromCommonTablesMap();
        String strApp = port.toString();

        if (applicationTypes != null && applicationTypes.containsKey(port))
        {
            strApp = applicationTypes.get(port);
        }
        
        return strApp;
    }
    
    public static Map<Object, String> getCountriesMap()
    {
        return CountryResolver.get().getMapCodeCountry();
    }

    public static Map<Object, String> getASMap() 
    {
        return ASResolver.get().getMapAS();
    }
    
    /**
     * Null means all autonomous systems; otherwise the number is looked up in the resolver's map
     * and, when absent, returned as its decimal text.
     */
    public static String getASDescription(Integer as)
    {
        if (as == null)
        {
            return Lres.get().getString("allAutonomousSystems");
        }
        
        Map<Object, String> map = getASMap();
        String strAs = as.toString();
        if (map.containsKey(as))
        {
            strAs = map.get(as);
        }

        return strAs;
    }
    
    /**
     * The DSCP value is the upper six bits of the ToS byte, taken by shifting right two places:
     * tos 184 gives "DSCP46 (184)".
     */
    public static String getTosDescription(Integer tos)
    {
        if (tos == null)
        {
            return Lres.get().getString("allTypesOfService");
        }
        
        return "DSCP" + (tos >> 2) + " (" + tos + ")";
    }
    
    /**
     * Null means all parsers; any other id is described by VersionManager.
     */
    public static String getParserIdDescription(Integer parserId)
    {
        if (parserId == null)
        {
            return Lres.get().getString("allParsers");
        }
        
        return VersionManager.getParserIdDescription(parserId);
    }

    /**
     * Null means all protocols; known numbers map to names from getTransportProtocolsMap, e.g. 17
     * gives UDP, and others such as 132 become "132".
     */
    public static String getProtocolDescription(Integer protocol)
    {
        if (protocol == null)
        {
            return Lres.get().getString("allProtocols");
        }
        
        Map<Object, String> map = getTransportProtocolsMap();
        
        if (map.containsKey(protocol))
        {
            return map.get(protocol);
        }
        
        return protocol.toString();
    }

    public static String getConversationDescription(String srcAddr, String dstAddr)
    {
        if ((srcAddr == null) || (dstAddr == null))
        {
            return Lres.get().getString("allConversations");
        }
        
        return srcAddr + " - " + dstAddr;
    }
    
    /**
     * Same lookup and fallback as getASDescription, against the country resolver's code map.
     */
    public static String getCountryDescription(Integer countryId)
    {
        if (countryId == null)
        {
            return Lres.get().getString("allCountries");
        }
        
        Map<Object, String> map = getCountriesMap();
        
        if (map.containsKey(countryId))
        {
            return map.get(countryId);
        }
        
        return countryId.toString();
    }
    
    public static String getSensorDescription(String sensor)
    {
        if (sensor == null)
        {
            return Lres.get().getString("allSensors");
        }
        
        return sensor;
    }
    
    /**
     * Returns ifIndex as text to ifDescr for every device whose connectionProperties address
     * equals the sensor string. A null sensor gives an empty map without touching devices. Several
     * devices with the same address merge into one map, later ones overwriting equal indices.
     * Devices lacking the address field or ifTable are skipped, and read errors are logged at
     * debug level and skipped.
     */
    public static Map<String, String> getInterfaces(String sensor)
    {
        Map<String, String> interfaces = new LinkedHashMap<String, String>();
        
        if (sensor == null)
        {
            return interfaces;
        }
        
        // Devices come from the admin user's devices context and are read with the current caller
        // controller.
        DevicesContext<ServerContext, ?> devicesContext = Server.getDeviceManager().getDevicesContext("admin");

        for (Context deviceContext : devicesContext.getChildren(Server.getCallerController()))
        {
            try
            {
                DataTable table = deviceContext.getVariable("connectionProperties", Server.getCallerController());

                if ((table == null) || (!table.rec().hasField("address")))
                {
                    continue;
                }

                String address = table.rec().getString("address");
                
                if (address != null && address.equals(sensor))
                {
                    DataTable ifTable = deviceContext.getVariable("ifTable", Server.getCallerController());
                    
                    if (ifTable == null)
                    {
                        continue;
                    }
                    
                    for (DataRecord rec : ifTable.getRecords())
                    {
                        Integer ifIndex = rec.getInt("ifIndex");
                        String descr = rec.getString("ifDescr");
                        interfaces.put(ifIndex.toString(), descr);
                    }
                }
            }
            catch (ContextException ex)
            {
                NetFlowContextPlugin.LOGGER.debug(ex.getMessage(), ex);
            }
        }        
        
        return interfaces;
    }

    public static String getFullInterfaceDescription(String sensor, Integer interf)
    {
        String description = getInterfaceDescription(sensor, interf);
        
        if ((sensor == null) || (interf == null))
        {
            return description;
        }
        
        return description + " (" + sensor + ")";
    }
    
    
    /**
     * Resolution order: a null interface gives the all-interfaces text and a null sensor gives the
     * index as text. Otherwise devices are scanned for a matching address: a match without ifTable
     * ends the search with the index as text, a match whose ifTable lacks the index lets the scan
     * continue, and when nothing matches the index as text is returned.
     */
    public static String getInterfaceDescription(String sensor, Integer interf)
    {
        if ((sensor == null) || (interf == null))
        {
            if (interf == null)
            {
                return Lres.get().getString("allInterfaces");
            }
            else
            {
                return interf.toString();
            }
        }
        
        DevicesContext<ServerContext, ?> devicesContext = Server.getDeviceManager().getDevicesContext("admin");

        for (Context deviceContext : devicesContext.getChildren(Server.getCallerController()))
        {
            try
            {
                DataTable table = deviceContext.getVariable("connectionProperties", Server.getCallerController());

                if ((table == null) || (!table.rec().hasField("address")))
                {
                    continue;
                }

                String address = table.rec().getString("address");

                if (address == null || !address.equals(sensor))
                {
                    continue;
                }

                DataTable ifTable = deviceContext.getVariable("ifTable", Server.getCallerController());

                if (ifTable == null)
                {
                    return interf.toString();
                }

                for (DataRecord rec : ifTable.getRecords())
                {
                    Integer ifIndex = rec.getInt("ifIndex");

                    // equals compares the Integer values, so index 3 matches 3 however either
                    // number was boxed.
                    if (ifIndex != null && ifIndex.equals(interf))
                    {
                        return rec.getString("ifDescr");
                    }
                }
            }
            catch (ContextException ex)
            {
                // Devices whose variables cannot be read are skipped
            }
        }
        
        return interf.toString();
    }
    
    /**
     * Four dot-separated digit runs of any length; the pattern does not limit each run to 0-255.
     */
    private static Pattern ipAddressPattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
    
    public static boolean isIpAddress(String address)
    {
        return ipAddressPattern.matcher(address).matches();
    }
    
    public static Long ipAddressToLong(String address)
    {
        if (address == null)
        {
            return null;
        }
        
        Matcher ipAddressMatcher = ipAddressPattern.matcher(address);
        
        if (!ipAddressMatcher.find())
        {
            return null;
        }
        
        Long octet1 = new Long(ipAddressMatcher.group(1));
        Long octet2 = new Long(ipAddressMatcher.group(2));
        Long octet3 = new Long(ipAddressMatcher.group(3));
        Long octet4 = new Long(ipAddressMatcher.group(4));

        return octet1 * 256 * 256 * 256 + octet2 * 256 * 256 + octet3 * 256 + octet4;    
    }
    
    /**
     * Inverse of ipAddressToLong: 3232235786 % 256 = 10, then successive divisions by 256 give
     * 12625921, 49320 and 192, whose remainders mod 256 are 1, 168 and 192, so the text is
     * 192.168.1.10. The final mod on the first octet drops any bits above 32.
     */
    public static String ipAddressToString(Long address)
    {
        if (address == null)
        {
            return null;
        }
        
        Long octet4 = address % 256;
        Long octet3 = address / 256;
        Long octet2 = octet3 / 256;
        Long octet1 = octet2 / 256;
        
        octet3 = octet3 % 256;
        octet2 = octet2 % 256;
        octet1 = octet1 % 256;
        
        return octet1 + "." + octet2 + "." + octet3 + "." + octet4;
    }
    
    /**
     * An address counts as local only when the country resolver returns its local-IP id for it.
     */
    public static boolean ipAddressIsLocal(Long address)
    {
        return CountryResolver.ID_LOCAL_IP.equals(CountryResolver.get().getCountryId(address));
    }

    /**
     * Used as the keys of getDnsResolutionMap, so a choice made from that map yields 0 or 1.
     */
    public static Integer DNS_RESOLVING_TYPE_PERSISTENT = 0;
    public static Integer DNS_RESOLVING_TYPE_ON_DEMAND = 1;
 
    /**
     * Insertion order, persistent then on-demand, fixes the order in which the choices are listed.
     */
    public static Map<Integer, String> getDnsResolutionMap()
    {
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();
        
        map.put(DNS_RESOLVING_TYPE_PERSISTENT, Lres.get().getString("dnsResolvingPersistent"));
        map.put(DNS_RESOLVING_TYPE_ON_DEMAND, Lres.get().getString("dnsResolvingOnDemand"));
        
        return map;
    }

    /**
     * Keys 0, 1 and 2 stand for ingress, egress and both, listed in that order.
     */
    public static Map<Object, String> getDirectionMap()
    {
        Map<Object, String> map = new LinkedHashMap<Object, String>();
        
        map.put(0, Lres.get().getString("ingress"));
        map.put(1, Lres.get().getString("egress"));
        map.put(2, Lres.get().getString("both"));
        
        return map;
    }
}
