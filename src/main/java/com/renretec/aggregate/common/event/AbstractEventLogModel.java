/*
 * Keeps the state an event log view works from: the filter settings, the entities whose events are
 * listened to, the column layout and the history page position. Subclasses supply listener
 * registration, the parameters dialog and property-change firing. The base fires changes when the
 * columns, page size or deleted events change. Column positions are not stored but computed from
 * the show flags on each call, so the index getters, getColumnName and getColumnField agree while
 * the flags stay put. Paging works on the first row, the page size and a total row count set from
 * outside.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.UserSettings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The model behind an event log: the filter in use (its context, rules, parameters and the columns
 * it shows), the events monitored and the page of the history shown. The columns are the creation
 * time, then the context, name, level, data and acknowledgements of the event where shown, then
 * the additional data fields chosen by the filter.
 */
public abstract class AbstractEventLogModel
{
  /**
   * Property names passed to firePropertyChange. Old and new values are null, except for
   * eventDeleted, which sends the deleted event as the new value.
   */
  public static final String PROPERTY_COLUMNS = "columns";
  public static final String PROPERTY_HISTORY = "history";
  public static final String PROPERTY_EVENT_DELETED = "eventDeleted";
  
  public static final int DEFAULT_HISTORY_ROWS_PER_PAGE = 100;
  
  /**
   * Field names that getColumnField returns for the static columns, in column order.
   */
  public static final String FIELD_CREATION_TIME = "creationtime";
  public static final String FIELD_CONTEXT = "context";
  public static final String FIELD_NAME = "name";
  public static final String FIELD_LEVEL = "level";
  public static final String FIELD_DATA = "data";
  public static final String FIELD_ACKNOWLEDGEMENTS = "acknowledgements";
  
  /**
   * Shared by every instance and filled once in the static block. getSeverityStatistics builds its
   * tables on it.
   */
  private static final TableFormat SEVERITY_STATISTICS_FORMAT = new TableFormat();
  
  static
  {
    // Adds a level field and a count field, each labelled with a string from Cres.
    SEVERITY_STATISTICS_FORMAT.addField("<level><S><D=" + Cres.get().getString("level") + ">");
    SEVERITY_STATISTICS_FORMAT.addField("<count><I><D=" + Cres.get().getString("count") + ">");
  }
  
  private String contextName;
  /**
   * Never null, because setRules replaces a null argument with an empty list.
   */
  private List<EventFilterRule> rules = new LinkedList<EventFilterRule>();
  private EventsFilter eventsFilter;
  private DataTable parameters;
  /**
   * The entities the listener is currently registered with. updateEventSubscription reads this to
   * unregister before switching.
   */
  private EntityList monitoredEventList;
  private DataTable highlighting;
  private HistorySettings historySettings;
  
  private boolean showContextName = true;
  private boolean showEventName = true;
  private boolean showEventLevel = true;
  private boolean showEventData = true;
  private boolean showAck = true;
  private boolean showDataFieldNames;
  private boolean showServerContextNames;
  private boolean showServerEventNames;
  private boolean useHorizontalScrolling;
  private boolean allowParametersDialog = true;
  private String preferredAction;
  
  /**
   * Cleared and refilled in place by setAdditionalShownFields, never replaced.
   * getAdditionalShownFields returns this same list, so it reflects later changes.
   */
  private final List<String> additionalShownFields = new ArrayList<String>();
  /**
   * May be shorter than the field list or hold nulls. In either case getAdditionalFieldName falls
   * back to the field itself.
   */
  private final List<String> additionalShownFieldNames = new ArrayList<String>();
  
  /**
   * Zero-based index of the first history row on the current page. The setter and the paging moves
   * never make it negative.
   */
  private int historyFirstRowIndex;
  /**
   * Kept at 1 or more by setHistoryRowsPerPage, so the division in toEnd never divides by zero.
   */
  private int historyRowsPerPage = DEFAULT_HISTORY_ROWS_PER_PAGE;
  private int historyTotalRows;
  
