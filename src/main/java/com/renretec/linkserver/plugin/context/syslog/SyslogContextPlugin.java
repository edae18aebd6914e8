/*
 * Receives syslog messages over UDP or TCP and republishes each one as a "syslog" event on the
 * server's administration context. Static initializers build the table formats for the global
 * config variable (enabled flag, protocol, port, severity-to-level converter) and for the event
 * record, then the event definition from them. globalInit creates the config variable, and install
 * registers the event definition, a processing rule and an event filter resource, then starts a
 * threaded syslog listener only when the config is enabled. The listener's handler reads the
 * config again for every message to turn syslog severity into an event level, and deinstall shuts
 * the listener down.
 */
package com.renretec.linkserver.plugin.context.syslog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.filters.FilterParameterizer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.productivity.java.syslog4j.Syslog;
import org.productivity.java.syslog4j.server.SyslogServer;
import org.productivity.java.syslog4j.server.SyslogServerConfigIF;
import org.productivity.java.syslog4j.server.SyslogServerEventHandlerIF;
import org.productivity.java.syslog4j.server.SyslogServerEventIF;
import org.productivity.java.syslog4j.server.SyslogServerIF;
import org.productivity.java.syslog4j.server.impl.event.SyslogServerEvent;
import org.productivity.java.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig;
import org.productivity.java.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;

public class SyslogContextPlugin extends AbstractContextPlugin {
    
    public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.context.syslog";
    private static final String SYSLOG_SERVER_NAME = "aggregate";
    protected static final String LOG = "ag.context.syslog";
    
    private static final String E_SYSLOG = "syslog";
    
    private static final String EF_SOURCE = "source";
    private static final String EF_SEVERITY = "level";
    private static final String EF_FACILITY = "facility";
    private static final String EF_HOST = "host";
    private static final String EF_MESSAGE = "message";
    private static final String EF_TIMESTAMP = "timestamp";
    
    /**
     * Codes stored in the config's protocol field; buildAndStartServerIfNeeded treats 0 as UDP and
     * every other value as TCP.
     */
    private static final Integer UDP_PROTOCOL = 0;
    private static final Integer TCP_PROTOCOL = 1;
    /**
     * Maps protocol codes to localized labels for the protocol field's selection list; filled in
     * the static block below.
     */
    private static Map<Integer, String> PROTOCOL_VALUES = new HashMap<Integer, String>();
    
    private static final String V_CONFIG = "config";
    private static final String VF_CONFIG_ENABLED = "enabled";
    private static final String VF_CONFIG_PROTOCOL = "protocol";
    private static final String VF_CONFIG_PORT = "port";
    private static final String VF_CONFIG_PRIORITY_CONVERTER = "converter";
    private static final String VF_CONFIG_PRIORITY_CONVERTER_SEVERITY = "severity";
    private static final String VF_CONFIG_PRIORITY_CONVERTER_LEVEL = "priority";
    
    private static final TableFormat VFT_CONFIG_PRIORITY_CONVERTER;
    private static final Map<Integer, Integer> DEFAULT_CONVERTION;
    private static final TableFormat VFT_CONFIG;
    private static final TableFormat EFT_SYSLOG;
    
