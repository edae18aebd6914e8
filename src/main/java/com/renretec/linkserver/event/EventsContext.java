/*
 * Serves the event history functions as table-in, table-out calls. Each callF method reads the
 * first input record, reaches the event DAO through load or directly, and returns a table in the
 * format declared in setupMyself. The get function builds its columns at call time from the base
 * event columns plus the data fields of the event definitions and of the loaded events, and can
 * drop rows with an expression. The history functions share per-listener lists in histories:
 * initHistory fills a list, sort reorders it in place and getHistory slices it by start and count.
 * A listener that skips initHistory gets empty results.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.Acknowledgement;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.AcknowledgeAlertAction;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The "events" context: reads and deletes the event history kept by the event DAO. An event log
 * loads the history of its entities once per listener (initHistory), then reads it page by page
 * (getHistory) and may reorder it (sort). Deleting or acknowledging a stored event fires "removal"
 * or "acknowledgement" with the id of that event.
 */
public class EventsContext extends BaseServerContext
{
  public static final String F_GET = "get";
  public static final String F_INIT_HISTORY = "initHistory";
  public static final String F_GET_HISTORY = "getHistory";
  public static final String F_SORT = "sort";
  public static final String F_DELETE = "delete";
  public static final String F_MASS_DELETE = "massDelete";
  public static final String F_ACKNOWLEDGE = "acknowledge";
  
  public static final String E_REMOVAL = "removal";
  public static final String E_ACKNOWLEDGEMENT = "acknowledgement";
  
  /**
   * Input and event formats are built once for the class and filled by the static block below.
   */
  private static final TableFormat FIFT_GET = new TableFormat(1, 1);
  private static final TableFormat FIFT_INIT_HISTORY = new TableFormat(1, 1);
  private static final TableFormat FOFT_INIT_HISTORY = new TableFormat(1, 1);
  private static final TableFormat FIFT_GET_HISTORY = new TableFormat(1, 1);
  private static final TableFormat FIFT_SORT = new TableFormat(1, 1);
  private static final TableFormat FIFT_DELETE = new TableFormat(1, 1);
  private static final TableFormat FIFT_MASS_DELETE = new TableFormat(1, 1);
  private static final TableFormat FIFT_ACKNOWLEDGE = new TableFormat(1, 1);
  
  private static final TableFormat EFT_EVENT = new TableFormat(1, 1);
  
  static
  {
    FIFT_GET.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_GET.addField("<event><S><F=N><D=" + Cres.get().getString("event") + ">");
    FIFT_GET.addField("<filter><S><F=N>");
    FIFT_GET.addField("<from><D><F=N>");
    FIFT_GET.addField("<to><D><F=N>");
    // given by the callers before the sort field; nothing here depends on it
    FIFT_GET.addField("<flag><B>");
    FIFT_GET.addField("<sortField><S><F=N>");
    FIFT_GET.addField("<sortAscending><B>");
    FIFT_GET.addField("<maxResults><I><F=N>");
    
    FIFT_INIT_HISTORY.addField("<listener><I>");
    FIFT_INIT_HISTORY.addField("<entities><T>");
    
    FOFT_INIT_HISTORY.addField("<found><I>");
    
    FIFT_GET_HISTORY.addField("<listener><I>");
    FIFT_GET_HISTORY.addField("<start><I>");
    FIFT_GET_HISTORY.addField("<count><I>");
    
    FIFT_SORT.addField("<listener><I>");
    FIFT_SORT.addField("<field><S>");
    FIFT_SORT.addField("<ascending><B>");
    
    FIFT_DELETE.addField("<context><S>");
    FIFT_DELETE.addField("<name><S>");
    FIFT_DELETE.addField("<id><L>");
    
    FIFT_MASS_DELETE.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    FIFT_MASS_DELETE.addField("<name><S><F=N><D=" + Cres.get().getString("event") + ">");
    FIFT_MASS_DELETE.addField("<from><D><F=N>");
    FIFT_MASS_DELETE.addField("<to><D><F=N>");
    
    FIFT_ACKNOWLEDGE.addField("<context><S>");
    FIFT_ACKNOWLEDGE.addField("<name><S>");
    FIFT_ACKNOWLEDGE.addField("<id><L>");
    FIFT_ACKNOWLEDGE.addField("<text><S><D=" + Cres.get().getString("acknowledgement") + ">");
    FIFT_ACKNOWLEDGE.addField("<author><S><F=N>");
    
    EFT_EVENT.addField("<event><L><D=" + Cres.get().getString("event") + ">");
  }
  
  /**
   * History loaded by initHistory, by listener code.
   */
  private final Map<Integer, List<Event>> histories = new ConcurrentHashMap<Integer, List<Event>>();
  
  public EventsContext()
  {
    super("events");
  }
  
