/*
 * Serves a context whose functions answer questions across the whole context tree: listing
 * variables, events, actions and fields by context mask for selection lists, reading variable
 * history, statistics, chart and summary aggregations, topology links, and running server
 * diagnostics such as commands, thread dumps and heap dumps. The static block fills the shared
 * input and output formats once, and setupMyself registers each function under its name with those
 * formats and any stricter permission. Each callF method then reads its parameter table, resolves
 * contexts through the context manager as seen by the caller, and builds a fresh result table.
 * Most mask-based functions share contextsByMask, putIfAbsent and selectionValues, so they all
 * keep the first definition found for each name, in mask order.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.topology.NetworkLinkData;
import com.renretec.aggregate.common.util.AggregatedDataItem;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.util.Eternity;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.chart.EventSeries;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.EventInfoAction;
import com.renretec.linkserver.action.VariableInfoAction;
import com.renretec.linkserver.action.common.VariableChangesHistoryAction;
import com.renretec.linkserver.aggregation.Aggregator;
import com.renretec.linkserver.aggregation.PeriodData;
import com.renretec.linkserver.aggregation.SeriesAggregationOutcome;
import com.renretec.linkserver.aggregation.ServerAggregationHelper;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.statistics.Statistics;
import com.renretec.linkserver.statistics.StatisticsHelper;
import com.renretec.linkserver.topology.TopologyProvider;
import com.renretec.linkserver.topology.TopologyProviderManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jfree.data.time.RegularTimePeriod;

/**
 * The "utilities" context: functions that work across the context tree, such as the history of a
 * variable, the entities found by a context mask (for selection lists) and server diagnostics.
 */
public class UtilitiesContext extends BaseServerContext
{
  /**
   * Names of the functions registered in setupMyself; each is answered by the callF method with
   * the matching name, and clients call the functions by these strings.
   */
  public static final String F_VARIABLE_HISTORY = "variableHistory";
  public static final String F_VARIABLES_BY_MASK = "variablesByMask";
  public static final String F_EVENTS_BY_MASK = "eventsByMask";
  public static final String F_ACTIONS_BY_MASK = "actionsByMask";
  public static final String F_ENTITIES_BY_MASK = "entitiesByMask";
  public static final String F_ACTION_EXECUTION_PARAMETERS = "actionExecutionParameters";
  public static final String F_EVENT_FIELDS = "eventFields";
  public static final String F_EVENT_DATA = "eventData";
  public static final String F_LIST_VARIABLES = "listVariables";
  public static final String F_VARIABLE_INFO = "variableInfo";
  public static final String F_EVENT_INFO = "eventInfo";
  public static final String F_USERS = "users";
  public static final String F_SELECTION_VALUES = "selectionValues";
  /**
   * Shares its name with Data.FUNCTION_GET_DATA, so a lookup of stored data by that name reaches
   * callFgetData here.
   */
  public static final String F_GET_DATA = Data.FUNCTION_GET_DATA;
  public static final String F_EXECUTE = "execute";
  public static final String F_GENERATE_THREAD_DUMP = "generateThreadDump";
  public static final String F_GENERATE_HEAP_DUMP = "generateHeapDump";
  public static final String F_CHART_DATA = "chartData";
  public static final String F_SUMMARY = "summary";
  public static final String F_STATISTICS = "statistics";
  public static final String F_VARIABLE_ACTIONS = "variableActions";
  public static final String F_EVENT_ACTIONS = "eventActions";
  public static final String F_RAW_STATISTICS = "rawStatistics";
  public static final String F_DELETE_STATISTICS = "deleteStatistics";
  public static final String F_FILL_STATISTICS_FROM_HISTORY = "fillStatisticsFromHistory";
  public static final String F_TOPOLOGY = "topology";
  
  /**
   * Field names of the variable history output; callFvariableHistory also skips any value field
   * named FIELD_DATE, so a variable field called "date" never overwrites the change date.
   */
  public static final String FIELD_DATE = "date";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_DESCRIPTION = "description";
  
  /**
   * The two leading fields of every summary result; callFsummary adds one more field per series
   * after them.
   */
  public static final String FOF_SUMMARY_CONTEXT = "context";
  public static final String FOF_SUMMARY_PERIOD = "period";
  
  /**
   * Optional parameter names; callFchartData reads the first three only after hasField, because
   * its input format comes from ChartHelper and may not hold them.
   */
  private static final String FIF_DATE_EXPRESSION = "dateExpression";
  private static final String FIF_TO_DATE = "toDate";
  private static final String FIF_INCLUDE_HISTORY = "includeHistory";
  private static final String FIF_KEY = "key";
  private static final String FIF_PERIOD = "period";
  private static final String FIF_ALL_DATA = "allData";
  
  // the columns of a channel's statistics that the flags of statistics() choose, and their names in
  // its result
  private static final List<String> STATISTICS_COLUMNS = Arrays.asList("average", "minimum", "maximum", "total", "first", "last");
  /**
   * Matched by index with STATISTICS_COLUMNS. For example, the column "total" at index 3 is
   * renamed "sum" in the result, while "average" at index 0 keeps its name.
   */
  private static final String[] STATISTICS_COLUMN_NAMES = { "average", "minimum", "maximum", "sum", "first", "last" };
  
  /**
   * Each becomes an optional string field of FIFT_TOPOLOGY, described by the resource key "w" plus
   * the name with its first letter raised; for example "sourceExpression" is described by
   * "wSourceExpression".
   */
  private static final List<String> TOPOLOGY_EXPRESSIONS = Arrays.asList("topologyExpression", "sourceExpression", "targetExpression", "descriptionExpression", "colorExpression", "typeExpression",
      "interfaceExpression", "directedExpression", "widthExpression", "linkDescriptionExpression", "linkColorExpression");
  
  // the expressions evaluated on each link's row, and the fields of Link.FORMAT they give: of the
  // link, and of each of its ends
  private static final String[][] LINK_EXPRESSIONS = { { "directedExpression", "directed" }, { "widthExpression", "width" }, { "linkDescriptionExpression", "description" },
      { "linkColorExpression", "color" } };
  /**
   * The second element is appended to the end's name: colorExpression on the target end writes
   * "targetColor". Link expressions are written under their bare names, because evaluateLinkFields
   * gets an empty prefix for them.
   */
  private static final String[][] END_EXPRESSIONS = { { "descriptionExpression", "Description" }, { "colorExpression", "Color" }, { "typeExpression", "Type" }, { "interfaceExpression", "Interface" } };
  
  // statistics periods by their TimeHelper codes
  private static final List<String> PERIODS = Arrays.asList("millisecond", "second", "minute", "hour", "day", "week", "month", "quarter", "year");
  
  /**
   * Input and output formats of the functions, built once in the static block and handed to
   * addFunction; every instance and every call shares them.
   */
  public static final TableFormat FIFT_VARIABLE_HISTORY = new TableFormat(1, 1);
  public static final TableFormat FOFT_VARIABLE_HISTORY_AS_TABLE = new TableFormat();
  public static final TableFormat FIFT_ENTITIES_BY_MASK = new TableFormat(1, 1);
  public static final TableFormat FIFT_VARIABLES_BY_MASK = new TableFormat(1, 1);
  public static final TableFormat FIFT_EVENTS_BY_MASK = new TableFormat(1, 1);
  public static final TableFormat FIFT_ACTIONS_BY_MASK = new TableFormat(1, 1);
  public static final TableFormat FIFT_ACTION_EXECUTION_PARAMETERS = new TableFormat(1, 1);
  public static final TableFormat FIFT_EVENT_FIELDS = new TableFormat(1, 1);
  public static final TableFormat FIFT_EVENT_DATA = new TableFormat(1, 1);
  public static final TableFormat FIFT_LIST_VARIABLES = new TableFormat(1, 1);
  public static final TableFormat FOFT_LIST_VARIABLES = new TableFormat();
  public static final TableFormat FIFT_ENTITY_INFO = new TableFormat(1, 1);
  public static final TableFormat FIFT_SELECTION_VALUES = new TableFormat(1, 1);
  public static final TableFormat FIFT_GET_DATA = new TableFormat(1, 1);
  public static final TableFormat FOFT_GET_DATA = new TableFormat(1, 1);
  public static final TableFormat FIFT_EXECUTE = new TableFormat(1, 1);
  public static final TableFormat FOFT_EXECUTE = new TableFormat(1, 1);
  public static final TableFormat FOFT_TEXT = new TableFormat(1, 1);
  /**
   * Unlike the other input formats, this one is created without arguments; callFsummary and
   * callFchartData iterate every input record, taking one series per row.
   */
  public static final TableFormat FIFT_SUMMARY = new TableFormat();
  public static final TableFormat FIFT_STATISTICS = new TableFormat(1, 1);
  public static final TableFormat FOFT_ENTITY_RELATED_ACTIONS = new TableFormat();
  public static final TableFormat FIFT_RAW_STATISTICS = new TableFormat(1, 1);
  public static final TableFormat FIFT_STATISTICS_CHANNEL = new TableFormat(1, 1);
  public static final TableFormat FIFT_TOPOLOGY = new TableFormat(1, 1);
  