    static{
        PROTOCOL_VALUES.put(UDP_PROTOCOL, Lres.get().getString("udp"));
        PROTOCOL_VALUES.put(TCP_PROTOCOL, Lres.get().getString("tcp"));
        // The converter table takes 8 for both constructor arguments, matching the eight syslog
        // severities (0 to 7) that each get one default row further down.
        VFT_CONFIG_PRIORITY_CONVERTER = new TableFormat(8, 8);
        FieldFormat ff = FieldFormat.create("<" + VF_CONFIG_PRIORITY_CONVERTER_SEVERITY + ">" +
                "<I><D=" + Lres.get().getString("convSeverity") + ">");
        ff.setSelectionValues(SyslogHelper.SEVERITY_SELECTION_VALUES);
        // Severity cells are read-only, so users can change only the level a severity maps to, not
        // which severities the table holds.
        ff.setReadonly(true);
        VFT_CONFIG_PRIORITY_CONVERTER.addField(ff);
        ff = FieldFormat.create("<" + VF_CONFIG_PRIORITY_CONVERTER_LEVEL	+ ">" +
                "<I><D=" + MessageFormat.format(Lres.get().getString("convLevel"), Cres.get().getString("product")) + ">");
        ff.setSelectionValues(EventLevel.getSelectionValues());
        // The level choices are closed: users can pick only from the listed event levels.
        ff.setExtendableSelectionValues(false);
        VFT_CONFIG_PRIORITY_CONVERTER.addField(ff);
        // Default mapping of syslog severities to event levels
        DEFAULT_CONVERTION = new HashMap<Integer, Integer>();
        // Several severities share a level: informational and notice both give 2, and error,
        // critical and alert all give 4, so event levels are coarser than syslog severities.
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_DEBUG, 1);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_INFORMATIONAL, 2);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_NOTICE, 2);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_WARNING, 3);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_ERROR, 4);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_CRITICAL, 4);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_ALERT, 4);
        DEFAULT_CONVERTION.put(SyslogHelper.SYSLOG_SEVERITY_EMERGENCY, 5);
        VFT_CONFIG = new TableFormat(1, 1);
        VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_ENABLED,
                FieldFormat.BOOLEAN_FIELD, Lres.get().getString("syslogEnabled"), true));
        FieldFormat ffProtocol = FieldFormat.create("<" + VF_CONFIG_PROTOCOL + ">"
                + "<I><D=" + Lres.get().getString("syslogProtocol") + ">");
        ffProtocol.setSelectionValues(PROTOCOL_VALUES);
        VFT_CONFIG.addField(ffProtocol);
        FieldFormat ffPort = FieldFormat.create("<" + VF_CONFIG_PORT + ">"
                + "<I><D=" + Lres.get().getString("syslogPort") + ">");
        // Only port 514 is offered as a named choice, but the list is extendable, so another port
        // number can be entered.
        ffPort.setSelectionValues(SyslogHelper.PORT_SELECTION_VALUES);
        ffPort.setExtendableSelectionValues(true);
        VFT_CONFIG.addField(ffPort);
        // Default value for the converter field: one record per severity key, each paired with its
        // level from DEFAULT_CONVERTION, e.g. severity 4 (warning) gets level 3.
        DataTable dt = new DataTable(VFT_CONFIG_PRIORITY_CONVERTER);
        for (Integer eachSeverity : SyslogHelper.SEVERITY_SELECTION_VALUES.keySet()) {
            DataRecord rec = dt.addRecord();
            rec.setValue(VF_CONFIG_PRIORITY_CONVERTER_SEVERITY, eachSeverity);
            rec.setValue(VF_CONFIG_PRIORITY_CONVERTER_LEVEL, DEFAULT_CONVERTION.get(eachSeverity));
        }
        // The converter field's default value is the table dt built just above.
        VFT_CONFIG.addField(FieldFormat.create(VF_CONFIG_PRIORITY_CONVERTER,
                'T', Lres.get().getString("priorityConverter"), dt));
        EFT_SYSLOG = new TableFormat(1, 1);
        // Source holds the sender's host name taken from the socket address, while host below
        // holds the host name written in the message itself; the handler fills both.
        EFT_SYSLOG.addField( "<" + EF_SOURCE + ">"
                + "<S>" + "<D=" + Lres.get().getString("source") + ">"
                + "<F=N>");
        EFT_SYSLOG.addField("<" + EF_TIMESTAMP + ">"
                + "<D>" + "<D=" + Lres.get().getString("timestamp") + ">"
                + "<F=N>");
        EFT_SYSLOG.addField("<" + EF_MESSAGE + ">"
                + "<S>" + "<D=" + Lres.get().getString("message") + ">");
        EFT_SYSLOG.addField("<" + EF_HOST + ">"
                + "<S>" + "<D=" + Lres.get().getString("host") + ">"
                + "<F=N>");
        FieldFormat ff1 = FieldFormat.create("<" + EF_FACILITY + ">"
                + "<I><D=" + Lres.get().getString("facility") + ">");
        ff1.setSelectionValues(SyslogHelper.FACILITY_SELECTION_VALUES);
        // Facility and severity lists are extendable, so a record can hold a number outside the
        // named choices.
        ff1.setExtendableSelectionValues(true);
        EFT_SYSLOG.addField(ff1);
        ff1 = FieldFormat.create("<" + EF_SEVERITY + ">"
                + "<I><D=" + Lres.get().getString("severity") + ">");
        ff1.setSelectionValues(SyslogHelper.SEVERITY_SELECTION_VALUES);
        ff1.setExtendableSelectionValues(true);
        EFT_SYSLOG.addField(ff1);
    }
    
    public static final String SYSLOG_FILTER_NAME = "syslogFilter";
    
    public static final EventDefinition EVENT_DEFINITION;
    
    static {
        // Java runs static initializers in textual order, so EFT_SYSLOG is already built when this
        // definition takes it.
        EVENT_DEFINITION = new EventDefinition(E_SYSLOG, EFT_SYSLOG,
                Lres.get().getString("syslogEvent"), "default");
        EVENT_DEFINITION.setLevel(EventLevel.INFO);
    }
    
    public SyslogContextPlugin() {
        super(Lres.get().getString("syslogDescription"));
    }
    
    @Override
    public void globalInit(Context global) throws PluginException {
        // The config variable uses VFT_CONFIG, so it starts out enabled with the default converter
        // table; createGlobalConfigContext attaches it to the global config context that
        // getConfigDataRecord reads later.
        VariableDefinition vd = new VariableDefinition(V_CONFIG, VFT_CONFIG, true, true,
                Lres.get().getString("syslogConfig"), "default");
        createGlobalConfigContext(global, true, vd);
    }
    
    @Override
    public void install(ContextManager cm) throws ContextException, PluginException {
        // The event definition goes onto the administration context, the same context the handler
        // fires events on, and is added before the listener starts, so no message is fired for an
        // undefined event.
        Context administrationContext = Server.getContextManager().get(
                "administration", Server.getCallerController());
        administrationContext.addEventDefinition(EVENT_DEFINITION);
        
        EventProcessingRule rule = new EventProcessingRule(administrationContext.getPath(), E_SYSLOG);
        // 25,920,000,000 ms is 300 days (300 × 86,400,000 ms).
        rule.setPeriod(25920000000L);
        Server.getEventProcessingManager().addRule(rule);
        
        buildAndAddEventFilter();
        // Runs last, so the event definition, rule and filter are in place before messages can
        // arrive; if the config is disabled or missing, no listener is started.
        buildAndStartServerIfNeeded(administrationContext);
    }
    
    @Override
    public void deinstall(ContextManager cm) throws ContextException, PluginException {
        // Stops the threaded syslog listener, then shuts down the library's static syslog state.
        SyslogServer.shutdown();
        Syslog.shutdown();
        super.deinstall(cm);
    }
    
    private void buildAndStartServerIfNeeded(Context administrationContext) throws ContextException {
        DataRecord configData = getConfigDataRecord();
        // A missing config record counts as disabled: the method returns without creating a
        // listener.
        if(configData == null || !configData.getBoolean(VF_CONFIG_ENABLED)){
            return;
        }
        int protocol = configData.getInt(VF_CONFIG_PROTOCOL);
        int port = configData.getInt(VF_CONFIG_PORT);
        // The comparison unboxes UDP_PROTOCOL; 0 selects UDP, and any other number, not just 1,
        // selects TCP.
        SyslogServerConfigIF config = protocol == UDP_PROTOCOL
            ? new UDPNetSyslogServerConfig() : new TCPNetSyslogServerConfig();
        config.setPort(port);
        config.addEventHandler(eventHandler());
        // The listener runs on its own thread under SYSLOG_SERVER_NAME until SyslogServer.shutdown
        // in deinstall stops it.
        SyslogServer.createThreadedInstance(SYSLOG_SERVER_NAME, config);
    }
    
    /**
     * Reads the config variable through the caller controller and returns its record; when the
     * variable table is missing it logs an error and returns null, which the start-up path treats
     * as disabled and getLevel as level 0.
     */
    private DataRecord getConfigDataRecord() throws ContextException {
        DataTable configDataTable = getGlobalConfigContext().getVariable(V_CONFIG,
                Server.getCallerController());
        if (configDataTable == null) {
            Logger.getLogger(LOG).error("Unable to get syslog config");
            return null;
        }
        DataRecord configData = configDataTable.rec();
        return configData;
    }
    
    private SyslogServerEventHandlerIF eventHandler() {
        // Each received message becomes one six-field record fired as a syslog event; any
        // exception is caught and logged, so a bad message is dropped instead of escaping into the
        // listener thread.
        return new SyslogServerEventHandlerIF() {
            @Override
            public void event(SyslogServerIF syslogServer, SyslogServerEventIF event) {
                try {
                    DataRecord rec = new DataRecord(EVENT_DEFINITION.getFormat());
                    // Source comes from the sender's socket address, not the message text;
                    // InetAddress.getHostName can do a reverse DNS lookup, which then runs on the
                    // listener thread for each message.
                    rec.setValue(EF_SOURCE, extractInetAddressFrom(event).getHostName());
                    int severity = event.getLevel();
                    rec.setValue(EF_SEVERITY, severity);
                    // Shifting right by 3 divides by 8, turning a facility held as a multiple of 8
                    // (as in the syslog priority, facility × 8 + severity) into its code, e.g. 128
                    // >> 3 = 16, which SyslogHelper names local0.
                    rec.setValue(EF_FACILITY, event.getFacility() >> 3);
                    rec.setValue(EF_HOST, event.getHost());
                    rec.setValue(EF_MESSAGE, event.getMessage());
                    rec.setValue(EF_TIMESTAMP, event.getDate());
                    // getLevel reads the config again for this message, so edits to the converter
                    // table take effect on the next message without restarting the listener.
                    int level = getLevel(severity);
                    getAdministrationContext().fireEvent(E_SYSLOG, level, new DataTable(rec));
                } catch (Exception ex) {
                    Logger.getLogger(LOG).error("Error while handling Syslog message", ex);
                }
            }
        };
    }
    
    /**
     * Reads the private inetAddress field of SyslogServerEvent by reflection; throws
     * NoSuchFieldException if the class has no such field, and Field.get throws
     * IllegalArgumentException for an event object of another class.
     */
    public static InetAddress extractInetAddressFrom(SyslogServerEventIF event) throws 
            NoSuchFieldException, IllegalAccessException {
        
        Field inetAddress = SyslogServerEvent.class.getDeclaredField("inetAddress");
        inetAddress.setAccessible(true);
        return (InetAddress) inetAddress.get(event);
    }
    
    /**
     * Returns the level of the first converter row whose severity equals the given one, e.g.
     * severity 3 (error) gives 4 with the default table; returns 0 if the config is missing or no
     * row matches.
     */
    private int getLevel(int severity) throws ContextException {
        DataRecord configData = getConfigDataRecord();
        if(configData == null) {
            return 0;
        }
        DataTable dt = configData.getDataTable(VF_CONFIG_PRIORITY_CONVERTER);
        for (DataRecord eachRecord : dt) {
            if(severity == eachRecord.getInt(VF_CONFIG_PRIORITY_CONVERTER_SEVERITY)){
                return eachRecord.getInt(VF_CONFIG_PRIORITY_CONVERTER_LEVEL);
            }
        }
        return 0;
    }
    
    private void buildAndAddEventFilter() throws ContextException, DataTableException{
        // The builder is registered with a context path built from "%" and the filter name; its
        // build method receives a user name and creates the filter for that user.
        String pattern = ContextUtils.eventFiltersContextPath("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, SYSLOG_FILTER_NAME,
                Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"),
                Lres.get().getString("syslogEvents"), true) {
            @Override
            public void build(String user) throws ContextException {
                EventFilterManager eventFilterManager = EventFilterManager.get();
                EventFilter filter = new EventFilter(getName(), getDescription());
                // The rule, visible fields and parameterization below all act on the context
                // returned here, so it must be created first.
                EventFilterContext fc = eventFilterManager.create(user, filter);
                EventFilterRule rule = new EventFilterRule(getDescription(),
                        "administration", E_SYSLOG);
                rule.setLevel(EventLevel.NONE);
                eventFilterManager.addRule(fc, rule);
                // Of the primary columns only level stays visible; context, event, data and
                // acknowledgements are hidden.
                PrimaryVisibleFields pf = new PrimaryVisibleFields();
                pf.setContext(false);
                pf.setEvent(false);
                pf.setData(false);
                pf.setLevel(true);
                pf.setAcknowledgements(false);
                eventFilterManager.setPrimaryVisibleFields(fc, pf);
                // LinkedHashMap keeps insertion order, so setAdditionalVisibleFields receives
                // severity, facility, host, message and timestamp in that order.
                Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
                fields.put(EF_SEVERITY, true);
                fields.put(EF_FACILITY, true);
                fields.put(EF_HOST, true);
                fields.put(EF_MESSAGE, true);
                fields.put(EF_TIMESTAMP, true);
                eventFilterManager.setAdditionalVisibleFields(fc, fields);
                FilterParameterizer.parameterize(fc, Server.getCallerController());
            }
        });
    }
    
    /**
     * Looked up on every call rather than cached, with the same name and caller controller that
     * install uses.
     */
    private ServerContext getAdministrationContext() {
        return Server.getContextManager().get(
                "administration", Server.getCallerController());
    }
}