  /**
   * The columns of a history row: context, name, id, times, level and data.
   */
  private static TableFormat buildHistoryFormat()
  {
    TableFormat format = new TableFormat();
    format.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    format.addField("<name><S><D=" + Cres.get().getString("event") + ">");
    format.addField("<id><L><F=N>");
    format.addField("<creationtime><D><D=" + Cres.get().getString("time") + ">");
    format.addField("<expirationtime><D><F=N>");
    format.addField("<level><I><D=" + Cres.get().getString("level") + ">");
    format.addField("<data><T><F=N><D=" + Cres.get().getString("data") + ">");
    return format;
  }
  
  /**
   * The event's own columns of a row of the get function; the fields of the event's data follow
   * them.
   */
  public static TableFormat buildGetEventsBaseFormat()
  {
    TableFormat format = new TableFormat();
    format.addField("<eContext><S><D=" + Cres.get().getString("context") + ">");
    format.addField("<eName><S><D=" + Cres.get().getString("event") + ">");
    format.addField("<eId><L><F=N>");
    format.addField("<eCreationtime><D><D=" + Cres.get().getString("time") + ">");
    format.addField("<eExpirationtime><D><F=N>");
    format.addField("<eLevel><I><D=" + Cres.get().getString("level") + ">");
    format.addField("<eCount><I><F=N>");
    format.addField("<eAcknowledgements><T><F=N>");
    format.addField("<eEnrichments><T><F=N>");
    return format;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Cres.get().getString("events"));
    setIconId("st_events");
    
    TableFormat events = buildHistoryFormat();
    
