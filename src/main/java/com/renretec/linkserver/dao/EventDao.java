/*
 * Stores, queries, moves and deletes events in database tables, picking each event's table from a
 * list of configured event storages with a fixed default table as the fallback. Storages are
 * loaded from a configuration data table by processEventMappings, which builds a Hibernate entity
 * mapping for each one with createEventMapping and rebuilds the session factory. Writes wrap each
 * Event in a PersistentEvent and can fill extra key columns from persistence bindings. Reads build
 * Hibernate criteria per storage, then turn each loaded row back into an Event, decoding its
 * format and data. The storage list is shared by every lookup, so mappings must be processed
 * before events are routed to non-default tables.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.event.EventTuplizer;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.CacheMode;
import org.hibernate.EntityMode;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.cfg.Mappings;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

/**
 * Keeps the storage list in memory and routes each operation to a table name, which doubles as the
 * Hibernate entity name for that table.
 */
public class EventDao extends HibernateDao {
  /**
   * Table for the default storage, used whenever no configured storage matches.
   */
  public static final String MAIN_TABLE_NAME = "ag_events";
  /**
   * Property names used in the criteria built by getEvents, matching the properties mapped in
   * createEventMapping.
   */
  public static final String EVENT_FIELD_CONTEXT = "context";
  public static final String EVENT_FIELD_NAME = "name";
  public static final String EVENT_FIELD_CREATIONTIME = "creationtime";

  /**
   * Reference under which the storage configuration table is read and written through the data
   * table DAO.
   */
  static final EntityReference EVENT_STORAGES_PROPERTY_KEY = new EntityReference("config", "eventStorages");

  /**
   * Fallback storage with no context and no event filter; it is never added to storages, so the
   * bulk operations below handle it separately.
   */
  private final EventStorage defaultStorage = new EventStorage(MAIN_TABLE_NAME, null, null);
  private final List<EventStorage> storages = new LinkedList<>();

  public EventDao(DaoFactory factory) {
    super(factory);

    // The default table counts as already created, so it is used without a schema check.
    defaultStorage.setCreated(true);
  }

  public void addStorage(EventStorage storage) {
    storages.add(storage);
  }

  public EventStorage getStorage(String context, String event) {
    return getStorage(context, event, false);
  }

  /**
   * Lookup runs in three tiers and returns the first match in list order within a tier: exact
   * context and event, then the context with any event, then the event with any context. For
   * example, with storages (A, null) and (null, E), a lookup for (A, E) finds no exact match and
   * returns (A, null). Unless allowNonCreated is set, storages not yet marked created are skipped.
   */
  public EventStorage getStorage(String context, String event, boolean allowNonCreated) {
    for (EventStorage es : storages) {
      if (Util.equals(es.getContext(), context) && Util.equals(es.getEvent(), event) && (allowNonCreated || es.isCreated()))
        return es;
    }

    // Try context-specific config without specific event.

    for (EventStorage es : storages) {
      if (es.getEvent() == null && Util.equals(es.getContext(), context) && (allowNonCreated || es.isCreated()))
        return es;
    }

    // Try event-specific config without specific context.

    for (EventStorage es : storages) {
      if (es.getContext() == null && Util.equals(es.getEvent(), event) && (allowNonCreated || es.isCreated()))
        return es;
    }

    // Reached when no tier matches, so callers always get a storage.
    return defaultStorage;
  }

  public EventStorage getDefaultStorage() {
    return defaultStorage;
  }

  public List<EventStorage> getStorages() {
    return storages;
  }

  /**
   * The target table is chosen from the event's own context and name.
   */
  public void postEvent(Event event, EventDefinition ed) throws DaoException {
    postEvent(getStorage(event.getContext(), event.getName()).getTable(), event, ed);
  }

  /**
   * With no event definition, no persistence bindings are applied.
   */
  public void postEvent(String table, Event event) throws DaoException {
    postEvent(table, event, null);
  }

