/*
 * Static helpers shared by event log views, all working through an AbstractEventLogModel.
 * activateFilter reads a filter context's variables and functions into the model.
 * reinitializeHistory and callSort call functions on the events context for a listener code.
 * createEventInfo, setHighlightingInfo and updateEventDescriptions build and decorate rows, and
 * the string and export helpers render them as text. No state is kept here: the model carries it
 * between calls, so highlighting applies only after activateFilter has stored a highlighting
 * table.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.Util;

import java.awt.Color;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What event logs share: activating an event filter into a model, loading and sorting the history
 * kept for a listener by the "events" context, and turning events into text.
 */
public class EventLogHelper
{
  /**
   * Names of the variables a filter context may define; every one except rules is optional and is
   * read only when its definition exists.
   */
  private static final String V_RULES = "rules";
  private static final String V_SHOWN_FIELDS = "shownFields";
  private static final String V_ADDITIONAL_FIELDS = "additionalFields";
  private static final String V_CUSTOM_HIGHLIGHTING = "customHighlighting";
  private static final String V_HISTORY_SETTINGS = "historySettings";
  
  /**
   * Names of the functions called on the filter and events contexts; getParameters and activate
   * are optional on the filter.
   */
  private static final String F_GET_PARAMETERS = "getParameters";
  private static final String F_ACTIVATE = "activate";
  private static final String F_INIT_HISTORY = "initHistory";
  private static final String F_SORT = "sort";
  
  /**
   * Loads the filter into the model: its rules (with parameters applied), columns, highlighting
   * and history settings. Parameters are asked for when the rules need them and askForParams is
   * set. False when the user cancelled.
   */
  public static boolean activateFilter(AbstractEventLogModel model, Context filterContext, boolean realtime, int listenerCode, boolean askForParams, boolean displayable,
      UserSettings settings, ContextManager contextManager, CallerController caller) throws ContextException
  {
    try
    {
      // The rules are read from the rules variable first; they remain the final list only when the
      // filter has no activate function.
      List<EventFilterRule> rules = DataTableConversion.beansFromTable(filterContext.getVariable(V_RULES, caller), EventFilterRule.class, EventFilterRule.FORMAT, true);
      
      DataTable parameters = null;
      
      // Only enabled, parameterized rules count; for example, a single disabled parameterized rule
      // leaves this false, and no parameters are fetched.
      boolean parameterized = false;
      for (EventFilterRule rule : rules)
      {
        parameterized |= rule.isEnabled() && rule.isParameterized();
      }
      
      if (parameterized && filterContext.getFunctionDefinition(F_GET_PARAMETERS) != null)
      {
        // The parameters are fetched even when no dialog is shown, and they are passed unchanged
        // to activate.
        parameters = filterContext.callFunction(F_GET_PARAMETERS, caller, realtime);
        
        // The dialog is skipped when the caller or the model disallow it, or when the parameters
        // are null or have no fields.
        if (askForParams && model.isAllowParametersDialog() && parameters != null && parameters.getFieldCount() > 0)
        {
          parameters = model.showParametersDialog(parameters, displayable, settings, contextManager);
          
          // A null from the dialog means the user cancelled: the model is not touched and false is
          // returned.
          if (parameters == null)
          {
            return false;
          }
        }
      }
      
      if (filterContext.getFunctionDefinition(F_ACTIVATE) != null)
      {
        // activate returns the effective rules, which replace those read from the variable;
        // parameters may be null here.
        DataTable active = filterContext.callFunction(F_ACTIVATE, caller, realtime, listenerCode, parameters);
        rules = DataTableConversion.beansFromTable(active, EventFilterRule.class, EventFilterRule.FORMAT, true);
      }
      
      // The context name, parameters, rules and the new filter are set together once the rule list
      // is final; the optional sections below then adjust the columns and highlighting.
      model.setContextName(filterContext.getPath());
      model.setParameters(parameters);
      model.setRules(rules);
      model.setEventsFilter(new EventsFilter(rules));
      
      if (filterContext.getVariableDefinition(V_SHOWN_FIELDS) != null)
      {
        // Each flag of the shown-fields bean switches one standard column.
        PrimaryVisibleFields pvf = DataTableConversion.beanFromTable(filterContext.getVariable(V_SHOWN_FIELDS, caller), PrimaryVisibleFields.class, PrimaryVisibleFields.FORMAT, true);
        model.setShowContextName(pvf.isContext());
        model.setShowEventName(pvf.isEvent());
        model.setShowEventLevel(pvf.isLevel());
        model.setShowEventData(pvf.isData());
        model.setShowAck(pvf.isAcknowledgements());
      }
      
      if (filterContext.getVariableDefinition(V_ADDITIONAL_FIELDS) != null)
      {
        List<String> fields = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (DataRecord rec : filterContext.getVariable(V_ADDITIONAL_FIELDS, caller))
        {
          // Only records whose shown value is exactly true are taken; null or false skip the
          // field. A null description falls back to the field name, so fields and names keep the
          // same length.
          if (Boolean.TRUE.equals(rec.getValue("shown")))
          {
            fields.add(rec.getString("name"));
            String description = rec.getString("description");
            names.add(description != null ? description : rec.getString("name"));
          }
        }
        model.setAdditionalShownFields(fields, names);
      }
      
      if (filterContext.getVariableDefinition(V_CUSTOM_HIGHLIGHTING) != null)
      {
        // The table is stored as it is; setHighlightingInfo later reads its mask, event, level,
        // expression and color columns.
        model.setHighlighting(filterContext.getVariable(V_CUSTOM_HIGHLIGHTING, caller));
      }
      
      if (filterContext.getVariableDefinition(V_HISTORY_SETTINGS) != null)
      {
        model.setHistorySettings(DataTableConversion.beanFromTable(filterContext.getVariable(V_HISTORY_SETTINGS, caller), HistorySettings.class, HistorySettings.FORMAT, true));
      }
      
      return true;
    }
    catch (ContextException ex)
    {
      // Context exceptions are rethrown as they are, so they are not wrapped a second time.
      throw ex;
    }
    catch (Exception ex)
    {
      // Any other failure, such as a conversion error, is wrapped with a localized message naming
      // the filter path, followed by the cause's message.
      throw new ContextException(MessageFormat.format(Cres.get().getString("elErrActivatingFilter"), filterContext.getPath()) + ex.getMessage(), ex);
    }
  }
  