    // Reading functions need observer rights, both deletions need manager rights, and
    // acknowledging needs operator rights.
    FunctionDefinition fd = new FunctionDefinition(F_GET, FIFT_GET, buildGetEventsBaseFormat(), Lsres.get().getString("conViewEventHistory"));
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_INIT_HISTORY, FIFT_INIT_HISTORY, FOFT_INIT_HISTORY);
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_GET_HISTORY, FIFT_GET_HISTORY, events);
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_SORT, FIFT_SORT, TableFormat.EMPTY_FORMAT);
    fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_DELETE, FIFT_DELETE, TableFormat.EMPTY_FORMAT);
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_MASS_DELETE, FIFT_MASS_DELETE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("conDeleteEventHistory"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_ACKNOWLEDGE, FIFT_ACKNOWLEDGE, TableFormat.EMPTY_FORMAT, Cres.get().getString("elEvtAck"));
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);
    
    // Reached through the variable action descriptors of activeAlerts and activeInstances.
    ServerActionDefinition ack = new ServerActionDefinition("acknowledgeAlert", AcknowledgeAlertAction.class);
    ack.setHidden(true);
    ack.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addActionDefinition(ack);
    
    addEventDefinition(new EventDefinition(E_REMOVAL, EFT_EVENT, Cres.get().getString("elDeleteEvent")));
    addEventDefinition(new EventDefinition(E_ACKNOWLEDGEMENT, EFT_EVENT, Cres.get().getString("elEvtAck")));
  }
  
  /**
   * Loads the matching events newest first, optionally re-sorts them, widens the base columns with
   * every data field that may appear, then copies each event into a row. The filter expression is
   * evaluated against the finished row, so it can refer to the e-prefixed columns as well as to
   * data fields.
   */
  public DataTable callFget(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    EntityList entities = new EntityList(rec.getString("context"), rec.getString("event"));
    // A null maxResults is passed on to the DAO as is.
    List<Event> events = load(entities, rec.getDate("from"), rec.getDate("to"), (Integer) rec.getValue("maxResults"), caller);
    // Without a sort field, the rows keep the DAO order, newest first.
    if (rec.getString("sortField") != null)
    {
      sort(events, rec.getString("sortField"), rec.getBoolean("sortAscending"));
    }
    TableFormat format = buildGetEventsBaseFormat();
    // Only when an event name is given, the context mask is expanded for the caller and each
    // matching context's event format adds its fields. The columns therefore exist even when no
    // stored event matched. With no event name, nothing is expanded.
    for (Context con : rec.getString("event") != null ? ContextUtils.expandMaskToContexts(rec.getString("context"), getContextManager(), caller) : Collections.<Context> emptyList())
    {
      EventDefinition ed = con.getEventDefinition(rec.getString("event"), caller);
      addDataFields(format, ed != null ? ed.getFormat() : null);
    }
    // Fields of the loaded events' own data come after the definitions' fields, for events whose
    // data format differs from the definition.
    for (Event ev : events)
    {
      addDataFields(format, ev.getData() != null ? ev.getData().getFormat() : null);
    }
    Expression filter = rec.getString("filter") != null ? new Expression(rec.getString("filter")) : null;
    DataTable res = new SimpleDataTable(format);
    for (Event ev : events)
    {
      DataRecord row = new DataRecord(format);
      row.setValue("eContext", ev.getContext());
      row.setValue("eName", ev.getName());
      row.setValue("eId", ev.getId());
      row.setValue("eCreationtime", ev.getCreationtime());
      row.setValue("eExpirationtime", ev.getExpirationtime());
      row.setValue("eLevel", ev.getLevel());
      row.setValue("eCount", ev.getCount());
      row.setValue("eAcknowledgements", ev.getAcknowledgementsTable());
      row.setValue("eEnrichments", ev.getEnrichmentsTable());
      // Only the first record of the event data is copied into the row; empty or null data leaves
      // the data columns unset.
      if (ev.getData() != null && ev.getData().getRecordCount() > 0)
      {
        for (FieldFormat ff : ev.getData().getFormat())
        {
          row.setValue(ff.getName(), ev.getData().rec().getValue(ff.getName()));
        }
      }
      try
      {
        // The row is wrapped into a one-record table for the evaluator; a false result skips the
        // row.
        if (filter != null && !new Evaluator(row.wrap()).evaluateToBoolean(filter))
        {
          continue;
        }
      }
      catch (Exception ex)
      {
        // Any evaluation error aborts the whole call instead of skipping one row.
        throw new ContextException(ex.getMessage(), ex);
      }
      res.addRecord(row);
    }
    return res;
  }
  
  private static void addDataFields(TableFormat format, TableFormat data)
  {
    // A null data format adds nothing. A name already present keeps its first format. Example: if
    // one event's data has value as an integer and a later event has value as a string, the column
    // stays an integer.
    for (int i = 0; data != null && i < data.getFieldCount(); i++)
    {
      if (!format.hasField(data.getField(i).getName()))
      {
        // Cloned so later changes to the result format cannot reach the event's own format.
        format.addField(data.getField(i).clone());
      }
    }
  }
  
  public DataTable callFinitHistory(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    // The history has no time bounds and no result limit; everything the DAO returns for the
    // entities is loaded.
    List<Event> events = load(new EntityList(rec.getDataTable("entities")), null, null, null, caller);
    // The history filter registered for the listener (event filters, pending alerts) applies here
    // with its expressions; the DAO checks only its contexts, names and levels.
    EventsFilter filter = caller != null && caller.getCallerData() instanceof ServerCallerData ? ((ServerCallerData) caller.getCallerData()).getHistoryEventFilters().get(rec.getInt("listener")) : null;
    for (Iterator<Event> it = events.iterator(); filter != null && it.hasNext();)
    {
      if (!filter.pass(it.next(), caller, getContextManager()))
      {
        it.remove();
      }
    }
    // Stored even when empty, replacing any earlier history of this listener.
    histories.put(rec.getInt("listener"), events);
    // The count tells the client how many rows it can page through with getHistory.
    return new SimpleDataTable(def.getOutputFormat(), (Object) events.size());
  }
  
  public DataTable callFgetHistory(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    // An unknown listener gets an empty page instead of an error.
    List<Event> events = histories.get(rec.getInt("listener"));
    if (events == null)
    {
      events = Collections.emptyList();
    }
    return toTable(def.getOutputFormat(), events, rec.getInt("start"), rec.getInt("count"));
  }
  
  public DataTable callFsort(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    List<Event> events = histories.get(rec.getInt("listener"));
    // Sorting the history of an unknown listener is silently ignored.
    if (events != null)
    {
      sort(events, rec.getString("field"), rec.getBoolean("ascending"));
    }
    return new SimpleDataTable(def.getOutputFormat());
  }
  
  private static void sort(List<Event> events, final String field, final boolean ascending)
  {
    Collections.sort(events, new Comparator<Event>()
    {
      @Override
      public int compare(Event e1, Event e2)
      {
        // Descending order only flips the sign. Example: levels 2 and 4 compare to -1 ascending
        // and to 1 descending.
        int res = compareValues(sortKey(e1, field), sortKey(e2, field));
        return ascending ? res : -res;
      }
    });
  }
  
  public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    try
    {
      // The removal event is fired only after the DAO delete returns without error.
      getEventDao().deleteEvent(rec.getString("context"), rec.getString("name"), rec.getLong("id"));
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    fireEvent(E_REMOVAL, rec.getLong("id"));
    return new SimpleDataTable(def.getOutputFormat());
  }
  
  public DataTable callFmassDelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    // The matching events are read before the deletion, while they still exist, so their ids can
    // be announced afterwards.
    List<Event> removed = load(new EntityList(rec.getString("context"), rec.getString("name")), rec.getDate("from"), rec.getDate("to"), null, caller);
    try
    {
      // The DAO deletes by the same context, name and time range that were used for loading.
      getEventDao().deleteEvents(rec.getString("context"), rec.getString("name"), rec.getDate("from"), rec.getDate("to"));
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    // One removal event per deleted event, each carrying that event's id.
    for (Event ev : removed)
    {
      fireEvent(E_REMOVAL, ev.getId());
    }
    return new SimpleDataTable(def.getOutputFormat());
  }
  
  /**
   * Adds the acknowledgement to the stored event and tells the context that fired it. Without an
   * author the caller's user is the author.
   */
  public DataTable callFacknowledge(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    // Looked up with the caller, so an unknown context and one the caller cannot see fail the same
    // way.
    Context con = getContextManager().get(rec.getString("context"), caller);
    if (con == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + rec.getString("context"));
    }
    EventDefinition ed = con.getEventDefinition(rec.getString("name"), caller);
    if (ed == null)
    {
      throw new ContextException(Cres.get().getString("conEvtNotAvail") + rec.getString("name"));
    }
    // Example: with no author given and caller admin, the acknowledgement is signed admin. With
    // neither an author nor a caller, it is unsigned.
    String author = rec.getString("author") != null ? rec.getString("author") : (caller != null ? caller.getUsername() : null);
    // One timestamp is shared by the stored acknowledgement and the notification to the context.
    Date time = new Date();
    try
    {
      Event ev = getEventDao().getEvent(con, ed, rec.getLong("id"));
      if (ev == null)
      {
        // This ContextException is not a DaoException, so it leaves the method as thrown, without
        // wrapping.
        throw new ContextException(Cres.get().getString("conEvtNotAvail") + rec.getLong("id"));
      }
      ev.addAcknowledgement(new Acknowledgement(author, time, rec.getString("text")));
      // Stores the event again together with its new acknowledgement, using its definition.
      getEventDao().updateEvent(ev, ed);
      ((ServerContext) con).eventAcknowledged(ev, time, author, rec.getString("text"));
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    // Fired only after the update and the context notification both succeeded.
    fireEvent(E_ACKNOWLEDGEMENT, rec.getLong("id"));
    return new SimpleDataTable(def.getOutputFormat());
  }
  
  private EventDao getEventDao()
  {
    // The context manager must be a ServerContextManager here; any other manager fails with a
    // ClassCastException.
    return ((ServerContextManager) getContextManager()).getDaoFactory().getEventDao();
  }
  
  /**
   * Newest first, as the event DAO returns them.
   */
  private List<Event> load(EntityList entities, Date from, Date to, Integer maxResults, CallerController caller) throws ContextException
  {
    try
    {
      List<Event> events = new ArrayList<Event>();
      // Always orders by creation time descending, so any other order is applied later by sort.
      Iterator<Event> it = getEventDao().getEvents(getContextManager(), caller, entities, null, from, to, maxResults, "creationtime", false);
      // The DAO iterator is drained into a list so it can be sorted and paged by index.
      while (it.hasNext())
      {
        events.add(it.next());
      }
      return events;
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  private DataTable toTable(TableFormat format, List<Event> events, int start, int count)
  {
    DataTable res = new SimpleDataTable(format);
    // Example: with 25 events, start 20 and count 10 give rows 20 to 24. A negative start is
    // raised to 0, but the end still counts from it, so start -5 with count 10 gives rows 0 to 4.
    int end = Math.min(events.size(), start + count);
    for (int i = Math.max(0, start); i < end; i++)
    {
      Event ev = events.get(i);
      DataRecord rec = res.addRecord();
      rec.setValue("context", ev.getContext());
      rec.setValue("name", ev.getName());
      rec.setValue("id", ev.getId());
      rec.setValue("creationtime", ev.getCreationtime());
      rec.setValue("expirationtime", ev.getExpirationtime());
      rec.setValue("level", ev.getLevel());
      // The whole event data table goes into one column.
      rec.setValue("data", ev.getData());
    }
    return res;
  }
  
  private static Object sortKey(Event ev, String field)
  {
    if ("context".equals(field))
    {
      return ev.getContext();
    }
    if ("name".equals(field))
    {
      return ev.getName();
    }
    if ("level".equals(field))
    {
      return ev.getLevel();
    }
    if ("id".equals(field))
    {
      return ev.getId();
    }
    // Any other field name, null included, sorts by creation time.
    return ev.getCreationtime();
  }
  
  @SuppressWarnings("unchecked")
  private static int compareValues(Object o1, Object o2)
  {
    if (o1 == null || o2 == null)
    {
      // Nulls sort before all values in ascending order, and two nulls are equal.
      return o1 == null ? (o2 == null ? 0 : -1) : 1;
    }
    // Both keys come from the same field, so they share one Comparable type.
    return ((Comparable<Object>) o1).compareTo(o2);
  }
}