  private void postEvent(String table, Event event, EventDefinition ed) throws DaoException {
    PersistentEvent pe = new PersistentEvent(event, ed);

    // Bindings fill extra key values on the persistent copy before it is saved; a binding failure
    // propagates as IllegalStateException rather than DaoException.
    if (ed != null && ed.getPersistenceBindings() != null)
      processEventBindings(event, pe, ed.getPersistenceBindings());

    save(table, pe);
  }
  
  /**
   * Saves the Event object itself instead of a PersistentEvent wrapper, so no bindings are
   * processed.
   */
  public void postNonPersistentEvent(String table, Event event) throws DaoException {
    save(table, event);
  }  

  /**
   * Each binding's expression is evaluated against the original event's data table, and the result
   * is stored on the persistent event under the binding's name.
   */
  private static void processEventBindings(Event originalEvent, PersistentEvent event, List<PersistenceBinding> bindings) {
    if (bindings == null)
      return;

    for (PersistenceBinding binding : bindings) {
      // A fresh evaluator is created for each binding over the same data.
      Evaluator evaluator = new Evaluator(new DefaultReferenceResolver(originalEvent.getData()));

      try {
        Object value = evaluator.evaluate(new Expression(binding.getExpression()));
        event.setKey(binding.getName(), value);
      } catch (Exception ex) {
        // The first failing binding stops processing; bindings before it have already set their
        // keys.
        throw new IllegalStateException("Error processing persistence binding '" + binding + "': " + ex.getMessage(), ex);
      }
    }
  }

  /**
   * Groups the requested event references by the storage each resolves to and queries every
   * storage once.
   */
  @SuppressWarnings("unchecked")
  public List<Event> getEvents(CallerController caller, EntityList eventList, EventsFilter filter,
          Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending,
          Criterion... additionalCriteria) throws DaoException {
    Logger.getLogger("ag.database").debug("Loading events according to event filter '" + filter + "'");

    // An empty list returns at once, so no query is built.
    if (eventList.isEmpty())
      return new LinkedList<>();
    
    // Grouping relies on how EventStorage compares as a map key; references resolving to the same
    // storage share one EntityList.
    Map<EventStorage, EntityList> storageMap = new HashMap<>();
    
    for (EntityReference event : eventList) {
      EventStorage es = getStorage(event.getContext(), event.getEntity());
      
      if (storageMap.containsKey(es))
        storageMap.get(es).add(event);
      else
        storageMap.put(es, new EntityList(event));
    }
        
    // With a single storage the result keeps that query's sort order and maxResults limit.
    if (storageMap.size() == 1) {
      Map.Entry<EventStorage, EntityList> entry = storageMap.entrySet().iterator().next();
      return getEvents(entry.getKey().getTable(), caller, entry.getValue(), filter, fromDate, toDate, 
          maxResults, sortBy, sortAscending, additionalCriteria);    
    }

    List<Event> events = new LinkedList<>();
    
    // With several storages, results are concatenated in map iteration order; each part is sorted
    // and limited separately, so the merged list is not globally sorted and can hold more than
    // maxResults events.
    for (Map.Entry<EventStorage, EntityList> entry : storageMap.entrySet())
      events.addAll(getEvents(entry.getKey().getTable(), caller, entry.getValue(), filter, fromDate, toDate, 
          maxResults, sortBy, sortAscending, additionalCriteria));
    
    return events;    
  }
  