  /**
   * Starts the history of the model's monitored events for the listener and resets the paging.
   */
  public static void reinitializeHistory(AbstractEventLogModel model, Context eventsContext, CallerController caller, int listenerCode) throws ContextException
  {
    // Sends the monitored events as a table; the found value of the result's first record becomes
    // the total row count.
    DataTable res = eventsContext.callFunction(F_INIT_HISTORY, caller, listenerCode, model.getMonitoredEventList().toDataTable());
    // A missing result, a result with no records or a null found value all give 0 total rows.
    model.setHistoryTotalRows(res != null && res.getRecordCount() > 0 && res.rec().getValue("found") != null ? res.rec().getInt("found") : 0);
    // Paging restarts at the first row, since the history has just been rebuilt.
    model.setHistoryFirstRowIndex(0);
  }
  
  /**
   * Orders the listener's history by the sort keys: column index mapped to true for ascending.
   */
  public static void callSort(int listenerCode, AbstractEventLogModel model, Context eventsContext, CallerController caller, Map<Integer, Boolean> sortKeys) throws ContextException
  {
    // Each key makes its own sort call, in the map's iteration order; columns that map to no field
    // are skipped.
    for (Map.Entry<Integer, Boolean> key : sortKeys.entrySet())
    {
      String field = model.getColumnField(key.getKey());
      if (field != null)
      {
        eventsContext.callFunction(F_SORT, caller, listenerCode, field, key.getValue());
      }
    }
  }
  
  /**
   * An event read from a history record; fields missing from the record stay empty.
   */
  public static EventInfo createEventInfo(DataRecord rec)
  {
    Event ev = new Event();
    TableFormat format = rec.getFormat();
    
    // Each value is copied only when the record's format has that field, so a partial history
    // record still yields an event.
    if (format.hasField(AbstractEventLogModel.FIELD_CONTEXT))
    {
      ev.setContext(rec.getString(AbstractEventLogModel.FIELD_CONTEXT));
    }
    if (format.hasField(AbstractEventLogModel.FIELD_NAME))
    {
      ev.setName(rec.getString(AbstractEventLogModel.FIELD_NAME));
    }
    // A null level is skipped, so the event keeps its default level.
    if (format.hasField(AbstractEventLogModel.FIELD_LEVEL) && rec.getValue(AbstractEventLogModel.FIELD_LEVEL) != null)
    {
      ev.setLevel(rec.getInt(AbstractEventLogModel.FIELD_LEVEL));
    }
    if (format.hasField("id"))
    {
      ev.setId(rec.getLong("id"));
    }
    if (format.hasField(AbstractEventLogModel.FIELD_CREATION_TIME))
    {
      ev.setCreationtime(rec.getDate(AbstractEventLogModel.FIELD_CREATION_TIME));
    }
    if (format.hasField("expirationtime"))
    {
      ev.setExpirationtime(rec.getDate("expirationtime"));
    }
    if (format.hasField(AbstractEventLogModel.FIELD_DATA))
    {
      ev.setData(rec.getDataTable(AbstractEventLogModel.FIELD_DATA));
    }
    // Acknowledgements and enrichments are set only when the table itself is present, not merely
    // the field.
    if (format.hasField(AbstractEventLogModel.FIELD_ACKNOWLEDGEMENTS) && rec.getDataTable(AbstractEventLogModel.FIELD_ACKNOWLEDGEMENTS) != null)
    {
      ev.setAcknowledgementsTable(rec.getDataTable(AbstractEventLogModel.FIELD_ACKNOWLEDGEMENTS));
    }
    if (format.hasField("enrichments") && rec.getDataTable("enrichments") != null)
    {
      ev.setEnrichmentsTable(rec.getDataTable("enrichments"));
    }
    
    return new EventInfo(ev);
  }
  
