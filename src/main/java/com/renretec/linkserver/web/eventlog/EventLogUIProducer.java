/*
 * Builds the event log screen as a grid with up to two sections. The realtime section shows
 * current events and the history section shows stored events. Each section pairs a
 * WebDataTableEditor with its own EventLogModel; the constructor creates both and hands them the
 * monitored events, and execute() puts them in the grid with their toolbars, filter combos and
 * sort listeners. Whenever a model's event list changes or is re-sorted, rebuildEventsTable builds
 * a fresh DataTable: createColumnModel decides the columns from the model's flags, and
 * setColumnValues fills one record per event. shutdownSections stops whichever editors were
 * created.
 */
package com.renretec.linkserver.web.eventlog;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.AbstractEventLogModel;
import com.renretec.aggregate.common.event.EventInfo;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventLogHelper;
import com.renretec.linkserver.web.DataTableUIProducer;
import com.renretec.web.SessionContext;
import com.renretec.web.action.WebImportExportHelper;
import com.renretec.web.model.ColumnHeader;
import com.renretec.web.model.Editor;
import com.renretec.web.model.Grid;
import com.renretec.web.model.Label;
import com.renretec.web.model.Toolbar;
import com.renretec.web.model.UserSortListener;
import com.renretec.web.model.WebDataTableEditor;
import com.renretec.web.resource.ResourceManager;
import com.renretec.web.visualization.UIProducer;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventLogUIProducer implements UIProducer<Grid> {

  /**
   * The names of these column formats are the record keys used in setColumnValues and the fields
   * checked with hasField. Each description comes from the Cres resource bundle and is read once,
   * when the class loads.
   */
  public static final FieldFormat COLUMN_TIMESTAMP = FieldFormat.create("<e_time><S><D=" + Cres.get().getString("clServerTime") + "><F=N>");

  public static final FieldFormat COLUMN_CONTEXT_NAME = FieldFormat.create("<e_context><S><D=" + Cres.get().getString("context") + "><F=N>");

  public static final FieldFormat COLUMN_EVENT_NAME = FieldFormat.create("<e_event><S><D=" + Cres.get().getString("event") + "><F=N>");

  public static final FieldFormat COLUMN_EVENT_LEVEL = FieldFormat.create("<e_level><S><D=" + Cres.get().getString("level") + "><F=N>");

  /**
   * Unlike the other columns, which are strings, this one is declared as a table type, so the
   * event's DataTable goes into the record as it is.
   */
  public static final FieldFormat COLUMN_EVENT_DATA = FieldFormat.create("<e_data><T><D=" + Cres.get().getString("data") + "><F=N>");

  public static final FieldFormat COLUMN_ACKNOWLEDGEMENTS = FieldFormat.create("<acknowledgements><S><D=" + Cres.get().getString("acknowledgements") + "><F=N>");

  /**
   * These are the options in the history rows-per-page combo; execute() preselects 50, which is
   * one of them.
   */
  private static final int[] ROWS_PER_PAGE_CHOICES = new int[] { 5, 10, 20, 50, 100, 200, 500, 1000 };

  /**
   * historyModel, historyDTE, realtimeModel and realTimeDTE stay null when the constructor flag
   * for their section is false, which is why execute() and shutdownSections check them before use.
   */
  private EventLogModel historyModel;
  private EventLogModel realtimeModel;
  private final SessionContext sessionContext;
  /**
   * This is read only in execute(), so it takes effect only if set before execute() runs.
   */
  private boolean showFilters = true;
  private final WebImportExportHelper importExportHelper;

  private boolean showContextField;
  private boolean showEventField;
  private boolean showLevelField;
  private boolean showAckField;
  
  private WebDataTableEditor realTimeDTE;
  private WebDataTableEditor historyDTE;

  /**
   * A null sessionContext is rejected at once. A null eventList yields an empty monitored list.
   * Every element of eventList must be an EntityReference, or the cast throws ClassCastException.
   */
  public EventLogUIProducer(SessionContext sessionContext,DataTable eventList, Integer customListenerCode, boolean showHistory, boolean showRealtime) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }
    this.sessionContext = sessionContext;
    this.importExportHelper = new WebImportExportHelper(sessionContext);

    // One EntityList instance is built here and given to both models, so both sections monitor the
    // same list object.
    EntityList events = new EntityList();

    if (eventList != null) {
      for (Object o : new EntityList(eventList)) {
        EntityReference r = (EntityReference) o;
        events.add(r);
      }
    }

    if (showHistory){
      // The editor starts from an empty DataTable; rebuildEventsTable later swaps in the real
      // table. The toolbar creator is cleared because execute() installs a Toolbar directly.
      DataTableUIProducer dteProd = new DataTableUIProducer(new DataTable(), null, true, sessionContext, null, null);
      historyDTE = dteProd.execute();
      historyDTE.setToolbarCreator(null);
      historyDTE.setCheckBoxColumn(true);
      // Only the history editor locks sorting, and clicks reach changeSorting through the listener
      // set in execute().
      historyDTE.setLockSort(true);

      historyModel = new EventLogModel(sessionContext, historyDTE, false);
      historyDTE.setContextMenuGenerator(new EventsStyleSupport(historyDTE, historyModel));

      // The custom listener code is applied only to the history model; the realtime model keeps
      // whatever its constructor sets.
      if (customListenerCode != null) {
        historyModel.setListenerCode(customListenerCode);
      }

      setupColumns(showContextField, showEventField, showLevelField, showAckField, historyModel);

      historyModel.setMonitoredEventList(events);
    }

    realtimeModel = null;
    if (showRealtime){
      DataTableUIProducer dteProd = new DataTableUIProducer(new DataTable(), null, true, sessionContext, null, null);
      realTimeDTE = dteProd.execute();
      realTimeDTE.setToolbarCreator(null);
      realTimeDTE.setCheckBoxColumn(true);

      realtimeModel = new EventLogModel(sessionContext, realTimeDTE, true);
      setupColumns(showContextField, showEventField, showLevelField, showAckField, realtimeModel);

      realtimeModel.setMonitoredEventList(events);
      realTimeDTE.setContextMenuGenerator(new EventsStyleSupport(realTimeDTE, realtimeModel));
    }
  }

  /**
   * Either editor may be absent. Calling this before execute() still stops any editors the
   * constructor created.
   */
  public void shutdownSections() {
    if (realTimeDTE != null) {
      realTimeDTE.shutdown();
    }
    if (historyDTE != null) {
      historyDTE.shutdown();
    }
  }

  private void setupColumns(boolean showContextField, boolean showEventField, boolean showLevelField, boolean showAckField, EventLogModel eventModel) {
    eventModel.setShowContextName(showContextField);
    eventModel.setShowEventName(showEventField);
    eventModel.setShowEventLevel(showLevelField);
    eventModel.setShowAck(showAckField);
  }

  /**
   * Only one sort key is kept at a time. Clicking the current key column flips its boolean; any
   * other column replaces it with true. For example, {2=true} becomes {2=false} on a click of
   * column 2, and {3=true} on a click of column 3. History models reload from the server through
   * runLoadRebuildTask(false), while realtime models just rebuild the table from the events they
   * already hold.
   */
  private void changeSorting(final WebDataTableEditor realTimeTable, final EventLogModel eventModel, final int column, final SessionContext sessionContext) {
    List<ColumnHeader> cols = realTimeTable.getColumnModel().getWrappedData();
    // The column index is also the index into the editor's column headers, so an index outside the
    // current columns throws from cols.get.
    realTimeTable.setSavedSortColumn(cols.get(column).getName());

    Map<Integer, Boolean> sortKeys = eventModel.getSortKeys();
    if (sortKeys.containsKey(column)) {
      boolean newValue = !sortKeys.get(column);
      sortKeys.clear();
      sortKeys.put(column, newValue);
    }
    else {
      sortKeys.clear();
      sortKeys.put(column, true);
    }
    eventModel.setSortKeys(sortKeys);
    eventModel.setSortOrderChanged(true);
    if (!eventModel.isRealtime()) {
      eventModel.runLoadRebuildTask(false);
    }
    else {
      rebuildEventsTable(eventModel, realTimeTable);
    }
  }

  /**
   * The previous sort column name is read before the new one is saved, so the comparison after the
   * save can tell a repeated click on the same column. A repeated click flips the saved direction,
   * where a null direction counts as false and so becomes true; any other column starts ascending.
   */
  private void changeTableSortAscending(final WebDataTableEditor dte, int column) {
    final String oldSortColumn = dte.getSortColumnName();
    List<ColumnHeader> cols = dte.getColumnModel().getWrappedData();
    dte.setSavedSortColumn(cols.get(column).getName());

    if (dte.getSortColumnName() != null && dte.getSortColumnName().equals(oldSortColumn)) {
      dte.setSavedSortAscending(dte.isSavedSortAscending() == null ? true : !dte.isSavedSortAscending());
    } else {
      dte.setSavedSortAscending(true);
    }
  }

  /**
   * The filter is activated first so that the following load uses it; the table argument is not
   * used.
   */
  public static void switchEventLogFilter(FilterListElement fle, final WebDataTableEditor table, EventLogModel eventLogModel) {
    eventLogModel.activateFilter(fle, true, true);
    eventLogModel.loadEventsAndRebuildTable(true);
  }
  
  @Override
  public Grid execute() {
    Grid grid = new Grid(sessionContext);
    grid.setTitle(Cres.get().getString("elEventLog"));
    grid.setIcon(ResourceManager.getIconPath("fr_event_log"));
    grid.setHelpId("cl_event_log");

    // In each section the sort listener runs changeTableSortAscending before changeSorting, so the
    // editor's saved sort state is updated before the model re-sorts and rebuilds.
    if (realtimeModel != null) {
      // The realtime section calls only initHistory, while the history section below also calls
      // initSubscription.
      realtimeModel.initHistory();
      grid.addChild(realTimeDTE);
      realTimeDTE.setUserSortListener(new UserSortListener() {
        @Override
        public void userSortPerformed(int column) {
          changeTableSortAscending(realTimeDTE, column);
          changeSorting(realTimeDTE, realtimeModel, column, sessionContext);
        }
      });

      Editor realtimeFilterSelectionCombo = realtimeModel.getEventFilterSelectionCombo();
      // The listener is attached to the combo's cell editor before the combo goes on the toolbar.
      // It is attached even when showFilters is false, and then the combo is never shown.
      realtimeFilterSelectionCombo.getCellEditor().addPropertyChangeListener(new RealtimeFilterSelectionListener(realtimeModel, sessionContext));

      Toolbar toolbar = new Toolbar(sessionContext);
      if (showFilters) {
        toolbar.addChild(realtimeFilterSelectionCombo);
        toolbar.addAction(new ReactivateFilterAction(realtimeModel, realtimeFilterSelectionCombo, sessionContext, realTimeDTE));
      }
      toolbar.addAction(new ConfigureFilterAction(realtimeModel));
      toolbar.addAction(new SeverityStatsAction(realtimeModel));
      toolbar.addAction(new ExportEventsAction(realtimeModel, importExportHelper));
      toolbar.setTitle(Cres.get().getString("elCurrentEvents"));
      // The realtime toolbar alone gets a clear action. The history toolbar instead gets reload
      // and paging actions.
      toolbar.addAction(new ClearLogAction(realtimeModel, realTimeDTE));


      realTimeDTE.setToolbar(toolbar);
    }

    if (historyModel != null) {
      historyModel.initHistory();
      historyModel.initSubscription();

      grid.addChild(historyDTE);
      historyDTE.setUserSortListener(new UserSortListener() {
        @Override
        public void userSortPerformed(int column) {
          changeTableSortAscending(historyDTE, column);
          changeSorting(historyDTE, historyModel, column, sessionContext);
        }
      });

      Editor filterCombo = historyModel.getEventFilterSelectionCombo();
      filterCombo.getCellEditor().addPropertyChangeListener(new HistoryFilterSelectionListener(historyModel, historyDTE, sessionContext));
      // The history toolbar is created before it is titled and filled, because each later step
      // fetches it again through getToolbar().
      historyDTE.setToolbar(new Toolbar(sessionContext));


      historyDTE.getToolbar().setTitle(Cres.get().getString("elEventHistory"));
      // This secondary title stays until rebuildEventsTable replaces it with the showing text once
      // events are loaded.
      historyDTE.getToolbar().setSecondaryTitle(Cres.get().getString("elHistoryNotLoaded"));


      if (showFilters) {
        historyDTE.getToolbar().addChild(filterCombo);
        historyDTE.getToolbar().addAction(new ReactivateFilterAction(historyModel, filterCombo, sessionContext, historyDTE));
      }
      historyDTE.getToolbar().addAction(new ConfigureFilterAction(historyModel));
      historyDTE.getToolbar().addAction(new SeverityStatsAction(historyModel));
      historyDTE.getToolbar().addAction(new ExportEventsAction(historyModel, importExportHelper));
      historyDTE.getToolbar().addAction(new ReloadEventHistoryAction(historyModel));
      historyDTE.getToolbar().addAction(new HistoryStartAction(historyModel));
      historyDTE.getToolbar().addAction(new HistoryBackwardAction(historyModel));
      historyDTE.getToolbar().addAction(new HistoryForwardAction(historyModel));
      historyDTE.getToolbar().addAction(new HistoryEndAction(historyModel));

      Editor rowsPerPageCombo = createRowsPerPageCombo(ROWS_PER_PAGE_CHOICES, 50);
      rowsPerPageCombo.getCellEditor().addPropertyChangeListener(new RowsPerPageListener(historyModel));
      historyDTE.getToolbar().addChild(new Label(sessionContext, Cres.get().getString("events") + ":"));
      historyDTE.getToolbar().addChild(rowsPerPageCombo);
    }

    return grid;
  }

  /**
   * Each int in the array is boxed to an Integer key whose label is its decimal text. The
   * LinkedHashMap keeps the choices in array order in the combo.
   */
  private Editor createRowsPerPageCombo(int[] rowsPerPageValues, int value) {
    FieldFormat<Object> ff = FieldFormat.create("<rows><I>");
    Map<Object, String> selVal = new LinkedHashMap<Object, String>();
    for (Integer rowsPerPage : rowsPerPageValues) {
      selVal.put(rowsPerPage, rowsPerPage.toString());
    }
    ff.setSelectionValues(selVal);
    Editor rowsPerPageCombo = new Editor(sessionContext, ff, value);

    rowsPerPageCombo.setTitle(Cres.get().getString("events") + ":");

    return rowsPerPageCombo;
  }

  /**
   * When the model has no event list, the editor's current table is left as it is and only the
   * history title is reset. A loaded but empty history list also shows the not-loaded title.
   */
  protected static void rebuildEventsTable(EventLogModel eventLogModel, WebDataTableEditor eventsDTE) {

    Logger.getLogger("ag.web").debug("***** Rebuild events called for " + (eventLogModel.isRealtime() ? "realtime" : "history") + " event log");

    TableFormat format = createColumnModel(eventLogModel);
    DataTable eventsTable = new DataTable(format);

    if (eventLogModel.getEventList() == null) {
      if (!eventLogModel.isRealtime()) {
        eventsDTE.getToolbar().setSecondaryTitle(Cres.get().getString("elHistoryNotLoaded"));
      }
      return;
    }

    // The loop walks a copy, so changes to the model's list after this point do not affect this
    // rebuild.
    List<EventInfo> events = new LinkedList<EventInfo>(eventLogModel.getEventList());

    if (!eventLogModel.isRealtime()) {
      if (events.size() > 0) {
        String showing = EventLogHelper.getShowingText(eventLogModel, events.size());
        eventsDTE.getToolbar().setSecondaryTitle(showing);
      } else {
        eventsDTE.getToolbar().setSecondaryTitle(Cres.get().getString("elHistoryNotLoaded"));
      }
    }

    for (EventInfo eventInfo : events) {
      DataRecord record = eventsTable.addRecord();
      setColumnValues(eventsDTE.getSessionContext(), format, eventLogModel, eventInfo, record);
    }

    // The new table replaces the old one entirely, and reinit() is needed for the editor to pick
    // up the new columns and rows.
    eventsDTE.getEditorModel().changeTable(eventsTable);
    eventsDTE.reinit();
  }

  /**
   * The timestamp is written without a hasField check because createColumnModel always includes
   * that column. The other built-in columns are filled only when present in the format. The date
   * formatter comes from the session, so times and acknowledgement dates follow that session's
   * format.
   */
  private static void setColumnValues(SessionContext sessionContext, TableFormat format, EventLogModel eventLogModel, EventInfo eventInfo, DataRecord record) {
    Event event = eventInfo.getEvent();

    SimpleDateFormat dateFormatter = sessionContext.getDateFormatter();

    record.setValue(COLUMN_TIMESTAMP.getName(), dateFormatter.format(event.getCreationtime()));

    if (format.hasField(COLUMN_CONTEXT_NAME.getName())) {
      String data = eventInfo.getContextDescription();
      // When server names are enabled, the raw context is appended in parentheses. For example,
      // description "Pump" with context "a.b" gives "Pump (a.b)". The event-name column below
      // follows the same pattern.
      if (eventLogModel.isShowServerContextNames()) {
        data += " (" + event.getContext() + ")";
      }

      record.setValue(COLUMN_CONTEXT_NAME.getName(), data);
    }

    if (format.hasField(COLUMN_EVENT_NAME.getName())) {
      String data = eventInfo.getDescription();
      if (eventLogModel.isShowServerEventNames()) {
        data += " (" + event.getName() + ")";
      }

      record.setValue(COLUMN_EVENT_NAME.getName(), data);
    }

    if (format.hasField(COLUMN_EVENT_LEVEL.getName())) {
      record.setValue(COLUMN_EVENT_LEVEL.getName(), EventLevel.getName(event.getLevel()));
    }

    if (format.hasField(COLUMN_EVENT_DATA.getName())) {
      record.setValue(COLUMN_EVENT_DATA.getName(), event.getData());
    }

    if (format.hasField(COLUMN_ACKNOWLEDGEMENTS.getName())) {
      record.setValue(COLUMN_ACKNOWLEDGEMENTS.getName(), EventLogHelper.getEventAckString(event.getAcknowledgements(), dateFormatter));
    }

    // These keys match the extra fields createColumnModel adds from the same map, so every key
    // names an existing field.
    for (String fieldName : eventLogModel.getAdditionalShownFieldNames().keySet()) {
      record.setValue(fieldName, getEventDataAsString(event.getData(), fieldName, sessionContext));
    }
  }

  /**
   * Returns the extracted value's toString(), or null when the helper finds no value, which leaves
   * the cell null.
   */
  private static Object getEventDataAsString(DataTable data, String fieldName, SessionContext sessionContext) {
    Object val = EventLogHelper.getAdditionalFieldValue(data, fieldName, sessionContext.getDateFormatter());

    if (val != null) {
      return val.toString();
    } else {
      return null;
    }
  }

  /**
   * Columns appear in a fixed order: timestamp first, which is always present, then context,
   * event, level, data and acknowledgements as enabled, then the additional fields in the map's
   * iteration order.
   */
  private static TableFormat createColumnModel(AbstractEventLogModel columnModel) {
    
    TableFormat format = COLUMN_TIMESTAMP.wrap();

    if (columnModel.isShowContextName()) {
      format.addField(COLUMN_CONTEXT_NAME);
    }

    if (columnModel.isShowEventName()) {
      format.addField(COLUMN_EVENT_NAME);
    }

    if (columnModel.isShowEventLevel()) {
      format.addField(COLUMN_EVENT_LEVEL);
    }

    if (columnModel.isShowEventData()) {
      format.addField(COLUMN_EVENT_DATA);
    }

    if (columnModel.isShowAck()) {
      format.addField(COLUMN_ACKNOWLEDGEMENTS);
    }

    for (String fieldName : columnModel.getAdditionalShownFieldNames().keySet()) {
      String descr = columnModel.getAdditionalShownFieldNames().get(fieldName);
      // Each additional field is a string column named by the map key and captioned by the map
      // value.
      FieldFormat field = FieldFormat.create("<" + fieldName + "><S><D=" + descr + "><F=N>");
      format.addField(field);
    }

    return format;
  }

  public boolean isShowFilters() {
    return showFilters;
  }

  public void setShowFilters(boolean showFilters) {
    this.showFilters = showFilters;
  }

}