  /**
   * Builds one criteria query on the given table: an OR over the references, each being (any
   * matching context) AND (any matching event name), then ANDed with the date bounds and extra
   * criteria. For example, contexts a and b with definitions e1 and e2 give (context = a or
   * context = b) and (name = e1 or name = e2).
   */
  private List<Event> getEvents(String table, CallerController caller, EntityList eventList, EventsFilter filter,
          Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending,
          Criterion... additionalCriteria) throws DaoException {
    DetachedCriteria cr = DetachedCriteria.forEntityName(table);

    // Filling criteria using the entity parameters.

    Disjunction entities = Restrictions.disjunction();
    boolean found = false;

    // Each reference is expanded with the caller's permissions into concrete contexts and event
    // definitions.
    for (EntityReference ref : eventList) {
      List<Context> contexts = ContextUtils.expandMaskToContexts(ref.getContext(), 
          Server.getContextManager(), caller);
      List<EventDefinition> defs = EventUtils.getEventDefinitions(Server.getContextManager(), 
          ref.getContext(), ref.getEntity(), caller);

      // References that resolve to no context or no definition add nothing to the query.
      if (contexts.size() == 0 || defs.size() == 0)
        continue;

      // A linked set drops duplicate event names while keeping their order.
      Set<String> eventsNames = new LinkedHashSet<>();

      for (EventDefinition ed : defs)
        eventsNames.add(ed.getName());

      Disjunction contextOr = Restrictions.disjunction();

      for (Context con : contexts) {

        // Distributed contexts are not selected directly.

        if (con.isDistributed())
          continue;

        contextOr.add(Restrictions.eq(EVENT_FIELD_CONTEXT, con.getPath()));
      }

      Disjunction eventOr = Restrictions.disjunction();

      for (String event : eventsNames)
        eventOr.add(Restrictions.eq(EVENT_FIELD_NAME, event));

      // This pair of disjunctions is one alternative of the outer OR.
      entities.add(Restrictions.and(contextOr, eventOr));

      found = true;
    }

    // No usable reference means no query is run and an empty list is returned.
    if (!found)
      return new LinkedList<>();

    Criterion resulting = entities;

    // Both date bounds are inclusive.
    if (fromDate != null)
      resulting = Restrictions.and(resulting, Restrictions.ge(EVENT_FIELD_CREATIONTIME, fromDate));

    if (toDate != null)
      resulting = Restrictions.and(resulting, Restrictions.le(EVENT_FIELD_CREATIONTIME, toDate));

    for (int i = 0; i < additionalCriteria.length; i++)
      resulting = Restrictions.and(resulting, additionalCriteria[i]);

    cr.add(resulting);

    // Setting sorting.

    if (sortBy != null)
      cr.addOrder(sortAscending ? Order.asc(sortBy) : Order.desc(sortBy));

    // Collapses duplicate root entities in the result list.
    cr.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    // maxResults is passed to the query here, before the filter below, so fewer than maxResults
    // events may come back after filtering.
    List<PersistentEvent> databaseEvents = executeCriteriaSelectQuery(cr, maxResults);

    Logger.getLogger("ag.database").debug("Selected " + databaseEvents.size() + " events by criteria: " + cr);

    List<Event> events = new LinkedList<>();

    for (PersistentEvent ev : databaseEvents) {
      // Definitions are looked up with the server's caller controller, not the caller passed in.
      Context con =
              Server.getContextManager().get(ev.getContext(), Server.getCallerController());

      // The definition's format is only a fallback used when the row has no stored format; an
      // unknown context or event gives a null fallback.
      EventDefinition ed = con != null ? con.getEventDefinition(ev.getName()) : null;

      events.add(createFromPersistent(ev, ed != null ? ed.getFormat() : null));
    }

    // Applying final filter.

    if (filter != null) {
      // Any exception from the filter, including one on a single event, aborts the whole read as a
      // DaoException.
      try {
        for (Iterator<Event> iter = events.iterator(); iter.hasNext();) {
          Event event = iter.next();

          if (!filter.pass(event, caller, Server.getContextManager()))
            iter.remove();
        }
      } catch (Exception ex) {
        throw new DaoException(ex);
      }
    }

    return events;
  }

  /**
   * Sums the counts returned for each created storage table and for the default table.
   */
  public int removeExpiredEvents() throws DaoException {
    int count = 0;

    // Iterates over a copy, so changes to storages during the deletes do not disturb this loop.
    for (EventStorage es : new LinkedList<>(storages))
      if (es.isCreated())
        count += removeExpiredEvents(es.getTable());

    // The default table is purged unconditionally because it is never in storages.
    count += removeExpiredEvents(defaultStorage.getTable());

    return count;
  }

  /**
   * Rows with no expiration time are not matched by the less-than comparison and are kept.
   */
  private int removeExpiredEvents(String table) throws DaoException {
    return executeHqlUpdateQuery("delete from " + table + " as event where event.expirationtime < ?",
            new Timestamp(System.currentTimeMillis()));
  }