  /**
   * Colors the event after the first highlighting rule of the model that fits it.
   */
  public static void setHighlightingInfo(EventInfo ei, AbstractEventLogModel model, ContextManager contextManager)
  {
    // Null when the filter defines no customHighlighting, in which case the row color is left
    // unchanged.
    DataTable highlighting = model.getHighlighting();
    
    if (highlighting == null)
    {
      return;
    }
    
    Event ev = ei.getEvent();
    
    // Rules are tried in table order, and the first one that passes every check decides the color.
    for (DataRecord rec : highlighting)
    {
      String mask = rec.getString("mask");
      String event = rec.getString("event");
      
      // The mask and name checks follow EventFilterRule.matches: a null mask, or a null or
      // ANY_EVENT name, accepts any event.
      if (mask != null && !ContextUtils.matchesToMask(mask, ev.getContext()))
      {
        continue;
      }
      
      if (event != null && !EventFilterRule.ANY_EVENT.equals(event) && !event.equals(ev.getName()))
      {
        continue;
      }
      
      // The level is optional: a missing field or a null value sets no minimum; otherwise, for
      // example, level 3 skips events of level 2.
      if (rec.getFormat().hasField("level") && rec.getValue("level") != null && ev.getLevel() < rec.getInt("level"))
      {
        continue;
      }
      
      String expression = rec.getFormat().hasField("expression") ? rec.getString("expression") : null;
      
      if (expression != null && expression.trim().length() > 0)
      {
        try
        {
          // The expression is evaluated against the event's data table, with the event's
          // environment values from EventsFilter added to the resolver.
          Evaluator evaluator = new Evaluator(contextManager, null, ev.getData(), contextManager != null ? contextManager.getCallerController() : null);
          for (Map.Entry<String, Object> entry : EventsFilter.getEnvironment(ev).entrySet())
          {
            evaluator.getEnvironmentResolver().set(entry.getKey(), entry.getValue());
          }
          if (!evaluator.evaluateToBoolean(new Expression(expression)))
          {
            continue;
          }
        }
        catch (Exception ex)
        {
          // A failing expression is logged at debug level and treated as not matching, so the
          // later rules still get a chance.
          Log.EVENTLOG.debug("Error evaluating highlighting expression '" + expression + "': " + ex.getMessage(), ex);
          continue;
        }
      }
      
      Object color = rec.getValue("color");
      // A matching rule whose color value is not a Color clears the row color instead of keeping
      // an earlier one.
      ei.setColor(color instanceof Color ? (Color) color : null);
      return;
    }
  }
  
  /**
   * Looks up the descriptions of the event's context and definition; true when they changed.
   */
  public static boolean updateEventDescriptions(EventInfo ei, ContextManager contextManager, Logger logger, CallerController caller)
  {
    try
    {
      // When the context is not found, the descriptions stay as they were and false is returned.
      Context con = contextManager.get(ei.getEvent().getContext(), caller);
      
      if (con == null)
      {
        return false;
      }
      
      // The old values are read through the fallback getters, so replacing a path with identical
      // text counts as no change.
      String oldContext = ei.getContextDescription();
      String oldEvent = ei.getDescription();
      
      ei.setContext(con);
      // The context description falls back to the context's path when it has no description.
      ei.setContextDescription(con.getDescription() != null ? con.getDescription() : con.getPath());
      
      EventDefinition ed = con.getEventDefinition(ei.getEvent().getName());
      // Without a definition, or without a description on it, the event description keeps its
      // previous value.
      if (ed != null && ed.getDescription() != null)
      {
        ei.setDescription(ed.getDescription());
      }
      
      // For example, path a.b with the description "Pump" changes the context text and returns
      // true; a second call then returns false.
      return !Util.equals(oldContext, ei.getContextDescription()) || !Util.equals(oldEvent, ei.getDescription());
    }
    catch (Exception ex)
    {
      // Any failure is logged at debug level and reported as no change, even though the context
      // may already have been set on the EventInfo.
      logger.debug("Error updating descriptions of event " + ei.getEvent() + ": " + ex.getMessage(), ex);
      return false;
    }
  }
  