  /**
   * Field descriptions come from the Cres and Lsres resource bundles when the class loads, so they
   * follow the server's resource language at that moment.
   */
  static
  {
    // Only context and variable are mandatory. The dates, table flag, limit and sort flag are
    // optional, and callFvariableHistory treats a missing boolean as false.
    FIFT_VARIABLE_HISTORY.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_VARIABLE_HISTORY.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
    FIFT_VARIABLE_HISTORY.addField("<fromDate><D><F=N><D=" + Lsres.get().getString("utFromDate") + ">");
    FIFT_VARIABLE_HISTORY.addField("<toDate><D><F=N><D=" + Lsres.get().getString("utToDate") + ">");
    FIFT_VARIABLE_HISTORY.addField("<dataAsTable><B><F=N><D=" + Lsres.get().getString("utDataAsTable") + ">");
    FIFT_VARIABLE_HISTORY.addField("<limit><I><F=N><D=" + Lsres.get().getString("utLimit") + ">");
    FIFT_VARIABLE_HISTORY.addField("<sortAscending><B><F=N><D=" + Lsres.get().getString("utSortAscending") + ">");
    
    // Fixed output used when dataAsTable is set: one row per change, with the whole value kept as
    // a nested table.
    FOFT_VARIABLE_HISTORY_AS_TABLE.addField("<" + FIELD_DATE + "><D><D=" + Cres.get().getString("date") + ">");
    FOFT_VARIABLE_HISTORY_AS_TABLE.addField("<" + FIELD_VALUE + "><T><F=N><D=" + Cres.get().getString("value") + ">");
    
    // entityType selects the switch branch in callFentitiesByMask; the mask may be omitted, which
    // yields an empty list.
    FIFT_ENTITIES_BY_MASK.addField("<entityType><I><D=" + Cres.get().getString("type") + ">");
    FIFT_ENTITIES_BY_MASK.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    
    FIFT_VARIABLES_BY_MASK.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    FIFT_VARIABLES_BY_MASK.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
    
    FIFT_EVENTS_BY_MASK.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    FIFT_EVENTS_BY_MASK.addField("<includeHidden><B><F=N><D=" + Lsres.get().getString("utIncludeHidden") + ">");
    
    FIFT_ACTIONS_BY_MASK.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    FIFT_ACTIONS_BY_MASK.addField("<excludeHidden><B><F=N><D=" + Lsres.get().getString("utExcludeHidden") + ">");
    
    FIFT_ACTION_EXECUTION_PARAMETERS.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    FIFT_ACTION_EXECUTION_PARAMETERS.addField("<action><S><F=N><D=" + Cres.get().getString("action") + ">");
    FIFT_ACTION_EXECUTION_PARAMETERS.addField("<parameters><T><F=N><D=" + Cres.get().getString("parameters") + ">");
    FIFT_ACTION_EXECUTION_PARAMETERS.addField("<keepValues><B><F=N><D=" + Lsres.get().getString("utKeepValues") + ">");
    
    FIFT_EVENT_FIELDS.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    FIFT_EVENT_FIELDS.addField("<event><S><F=N><D=" + Cres.get().getString("event") + ">");
    
    FIFT_EVENT_DATA.addField("<context><S><F=N><D=" + Cres.get().getString("context") + ">");
    FIFT_EVENT_DATA.addField("<event><S><F=N><D=" + Cres.get().getString("event") + ">");
    FIFT_EVENT_DATA.addField("<data><T><F=N><D=" + Cres.get().getString("data") + ">");
    
    // Unlike the other by-mask inputs, listVariables declares its mask without the optional flag,
    // because the function lists nothing without one.
    FIFT_LIST_VARIABLES.addField("<mask><S><D=" + Cres.get().getString("mask") + ">");
    FIFT_LIST_VARIABLES.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
    
    FOFT_LIST_VARIABLES.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FOFT_LIST_VARIABLES.addField("<contextDescription><S><F=N><D=" + Cres.get().getString("description") + ">");
    FOFT_LIST_VARIABLES.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
    FOFT_LIST_VARIABLES.addField("<variableDescription><S><F=N><D=" + Cres.get().getString("description") + ">");
    FOFT_LIST_VARIABLES.addField("<value><S><F=N><D=" + Cres.get().getString("value") + ">");
    
    FIFT_ENTITY_INFO.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_ENTITY_INFO.addField("<entity><S><D=" + Cres.get().getString("name") + ">");
    
    FIFT_SELECTION_VALUES.addField("<table><S><D=" + Cres.get().getString("expression") + ">");
    FIFT_SELECTION_VALUES.addField("<value><S><D=" + Cres.get().getString("value") + ">");
    FIFT_SELECTION_VALUES.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
    
    // The data block ID is a long and has no description, since it is only filled in
    // programmatically from an ID handed to the caller.
    FIFT_GET_DATA.addField("<id><L>");
    
    FOFT_GET_DATA.addField("<data><A><F=N><D=" + Cres.get().getString("data") + ">");
    
    // The working directory is optional; when it is omitted, the process starts in the server's
    // current directory.
    FIFT_EXECUTE.addField("<command><S><D=" + Cres.get().getString("command") + ">");
    FIFT_EXECUTE.addField("<directory><S><F=N><D=" + Lsres.get().getString("utWorkingDirectory") + ">");
    
    FOFT_EXECUTE.addField("<exitCode><I><D=" + Lsres.get().getString("utExitCode") + ">");
    FOFT_EXECUTE.addField("<output><S><F=N><D=" + Cres.get().getString("output") + "><E=" + StringFieldFormat.EDITOR_TEXT + ">");
    
    FOFT_TEXT.addField("<text><S><D=" + Cres.get().getString("output") + "><E=" + StringFieldFormat.EDITOR_TEXT + ">");
    
    FIFT_SUMMARY.addField("<seriesName><S>");
    FIFT_SUMMARY.addField("<seriesDescription><S><F=N>");
    FIFT_SUMMARY.addField("<startDate><D><F=N>");
    FIFT_SUMMARY.addField("<endDate><D><F=N>");
    FIFT_SUMMARY.addField("<masks><S>");
    FIFT_SUMMARY.addField("<entity><S>");
    FIFT_SUMMARY.addField("<entityType><I><A=" + EntitySeries.ENTITY_VARIABLE + ">");
    FIFT_SUMMARY.addField("<expression><S>");
    // Uses the same constant as callFchartData, so summary and chart inputs share the
    // dateExpression field name.
    FIFT_SUMMARY.addField("<" + FIF_DATE_EXPRESSION + "><S><F=N>");
    FIFT_SUMMARY.addField("<grouping><I>");
    FIFT_SUMMARY.addField("<aggregation><I>");
    FIFT_SUMMARY.addField("<changeType><I>");
    FIFT_SUMMARY.addField("<outOfRangeValuesHandling><I>");
    FIFT_SUMMARY.addField("<minValue><E><F=N>");
    FIFT_SUMMARY.addField("<maxValue><E><F=N>");
    FIFT_SUMMARY.addField("<timeZone><S><F=N>");
    FIFT_SUMMARY.addField("<showDetails><B><A=1>");
    FIFT_SUMMARY.addField("<showTotals><B>");
    FIFT_SUMMARY.addField("<sortPriority><I>");
    
    FIFT_STATISTICS.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_STATISTICS.addField("<channel><S><D=" + Cres.get().getString("channelName") + ">");
    FIFT_STATISTICS.addField("<" + FIF_KEY + "><S><F=N>");
    FIFT_STATISTICS.addField("<" + FIF_PERIOD + "><S><F=N>");
    FIFT_STATISTICS.addField("<" + FIF_ALL_DATA + "><B><F=N>");
    // One optional boolean flag per statistics column, with the same name as the column;
    // callFstatistics reads the flags back by these names.
    for (String column : STATISTICS_COLUMNS)
    {
      FIFT_STATISTICS.addField("<" + column + "><B><F=N>");
    }
    
    // The field order here must match the order in which entityRelatedActions appends its strings
    // to each row: mask, entity, target, action, description, icon.
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_MASK + "><S><F=N>");
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_ENTITY + "><S><F=N>");
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_TARGET + "><S><F=N>");
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_ACTION + "><S>");
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_DESCRIPTION + "><S><F=N>");
    FOFT_ENTITY_RELATED_ACTIONS.addField("<" + EntityRelatedActionDescriptor.FIELD_ICON + "><S><F=N>");
    
    // rawStatistics needs only the context, since it returns every channel at once.
    FIFT_RAW_STATISTICS.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    
    // Shared by deleteStatistics and fillStatisticsFromHistory, which both act on one named
    // channel of one context.
    FIFT_STATISTICS_CHANNEL.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_STATISTICS_CHANNEL.addField("<channel><S><D=" + Cres.get().getString("channelName") + ">");
    
    // the provider, the mask and the expressions of a topology component (WTopologyComponent), in
    // the order the graph and map renderers pass them; then what the custom provider reads besides:
    // the links are the rows of the topology expression, each its own link
    FIFT_TOPOLOGY.addField("<provider><S><D=" + Cres.get().getString("provider") + ">");
    FIFT_TOPOLOGY.addField("<mask><S><F=N><D=" + Cres.get().getString("mask") + ">");
    for (String expression : TOPOLOGY_EXPRESSIONS)
    {
      FIFT_TOPOLOGY.addField("<" + expression + "><S><F=N><D=" + Cres.get().getString("w" + Character.toUpperCase(expression.charAt(0)) + expression.substring(1)) + ">");
    }
    // These two are built through FieldFormat.create so that defaults can be set. They are not in
    // TOPOLOGY_EXPRESSIONS, so they get no localized description.
    FIFT_TOPOLOGY.addField(FieldFormat.create("<linkExpression><S><F=N>").setDefault("{}"));
    FIFT_TOPOLOGY.addField(FieldFormat.create("<linkIdExpression><S><F=N>").setDefault("{#row}"));
    FIFT_TOPOLOGY.addField("<contextMode><B><A=1>");
  }
  
  /**
   * Registers under Data.UTILITIES_CONTEXT, the name other code uses to reach these functions.
   */
  public UtilitiesContext()
  {
    super(Data.UTILITIES_CONTEXT);
  }
  
  /**
   * Observers may call the functions by default; setupMyself raises the level for the functions
   * that run commands, delete data or dump the virtual machine.
   */
  @Override
  public void setupPermissions()
  {
    setPermissions(ServerPermissionChecker.getObserverPermissions());
  }
  
  /**
   * super.setupMyself runs first so that the base setup is in place before the description, icon,
   * functions and actions are added.
   */
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("utUtilities"));
    setIconId("utilities");
    
    // A null output format marks functions whose result format is built per call: variable
    // history, action parameters, event data, summary and statistics.
    addFunction(F_VARIABLE_HISTORY, FIFT_VARIABLE_HISTORY, null, Lsres.get().getString("conVariableHistory"));
    addFunction(F_VARIABLES_BY_MASK, FIFT_VARIABLES_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utVariablesByMask"));
    addFunction(F_EVENTS_BY_MASK, FIFT_EVENTS_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utEventsByMask"));
    addFunction(F_ACTIONS_BY_MASK, FIFT_ACTIONS_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utActionsByMask"));
    addFunction(F_ENTITIES_BY_MASK, FIFT_ENTITIES_BY_MASK, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utEntitiesByMask"));
    addFunction(F_ACTION_EXECUTION_PARAMETERS, FIFT_ACTION_EXECUTION_PARAMETERS, null, Lsres.get().getString("utActionExecutionParameters"));
    addFunction(F_EVENT_FIELDS, FIFT_EVENT_FIELDS, StringFieldFormat.ADDITIONAL_REFERENCES_FORMAT, Lsres.get().getString("utEventFields"));
    addFunction(F_EVENT_DATA, FIFT_EVENT_DATA, null, Lsres.get().getString("utEventData"));
    addFunction(F_LIST_VARIABLES, FIFT_LIST_VARIABLES, FOFT_LIST_VARIABLES, Lsres.get().getString("utListVariables"));
    // variableInfo and eventInfo share one input format of a context path and an entity name, and
    // differ only in the definition format they return.
    addFunction(F_VARIABLE_INFO, FIFT_ENTITY_INFO, AbstractContext.VARIABLE_DEFINITION_FORMAT, Lsres.get().getString("utVariableInfo"));
    addFunction(F_EVENT_INFO, FIFT_ENTITY_INFO, AbstractContext.EVENT_DEFINITION_FORMAT, Lsres.get().getString("utEventInfo"));
    addFunction(F_USERS, TableFormat.EMPTY_FORMAT, DataTableBuilding.SELECTION_VALUES_FORMAT, Cres.get().getString("users"));
    addFunction(F_SELECTION_VALUES, FIFT_SELECTION_VALUES, DataTableBuilding.SELECTION_VALUES_FORMAT, Lsres.get().getString("utSelectionValues"));
    addFunction(F_GET_DATA, FIFT_GET_DATA, FOFT_GET_DATA, Cres.get().getString("data"));
    // The input and output formats come from ChartHelper, so the client chart code and
    // callFchartData agree on field names.
    addFunction(F_CHART_DATA, ChartHelper.FIFT_CHART_DATA, ChartHelper.FOFT_CHART_DATA, Lsres.get().getString("utChartData"));
    addFunction(F_SUMMARY, FIFT_SUMMARY, null, Lsres.get().getString("utSummary"));
    addFunction(F_STATISTICS, FIFT_STATISTICS, null, Cres.get().getString("statistics"));
    addFunction(F_VARIABLE_ACTIONS, TableFormat.EMPTY_FORMAT, FOFT_ENTITY_RELATED_ACTIONS, Lsres.get().getString("utVariableActions"));
    addFunction(F_EVENT_ACTIONS, TableFormat.EMPTY_FORMAT, FOFT_ENTITY_RELATED_ACTIONS, Lsres.get().getString("utEventActions"));
    addFunction(F_RAW_STATISTICS, FIFT_RAW_STATISTICS, ContextStatistics.VFT_STATISTICS_RESULT, Lsres.get().getString("conRawStatistics"));
    addFunction(F_TOPOLOGY, FIFT_TOPOLOGY, Link.FORMAT, Cres.get().getString("topology"));
    
    // Reached through the variable and event action descriptors of EntityRelatedActionsHelper.
    addHiddenAction(new ServerActionDefinition(F_VARIABLE_HISTORY, VariableChangesHistoryAction.class));
    addHiddenAction(new ServerActionDefinition(F_VARIABLE_INFO, VariableInfoAction.class));
    addHiddenAction(new ServerActionDefinition(F_EVENT_INFO, EventInfoAction.class));
    
    // addFunction returns the definition, so fd is reused to put admin permissions on each
    // function that needs more than the context's observer level.
    FunctionDefinition fd = addFunction(F_EXECUTE, FIFT_EXECUTE, FOFT_EXECUTE, Lsres.get().getString("acExecuteApp"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    
    fd = addFunction(F_DELETE_STATISTICS, FIFT_STATISTICS_CHANNEL, TableFormat.EMPTY_FORMAT, Lsres.get().getString("spcPurgeStatistics"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    
    fd = addFunction(F_FILL_STATISTICS_FROM_HISTORY, FIFT_STATISTICS_CHANNEL, TableFormat.EMPTY_FORMAT, Lsres.get().getString("spcFillStatisticsFromHistory"));
    fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
    
    // Thread and heap dumps need manager permissions, which sit between observer and admin in this
    // context's setup.
    fd = addFunction(F_GENERATE_THREAD_DUMP, TableFormat.EMPTY_FORMAT, FOFT_TEXT, Cres.get().getString("acGenerateThreadDump"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    fd = addFunction(F_GENERATE_HEAP_DUMP, TableFormat.EMPTY_FORMAT, FOFT_TEXT, Cres.get().getString("acGenerateHeapDump"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
  }
  
  /**
   * Marks the action hidden before registering it, so actionsByMask leaves it out whenever
   * excludeHidden is set, and eventsByMask-style listings never offer it.
   */
  private void addHiddenAction(ServerActionDefinition ad)
  {
    ad.setHidden(true);
    addActionDefinition(ad);
  }
  
  /**
   * Every function registered here is marked concurrent; the definition is returned so that the
   * caller can change its permissions afterwards.
   */
  private FunctionDefinition addFunction(String name, TableFormat input, TableFormat output, String description)
  {
    FunctionDefinition fd = new FunctionDefinition(name, input, output, description);
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    return fd;
  }
  
  /**
   * The stored changes of a variable, newest first unless sortAscending is set. With dataAsTable
   * each row holds the date and the whole value; otherwise each record of a value becomes a row
   * of the date and the fields of the variable.
   */
  public DataTable callFvariableHistory(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // getBoolean gives null for an omitted optional flag, hence the null checks that turn a
    // missing flag into false.
    DataRecord par = parameters.rec();
    String contextPath = par.getString("context");
    String variable = par.getString("variable");
    boolean dataAsTable = par.getBoolean("dataAsTable") != null && par.getBoolean("dataAsTable");
    boolean sortAscending = par.getBoolean("sortAscending") != null && par.getBoolean("sortAscending");
    
    // A null context means the path is unknown or not visible to the caller; both cases get the
    // same error.
    Context con = getContextManager().get(contextPath, caller);
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + contextPath);
    }
    
    VariableDefinition vd = con.getVariableDefinition(variable, caller);
    if (vd == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + variable);
    }
    
    TableFormat resultFormat;
    if (dataAsTable)
    {
      resultFormat = FOFT_VARIABLE_HISTORY_AS_TABLE;
    }
    else
    {
      // Per-call format: the change date first, then a clone of each field of the variable's
      // format. A variable field named "date" is skipped so it cannot clash with the date column.
      // For example, a variable with fields date and value yields the result fields date (the
      // change date) and value.
      resultFormat = new TableFormat();
      resultFormat.addField("<" + FIELD_DATE + "><D><D=" + Cres.get().getString("date") + ">");
      for (FieldFormat ff : vd.getFormat())
      {
        if (!resultFormat.hasField(ff.getName()))
        {
          resultFormat.addField(ff.clone());
        }
      }
    }
    
    DataTable res = new SimpleDataTable(resultFormat);
    
    Iterator<Pair<Date, DataTable>> history;
    try
    {
      // History is read under con.getPath(), the resolved context's own path, rather than the text
      // the caller passed. A DaoException is rethrown as a ContextException so that the function
      // keeps its declared exception.
      history = ServerContextUtils.getVariableHistory((ServerContextManager) getContextManager(), caller, con.getPath(), variable, par.getDate("fromDate"), par.getDate("toDate"), par.getInt("limit"), sortAscending);
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    while (history.hasNext())
    {
      Pair<Date, DataTable> item = history.next();
      
      // In table mode every change gives a row, even one with a null value; the flattening branch
      // below skips null values.
      if (dataAsTable)
      {
        res.addRecord().addDate(item.getFirst()).addDataTable(item.getSecond());
        continue;
      }
      
      if (item.getSecond() == null)
      {
        continue;
      }
      
      // Each record of a stored value becomes its own row carrying the same date; for example, a
      // value of three records at one date gives three rows with that date.
      for (DataRecord valueRec : item.getSecond())
      {
        DataRecord rec = res.addRecord();
        rec.setValue(FIELD_DATE, item.getFirst());
        for (FieldFormat ff : valueRec.getFormat())
        {
          // Only fields present in the current result format are copied, so fields that the stored
          // record holds but the definition lacks are dropped, and result fields that the record
          // lacks stay unset.
          if (resultFormat.hasField(ff.getName()) && !FIELD_DATE.equals(ff.getName()))
          {
            rec.setValue(ff.getName(), valueRec.getValue(ff.getName()));
          }
        }
      }
    }
    
    return res;
  }
  
  public DataTable callFvariablesByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The group narrows the definitions when it is given. The LinkedHashMap keeps names in
    // discovery order, and the first context that defines a name supplies its description.
    String group = parameters.rec().getString("group");
    Map<String, String> entities = new LinkedHashMap<String, String>();
    for (Context con : contextsByMask(parameters.rec().getString("mask"), caller))
    {
      List<VariableDefinition> defs = group != null ? con.getVariableDefinitions(caller, group) : con.getVariableDefinitions(caller);
      for (VariableDefinition vd : defs)
      {
        if (!entities.containsKey(vd.getName()))
        {
          entities.put(vd.getName(), vd.toString());
        }
      }
    }
    return selectionValues(entities);
  }
  
  public DataTable callFeventsByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Hidden events are left out unless includeHidden is explicitly true.
    boolean includeHidden = parameters.rec().getBoolean("includeHidden") != null && parameters.rec().getBoolean("includeHidden");
    return selectionValues(eventsByMask(parameters.rec().getString("mask"), includeHidden, caller));
  }
  
  public DataTable callFactionsByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The opposite default to events: hidden actions are listed unless excludeHidden is explicitly
    // true.
    boolean excludeHidden = parameters.rec().getBoolean("excludeHidden") != null && parameters.rec().getBoolean("excludeHidden");
    return selectionValues(actionsByMask(parameters.rec().getString("mask"), excludeHidden, caller));
  }
  
  /**
   * The entities of a type (Permission.ENTITY_VARIABLE, ENTITY_FUNCTION, ENTITY_EVENT or
   * ENTITY_ACTION) found in the contexts of the mask.
   */
  public DataTable callFentitiesByMask(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // A missing entity type returns an empty list straight away; a type outside the four cases
    // falls to the default branch and also gives an empty list.
    Integer type = parameters.rec().getInt("entityType");
    String mask = parameters.rec().getString("mask");
    
    Map<String, String> entities = new LinkedHashMap<String, String>();
    
    if (type == null)
    {
      return selectionValues(entities);
    }
    
    switch (type)
    {
      case Permission.ENTITY_VARIABLE:
        for (Context con : contextsByMask(mask, caller))
        {
          for (VariableDefinition vd : (List<VariableDefinition>) con.getVariableDefinitions(caller))
          {
            putIfAbsent(entities, vd.getName(), vd.toString());
          }
        }
        break;
      
      case Permission.ENTITY_FUNCTION:
        for (Context con : contextsByMask(mask, caller))
        {
          for (FunctionDefinition fd : (List<FunctionDefinition>) con.getFunctionDefinitions(caller))
          {
            putIfAbsent(entities, fd.getName(), fd.toString());
          }
        }
        break;
      
      case Permission.ENTITY_EVENT:
        // The map is replaced by the helper's result; events are listed without hidden ones here
        // (includeHidden false).
        entities = eventsByMask(mask, false, caller);
        break;
      
      case Permission.ENTITY_ACTION:
        // excludeHidden is false here, so, unlike events, hidden actions are included in this
        // listing.
        entities = actionsByMask(mask, false, caller);
        break;
      
      default:
        break;
    }
    
    return selectionValues(entities);
  }
  
  /**
   * The input of the action for the execution parameters editor: for an action calling a function,
   * the function's input format with default values. With keepValues the values of the current
   * parameters are carried over to the fields of the same name.
   */
  public DataTable callFactionExecutionParameters(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    String actionName = par.getString("action");
    DataTable current = par.getDataTable("parameters");
    boolean keepValues = par.getBoolean("keepValues") != null && par.getBoolean("keepValues");
    
    ActionDefinition ad = null;
    // Contexts are searched in mask order, and the first one that has the named action supplies
    // it; without an action name, ad stays null.
    if (actionName != null)
    {
      for (Context con : contextsByMask(par.getString("mask"), caller))
      {
        ad = con.getActionDefinition(actionName, caller);
        if (ad != null)
        {
          break;
        }
      }
    }
    
    TableFormat format = null;
    // Only an action calling a function yields a format: the input of that function in the
    // action's target context. Any other action, a null action, or a missing target or function
    // leaves format null.
    if (ad instanceof CallFunctionAction)
    {
      CallFunctionAction cfa = (CallFunctionAction) ad;
      Context target = cfa.getTargetContext(caller);
      FunctionDefinition fd = target != null ? target.getFunctionDefinition(cfa.getFunctionName(), caller) : null;
      format = fd != null ? fd.getInputFormat() : null;
    }
    
    if (format == null)
    {
      // Without a format, the caller's current parameters are returned unchanged when keepValues
      // is set; otherwise an empty table is returned.
      return current != null && keepValues ? current : new SimpleDataTable();
    }
    
    // The loop below carries values only into records this table already holds, so its record
    // count bounds how many rows are kept.
    DataTable res = new SimpleDataTable(format, true);
    
    if (keepValues && current != null && current.getRecordCount() > 0)
    {
      // Records are paired by index up to the shorter table; for example, three current rows
      // against one result row carry over only the first.
      for (int i = 0; i < res.getRecordCount() && i < current.getRecordCount(); i++)
      {
        DataRecord target = res.getRecord(i);
        DataRecord source = current.getRecord(i);
        for (FieldFormat ff : format)
        {
          if (source.getFormat().hasField(ff.getName()))
          {
            // A value the target field rejects is logged at debug level and the default is kept,
            // so one unfit field does not fail the whole call.
            try
            {
              target.setValue(ff.getName(), source.getValue(ff.getName()));
            }
            catch (Exception ex)
            {
              Log.CONTEXT.debug("Parameter '" + ff.getName() + "' of action '" + actionName + "' not carried over: " + ex.getMessage());
            }
          }
        }
      }
    }
    
    return res;
  }
  
  /**
   * The fields of an event found in the contexts of the mask, as references for expressions.
   */
  public DataTable callFeventFields(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Without an event name the empty references table is returned.
    String event = parameters.rec().getString("event");
    
    DataTable res = new SimpleDataTable(StringFieldFormat.ADDITIONAL_REFERENCES_FORMAT);
    
    if (event == null)
    {
      return res;
    }
    
    Map<String, String> fields = new LinkedHashMap<String, String>();
    // Fields are merged across every context of the mask that has the event with a format; the
    // first definition of each field name wins.
    for (Context con : contextsByMask(parameters.rec().getString("mask"), caller))
    {
      EventDefinition ed = con.getEventDefinition(event, caller);
      if (ed == null || ed.getFormat() == null)
      {
        continue;
      }
      for (FieldFormat ff : ed.getFormat())
      {
        putIfAbsent(fields, ff.getName(), ff.toString());
      }
    }
    
    for (Map.Entry<String, String> field : fields.entrySet())
    {
      // Each row holds the field name and the field format's text, in the order of
      // ADDITIONAL_REFERENCES_FORMAT.
      res.addRecord().addString(field.getKey()).addString(field.getValue());
    }
    
    return res;
  }
  
  /**
   * The data of an event in its own format, keeping the values of the given data.
   */
  public DataTable callFeventData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    String contextPath = par.getString("context");
    String event = par.getString("event");
    DataTable data = par.getDataTable("data");
    
    // A missing context path, an unknown context or a missing event name leaves ed null, and the
    // given data comes back unchanged.
    Context con = contextPath != null ? getContextManager().get(contextPath, caller) : null;
    EventDefinition ed = con != null && event != null ? con.getEventDefinition(event, caller) : null;
    
    if (ed == null || ed.getFormat() == null)
    {
      return data != null ? data : new SimpleDataTable();
    }
    
    // Data already in the event's format is returned as is, without a copy.
    if (data != null && data.getFormat().equals(ed.getFormat()))
    {
      return data;
    }
    
    DataTable res = new SimpleDataTable(ed.getFormat(), true);
    
    // Only the first record of the given data is carried over, field by field by name; a field
    // that cannot be set keeps the event format's default.
    if (data != null && data.getRecordCount() > 0 && res.getRecordCount() > 0)
    {
      for (FieldFormat ff : ed.getFormat())
      {
        if (data.getFormat().hasField(ff.getName()))
        {
          try
          {
            res.rec().setValue(ff.getName(), data.rec().getValue(ff.getName()));
          }
          catch (Exception ex)
          {
            Log.CONTEXT.debug("Field '" + ff.getName() + "' of event '" + event + "' not carried over: " + ex.getMessage());
          }
        }
      }
    }
    
    return res;
  }
  
  /**
   * The variables of the contexts of the mask with their values as text.
   */
  public DataTable callFlistVariables(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The result uses the registered output format, so the five strings added per row must follow
    // its field order: context, context description, variable, variable description, value.
    String group = parameters.rec().getString("group");
    
    DataTable res = new SimpleDataTable(def.getOutputFormat());
    
    for (Context con : contextsByMask(parameters.rec().getString("mask"), caller))
    {
      List<VariableDefinition> defs = group != null ? con.getVariableDefinitions(caller, group) : con.getVariableDefinitions(caller);
      for (VariableDefinition vd : defs)
      {
        // Unreadable variables are skipped rather than listed without a value.
        if (!vd.isReadable())
        {
          continue;
        }
        
        String value;
        try
        {
          DataTable data = con.getVariable(vd.getName(), caller);
          value = data != null ? data.dataAsString(true, false) : null;
        }
        catch (ContextException ex)
        {
          // A variable that fails to read shows the error message as its value, so one failing
          // variable does not abort the list.
          value = ex.getMessage();
        }
        
        res.addRecord().addString(con.getPath()).addString(con.getDescription()).addString(vd.getName()).addString(vd.getDescription()).addString(value);
      }
    }
    
    return res;
  }
  
  public DataTable callFvariableInfo(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // context() throws unless the path resolves to an AbstractContext, which is needed for
    // varDefToDataRecord below.
    AbstractContext con = context(parameters.rec().getString("context"), AbstractContext.class, caller);
    String name = parameters.rec().getString("entity");
    VariableDefinition vd = con.getVariableDefinition(name, caller);
    if (vd == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    return new SimpleDataTable(con.varDefToDataRecord(vd, caller));
  }
  
  public DataTable callFeventInfo(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Same as callFvariableInfo, but for event definitions and evtDefToDataRecord.
    AbstractContext con = context(parameters.rec().getString("context"), AbstractContext.class, caller);
    String name = parameters.rec().getString("entity");
    EventDefinition ed = con.getEventDefinition(name, caller);
    if (ed == null)
    {
      throw new ContextException(Cres.get().getString("conEvtNotAvail") + name);
    }
    return new SimpleDataTable(con.evtDefToDataRecord(ed, caller));
  }
  
  /**
   * The names of the user accounts the caller may see.
   */
  public DataTable callFusers(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    Map<String, String> users = new LinkedHashMap<String, String>();
    // If the users context is not visible to the caller, the result is an empty list rather than
    // an error.
    Context usersContext = getContextManager().get(ContextUtils.usersContextPath(), caller);
    if (usersContext != null)
    {
      for (Object child : usersContext.getChildren(caller))
      {
        Context user = (Context) child;
        // The account name serves as both the value and the description of each selection.
        users.put(user.getName(), user.getName());
      }
    }
    return selectionValues(users);
  }
  
  /**
   * Selection values made of the rows of a table: the table expression gives the table, and the
   * value and description expressions are evaluated on each of its rows.
   */
  public DataTable callFselectionValues(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    
    try
    {
      // The table expression is evaluated with this context as default and no default table.
      Evaluator evaluator = new Evaluator(getContextManager(), this, null, caller);
      Object source = evaluator.evaluate(new Expression(par.getString("table")));
      
      DataTable res = new SimpleDataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
      
      // A result that is not a table gives an empty list rather than an error.
      if (!(source instanceof DataTable))
      {
        return res;
      }
      
      DataTable table = (DataTable) source;
      Expression valueExpression = new Expression(par.getString("value"));
      Expression descriptionExpression = par.getString("description") != null ? new Expression(par.getString("description")) : null;
      
      // A second evaluator takes the table as its default, and setDefaultRow points row references
      // at row i. Without a description expression, the value also serves as the description.
      Evaluator rowEvaluator = new Evaluator(getContextManager(), this, table, caller);
      for (int i = 0; i < table.getRecordCount(); i++)
      {
        rowEvaluator.getDefaultResolver().setDefaultRow(i);
        Object value = rowEvaluator.evaluate(valueExpression);
        Object description = descriptionExpression != null ? rowEvaluator.evaluate(descriptionExpression) : value;
        res.addRecord().addString(value != null ? value.toString() : null).addString(description != null ? description.toString() : null);
      }
      
      return res;
    }
    catch (Exception ex)
    {
      // Every failure, including expression errors, surfaces as a ContextException carrying the
      // cause's message.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * A stored data block, to a caller that was given its ID.
   */
  public DataTable callFgetData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    Long id = parameters.rec().getLong("id");
    
    // A call without an ID is rejected with the same not-available message as an unknown ID.
    if (id == null)
    {
      throw new ContextException(Lsres.get().getString("utDataNotAvailable") + id);
    }
    
    // The check is skipped for a null caller, for the server's own caller and for callers whose
    // data is not ServerCallerData; any other caller may read only IDs its ServerCallerData marks
    // as available.
    if (caller != null && caller != Server.getCallerController() && caller.getCallerData() instanceof ServerCallerData && !((ServerCallerData) caller.getCallerData()).isDataIdAvailable(id))
    {
      throw new ContextException(Lsres.get().getString("utDataNotAvailable") + id);
    }
    
    try
    {
      // A block missing from the data store is reported as not available, like a forbidden one.
      Data data = ((ServerContextManager) getContextManager()).getDaoFactory().getDataDao().getData(id);
      if (data == null)
      {
        throw new ContextException(Lsres.get().getString("utDataNotAvailable") + id);
      }
      // The result is a single row whose data field holds the block.
      return new SimpleDataTable(def.getOutputFormat(), data);
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Runs a command of the server's operating system and gives its exit code and output.
   */
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    String command = parameters.rec().getString("command");
    String directory = parameters.rec().getString("directory");
    
    // A null or blank command is refused before any process starts.
    if (command == null || command.trim().length() == 0)
    {
      throw new ContextException(Lsres.get().getString("utNoCommand"));
    }
    
    List<String> commandLine = new ArrayList<String>();
    // The command goes through a shell, cmd /c on Windows and /bin/sh -c elsewhere, so it can use
    // that shell's syntax. A missing os.name property reads as "" and takes the /bin/sh branch.
    if (System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
    {
      commandLine.add("cmd");
      commandLine.add("/c");
    }
    else
    {
      commandLine.add("/bin/sh");
      commandLine.add("-c");
    }
    commandLine.add(command);
    
    // The command and caller are logged before the process runs, so a failed start is still
    // recorded.
    Log.CORE.info("Executing command '" + command + "' for " + (caller != null ? caller.getUsername() : null));
    
    try
    {
      ProcessBuilder pb = new ProcessBuilder(commandLine);
      // Standard error is merged into standard output, so one reader drains both and the output
      // keeps their interleaving; leaving one stream unread can block a process that fills its
      // pipe.
      pb.redirectErrorStream(true);
      if (directory != null && directory.length() > 0)
      {
        pb.directory(new File(directory));
      }
      
      Process process = pb.start();
      // Closing the process's input right away makes a command that reads input see end of stream
      // instead of waiting.
      process.getOutputStream().close();
      
      StringBuilder output = new StringBuilder();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Output is read to the end before waitFor, so the process cannot stall on a full output
      // pipe while this thread waits for it to exit.
      try
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          StringUtils.appendLine(output, line);
        }
      }
      finally
      {
        reader.close();
      }
      
      int exitCode = process.waitFor();
      
      // The result is a single row of the exit code and the collected output.
      return new SimpleDataTable(def.getOutputFormat(), exitCode, output.toString());
    }
    catch (IOException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is restored before the failure is reported, so code further up the
      // thread can still see it.
      Thread.currentThread().interrupt();
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public DataTable callFgenerateThreadDump(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    StringBuilder sb = new StringBuilder();
    // The header names the runtime (RuntimeMXBean.getName) and the time of the dump.
    StringUtils.appendLine(sb, "Thread dump of " + ManagementFactory.getRuntimeMXBean().getName() + " at " + new Date());
    
    // Both flags ask the thread bean for locked monitors and synchronizers; only name, id, state,
    // waited lock, lock owner and stack are written out.
    for (ThreadInfo ti : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true))
    {
      // Each thread starts with a line such as: "worker" id=12 BLOCKED on <lock> owned by "main",
      // followed by one tab-indented "at" line per stack frame and a blank line.
      sb.append('"').append(ti.getThreadName()).append("\" id=").append(ti.getThreadId()).append(' ').append(ti.getThreadState());
      if (ti.getLockName() != null)
      {
        sb.append(" on ").append(ti.getLockName());
      }
      if (ti.getLockOwnerName() != null)
      {
        sb.append(" owned by \"").append(ti.getLockOwnerName()).append('"');
      }
      sb.append('\n');
      for (StackTraceElement ste : ti.getStackTrace())
      {
        StringUtils.appendLine(sb, "\tat " + ste);
      }
      sb.append('\n');
    }
    
    String dump = sb.toString();
    // The full dump is written to the core log as well as returned.
    Log.CORE.info(dump);
    
    return new SimpleDataTable(def.getOutputFormat(), dump);
  }
  
  /**
   * Writes the heap of the server's virtual machine to a file in the home directory and gives the
   * file's name.
   */
  public DataTable callFgenerateHeapDump(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The file name carries the time to the second, so two dumps within the same second get the
    // same name.
    File file = new File(Server.getRuntimeConfig().getHomeDirectory(), "heapdump_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".hprof");
    
    try
    {
      // Uses the HotSpot diagnostic bean of the running JDK; the true flag dumps only live
      // (reachable) objects.
      com.sun.management.HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
      bean.dumpHeap(file.getAbsolutePath(), true);
    }
    catch (IOException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    Log.CORE.info("Heap dump written to " + file.getAbsolutePath());
    
    return new SimpleDataTable(def.getOutputFormat(), file.getAbsolutePath());
  }
  
  /**
   * A null or empty mask gives an empty list without touching the context manager, so every
   * by-mask function returns nothing for it.
   */
  private List<Context> contextsByMask(String mask, CallerController caller)
  {
    if (mask == null || mask.length() == 0)
    {
      return new ArrayList<Context>();
    }
    return ContextUtils.expandMaskToContexts(mask, getContextManager(), caller);
  }
  
  /**
   * Hidden events are kept only with includeHidden, and the first event of each name found, in
   * mask order, supplies its description.
   */
  private Map<String, String> eventsByMask(String mask, boolean includeHidden, CallerController caller)
  {
    Map<String, String> entities = new LinkedHashMap<String, String>();
    for (Context con : contextsByMask(mask, caller))
    {
      for (EventDefinition ed : (List<EventDefinition>) con.getEventDefinitions(caller))
      {
        if (includeHidden || !ed.isHidden())
        {
          putIfAbsent(entities, ed.getName(), ed.toString());
        }
      }
    }
    return entities;
  }
  
  /**
   * With excludeHidden unset every action is kept; with it set, actions marked hidden, such as
   * those from addHiddenAction, are dropped.
   */
  private Map<String, String> actionsByMask(String mask, boolean excludeHidden, CallerController caller)
  {
    Map<String, String> entities = new LinkedHashMap<String, String>();
    for (Context con : contextsByMask(mask, caller))
    {
      for (ActionDefinition ad : (List<ActionDefinition>) con.getActionDefinitions(caller))
      {
        if (!excludeHidden || !ad.isHidden())
        {
          putIfAbsent(entities, ad.getName(), ad.toString());
        }
      }
    }
    return entities;
  }
  
  /**
   * A null path, an unknown or invisible context, and a context of another type all give the same
   * not-available error, since isInstance is false for null.
   */
  private <T extends Context> T context(String path, Class<T> type, CallerController caller) throws ContextException
  {
    Context con = path != null ? getContextManager().get(path, caller) : null;
    if (!type.isInstance(con))
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + path);
    }
    return type.cast(con);
  }
  
  /**
   * Keeps the first value stored for a key, which is how every by-mask listing gives the first
   * context precedence.
   */
  private static void putIfAbsent(Map<String, String> map, String key, String value)
  {
    if (!map.containsKey(key))
    {
      map.put(key, value);
    }
  }
  
  /**
   * One input row per series (variable, type 1, or event, type 4). Each series, and each series it
   * propagates to, gives one output row with its grouped and aggregated points in "data". Rows
   * without the optional dateExpression, toDate and includeHistory fields read the whole history.
   */
  public DataTable callFchartData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new SimpleDataTable(ChartHelper.FOFT_CHART_DATA);
    
    // One aggregator serves every series row of this call.
    Aggregator aggregator = new Aggregator();
    
    for (DataRecord par : parameters)
    {
      Integer entityType = par.getInt(ChartHelper.FIF_CHART_DATA_TYPE);
      // Any type other than ENTITY_EVENT, including a missing one, gives a variable series.
      EntitySeries es = entityType != null && entityType == EntitySeries.ENTITY_EVENT ? new EventSeries() : new VariableSeries();
      es.setName(par.getString(ChartHelper.FIF_CHART_DATA_SERIES));
      es.setContext(par.getString(ChartHelper.FIF_CHART_DATA_CONTEXT));
      es.setEntity(par.getString(ChartHelper.FIF_CHART_DATA_ENTITY));
      es.setExpression(par.getString(ChartHelper.FIF_CHART_DATA_EXPRESSION));
      // hasField guards the optional fields, because getString on a field outside the record's
      // format is not relied on here.
      es.setDateExpression(par.hasField(FIF_DATE_EXPRESSION) ? par.getString(FIF_DATE_EXPRESSION) : null);
      es.setPropagate(Boolean.TRUE.equals(par.getBoolean(ChartHelper.FIF_CHART_DATA_PROPAGATE)));
      es.setAggregation(intValue(par.getInt(ChartHelper.FIF_CHART_DATA_AGGREGATION)));
      es.setType(intValue(par.getInt(ChartHelper.FIF_CHART_DATA_CHANGE_TYPE)));
      
      Date toDate = par.hasField(FIF_TO_DATE) ? par.getDate(FIF_TO_DATE) : null;
      // History is included unless the field exists and is explicitly false; for example, a
      // present field holding null still includes history.
      boolean includeHistory = !par.hasField(FIF_INCLUDE_HISTORY) || !Boolean.FALSE.equals(par.getBoolean(FIF_INCLUDE_HISTORY));
      
      List<SeriesAggregationOutcome> outcomes;
      try
      {
        // A missing grouping reaches the aggregator as 0 through intValue, as do missing
        // aggregation and change type above.
        outcomes = aggregator.processSeries(es, intValue(par.getInt(ChartHelper.FIF_CHART_DATA_GROUPING)), par.getDate(ChartHelper.FIF_CHART_DATA_FROM_DATE), toDate, includeHistory, (ServerContextManager) getContextManager(), caller);
      }
      catch (ContextException ex)
      {
        // A ContextException passes through unchanged; any other failure is wrapped so that the
        // function keeps its declared exception.
        throw ex;
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
      
      for (SeriesAggregationOutcome outcome : outcomes)
      {
        DataRecord rec = res.addRecord();
        rec.setValue(ChartHelper.FOF_CHART_DATA_SERIES, outcome.getOriginalSeriesName());
        // Set for each series the aggregator produced, so a propagating series yields one row per
        // propagated series under the same original name.
        rec.setValue(ChartHelper.FOF_CHART_DATA_SUBSERIES, outcome.getProparagedSeriesName());
        rec.setValue(ChartHelper.FOF_CHART_DATA_EXPRESSION, outcome.getUpdatesExpression());
        rec.setValue(ChartHelper.FOF_CHART_DATA_USE_KEY, outcome.isUpdatesUseKey());
        rec.setValue(ChartHelper.FOF_CHART_DATA_KEY, outcome.getUpdatesKey());
        rec.setValue(ChartHelper.FOF_CHART_DATA_KEY_FIELD, outcome.getUpdatesKeyField());
        rec.setValue(ChartHelper.FOF_CHART_DATA_VALUE_EXPRESSION, outcome.getValueExpression());
        // An outcome without data still gets an empty table in the element format, so every row
        // has a data table to read.
        rec.setValue(ChartHelper.FOF_CHART_DATA_DATA, outcome.getData() != null ? ServerAggregationHelper.buildSeriesData(outcome.getData()) : new SimpleDataTable(ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT));
      }
    }
    
    return res;
  }
  
  /**
   * One input row per series, over the contexts of its masks (separated by spaces). The output has
   * a field per series, named after it, holding its aggregation: with showDetails a row for each
   * period and context, with showTotals one more for each context over the whole range.
   */
  public DataTable callFsummary(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The format is built per call: context and period, then one field per series, named after the
    // series and typed by ServerAggregationHelper.
    TableFormat format = new TableFormat();
    format.addField("<" + FOF_SUMMARY_CONTEXT + "><S><D=" + Cres.get().getString("context") + ">");
    format.addField("<" + FOF_SUMMARY_PERIOD + "><D><F=N><D=" + Cres.get().getString("period") + ">");
    
    // The TreeMap orders periods by RegularTimePeriod's natural order, so detail rows come out in
    // time order.
    Map<RegularTimePeriod, PeriodData> details = new TreeMap<RegularTimePeriod, PeriodData>();
    // Totals collect under Eternity, one period spanning every date.
    PeriodData totals = new PeriodData(Eternity.INSTANCE);
    boolean showDetails = false;
    boolean showTotals = false;
    
    Aggregator aggregator = new Aggregator();
    
    for (DataRecord par : parameters)
    {
      EntitySeries series = intValue(par.getInt("entityType")) == EntitySeries.ENTITY_EVENT ? new EventSeries() : new VariableSeries();
      series.setName(par.getString("seriesName"));
      series.setEntity(par.getString("entity"));
      series.setExpression(par.getString("expression"));
      series.setDateExpression(par.getString(FIF_DATE_EXPRESSION));
      series.setAggregation(intValue(par.getInt("aggregation")));
      series.setType(intValue(par.getInt("changeType")));
      series.setOutOfRangeValuesHandling(intValue(par.getInt("outOfRangeValuesHandling")));
      series.setMinValue(par.getDouble("minValue"));
      series.setMaxValue(par.getDouble("maxValue"));
      series.setTimeZone(par.getString("timeZone") != null ? TimeZone.getTimeZone(par.getString("timeZone")) : null);
      
      // The flags are OR-ed over all rows, so one row asking for details or totals turns them on
      // for the whole result.
      showDetails |= Boolean.TRUE.equals(par.getBoolean("showDetails"));
      showTotals |= Boolean.TRUE.equals(par.getBoolean("showTotals"));
      
      format.addField(FieldFormat.create(series.getName(), ServerAggregationHelper.getFieldTypeForSeries(series), par.getString("seriesDescription"), null, true));
      
      // Masks are separated by spaces and each is trimmed. Each matching context gets a clone of
      // the series set to its path, so the template series is never bound to one context.
      for (String mask : StringUtils.split(par.getString("masks"), ' '))
      {
        for (Context con : contextsByMask(mask.trim(), caller))
        {
          EntitySeries es = series.clone();
          es.setContext(con.getPath());
          
          try
          {
            // History is always included here, unlike chart data, where the caller may turn it
            // off.
            for (SeriesAggregationOutcome outcome : aggregator.processSeries(es, intValue(par.getInt("grouping")), par.getDate("startDate"), par.getDate("endDate"), true, (ServerContextManager) getContextManager(), caller))
            {
              // Points from every series and context that fall in the same period share one
              // PeriodData; for example, two series with a point in the same hour fill one detail
              // row per context for that hour.
              for (int i = 0; i < outcome.getData().getItemCount(); i++)
              {
                AggregatedDataItem item = (AggregatedDataItem) outcome.getData().getDataItem(i);
                PeriodData periodData = details.get(item.getPeriod());
                if (periodData == null)
                {
                  periodData = new PeriodData(item.getPeriod());
                  details.put(item.getPeriod(), periodData);
                }
                periodData.update(con, series, ServerAggregationHelper.getSummaryForItem(series, item));
              }
              // Each outcome's overall total goes into the Eternity totals under its context and
              // series.
              totals.update(con, series, outcome.getTotal());
            }
          }
          catch (ContextException ex)
          {
            throw ex;
          }
          catch (Exception ex)
          {
            throw new ContextException(ex.getMessage(), ex);
          }
        }
      }
    }
    
    DataTable res = new SimpleDataTable(format);
    
    if (showDetails)
    {
      for (PeriodData periodData : details.values())
      {
        // Detail rows carry the first millisecond of their period as the date; totals rows below
        // carry a null period.
        addSummaryRows(res, periodData, new Date(periodData.getPeriod().getFirstMillisecond()));
      }
    }
    
    if (showTotals)
    {
      addSummaryRows(res, totals, null);
    }
    
    return res;
  }
  
  /**
   * Adds one row per context held by the period data, and sets one field per series that context
   * has; a series with no value for that context leaves its field unset.
   */
  private static void addSummaryRows(DataTable res, PeriodData periodData, Date period)
  {
    for (Map.Entry<Context, Map<String, PeriodData.SeriesData>> entry : periodData.getData().entrySet())
    {
      DataRecord rec = res.addRecord();
      rec.setValue(FOF_SUMMARY_CONTEXT, entry.getKey().getPath());
      rec.setValue(FOF_SUMMARY_PERIOD, period);
      for (Map.Entry<String, PeriodData.SeriesData> seriesEntry : entry.getValue().entrySet())
      {
        rec.setValue(seriesEntry.getKey(), ServerAggregationHelper.getFieldValueForSeries(seriesEntry.getValue()));
      }
    }
  }
  
  /**
   * The statistics of a channel of a context (a row per key and period, see
   * Statistics.getAggregatedStats), as the context's own statistics results show them. A key and a
   * period narrow the rows to them; with all data there is a row per stored interval of the period
   * (see Statistics.getRawStats), from its start to its end. The flags chosen keep their columns
   * (the total as sum), all of them when none is.
   */
  public DataTable callFstatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    String path = par.getString("context");
    String channel = par.getString("channel");
    
    BaseServerContext con = context(path, BaseServerContext.class, caller);
    ContextStatistics statistics = con.getContextStatistics();
    // Looks up the channel's row among the context's statistics results by name; a context without
    // statistics, or a channel with no row, gives the error below.
    DataRecord rec = statistics != null ? statistics.results(con).select(ContextStatistics.F_NAME, channel) : null;
    if (rec == null)
    {
      throw new ContextException("No statistics channel '" + channel + "' in " + path);
    }
    
    String key = par.getString(FIF_KEY);
    // The period name is turned into its index in PERIODS, for example "hour" to 3; an unknown
    // name gives -1, and an omitted one gives null.
    Integer period = par.getString(FIF_PERIOD) != null ? PERIODS.indexOf(par.getString(FIF_PERIOD)) : null;
    boolean allData = Boolean.TRUE.equals(par.getBoolean(FIF_ALL_DATA));
    
    // True when any of the column flags is explicitly set.
    boolean chosen = false;
    for (String column : STATISTICS_COLUMNS)
    {
      chosen |= Boolean.TRUE.equals(par.getBoolean(column));
    }
    
    // With nothing to narrow or choose, the channel's own statistics table from its results row is
    // returned unchanged.
    if (key == null && period == null && !allData && !chosen)
    {
      return rec.getDataTable(ContextStatistics.F_STATISTICS);
    }
    
    Statistics stats = statistics.getStatisticsChannel(channel);
    // allData reads raw rows for the key and period, where a null period reaches getRawStats as 0
    // through intValue. Otherwise a key reads aggregated rows for that key alone, and without a
    // key the results table is used.
    DataTable data = allData ? stats.getRawStats(key, intValue(period)) : key != null ? stats.getAggregatedStats(Collections.singletonList(key)) : rec.getDataTable(ContextStatistics.F_STATISTICS);
    
    Map<String, String> names = new LinkedHashMap<String, String>();
    TableFormat format = new TableFormat();
    for (FieldFormat ff : data.getFormat())
    {
      int column = STATISTICS_COLUMNS.indexOf(ff.getName());
      // Columns that are not statistics are always kept; a statistics column is kept when no flag
      // is chosen or its own flag is set. For example, flags average and total keep the other
      // columns plus average and sum.
      if (column == -1 || !chosen || Boolean.TRUE.equals(par.getBoolean(ff.getName())))
      {
        // Statistics columns take their result names, the start and end date fields become "start"
        // and "end", and every other column keeps its name; names maps each source column to its
        // result name.
        String name = column != -1 ? STATISTICS_COLUMN_NAMES[column] : ff.getName().equals(StatisticsHelper.F_START_DATE) ? "start" : ff.getName().equals(StatisticsHelper.F_END_DATE) ? "end" : ff.getName();
        names.put(ff.getName(), name);
        format.addField(ff.clone().setName(name));
      }
    }
    
    DataTable res = new SimpleDataTable(format);
    for (DataRecord row : data)
    {
      // The period filter applies only to non-raw rows; with allData, the rows were already read
      // for the period.
      if (allData || period == null || period.equals(row.getInt(StatisticsHelper.F_PERIOD)))
      {
        DataRecord resRow = res.addRecord();
        for (Map.Entry<String, String> name : names.entrySet())
        {
          // Values are copied from each source column to its renamed result field.
          resRow.setValue(name.getValue(), row.getValue(name.getKey()));
        }
      }
    }
    return res;
  }
  
  /**
   * The raw statistics of each channel of a context (see ContextStatistics.rawResults).
   */
  public DataTable callFrawStatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    BaseServerContext con = context(parameters.rec().getString("context"), BaseServerContext.class, caller);
    // A context without statistics gives an empty table in the registered output format rather
    // than an error.
    return con.getContextStatistics() != null ? con.getContextStatistics().rawResults(con) : new SimpleDataTable(def.getOutputFormat());
  }
  
  /**
   * Deletes the data of a statistics channel, as ContextStatistics.fillStatisticsFromHistory does
   * before it replays the history.
   */
  public DataTable callFdeleteStatistics(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // context() rejects a path that is not a BaseServerContext; a context without statistics, or
    // without the channel, gives the channel-not-found error.
    ContextStatistics statistics = context(parameters.rec().getString("context"), BaseServerContext.class, caller).getContextStatistics();
    Statistics channel = statistics != null ? statistics.getStatisticsChannel(parameters.rec().getString("channel")) : null;
    if (channel == null)
    {
      throw new ContextException(Lsres.get().getString("spcChannelNotFound"));
    }
    channel.destroy();
    // Returns null; the function's output format is the empty format.
    return null;
  }
  
  public DataTable callFfillStatisticsFromHistory(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    BaseServerContext con = context(parameters.rec().getString("context"), BaseServerContext.class, caller);
    // A context without statistics gives the same channel-not-found error as deleteStatistics,
    // before any history is read.
    if (con.getContextStatistics() == null)
    {
      throw new ContextException(Lsres.get().getString("spcChannelNotFound"));
    }
    con.getContextStatistics().fillStatisticsFromHistory(con, parameters.rec().getString("channel"));
    return null;
  }
  
  /**
   * The links, in Link.FORMAT, that the provider named (see TopologyProviderManager) finds among the
   * contexts of the mask; for custom, the rows of the topology expression, their ends given by the
   * source and target expressions. The other expressions, where given, are evaluated on the row of
   * each link: the directed flag, width, description and color of the link, and, with each end as
   * the default context, the description, color, type and interface of that end.
   */
  public DataTable callFtopology(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord par = parameters.rec();
    // The provider is looked up by name; an unknown name fails with the name appended to the
    // message.
    TopologyProvider provider = TopologyProviderManager.getProvider(par.getString("provider"));
    if (provider == null)
    {
      throw new ContextException(Lsres.get().getString("topoUnknownProvider") + par.getString("provider"));
    }
    // The provider gets the whole parameters table as well as the mask, so it can read fields
    // beyond the mask, such as the topology expression.
    provider.init(par.getString("mask"), parameters, getContextManager(), caller);
    
    DataTable res = new SimpleDataTable(def.getOutputFormat());
    // A single evaluator serves every link; its default table and context are reset for each link
    // below.
    Evaluator evaluator = new Evaluator(getContextManager(), null, null, caller);
    try
    {
      for (Map.Entry<NetworkLinkData, DataTable> link : provider.getLinks().entrySet())
      {
        DataRecord rec = res.addRecord();
        // The link's own row is copied first, so type, source and target from the link key then
        // override any same-named fields that the row held.
        DataTableReplication.copyRecord(link.getValue().rec(), rec);
        rec.setValue("type", link.getKey().getType());
        rec.setValue("source", link.getKey().getSource());
        rec.setValue("target", link.getKey().getTarget());
        
        evaluator.setDefaultTable(link.getValue());
        // The default context is cleared before the link expressions, so they never see the
        // previous link's target as their context.
        evaluator.setDefaultContext(null);
        evaluateLinkFields(evaluator, par, rec, LINK_EXPRESSIONS, "");
        // Each end resolves its path to a context as the caller sees it; an end that does not
        // resolve gets no end fields, but the link itself stays in the result.
        for (String end : new String[] { "source", "target" })
        {
          Context node = getContextManager().get(rec.getString(end), caller);
          if (node != null)
          {
            evaluator.setDefaultContext(node);
            evaluateLinkFields(evaluator, par, rec, END_EXPRESSIONS, end);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any evaluation or provider failure aborts the whole call as a ContextException, and no
      // partial list is returned.
      throw new ContextException(ex.getMessage(), ex);
    }
    return res;
  }
  
  /**
   * Evaluates each given expression and writes its result to the paired field, prefixed by the
   * end's name when a prefix is given. A missing or empty expression leaves the field as the
   * copied row had it. For example, "sourceExpression" is not here, but "colorExpression" with
   * prefix "source" writes "sourceColor".
   */
  private static void evaluateLinkFields(Evaluator evaluator, DataRecord par, DataRecord rec, String[][] expressions, String prefix) throws Exception
  {
    for (String[] expression : expressions)
    {
      String text = par.getString(expression[0]);
      if (text != null && text.length() > 0)
      {
        rec.setValue(prefix.length() > 0 ? prefix + expression[1] : expression[1], evaluator.evaluate(new Expression(text)));
      }
    }
  }
  
  /**
   * The actions the server offers for every variable (see ServerContextManager.addVariableAction),
   * a row each.
   */
  public DataTable callFvariableActions(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Reads the variable actions registered on the server's context manager, taken from Server
    // rather than from this context's own manager.
    return entityRelatedActions(Server.getContextManager().getVariableActions());
  }
  
  public DataTable callFeventActions(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    return entityRelatedActions(Server.getContextManager().getEventActions());
  }
  
  /**
   * One row per descriptor, in list order, with its strings appended in the field order of
   * FOFT_ENTITY_RELATED_ACTIONS.
   */
  private static DataTable entityRelatedActions(List<EntityRelatedActionDescriptor> actions)
  {
    DataTable res = new SimpleDataTable(FOFT_ENTITY_RELATED_ACTIONS);
    for (EntityRelatedActionDescriptor ad : actions)
    {
      res.addRecord().addString(ad.getMask()).addString(ad.getEntity()).addString(ad.getTarget()).addString(ad.getAction()).addString(ad.getDescription()).addString(ad.getIcon());
    }
    return res;
  }
  
  /**
   * A missing integer parameter reads as 0.
   */
  private static int intValue(Integer value)
  {
    return value != null ? value : 0;
  }
  
  /**
   * Each map key becomes the selection value and its map value the description, in the map's
   * iteration order, which is insertion order for the LinkedHashMaps used here.
   */
  private static DataTable selectionValues(Map<String, String> values)
  {
    DataTable res = new SimpleDataTable(DataTableBuilding.SELECTION_VALUES_FORMAT);
    for (Map.Entry<String, String> entry : values.entrySet())
    {
      res.addRecord().addString(entry.getKey()).addString(entry.getValue());
    }
    return res;
  }
}