  /**
   * Loads one row by id from the storage for the given context and event, decoding it with the
   * definition's format as fallback.
   */
  public Event getEvent(Context context, EventDefinition event, long id) throws DaoException {
    EventStorage es = getStorage(context.getPath(), event.getName());
    PersistentEvent pe = (PersistentEvent) getObject(es.getTable(), new Long(id));
    return createFromPersistent(pe, event.getFormat());
  }
  
  /**
   * Deletes by id only within the table chosen for this context and event name.
   */
  public void deleteEvent(String context, String name, long id) throws DaoException {
    EventStorage es = getStorage(context, name);    
    executeHqlUpdateQuery("delete from " + es.getTable() + " as event where event.id = ?", id);
  }

  /**
   * Deletes the context's events from every created storage whose context is null or equal to it,
   * including event-specific storages. For example, with (A, null) and (null, E), deleting A
   * purges both tables and skips the default table because (A, null) has no event.
   */
  public void deleteEvents(String context) throws DaoException {
    boolean foundUniqueStorage = false;

    for (EventStorage es : storages)
      if (es.isCreated() && (es.getContext() == null || es.getContext().equals(context))) {
        if (es.getEvent() == null)
          foundUniqueStorage = true;
        
        deleteEvents(es.getTable(), context);
      }
    
    // Assume default storage if database not defined for this particular context.
    
    if (!foundUniqueStorage)
      deleteEvents(defaultStorage.getTable(), context);
  }  
  
  /**
   * Removes all rows for the context from one table, whatever their event names.
   */
  private void deleteEvents(String table, String context) throws DaoException {   
    executeHqlUpdateQuery("delete from " + table + " as event where event.context = ?", context);
  }
  
  /**
   * Targets only the single storage that the context and name resolve to.
   */
  public void deleteEvents(String context, String name, Date startDate, Date endDate) throws DaoException {
    EventStorage es = getStorage(context, name);    
    deleteEvents(es.getTable(), context, name, startDate, endDate);
  }
  
  /**
   * Builds the delete step by step, adding one positional parameter per added condition so the
   * list order matches the placeholders.
   */
  private void deleteEvents(String table, String context, String name, Date startDate, Date endDate) throws DaoException {    
    List parameters = new LinkedList();
    
    String query = "delete from " + table + " as event where event.context = ?";    
    
    parameters.add(context);
    
    // A null name deletes every event of the context in this table.
    if (name != null) {
      query += " and event.name = ?";
      parameters.add(name);
    }
    
    // Date bounds here are exclusive, unlike the inclusive bounds used when reading.
    if (startDate != null) {
      query += " and event.creationtime > ?";
      parameters.add(startDate);
    }
    
    if (endDate != null) {
      query += " and event.creationtime < ?";
      parameters.add(endDate);
    }
    
    executeHqlUpdateQuery(query, parameters.toArray());
  }

  /**
   * Writes a fresh PersistentEvent built from the event and definition into the resolved storage
   * table; bindings are not reapplied.
   */
  public void updateEvent(Event event, EventDefinition def) throws DaoException {
    EventStorage es = getStorage(event.getContext(), event.getName());
    saveOrUpdate(es.getTable(), new PersistentEvent(event, def));
  }

  /**
   * Renames a context in every storage whose context is null or equals oldContext, whether created
   * or not, plus the default table when no matching storage has a null event.
   */
  public void moveEvents(String oldContext, String newContext) throws DaoException {
    boolean foundUniqueStorage = false;

    for (EventStorage es : storages)
      if (es.getContext() == null || es.getContext().equals(oldContext)) {
        if (es.getEvent() == null)
          foundUniqueStorage = true;
      
        moveEvents(es.getTable(), oldContext, newContext);
      }
    
    // Assume default storage if database not defined for this particular context.
    
    if (!foundUniqueStorage)
      moveEvents(defaultStorage.getTable(), oldContext, newContext);
  }
  