  public abstract void addEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref);
  
  public abstract void removeEventListener(ContextManager contextManager, ContextEventListener listener, EntityReference ref);
  
  /**
   * Asks the user for filter parameters; null when cancelled or when no dialog can be shown.
   */
  public abstract DataTable showParametersDialog(DataTable parameters, boolean displayable, UserSettings settings, ContextManager contextManager);
  
  protected abstract void firePropertyChange(String propertyName, Object oldValue, Object newValue);
  
  /**
   * A one-line header of an event for browsers: where, what and when.
   */
  public static String createEventBrowserHeader(EventInfo ei)
  {
    // The creation time is formatted with the date and time style of the JVM default locale.
    return ei.getContextDescription() + " - " + ei.getDescription() + " (" + DateFormat.getDateTimeInstance().format(ei.getEvent().getCreationtime()) + ")";
  }
  
  /**
   * Moves the listener from the entities monitored so far to the new ones and remembers them.
   */
  public void updateEventSubscription(EntityList events, ContextManager contextManager, ContextEventListener listener, Logger logger)
  {
    // The old entities are unregistered first, so no entity dropped from the list keeps the
    // listener. An entity in both lists is removed and then added again.
    EntityList old = monitoredEventList;
    
    if (old != null)
    {
      for (EntityReference ref : old)
      {
        try
        {
          removeEventListener(contextManager, listener, ref);
        }
        catch (Exception ex)
        {
          // A failure on one entity is logged and skipped, so the remaining entities are still
          // handled.
          logger.warn("Error removing event listener from " + ref + ": " + ex.getMessage(), ex);
        }
      }
    }
    
    if (events != null)
    {
      for (EntityReference ref : events)
      {
        try
        {
          addEventListener(contextManager, listener, ref);
        }
        catch (Exception ex)
        {
          logger.warn("Error adding event listener to " + ref + ": " + ex.getMessage(), ex);
        }
      }
    }
    
    // Stored even when some registrations failed, so the next call tries to remove the listener
    // from all of them.
    setMonitoredEventList(events);
  }
  
  /**
   * The number of events of each level among the given ones.
   */
  public DataTable getSeverityStatistics(List<EventInfo> events)
  {
    // The TreeMap keeps levels in ascending order, and a level with no events gets no row. For
    // example, events at levels 2, 4 and 2 give a row for 2 with count 2, then a row for 4 with
    // count 1.
    Map<Integer, Integer> counts = new TreeMap<Integer, Integer>();
    for (EventInfo ei : events)
    {
      Integer count = counts.get(ei.getEvent().getLevel());
      counts.put(ei.getEvent().getLevel(), count != null ? count + 1 : 1);
    }
    
    DataTable res = new SimpleDataTable(SEVERITY_STATISTICS_FORMAT);
    for (Map.Entry<Integer, Integer> entry : counts.entrySet())
    {
      // The level key is passed through EventLevel.getName before it goes into the table.
      res.addRecord(EventLevel.getName(entry.getKey()), entry.getValue());
    }
    return res;
  }
  
  public void eventDeleted(EventInfo ei)
  {
    // Only notifies. Removing the event from anything shown is left to the listeners.
    firePropertyChange(PROPERTY_EVENT_DELETED, null, ei);
  }
  
  // Columns
  
  public int getStaticColumnCount()
  {
    // The creation time column is always present, hence the leading 1. For example, with context
    // and level hidden there are 1+1+1+1 = 4 static columns.
    return 1 + (showContextName ? 1 : 0) + (showEventName ? 1 : 0) + (showEventLevel ? 1 : 0) + (showEventData ? 1 : 0) + (showAck ? 1 : 0);
  }
  
  public int getCreationTimeColumnIndex()
  {
    return 0;
  }
  
  public int getContextNameColumnIndex()
  {
    // A hidden column answers -1, which matches no real column, so getColumnName and
    // getColumnField pass over it.
    return showContextName ? 1 : -1;
  }
  
  public int getEventNameColumnIndex()
  {
    // Each index counts the shown columns before it. For example, with the context hidden, the
    // event name becomes column 1.
    return showEventName ? 1 + (showContextName ? 1 : 0) : -1;
  }
  
  public int getEventLevelColumnIndex()
  {
    return showEventLevel ? 1 + (showContextName ? 1 : 0) + (showEventName ? 1 : 0) : -1;
  }
  
  public int getEventDataColumnIndex()
  {
    return showEventData ? 1 + (showContextName ? 1 : 0) + (showEventName ? 1 : 0) + (showEventLevel ? 1 : 0) : -1;
  }
  
  public int getEventAckColumnIndex()
  {
    // When shown, acknowledgements are always the last static column. For example, with everything
    // shown there are 6 columns and this is index 5.
    return showAck ? getStaticColumnCount() - 1 : -1;
  }
  
  public int getAdditionalFieldCount()
  {
    return additionalShownFields.size();
  }
  
  public List<String> getAdditionalShownFields()
  {
    return additionalShownFields;
  }
  
  /**
   * The additional fields in column order, each with the name of its column.
   */
  public Map<String, String> getAdditionalShownFieldNames()
  {
    Map<String, String> res = new LinkedHashMap<String, String>();
    for (int i = 0; i < additionalShownFields.size(); i++)
    {
      // getAdditionalFieldName supplies the fallback, so every field gets a name. A field listed
      // twice keeps its first position but takes the later name.
      res.put(additionalShownFields.get(i), getAdditionalFieldName(i));
    }
    return res;
  }
  
  public String getAdditionalFieldName(int index)
  {
    // Uses the given name only when one exists at that index and is not null; otherwise it uses
    // the field name. An index past the field list throws from get.
    return index < additionalShownFieldNames.size() && additionalShownFieldNames.get(index) != null ? additionalShownFieldNames.get(index) : additionalShownFields.get(index);
  }
  
  /**
   * Sets the data fields shown after the static columns, with the names their columns get.
   */
  public void setAdditionalShownFields(List<String> fields, List<String> names)
  {
    // The lists are cleared and refilled rather than replaced, which keeps references held
    // elsewhere valid. Names are matched to fields by position.
    additionalShownFields.clear();
    additionalShownFieldNames.clear();
    additionalShownFields.addAll(fields);
    additionalShownFieldNames.addAll(names);
    // Both values are null, so listeners read the new columns back from the model rather than
    // receive them.
    firePropertyChange(PROPERTY_COLUMNS, null, null);
  }
  
  public String getColumnName(int column)
  {
    // The columns are checked in order. Hidden columns answer -1 and so never match.
    if (column == getCreationTimeColumnIndex())
    {
      return Cres.get().getString("efEventTimestamp");
    }
    if (column == getContextNameColumnIndex())
    {
      return Cres.get().getString("efEventSourceContext");
    }
    if (column == getEventNameColumnIndex())
    {
      return Cres.get().getString("efEventName");
    }
    if (column == getEventLevelColumnIndex())
    {
      return Cres.get().getString("efEventLevel");
    }
    if (column == getEventDataColumnIndex())
    {
      return Cres.get().getString("data");
    }
    if (column == getEventAckColumnIndex())
    {
      return Cres.get().getString("efAckCount");
    }
    // Anything past the static columns is an additional field. For example, with 6 static columns,
    // column 7 is the second additional field.
    return getAdditionalFieldName(column - getStaticColumnCount());
  }
  
  /**
   * The event field a column is sorted by.
   */
  public String getColumnField(int column)
  {
    if (column == getCreationTimeColumnIndex())
    {
      return FIELD_CREATION_TIME;
    }
    if (column == getContextNameColumnIndex())
    {
      return FIELD_CONTEXT;
    }
    if (column == getEventNameColumnIndex())
    {
      return FIELD_NAME;
    }
    if (column == getEventLevelColumnIndex())
    {
      return FIELD_LEVEL;
    }
    if (column == getEventDataColumnIndex())
    {
      return FIELD_DATA;
    }
    if (column == getEventAckColumnIndex())
    {
      return FIELD_ACKNOWLEDGEMENTS;
    }
    int index = column - getStaticColumnCount();
    // Unlike getColumnName, an index outside the additional fields gives null instead of throwing.
    return index >= 0 && index < additionalShownFields.size() ? additionalShownFields.get(index) : null;
  }
  
  // History paging
  
  public int getHistoryFirstRowIndex()
  {
    return historyFirstRowIndex;
  }
  
  public void setHistoryFirstRowIndex(int historyFirstRowIndex)
  {
    // Negative starts become 0. Nothing here limits the start to historyTotalRows.
    this.historyFirstRowIndex = Math.max(0, historyFirstRowIndex);
  }
  
  public int getHistoryRowsPerPage()
  {
    return historyRowsPerPage;
  }
  
  public void setHistoryRowsPerPage(int historyRowsPerPage)
  {
    // Values below 1 become 1, and every call fires PROPERTY_HISTORY.
    this.historyRowsPerPage = Math.max(1, historyRowsPerPage);
    firePropertyChange(PROPERTY_HISTORY, null, null);
  }
  
  public int getHistoryTotalRows()
  {
    return historyTotalRows;
  }
  
  public void setHistoryTotalRows(int historyTotalRows)
  {
    // Not clamped and fires nothing. canForward and toEnd read it.
    this.historyTotalRows = historyTotalRows;
  }
  
  public boolean canForward()
  {
    // True while rows remain after this page. For example, start 100, page 100 and total 250 give
    // 200 < 250, so forward is allowed.
    return historyFirstRowIndex + historyRowsPerPage < historyTotalRows;
  }
  
  public boolean canBackward()
  {
    return historyFirstRowIndex > 0;
  }
  
  public void toStart()
  {
    historyFirstRowIndex = 0;
  }
  
  public void toEnd()
  {
    // Computes the start of the last page. For example, total 250 with page 100 gives
    // (249/100)*100 = 200. Total 0 gives -1/100 = 0 through integer division toward zero, and the
    // max keeps the result non-negative.
    historyFirstRowIndex = Math.max(0, ((historyTotalRows - 1) / historyRowsPerPage) * historyRowsPerPage);
  }
  
  public void forward()
  {
    if (canForward())
    {
      // Moves only while canForward holds, so forward never steps past the page holding the last
      // row.
      historyFirstRowIndex += historyRowsPerPage;
    }
  }
  
  public void backward()
  {
    // Clamped at 0. For example, start 50 with page 100 goes back to 0 rather than -50.
    historyFirstRowIndex = Math.max(0, historyFirstRowIndex - historyRowsPerPage);
  }
  
  // Filter
  
  public String getContextName()
  {
    return contextName;
  }
  
  public void setContextName(String contextName)
  {
    this.contextName = contextName;
  }
  
  public List<EventFilterRule> getRules()
  {
    return rules;
  }
  
  public void setRules(List<EventFilterRule> rules)
  {
    // A null list becomes an empty one, so getRules never returns null.
    this.rules = rules != null ? rules : new LinkedList<EventFilterRule>();
  }
  
  public EventsFilter getEventsFilter()
  {
    return eventsFilter;
  }
  
  public void setEventsFilter(EventsFilter eventsFilter)
  {
    this.eventsFilter = eventsFilter;
  }
  
  public DataTable getParameters()
  {
    return parameters;
  }
  
  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }
  
  public EntityList getMonitoredEventList()
  {
    return monitoredEventList;
  }
  
  public void setMonitoredEventList(EntityList monitoredEventList)
  {
    // Only stores the list. Listeners are moved by updateEventSubscription, which calls this as
    // its last step.
    this.monitoredEventList = monitoredEventList;
  }
  
  /**
   * The filter's highlighting rules: a context mask, an event name, an expression and a color.
   */
  public DataTable getHighlighting()
  {
    return highlighting;
  }
  
  public void setHighlighting(DataTable highlighting)
  {
    this.highlighting = highlighting;
  }
  
  public HistorySettings getHistorySettings()
  {
    return historySettings;
  }
  
  public void setHistorySettings(HistorySettings historySettings)
  {
    this.historySettings = historySettings;
  }
  
  // Display options
  
  public boolean isShowContextName()
  {
    return showContextName;
  }
  
  public void setShowContextName(boolean showContextName)
  {
    // Fires no property change, although every later column index moves with this flag.
    this.showContextName = showContextName;
  }
  
  public boolean isShowEventName()
  {
    return showEventName;
  }
  
  public void setShowEventName(boolean showEventName)
  {
    this.showEventName = showEventName;
  }
  
  public boolean isShowEventLevel()
  {
    return showEventLevel;
  }
  
  public void setShowEventLevel(boolean showEventLevel)
  {
    this.showEventLevel = showEventLevel;
  }
  
  public boolean isShowEventData()
  {
    return showEventData;
  }
  
  public void setShowEventData(boolean showEventData)
  {
    this.showEventData = showEventData;
  }
  
  public boolean isShowAck()
  {
    return showAck;
  }
  
  public void setShowAck(boolean showAck)
  {
    // Acknowledgements are the last static column, so hiding them changes only
    // getStaticColumnCount and where the additional fields start.
    this.showAck = showAck;
  }
  
  public boolean isShowDataFieldNames()
  {
    return showDataFieldNames;
  }
  
  public void setShowDataFieldNames(boolean showDataFieldNames)
  {
    this.showDataFieldNames = showDataFieldNames;
  }
  
  /**
   * Whether context paths are shown instead of their descriptions.
   */
  public boolean isShowServerContextNames()
  {
    return showServerContextNames;
  }
  
  public void setShowServerContextNames(boolean showServerContextNames)
  {
    this.showServerContextNames = showServerContextNames;
  }
  
  /**
   * Whether event names are shown instead of their descriptions.
   */
  public boolean isShowServerEventNames()
  {
    return showServerEventNames;
  }
  
  public void setShowServerEventNames(boolean showServerEventNames)
  {
    this.showServerEventNames = showServerEventNames;
  }
  
  public boolean isUseHorizontalScrolling()
  {
    return useHorizontalScrolling;
  }
  
  public void setUseHorizontalScrolling(boolean useHorizontalScrolling)
  {
    this.useHorizontalScrolling = useHorizontalScrolling;
  }
  
  public boolean isAllowParametersDialog()
  {
    return allowParametersDialog;
  }
  
  public void setAllowParametersDialog(boolean allowParametersDialog)
  {
    this.allowParametersDialog = allowParametersDialog;
  }
  
  public String getPreferredAction()
  {
    return preferredAction;
  }
  
  public void setPreferredAction(String preferredAction)
  {
    this.preferredAction = preferredAction;
  }
}
