/*
 * Defines the server context that holds one event filter's settings as variables and exposes
 * functions that turn its rules into a live filter for a caller. setupMyself registers the
 * variables, functions and actions. The additionalFields getter builds its rows from the rules: it
 * expands each rule's context mask, collects the fields of the matching event definitions, and
 * keeps each field's stored "shown" flag. getParameters merges the parameter formats of enabled
 * parameterized rules. activate substitutes the supplied parameters into those rules' expressions
 * and registers a DefaultEventsFilter under the listener id in the caller's realtime or history
 * filter map.
 */
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.DefaultEventsFilter;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.HistorySettings;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EventFilterContext extends EditableChildContext
{
  /**
   * Name of the rules variable, read by getParameters and activate and written by
   * EventFilterManager.addRule.
   */
  public static final String V_RULES = "rules";
  
  private static final String A_PARAMETERIZE = "parameterize";
  
  /**
   * Field names of the activate input. REALTIME_LOG_FILTERING holds the same string as
   * FIF_ACTIVATE_REALTIME, so both names refer to one field.
   */
  private static final String FIF_ACTIVATE_REALTIME = "realtime";
  private static final String FIF_ACTIVATE_LISTENER = "listener";
  private static final String FIF_ACTIVATE_PARAMETERS = "parameters";
  
  /**
   * Format of the additionalFields variable. getVadditionalFields fills its columns by position in
   * this exact order (three strings, then a boolean), so reordering these fields would misplace
   * the values.
   */
  public static final TableFormat VFT_ADDITIONAL_FIELDS = new TableFormat();
  
  static
  {
    VFT_ADDITIONAL_FIELDS.addField("<name><S><F=R><D=" + Lsres.get().getString("efFieldName") + ">");
    VFT_ADDITIONAL_FIELDS.addField("<description><S><F=NR><D=" + Lsres.get().getString("efFieldDesc") + ">");
    VFT_ADDITIONAL_FIELDS.addField("<edescs><S><F=NR><D=" + Lsres.get().getString("efEventDescs") + ">");
    VFT_ADDITIONAL_FIELDS.addField("<shown><B><D=" + Lsres.get().getString("efVisible") + ">");
  }
  
  private static final TableFormat VFT_CUSTOM_HIGHLIGHTING;
  /**
   * Input format declared for getParameters, with a single boolean realtime field.
   */
  private static final TableFormat FIFT_GET_PARAMETERS = new TableFormat(1, 1, "<" + FIF_ACTIVATE_REALTIME + "><B>");
  private static final TableFormat FIFT_ACTIVATE = new TableFormat(1, 1);
  
  public static final String REALTIME_LOG_FILTERING = "realtime";
  
  static
  {
    VFT_CUSTOM_HIGHLIGHTING = new TableFormat();
    // Rows are keyed by mask and event, both strings of length at least 1. The table validator
    // added at the end of this block works with these key fields.
    VFT_CUSTOM_HIGHLIGHTING.addField("<mask><S><F=K><V=<L=1 " + Integer.MAX_VALUE + ">><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    VFT_CUSTOM_HIGHLIGHTING.addField("<event><S><F=K><A=*><D=" + Cres.get().getString("efEventName") + "><V=<L=1 " + Integer.MAX_VALUE + ">>");
    FieldFormat level = FieldFormat.create("<level><I><A=2><D=" + Cres.get().getString("level") + ">");
    level.setSelectionValues(EventLevel.getSelectionValues());
    VFT_CUSTOM_HIGHLIGHTING.addField(level);
    VFT_CUSTOM_HIGHLIGHTING.addField("<expression><S><D=" + Cres.get().getString("efFilterExpr") + "><E=expression>");
    FieldFormat color = FieldFormat.create("<color><C><D=" + Cres.get().getString("efHighlightingColor") + ">");
    // Rows that set no color are highlighted in gray.
    color.setDefault(Color.GRAY);
    VFT_CUSTOM_HIGHLIGHTING.addField(color);
    // The event column's choices come from the utilities context's eventsByMask, using the row's
    // own mask. The expression editor options depend on both the row's mask and its event.
    String ref = "event#choices";
    String exp = "{utilities:eventsByMask('{mask}', \"1\")}";
    VFT_CUSTOM_HIGHLIGHTING.addBinding(ref, exp);
    ref = "expression#options";
    exp = "expressionEditorOptions({mask}, {event}, 4)";
    VFT_CUSTOM_HIGHLIGHTING.addBinding(ref, exp);
    VFT_CUSTOM_HIGHLIGHTING.addTableValidator(new TableKeyFieldsValidator());
  }
  
  static
  {
    // The activate input carries the realtime flag, the listener id used as the map key, and an
    // optional nested table of parameter values.
    FIFT_ACTIVATE.addField("<" + REALTIME_LOG_FILTERING + "><B>");
    FIFT_ACTIVATE.addField("<" + FIF_ACTIVATE_LISTENER + "><I>");
    FIFT_ACTIVATE.addField("<" + FIF_ACTIVATE_PARAMETERS + "><T><F=N>");
  }
  
  public EventFilterContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The base class setup runs before this context adds its own definitions.
    super.setupMyself();
    
    // Exposes the filter's own properties in the EventFilter format.
    VariableDefinition vd = addChildInfoVariable(EventFilter.FORMAT, false);
    vd.setIconId("var_filter_info");
    vd.setHelpId("ls_event_filters_properties");
    
    vd = new VariableDefinition(V_RULES, EventFilterRule.FORMAT, true, true, Lsres.get().getString("efFilterRules"), "default");
    vd.setIconId("var_filter_rules");
    vd.setHelpId("ls_event_filters_rules");
    // Every settings variable below uses the same pattern: readable by default, but writable only
    // with manager permissions.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("shownFields", PrimaryVisibleFields.FORMAT, true, true, Lsres.get().getString("efPrimaryFields"), "default");
    vd.setIconId("var_filter_fields");
    vd.setHelpId("ls_event_filters_primary_fields");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("additionalFields", VFT_ADDITIONAL_FIELDS, true, true, Lsres.get().getString("efAdditionalFields"), "default");
    vd.setIconId("var_filter_additional_fields");
    vd.setHelpId("ls_event_filters_additional_fields");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("customHighlighting", VFT_CUSTOM_HIGHLIGHTING, true, true, Lsres.get().getString("efCustomHighlighting"), "default");
    vd.setIconId("var_filter_highlighting");
    vd.setHelpId("ls_event_filters_highlighting");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("historySettings", HistorySettings.FORMAT, true, true, Lsres.get().getString("efHistoryBrowserSettings"), "default");
    vd.setIconId("var_filter_history");
    vd.setHelpId("ls_event_filters_history_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addFunctionDefinition(new FunctionDefinition("getParameters", FIFT_GET_PARAMETERS, null, "Parameters"));
    
    addFunctionDefinition(new FunctionDefinition("activate", FIFT_ACTIVATE, EventFilterRule.FORMAT, Lsres.get().getString("efActivateFilter")));
    
    addFunctionDefinition(new FunctionDefinition("additionalReferences", UtilitiesContext.FIFT_EVENT_FIELDS, StringFieldFormat.ADDITIONAL_REFERENCES_FORMAT, "Get additional references"));
    
    addConfigureAction(true);
    
    // The hidden, dynamic "configureFromLog" action edits the same properties. Its title is the
    // configuration label followed by " - " and this object's name.
    EditPropertiesAction configureOp = new EditPropertiesAction("configureFromLog", new StringBuilder(String.valueOf(Cres.get().getString("configuration"))).append(" - ").append(getObjectName()).toString(), Cres.get().getString("configure"), this, "default");
    configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    configureOp.setIcon("cm_properties");
    configureOp.setHidden(true);
    configureOp.setDynamic(true);
    configureOp.setUseDockableFrame(true);
    addActionDefinition(configureOp);
    addDeleteAction();
    
    // The parameterize action is carried out by ParameterizeFilterAction and also requires manager
    // permissions.
    ServerActionDefinition parameterize = new ServerActionDefinition(A_PARAMETERIZE, Lsres.get().getString("efParameterizeFilter"), ParameterizeFilterAction.class);
    parameterize.setPermissions(ServerPermissionChecker.getManagerPermissions());
    parameterize.setIcon("fi_expression");
    
    addActionDefinition(parameterize);
    
    addReplicateAction(false, getType());
    
    setIconId("st_eventfilter");
    addHelpAction("ls_conref_event_filter");
  }
  
  public DataTable getVadditionalFields(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The stored value is read only so that the "shown" flags survive when the rows are rebuilt.
    DataTable curVal = executeDefaultGetter(def.getName(), caller);
    // Keyed by field name in first-seen order, which becomes the row order of the result.
    Map<String, FieldData> fields = new LinkedHashMap<String, FieldData>();
    for (DataRecord rec : getVariable(V_RULES, caller))
    {
      // The rule's event mask is resolved separately for each context that matches its mask.
      List<Context> contexts = ContextUtils.expandMaskToContexts(rec.getString("mask"), Server.getContextManager(), caller);
      for (Context con : contexts)
      {
        String eventsMask = rec.getString("event");
        List<EventDefinition> events = EventUtils.getEventDefinitions(Server.getContextManager(), con.getPath(), eventsMask, caller);
        for (EventDefinition ed : events)
        {
          for (FieldFormat ff : ed.getFormat())
          {
            // Fields with the same name in different events are merged. The description is
            // overwritten by the last one seen, while event descriptions collect without
            // duplicates. For example, a field present in events A and B yields one row listing
            // both events' descriptions.
            FieldData fd = fields.get(ff.getName());
            if (fd == null)
              fd = new FieldData();
            fd.desc = ff.getDescription();
            fd.edescs.add(ed.getDescription());
            fields.put(ff.getName(), fd);
          }
        }
      }
    }
    // Each row is rebuilt from the rules. A stored field that no rule's events still contain is
    // dropped, along with its flag.
    DataTable res = new DataTable(def.getFormat().clone());
    for (String field : fields.keySet())
    {
      DataRecord curRec = curVal.select("name", field);
      DataRecord rec = res.addRecord();
      rec.addString(field);
      rec.addString(fields.get(field).desc);
      rec.addString(StringUtils.print(fields.get(field).edescs));
      // A field with no stored row starts out hidden.
      rec.addBoolean((curRec != null ? curRec.getBoolean("shown") : false));
    }
    res.fixRecords();
    return res;
  }
  
  public DataTable callFgetParameters(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Accumulates the union of the parameter formats of all qualifying rules.
    TableFormat format = new TableFormat(1, 1);
    for (DataRecord rec : getVariable(V_RULES, caller))
    {
      // Disabled rules and non-parameterized rules contribute nothing.
      if (!rec.getBoolean("enabled") || !rec.getBoolean("parameterized"))
        continue;
      
      try
      {
        String parameterizer = rec.getString("parameterizer");
        // The parameterizer is rebuilt from the XML stored in the rule, using the caller's
        // parameters.
        Parameterizer par = ParameterizerFactory.fromXML(parameterizer, parameters);
        TableFormat parFormat = par.getFormat();
        // Bindings are deduplicated by reference, so the first rule that adds a reference keeps
        // its binding.
        for (Binding bin : parFormat.getBindings())
        {
          boolean found = false;
          for (Binding existing : format.getBindings())
            if (existing.getReference().equals(bin.getReference()))
              found = true;
          if (!found)
            format.addBinding(bin);
        }
        for (FieldFormat ff : parFormat)
        {
          // When a field name is already present, the earlier field is kept. The outcome of
          // extendMessage is only logged as a warning when it returns a message.
          FieldFormat existing = format.getField(ff.getName());
          if (existing == null)
          {
            format.addField(ff);
          } else
          {
            String msg = ff.extendMessage(existing);
            if (null != msg)
              Logger.getLogger("ag.eventfilters").warn("Format conflict between '" + ff + "' and '" + existing + "': " + msg);
          }
        }
      } catch (ParameterizerException ex)
      {
        // Parameterizer failures surface as ContextException, so one bad rule fails the whole
        // call.
        throw new ContextException("Error creating parameterizer: " + ex.getMessage(), ex);
      }
    }
    return new DataTable(format, true);
  }
  
  public DataTable callFactivate(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The listener id later keys the installed filter, so activating again with the same id
    // replaces the earlier filter.
    int listener = parameters.rec().getInt(FIF_ACTIVATE_LISTENER);
    
    Logger.getLogger("ag.eventfilters").info("Filter '" + getPath() + "' activated by " + caller);
    DataTable data = getVariable(V_RULES, caller);
    DataTable paramsTable = parameters.rec().getDataTable(FIF_ACTIVATE_PARAMETERS);
    if (paramsTable != null)
    {
      boolean realtime = parameters.rec().getBoolean(REALTIME_LOG_FILTERING);
      
      // Parameters get an extra reserved field carrying the realtime flag
      TableFormat rf = paramsTable.getFormat().clone();
      // The caller's parameter format may not already use the reserved name; otherwise the flag
      // added below would collide with it.
      if (rf.hasField(REALTIME_LOG_FILTERING))
        throw new IllegalArgumentException(Lsres.get().getString("efFilterFormatContainsReservedField") + REALTIME_LOG_FILTERING);
      rf.addField('B', REALTIME_LOG_FILTERING);
      
      DataTable rtParams = new DataTable(rf);
      // Copies the caller's rows into the widened format. Only the first record, when there is
      // one, receives the realtime flag.
      DataTableReplication.copy(paramsTable, rtParams, true, true, true);
      if (rtParams.getRecordCount() > 0)
        rtParams.rec().setValue(REALTIME_LOG_FILTERING, realtime);
      paramsTable = rtParams;
    }
    
    for (DataRecord rec : data)
    {
      // Disabled rules keep their expression unchanged but remain in the table converted below.
      if (!rec.getBoolean("enabled"))
        continue;
      
      String expression = rec.getString("expression");
      if (rec.getBoolean("parameterized"))
        try
        {
          // This exception is thrown inside the try block, so it reaches the caller wrapped as
          // "Error during parameterization".
          if (paramsTable == null)
            throw new ContextException("No parameters provided for parameterized filter");
          String parameterizer = rec.getString("parameterizer");
          Parameterizer par = ParameterizerFactory.fromXML(parameterizer, parameters);
          
          Logger.getLogger("ag.eventfilters").info("Non-parameterized filter expression: " + parameterizer + ", parameters: " + (parameters == null ? null : parameters.dataAsString()));
          // The expression is produced from the first parameter record, which includes the added
          // realtime field.
          expression = par.processAsString(paramsTable.rec());
          Logger.getLogger("ag.eventfilters").info("Parameterized filter expression: " + expression);
        } catch (Exception ex)
        {
          throw new ContextException("Error during parameterization: " + ex.getMessage(), ex);
        }
      // Non-parameterized enabled rules have their own expression written back unchanged.
      rec.setValue("expression", expression);
    }
    
    List<EventFilterRule> rules = DataTableConversion.beansFromTable(data, EventFilterRule.class, EventFilterRule.FORMAT, true);
    // The realtime flag chooses whether the filter goes to the caller's realtime map or its
    // history map.
    Map<Integer, EventsFilter> filters = parameters.rec().getBoolean(REALTIME_LOG_FILTERING) ? caller.getCallerData().getRealtimeEventFilters() : caller.getCallerData().getHistoryEventFilters();
    filters.put(listener, new DefaultEventsFilter(rules));
    
    // Returns the rules with their expressions resolved, as used to build the filter.
    return data;
  }
  
  public DataTable callFadditionalReferences(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Starts from the utilities context's eventFields result for the same parameters, then appends
    // five environment references, each as a reference and its description.
    DataTable res = getRoot().get("utilities", caller).callFunction("eventFields", caller, parameters);
    
    res.addRecord().addString("env/context").addString(Cres.get().getString("efEventSourceContext"));
    res.addRecord().addString("env/event").addString(Cres.get().getString("efEventName"));
    res.addRecord().addString("env/level").addString(Cres.get().getString("efEventLevel"));
    res.addRecord().addString("env/time").addString(Cres.get().getString("efEventTimestamp"));
    res.addRecord().addString("env/acknum").addString(Cres.get().getString("efAckCount"));
    return res;
  }
  
  /**
   * Per-field accumulator for getVadditionalFields: the last seen field description and the
   * distinct descriptions of the events that contain the field.
   */
  private class FieldData
  {
    public String desc;
    public Set<String> edescs = new LinkedHashSet<String>();
  }
  
}