  /**
   * Updates rows in place in a single table, leaving ids and other columns unchanged.
   */
  private void moveEvents(String table, String oldContext, String newContext) throws DaoException {
    executeHqlUpdateQuery("update " + table + " set ag_context = ? where ag_context = ?",
        newContext, oldContext); 
  }
  
  /**
   * Copies a context's events, optionally limited to one event name, from one table to another
   * inside a transaction, then deletes them from the source; a null table name means the default
   * table. Returns how many rows were copied.
   */
  public int moveEvents(String sourceTable, String destinationTable, String context, String event, TableFormat format,
          List<PersistenceBinding> bindings) throws DaoException {
    long startTime = System.currentTimeMillis();

    Session session = getFactory().currentSession();
    Transaction tx = getTransaction(session);

    try {
      if (sourceTable == null)
        sourceTable = defaultStorage.getTable();
      
      if (destinationTable == null)
        destinationTable = defaultStorage.getTable();
      
      Logger.getLogger("ag.database").info("Moving events from " + sourceTable + " to " + destinationTable + 
          " (" + context + ":" + event + ")");
      
      String query = "select event from " + sourceTable + " as event where ag_context = ?";

      if (event != null)
        query += " and ag_name = ?";

      // Batch size from server configuration controls how often the session is flushed and
      // cleared.
      int batchSize = Server.getConfig().getDatabaseBatchSize();

      Query hqlQuery = session.createQuery(query);
      hqlQuery.setParameter(0, context);

      if (event != null)
        hqlQuery.setParameter(1, event);

      // A forward-only scroll with cache mode IGNORE streams rows instead of loading the whole
      // result.
      ScrollableResults events = hqlQuery.setCacheMode(CacheMode.IGNORE).scroll(ScrollMode.FORWARD_ONLY);

      int count = 0;

      while (events.next()) {
        // A clone is saved instead of the loaded instance under the destination entity name.
        PersistentEvent ev = ((PersistentEvent) events.get(0)).clone();

        // A failure on one event is logged and aborts the move, so the transaction is rolled back
        // and no source rows are deleted.
        try {
          // Bindings are recomputed only when a format is given, because the event data must be
          // decoded to evaluate them; binding errors are only logged and the event is still
          // copied.
          if (format != null) {
            Event npe = createFromPersistent(ev, format);

            try {
              processEventBindings(npe, ev, bindings);
            } catch (Exception ex) {
              Logger.getLogger("ag.database").warn("Error processing bingings of event " + ev, ex);
            }
          }

          session.save(destinationTable, ev);

          count++;

          // The session is flushed and cleared every batchSize saves to bound memory; with
          // batchSize 50 this happens after the 50th, 100th and so on, and with 0 after every
          // save.
          if (batchSize == 0 || count % batchSize == 0) {
            session.flush();
            session.clear();
          }
        } catch (Exception ex) {
          Logger.getLogger("ag.database").error("Error moving event " + ev, ex);
          throw ex;
        }
      }

      // Events saved after the last flush are written by this commit.
      commitTransaction(tx);

      // The source rows are deleted only after the copies are committed. The delete filters on
      // context and event name only.
      deleteEvents(sourceTable, context, event, null, null);

      Logger.getLogger("ag.database").info(count + " events moved in " + (System.currentTimeMillis() - startTime) + " ms");
      return count;
    } catch (Exception ex) {
      rollbackTransaction(tx);
      throw new DaoException(Lsres.get().getString("daoErrMovingEvents") + ex.getMessage(), ex);
    } finally {
      closeSession();
    }
  }