  /**
   * "first - last of total" for the history page shown.
   */
  public static String getShowingText(AbstractEventLogModel model, int shownCount)
  {
    // Converts the zero-based first index to one-based: first index 50 with 25 rows shown gives 51
    // to 75.
    int first = model.getHistoryFirstRowIndex() + 1;
    int last = model.getHistoryFirstRowIndex() + shownCount;
    return MessageFormat.format(Cres.get().getString("elShowing"), first, last, model.getHistoryTotalRows());
  }
  
  public static String getEventAckString(List<Acknowledgement> acknowledgements, DateFormat formatter)
  {
    StringBuilder sb = new StringBuilder();
    // Entries are joined with "; " in list order, for example "a (t1): x; b (t2): y". A null time
    // leaves out the parentheses, and without a formatter the time uses Date.toString.
    for (Acknowledgement ack : acknowledgements)
    {
      if (sb.length() > 0)
      {
        sb.append("; ");
      }
      sb.append(ack.getAuthor());
      if (ack.getTime() != null)
      {
        sb.append(" (").append(formatter != null ? formatter.format(ack.getTime()) : ack.getTime().toString()).append(")");
      }
      sb.append(": ").append(ack.getText());
    }
    return sb.toString();
  }
  
  /**
   * The value of a data field of the first record, dates formatted; null when there is no such
   * field.
   */
  public static Object getAdditionalFieldValue(DataTable data, String fieldName, DateFormat formatter)
  {
    // Returns null for no data, no records or an unknown field; only the first record is read.
    if (data == null || data.getRecordCount() == 0 || !data.getFormat().hasField(fieldName))
    {
      return null;
    }
    
    Object value = data.rec().getValue(fieldName);
    
    // Dates are formatted only when a formatter is given; every other value is returned as it is.
    if (value instanceof Date && formatter != null)
    {
      return formatter.format((Date) value);
    }
    
    return value;
  }
  
  public static String getEventDataString(EventInfo ei, boolean showFieldNames)
  {
    DataTable data = ei.getEvent().getData();
    // An event without data gives an empty string rather than null.
    return data != null ? data.dataAsString(showFieldNames, false) : "";
  }
  
  /**
   * The events as a table of the columns the model shows.
   */
  public static DataTable getExportData(List<EventInfo> events, AbstractEventLogModel model)
  {
    TableFormat format = new TableFormat();
    // The static columns come first and the additional fields follow, matching the column indexes
    // the model uses.
    int columns = model.getStaticColumnCount() + model.getAdditionalFieldCount();
    for (int i = 0; i < columns; i++)
    {
      // The columns are named c0, c1 and so on, hold strings, and take the model's column names as
      // captions.
      format.addField("<c" + i + "><S><F=N><D=" + model.getColumnName(i) + ">");
    }
    
    DataTable res = new SimpleDataTable(format);
    // One date-time format in the default locale serves creation times, acknowledgement times and
    // date fields alike.
    DateFormat dateFormat = DateFormat.getDateTimeInstance();
    
    for (EventInfo ei : events)
    {
      Event ev = ei.getEvent();
      DataRecord rec = res.addRecord();
      for (int i = 0; i < columns; i++)
      {
        Object value;
        // Each index is compared with the model's special column indexes, and any other index is
        // an additional field; for example, with 6 static columns, column 7 reads additional field
        // 1.
        if (i == model.getCreationTimeColumnIndex())
        {
          value = ev.getCreationtime() != null ? dateFormat.format(ev.getCreationtime()) : null;
        }
        else if (i == model.getContextNameColumnIndex())
        {
          // Shows either the raw path or the resolved description, as the model's server-names
          // flag chooses; event names below work the same way.
          value = model.isShowServerContextNames() ? ev.getContext() : ei.getContextDescription();
        }
        else if (i == model.getEventNameColumnIndex())
        {
          value = model.isShowServerEventNames() ? ev.getName() : ei.getDescription();
        }
        else if (i == model.getEventLevelColumnIndex())
        {
          value = EventLevel.getName(ev.getLevel());
        }
        else if (i == model.getEventDataColumnIndex())
        {
          value = getEventDataString(ei, model.isShowDataFieldNames());
        }
        else if (i == model.getEventAckColumnIndex())
        {
          value = getEventAckString(ev.getAcknowledgements(), dateFormat);
        }
        else
        {
          value = getAdditionalFieldValue(ev.getData(), model.getAdditionalShownFields().get(i - model.getStaticColumnCount()), dateFormat);
        }
        // Every value is stored in its string form, and null stays null.
        rec.setValue(i, value != null ? value.toString() : null);
      }
    }
    
    return res;
  }
  
  /**
   * The text a filter is listed under: its description, or its path without one.
   */
  public static String createFilterDescription(Context filterContext)
  {
    return filterContext.getDescription() != null ? filterContext.getDescription() : filterContext.getPath();
  }
}
