/*
 * Defines the server context for one event filter: it declares the filter's editable variables,
 * functions and actions, and keeps its status in step with whether it is the default filter.
 * Clients first call getParameters to get one merged input format for all enabled parameterized
 * rules. They then call activate with values for that format, which substitutes the values into
 * the rule expressions and installs a LoggingEventsFilter under the listener id in the caller's
 * realtime or history filter map. The additionalFields getter rebuilds its rows on each read from
 * the event definitions the rules match. Errors reported by an installed filter come back as
 * warning events on this context for as long as the context is still reachable.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.HistorySettings;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EventFilterContextConstants;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventFilterContext extends EditableChildContext implements EventFilterContextConstants
{
    /**
     * Format of the additionalFields variable. It is public so EventFilterManager can build values
     * in it. Field order (name, description, edescs, shown) matters because getVadditionalFields
     * fills records positionally.
     */
    public static final TableFormat VFT_ADDITIONAL_FIELDS = new TableFormat();
    private static final TableFormat VFT_CUSTOM_HIGHLIGHTING = new TableFormat();
    /**
     * Input of getParameters: a one-record table holding only the realtime flag, which is also
     * handed to each parameterizer as it is built.
     */
    private static final TableFormat FIFT_GET_PARAMETERS = new TableFormat(1, 1, "<realtime><B>");

    /**
     * Input of activate; its fields are added in the static block. realtime picks the filter map,
     * listener is the map key, and parameters carries the values for the parameterized rules and
     * may be null.
     */
    private static final TableFormat FIFT_ACTIVATE = new TableFormat(1, 1);

    /**
     * Field of the activate input that selects the realtime filter map instead of the history one,
     * and the reserved name merged into the filter parameters.
     */
    public static final String REALTIME_LOG_FILTERING = "realtime";

    /**
     * Builds the shared formats once per class load and registers two masks for this context type,
     * built from the filter path with different user parts.
     */
    static
    {
        VFT_ADDITIONAL_FIELDS.addField("<name><S><F=R><D=" + Lsres.get().getString("efFieldName") + ">");
        VFT_ADDITIONAL_FIELDS.addField("<description><S><F=NR><D=" + Lsres.get().getString("efFieldDesc") + ">");
        VFT_ADDITIONAL_FIELDS.addField("<edescs><S><F=NR><D=" + Lsres.get().getString("efEventDescs") + ">");
        VFT_ADDITIONAL_FIELDS.addField("<shown><B><D=" + Lsres.get().getString("efVisible") + ">");

        // mask and event are marked as key fields, and the TableKeyFieldsValidator added below
        // checks the table against them.
        VFT_CUSTOM_HIGHLIGHTING.addField("<mask><S><F=K><V=<L=1 2147483647>><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
        VFT_CUSTOM_HIGHLIGHTING.addField("<event><S><F=K><A=*><D=" + Cres.get().getString("efEventName") + "><V=<L=1 " + Integer.MAX_VALUE + ">>");

        FieldFormat ff = FieldFormat.create("<level><I><A=2><D=" + Cres.get().getString("level") + ">");
        ff.setSelectionValues(EventLevel.getSelectionValues());
        VFT_CUSTOM_HIGHLIGHTING.addField(ff);

        VFT_CUSTOM_HIGHLIGHTING.addField("<expression><S><D=" + Cres.get().getString("efFilterExpr") + "><E=expression>");

        ff = FieldFormat.create("<color><C><D=" + Cres.get().getString("efHighlightingColor") + ">");
        ff.setDefault(Color.GRAY);
        VFT_CUSTOM_HIGHLIGHTING.addField(ff);

        // Event choices are recomputed from the row's mask via the utilities eventsByMask call;
        // expression editor options depend on mask and event and pull extra references from this
        // context's additionalReferences function.
        String ref = "event#choices";
        String exp = "{utilities:eventsByMask('{mask}', \"1\")}";
        VFT_CUSTOM_HIGHLIGHTING.addBinding(ref, exp);

        ref = "expression#options";
        String additionalReferencesExp = "{.:additionalReferences({mask}, {event})}";
        exp = "expressionEditorOptions({mask}, {event}, 4, " + additionalReferencesExp + ")";
        VFT_CUSTOM_HIGHLIGHTING.addBinding(ref, exp);

        VFT_CUSTOM_HIGHLIGHTING.addTableValidator(new TableKeyFieldsValidator());

        FIFT_ACTIVATE.addField("<realtime><B>");
        FIFT_ACTIVATE.addField("<listener><I>");
        FIFT_ACTIVATE.addField("<parameters><T><F=N>");

        String type = ContextUtils.getTypeForClass(EventFilterContext.class);
        Server.getMaskRepository().registerMask(type, ContextUtils.eventFilterContextPath("%", "*"), Lsres.get().getString(
                "conMaskUserResources"));
        Server.getMaskRepository().registerMask(type, ContextUtils.eventFilterContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
    }

    public EventFilterContext(String name)
    {
        super(name, true);
    }

    /**
     * Registers childInfo typed as EventFilter, five manager-writable variables, three functions
     * and the actions. It then enables status and sets it from the stored filter, so childInfo
     * must be defined before the final getFilter call.
     */
    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();

        VariableDefinition vd = addChildInfoVariable(EventFilter.FORMAT, false, EventFilter.class);
        vd.setIconId("var_filter_info");
        vd.setHelpId("ls_event_filters_properties");

        // Rule table read by getVadditionalFields, getParameters and activate; each row carries
        // mask, event, enabled, parameterized, parameterizer, expression and description.
        vd = new VariableDefinition("rules", EventFilterRule.FORMAT, true, true, Lsres.get().getString("efFilterRules"), "default");
        vd.setIconId("var_filter_rules");
        vd.setHelpId("ls_event_filters_rules");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("shownFields", PrimaryVisibleFields.FORMAT, true, true,
                Lsres.get().getString("efPrimaryFields"), "default");
        vd.setIconId("var_filter_fields");
        vd.setHelpId("ls_event_filters_primary_fields");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("additionalFields", VFT_ADDITIONAL_FIELDS, true, true,
                Lsres.get().getString("efAdditionalFields"), "default");
        vd.setIconId("var_filter_additional_fields");
        vd.setHelpId("ls_event_filters_additional_fields");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("customHighlighting", VFT_CUSTOM_HIGHLIGHTING, true, true, Lsres.get().getString(
                "efCustomHighlighting"), "default");
        vd.setIconId("var_filter_highlighting");
        vd.setHelpId("ls_event_filters_highlighting");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("historySettings", HistorySettings.FORMAT, true, true,
                Lsres.get().getString("efHistoryBrowserSettings"), "default");
        vd.setIconId("var_filter_history");
        vd.setHelpId("ls_event_filters_history_settings");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);

        addFunctionDefinition(new FunctionDefinition("getParameters", FIFT_GET_PARAMETERS, null,
                Cres.get().getString("parameters"), "default"));
        addFunctionDefinition(new FunctionDefinition("activate", FIFT_ACTIVATE, EventFilterRule.FORMAT,
                Lsres.get().getString("efActivateFilter")));

        // Takes the utilities event-fields input and backs the expression#options binding of the
        // highlighting table.
        addFunctionDefinition(new FunctionDefinition("additionalReferences", UtilitiesContext.FIFT_EVENT_FIELDS,
                StringFieldFormat.ADDITIONAL_REFERENCES_FORMAT, "Get additional references"));

        addConfigureAction(true);

        // Hidden, dynamic edit-properties action restricted to managers, opened in a dockable
        // frame.
        EditPropertiesAction configureOp = new EditPropertiesAction("configureFromLog",
                Cres.get().getString("configuration") + " - " + getObjectName(),
                Cres.get().getString("configure"), this, "default");
        configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
        configureOp.setIconId("cm_properties");
        configureOp.setHidden(true);
        configureOp.setDynamic(true);
        configureOp.setUseDockableFrame(true);
        addActionDefinition(configureOp);

        addDeleteAction();

        ServerActionDefinition parameterize = new ServerActionDefinition("parameterize",
                Lsres.get().getString("efParameterizeFilter"), ParameterizeFilterAction.class);
        parameterize.setPermissions(ServerPermissionChecker.getManagerPermissions());
        parameterize.setIconId("fi_expression");
        addActionDefinition(parameterize);

        // Replication is offered only towards contexts of this same type.
        addReplicateAction(false, new String[]
        {
            getType()
        });

        setIconId("st_eventfilter");
        addHelpAction("ls_event_filters");

        enableStatus();
        updateStatus(getFilter().isDefaultFilter());
    }

    /**
     * Status code 1 with the "default" text for the default filter, 0 with "normal" otherwise.
     */
    private void updateStatus(final boolean defaultFilter)
    {
        setStatus(defaultFilter ? 1 : 0, defaultFilter ? Cres.get().getString(
                "default") : Cres.get().getString("normal"));
    }

    /**
     * Keeps at most one default filter among the siblings. When the new value sets defaultFilter,
     * every sibling currently marked default has its flag cleared first. Siblings are listed with
     * the server caller, but if the requesting caller cannot see one of them the write throws.
     * Siblings are cleared one by one in list order, so any cleared before the throw stay cleared.
     */
    @Override
    public void setVchildInfo(final VariableDefinition def, final CallerController caller, final RequestController request, final DataTable value)
            throws ContextException
    {
        boolean defaultFilter = value.rec().getBoolean("defaultFilter");

        if (defaultFilter)
        {
            List<Context> children = getParent().getChildren(Server.getCallerController());
            for (Context other : children)
            {
                boolean otherDefault = other.getVariable("childInfo", Server.getCallerController()).rec().getBoolean(
                        "defaultFilter");
                if (!otherDefault)
                    continue;

                // The list includes this context itself; clearing its own flag is overwritten by
                // the super call below, which stores the new value.
                if (getParent().getChild(other.getName(), caller) == null)
                {
                    throw new ContextException(Lsres.get().getString("efCurDefFilterNotAccessible"));
                }
                other.setVariableField("childInfo", "defaultFilter", false, caller);
            }
        }

        super.setVchildInfo(def, caller, request, value);
        // Status is refreshed only after the value has been stored, so a failed write leaves the
        // old status.
        updateStatus(defaultFilter);
    }

    /**
     * Computes the additional fields from the rules instead of returning the stored table; the
     * stored table is used only for each field's shown flag. For each rule, the mask is expanded
     * to contexts, and the event definitions matching the rule's event mask are collected per
     * context. Each format field is then gathered by name. Example: if events A and B both have a
     * field "value", one row "value" is produced that lists both event descriptions. Fields with
     * no stored row come out hidden, and stored rows whose field no longer occurs are dropped.
     */
    public DataTable getVadditionalFields(final VariableDefinition def, final CallerController caller, final RequestController request)
            throws ContextException
    {
        DataTable curVal = executeDefaultGetter(def.getName(), caller);

        Map<String, FieldData> fields = new LinkedHashMap<String, FieldData>();
        for (DataRecord rec : getVariable("rules", caller))
        {
            List<Context> contexts = ContextUtils.expandMaskToContexts(rec.getString("mask"),
                    Server.getContextManager(), caller);
            for (Context con : contexts)
            {
                String eventsMask = rec.getString("event");
                List<EventDefinition> events = EventUtils.getEventDefinitions(Server.getContextManager(),
                        con.getPath(), eventsMask, caller);
                for (EventDefinition ed : events)
                {
                    // Events without a format contribute no fields.
                    if (ed.getFormat() == null)
                        continue;
                    for (FieldFormat ff : ed.getFormat())
                    {
                        FieldData fd = fields.get(ff.getName());
                        if (fd == null)
                            fd = new FieldData();
                        // The description is overwritten by the last event seen; event
                        // descriptions are deduplicated in first-seen order by the LinkedHashSet.
                        fd.desc = ff.getDescription();
                        fd.edescs.add(ed.getDescription());
                        fields.put(ff.getName(), fd);
                    }
                }
            }
        }
        DataTable res = new DataTable(def.getFormat().clone());
        for (String field : fields.keySet())
        {
            DataRecord curRec = curVal.select("name", field);

            // Values are added positionally in VFT_ADDITIONAL_FIELDS order: name, description,
            // joined event descriptions, shown.
            DataRecord rec = res.addRecord();
            rec.addString(field);
            rec.addString(fields.get(field).desc);
            rec.addString(StringUtils.print(fields.get(field).edescs));
            rec.addBoolean(curRec != null ? curRec.getBoolean("shown").booleanValue() : false);
        }
        res.fixRecords();
        return res;
    }

    /**
     * Merges the parameterizer formats of all enabled, parameterized rules into one one-record
     * format. A binding is added only if no binding with the same reference is present, so the
     * first rule's binding wins. A field is added only if its name is new. On a name clash the
     * first field is kept and extendMessage decides whether a warning event is fired; a clash
     * never fails the call.
     */
    public DataTable callFgetParameters(final FunctionDefinition def, final CallerController<ServerCallerData> caller,
            final RequestController request, final DataTable parameters) throws ContextException
    {
        TableFormat format = new TableFormat(1, 1);
        format.setBindingsEditable(true);

        for (DataRecord rec : getVariable("rules", caller))
        {
            if (!rec.getBoolean("enabled"))
                continue;

            if (!rec.getBoolean("parameterized"))
                continue;

            try
            {
                final String parameterizer = rec.getString("parameterizer");
                // The getParameters input, holding the realtime flag, is passed to the
                // parameterizer along with its XML.
                final Parameterizer par = ParameterizerFactory.fromXML(parameterizer, parameters);

                final TableFormat parFormat = par.getFormat();

                for (Binding bin : parFormat.getBindings())
                {
                    boolean found = false;
                    for (Binding existing : format.getBindings())
                        if (existing.getReference().equals(bin.getReference()))
                            found = true;
                    if (!found)
                    {
                        format.addBinding(bin);
                    }
                }

                for (FieldFormat ff : parFormat)
                {
                    final FieldFormat existing = format.getField(ff.getName());
                    if (existing == null)
                    {
                        format.addField(ff);
                        continue;
                    }
                    // Format conflict
                    final String msg = ff.extendMessage(existing);
                    if (msg != null)
                        EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lres.get().getString(
                                "errFormatConflict"), ff, existing)
                                + msg);
                }
            } catch (ParameterizerException ex)
            {
                throw new ContextException(MessageFormat.format(Lres.get().getString("errCreatingParameters"),
                        rec.getString("description")) + ex.getMessage(), ex);
            }
        }
        return new DataTable(format, true);
    }

    /**
     * Prepares the rules and installs them as the caller's filter for the given listener id. The
     * steps are: resolve bindings in the supplied parameters, add the realtime flag, work out each
     * enabled rule's expression, convert the rules to beans, and store the filter.
     */
    public DataTable callFactivate(final FunctionDefinition def, final CallerController<ServerCallerData> caller,
            final RequestController request, final DataTable parameters) throws ContextException
    {
        int listener = parameters.rec().getInt("listener");

        EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lres.get().getString("activatedBy") + caller);

        DataTable data = getVariable("rules", caller);

        DataTable filterParameters = parameters.rec().getDataTable("parameters");

        // Resolve bindings of the supplied filter parameters
        Evaluator evaluator = new Evaluator(getContextManager(), this, filterParameters, caller);

        // Bindings in the parameter table are evaluated against this context before the values are
        // used.
        filterParameters = DataTableUtils.processBindings(filterParameters, evaluator);

        // Copies the parameters into a format with an extra boolean realtime field so
        // parameterizers can refer to it. A supplied field already named realtime is rejected with
        // IllegalArgumentException. The flag is set only on the first record and only if the copy
        // has any records.
        if (filterParameters != null)
        // merge in realtime value
        {
            boolean realtime = parameters.rec().getBoolean("realtime");
            TableFormat rf = filterParameters.getFormat().clone();
            if (rf.hasField("realtime"))
                throw new IllegalArgumentException(Lsres.get().getString(
                        "efFilterFormatContainsReservedField") + "realtime");
            rf.addField('B', "realtime");
            DataTable rtParams = new DataTable(rf);
            DataTableReplication.copy(filterParameters, rtParams, true, true, true);
            if (rtParams.getRecordCount() > 0)
                rtParams.rec().setValue("realtime", realtime);
            filterParameters = rtParams;
        }

        // Non-parameterized rules keep their stored expression. Parameterized rules get one built
        // from the first parameter record. Disabled rules are skipped here but are still converted
        // below with their stored expression.
        for (DataRecord rec : data)
        {
            if (!rec.getBoolean("enabled"))
                continue;

            String expression = rec.getString("expression");

            if (rec.getBoolean("parameterized"))
            {
                try
                {
                    if (filterParameters == null || filterParameters.getRecordCount() < 1)
                    {
                        EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lres.get().getString(
                                "noParametersProvided")
                                + rec.dataAsString(true, false));
                        // Without parameters, a parameterized rule's expression becomes the
                        // literal "false"; it is set here because the continue skips the write
                        // below.
                        rec.setValue("expression", Boolean.FALSE.toString());
                        continue;
                    }

                    final String parameterizer = rec.getString("parameterizer");
                    Parameterizer par = ParameterizerFactory.fromXML(parameterizer, parameters);
                    if (Log.EVENTFILTER.isDebugEnabled())
                        Log.EVENTFILTER.debug("Non-parameterized filter expression: " + parameterizer
                                + ", parameters: " + (parameters == null ? null : parameters.dataAsString()));
                    expression = par.parameterize(filterParameters.rec());
                    EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lres.get().getString(
                            "parameterizedExpression"), rec.getString("description"))
                            + expression);
                } catch (Exception ex)
                {
                    throw new ContextException(MessageFormat.format(
                            Lres.get().getString("parameterizationError"), rec.getString("description"))
                            + ex.getMessage(), ex);
                }
            }

            // The final expression is written into the rule table so that both the beans built
            // below and the returned table carry it.
            rec.setValue("expression", expression);
        }

        List<EventFilterRule> rules = DataTableConversion.beansFromTable(data, EventFilterRule.class,
                EventFilterRule.FORMAT, true);

        // put replaces any filter already registered under the same listener id in the chosen map.
        Map<Integer, EventsFilter> filters = parameters.rec().getBoolean(REALTIME_LOG_FILTERING) ? caller.getCallerData().getRealtimeEventFilters()
                : caller.getCallerData().getHistoryEventFilters();

        filters.put(listener, new LoggingEventsFilter(rules, this));

        return data;
    }

    /**
     * Returns the event field references from the utilities eventFields function, followed by six
     * env/ references: source context, event name, level, timestamp, acknowledgements and
     * enrichments. Each record holds a reference and its description.
     */
    public DataTable callFadditionalReferences(final FunctionDefinition def, final CallerController caller,
            final RequestController request, final DataTable parameters) throws ContextException
    {
        DataTable res = getRoot().get("utilities", caller).callFunction("eventFields",
                caller, parameters);
        res.addRecord().addString("env/context").addString(Cres.get().getString("efEventSourceContext"));
        res.addRecord().addString("env/event").addString(Cres.get().getString("efEventName"));
        res.addRecord().addString("env/level").addString(Cres.get().getString("efEventLevel"));
        res.addRecord().addString("env/time").addString(Cres.get().getString("efEventTimestamp"));
        res.addRecord().addString("env/acknowledgements").addString(
                Cres.get().getString("acknowledgements"));
        res.addRecord().addString("env/enrichments").addString(
                Cres.get().getString("enrichments"));
        return res;
    }

    /**
     * Reads childInfo with the context manager's own caller controller, independent of any request
     * caller.
     */
    public EventFilter getFilter()
    {
        return (EventFilter) getVariableObject("childInfo", getContextManager().getCallerController());
    }

    /**
     * Accumulator for one event field in getVadditionalFields: the last description seen and the
     * ordered set of event descriptions.
     */
    private static class FieldData
    {
        public String desc;
        public Set<String> edescs = new LinkedHashSet<String>();
    }

    /**
     * Filter that also fires its error reports as warning events on the filter context. The
     * context is held only weakly, so a filter kept in caller data does not keep the context
     * reachable. Once the context is collected, errors go only to the base reportError.
     */
    private static class LoggingEventsFilter extends EventsFilter
    {
        private final WeakReference<Context> filterContextReference;

        public LoggingEventsFilter(final List<EventFilterRule> rules, final Context filterContext)
        {
            super(rules);
            this.filterContextReference = new WeakReference<Context>(filterContext);
        }

        @Override
        protected void reportError(final String message, final Exception ex)
        {
            super.reportError(message, ex);

            Context filterContext = filterContextReference.get();

            if (filterContext != null)
            {
                EventHelper.fireInfoEvent(filterContext, EventLevel.WARNING, message);
            }
        }
    }
}