  /**
   * Loads storage configuration, registers a mapping for each live storage, drops deleted ones,
   * rebuilds the session factory once if anything was processed, and writes the remaining list
   * back to configuration.
   */
  @SuppressWarnings("unchecked")
  protected void processEventMappings() throws DaoException {
    try {
      boolean haveChanges = false;

      List<EventStorage> eventStorages = fetchEventStorages();

      for (Iterator<EventStorage> iterator = eventStorages.iterator(); iterator.hasNext();) {
        EventStorage es = iterator.next();

        // Reports the table being processed as the startup sub-status.
        Server.setStartupSubStatus(es.getTable());

        // The mapping is built even for deleted storages, since schema removal needs it.
        PersistentClass pc = createEventMapping(es);

        // A deleted storage has its schema removed only if it had been created; either way it
        // leaves the list, so the saved configuration no longer contains it.
        if (es.isDeleted()) {
          if (es.isCreated())
            SchemaHelper.removeSchema(getFactory().createDialect(), getFactory().getConnectionProvider(),
                    getFactory().getConfiguration(), pc);

          // Remove from the list at once.

          iterator.remove();
        } else {
          // Schema work for the new mapping is requested when the factory needs schema creation or
          // update, or when the storage was never created.
          getFactory().addMapping(pc, false, getFactory().schemaCreationRequired() || 
              getFactory().schemaUpdateRequired() || !es.isCreated());

          // Add to the list at once.

          addStorage(es);
        }

        // Set for deleted and added storages alike, so any configured storage triggers a rebuild.
        haveChanges = true;
      }

      // New mappings take effect only after this rebuild, although the storage was already added
      // to storages above.
      if (haveChanges)
        getFactory().rebuildSessionFactory();

      saveEventStorages(eventStorages);
    } catch (Exception ex) {
      throw new DaoException(ex);
    }
  }

  /**
   * Converts the configuration table into EventStorage beans using the storage format.
   */
  public List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException {
    DataTable eventStoragesTable = fetchEventStoragesTable();
    List<EventStorage> eventStorages = DataTableConversion.beansFromTable(eventStoragesTable, EventStorage.class, EventStorage.FORMAT, true);
    return eventStorages;
  }

  public DataTable fetchEventStoragesTable() throws DaoException, ContextException {
    return getFactory().getDataTableDao().getDataTable(EVENT_STORAGES_PROPERTY_KEY);
  }

  /**
   * Passing null saves the current in-memory storage list.
   */
  public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException {
    if (eventStorages == null)
      eventStorages = storages;
    
    getFactory().getDataTableDao().saveDataTable(EVENT_STORAGES_PROPERTY_KEY,
            DataTableConversion.beansToTable(eventStorages, EventStorage.FORMAT, true));
  }

  /**
   * Builds a Hibernate entity named after the storage table and backed by PersistentEvent through
   * EventTuplizer, with fixed ag_ columns, indexes and one extra column per binding.
   */
  public PersistentClass createEventMapping(EventStorage storage) throws DaoException {
    String tableName = storage.getTable();

    Mappings mappings = getFactory().getConfiguration().createMappings();
    Table table = mappings.addTable(null, null, tableName, null, false);

    RootClass pClass = new RootClass();
    pClass.setTable(table);
    pClass.setClassName(PersistentEvent.class.getCanonicalName());
    pClass.setEntityName(tableName);
    pClass.setEntityPersisterClass(SingleTableEntityPersister.class);
    pClass.addTuplizer(EntityMode.POJO, EventTuplizer.class.getCanonicalName());

    PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
    pClass.setIdentifierProperty(id.getProperty());

    PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", "context", "string", false, 250);
    pClass.addProperty(context.getProperty());
    // Index names are the table name plus a suffix, for example ag_events_ct, ag_events_nm,
    // ag_events_cr and ag_events_lv for the default table.
    table.getOrCreateIndex(tableName + "_ct").addColumn(context.getColumn());

    PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_name", "name", "string", false,
            100);
    pClass.addProperty(name.getProperty());
    table.getOrCreateIndex(tableName + "_nm").addColumn(name.getColumn());

    PropertyMapping creationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_creationtime",
            "creationtime", "timestamp", false, null);
    pClass.addProperty(creationtime.getProperty());
    table.getOrCreateIndex(tableName + "_cr").addColumn(creationtime.getColumn());

    PropertyMapping expirationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_expirationtime",
            "expirationtime", "timestamp", true, null);
    pClass.addProperty(expirationtime.getProperty());

    PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer");
    pClass.addProperty(level.getProperty());
    table.getOrCreateIndex(tableName + "_lv").addColumn(level.getColumn());

    PropertyMapping ack = MappingHelper.createPropertyMapping(mappings, table, "ag_ack", "ack", "materialized_blob", true,
            100000);
    pClass.addProperty(ack.getProperty());

    PropertyMapping format = MappingHelper.createPropertyMapping(mappings, table, "ag_format", "format",
            "materialized_blob", true, 1000000);
    pClass.addProperty(format.getProperty());

    PropertyMapping data = MappingHelper.createPropertyMapping(mappings, table, "ag_data", "data",
            "materialized_blob", false, 10000000);
    pClass.addProperty(data.getProperty());

    // Each binding adds a column named key_ plus the binding name, typed by the binding.
    if (storage.getBindings() != null) {
      for (PersistenceBinding pb : storage.getBindings()) {
        PropertyMapping key = MappingHelper.createPropertyMapping(mappings, table, "key_" + pb.getName(),
                "key_" + pb.getName(), pb.getType(), true, null);
        pClass.addProperty(key.getProperty());
        // Bindings sharing the same index value have their columns added to the same index, for
        // example binding x with index i gives column key_x in index ag_events_i.
        table.getOrCreateIndex(tableName + "_" + pb.getIndex()).addColumn(key.getColumn());
      }
    }

    // The primary key and identifier value both use the ag_id column with type long.
    PrimaryKey pk = new PrimaryKey();
    pk.setName("id");
    pk.addColumn(id.getColumn());
    pk.setTable(table);
    table.setPrimaryKey(pk);

    SimpleValue sv = new SimpleValue(mappings, table);
    sv.addColumn(id.getColumn());
    sv.setTypeName("long");

    sv.setTable(table);
    sv.setNullValue(null);

    Properties params = new Properties();
    params.put("identifier_normalizer", mappings.getObjectNameNormalizer());
    sv.setIdentifierGeneratorProperties(params);

    table.setIdentifierValue(sv);
    pClass.setIdentifier(sv);

    return pClass;
  }

  /**
   * Copies the scalar fields, then decodes acknowledgements and data; any decoding failure
   * surfaces as IllegalStateException.
   */
  private static Event createFromPersistent(PersistentEvent pe, TableFormat externalFormat) {
    Event event = new Event();
    event.setId(pe.getId());
    event.setCreationtime(pe.getCreationtime());
    event.setExpirationtime(pe.getExpirationtime());
    event.setContext(pe.getContext());
    event.setName(pe.getName());
    event.setLevel(pe.getLevel());

    try {
      byte[] ack = pe.getAck();

      // An acknowledgement table is only set when the stored bytes are non-empty and is decoded as
      // UTF-8.
      if (ack != null && ack.length > 0) {
        DataTable data = new DataTable(new String(ack, StringUtils.UTF8_CHARSET));
        event.setAcknowledgementsTable(data);
      }
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }

    event.setData(createDataFromPersistent(pe, externalFormat));
    return event;
  }

  /**
   * The format stored with the row wins over externalFormat, which is used only when the row has
   * none; with neither, decoding fails.
   */
  private static DataTable createDataFromPersistent(PersistentEvent source, TableFormat externalFormat) {
    // A null source yields an empty table from the external format, or a NullPointerException when
    // there is none.
    if (source == null) {
      if (externalFormat != null)
        return new DataTable(externalFormat, true);

      throw new NullPointerException("Source is NULL");
    }

    // The charset is detected from the stored format bytes when present, otherwise from the data
    // bytes.
    Charset charset = source != null ? DataTableUtils.detectCharset(
            source.getFormat() != null ? source.getFormat() : source.getData()) : StringUtils.UTF8_CHARSET;

    String formatString = source.getFormat() != null ? new String(source.getFormat(), charset) : null;
    TableFormat format = formatString != null ? new TableFormat(formatString, new ClassicEncodingSettings(false)) : externalFormat;

    if (format == null)
      throw new IllegalStateException("Format not defined");

    String dataString = source.getData() != null ? new String(source.getData(), charset) : null;

    try {
      // Missing data gives an empty table with the resolved format instead of an error.
      return dataString != null ? new DataTable(format, dataString, new ClassicEncodingSettings(false)) : new DataTable(format, true);
    } catch (DataTableException ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
