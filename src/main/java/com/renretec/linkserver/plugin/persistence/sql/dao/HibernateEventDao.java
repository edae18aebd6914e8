/*
 * Stores and reads events through Hibernate across several tables: a default table plus dedicated
 * tables, each described by an EventStorage record and mapped at runtime as its own Hibernate
 * entity over PersistentEvent. Writing resolves a storage from the event's context and name, turns
 * each Event into a PersistentEvent, evaluates persistence bindings into extra key columns and
 * saves the batch to that storage's table. Reading groups the requested context masks and event
 * names by storage, runs one criteria query per table, then decodes the rows back into Events and
 * drops those the caller may not see. The storage list is taken from the storage manager when the
 * DAO is built and is changed here under the instance lock by most mutating methods. That list is
 * persisted as a data table through the property DAO.
 */
package com.renretec.linkserver.plugin.persistence.sql.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.dao.EqualsSelector;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.linkserver.plugin.persistence.sql.DatabaseEventWriter;
import com.renretec.linkserver.plugin.persistence.sql.EventTuplizer;
import com.renretec.linkserver.plugin.persistence.sql.MappingHelper;
import com.renretec.linkserver.plugin.persistence.sql.PropertyMapping;
import com.renretec.linkserver.plugin.persistence.sql.SchemaHelper;
import com.renretec.linkserver.util.ServerUtils;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.hibernate.EntityMode;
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
 * Builds on the save, query and HQL-update helpers inherited from HibernateGenericDao; every table
 * name passed to them is also a Hibernate entity name created by createEventMapping.
 */
public class HibernateEventDao extends HibernateGenericDao implements EventDao
{
  /**
   * Table of the default storage, used for any event that has no dedicated storage; isManaged
   * accepts it even though it is never put into the storages list.
   */
  public static final String MAIN_TABLE_NAME = "ag_events";
  
  /**
   * Property key under which the storage list is read and written as a data table.
   */
  static final EntityReference EVENT_STORAGES_PROPERTY_KEY = new EntityReference("config", "eventStorages");
  
  /**
   * Above this many events loaded in one getEvents call, the summary is logged at WARN level.
   */
  private static final int VERY_HIGH_NUMBER_THRESHOLD = 100000;
  
  /**
   * Above this many (but not above the higher threshold), the summary is logged at INFO; otherwise
   * at DEBUG.
   */
  private static final int HIGH_NUMBER_THRESHOLD = 1000;
  
  /**
   * Fallback storage returned by getStorage(context, event) when nothing more specific matches; it
   * is not in storages, so cleanup, delete and move handle it separately.
   */
  private final EventStorage defaultStorage;
  
  /**
   * List obtained from the storage manager in the constructor; this DAO adds to and removes from
   * it directly.
   */
  private final List<EventStorage> storages;
  
  private final HibernateEventStorageManager storageManager;
  
  public HibernateEventDao(HibernateDaoFactory factory)
  {
    super(factory);
    // Null context and null event make this the catch-all storage.
    defaultStorage = new EventStorage(MAIN_TABLE_NAME, null, null);
    storageManager = new HibernateEventStorageManager(factory, this);
    // Read after the manager is built, since the manager is given this DAO and supplies the list.
    storages = storageManager.getStorages();
  }
  
  /**
   * Returns an existing storage whose bindings were just replaced, null when a matching storage
   * exists with unchanged bindings, or a newly created storage when none matches;
   * prepareDedicatedStorage only remaps when the result is non-null.
   */
  @Override
  public synchronized EventStorage createStorage(Context context, EventDefinition def)
  {
    if (context != null)
    {
      // Context-level storage
      
      for (EventStorage es : storages)
      {
        // A context-level storage matches only when both the context path and the event name are
        // equal.
        if (Util.equals(es.getContext(), context.getPath()) && Util.equals(es.getEvent(), def.getName()))
        {
          // A matching storage is never duplicated; the search ends at the first match, whether or
          // not its bindings changed.
          if (updateStorage(es, context, def))
          {
            Log.DATABASE.info("Updated event storage: " + es);
            
            return es;
          }
          else
          {
            return null;
          }
        }
      }
      
      return createNewStorage(context, def);
    }
    else
    {
      // Definition-level storage
      
      for (EventStorage es : storages)
      {
        // A definition-level request matches the first storage with this event name, whatever that
        // storage's context is.
        if (es.getEvent() != null && Util.equals(es.getEvent(), def.getName()))
        {
          if (updateStorage(es, context, def))
          {
            Log.DATABASE.info("Updated event storage: " + es);
            
            return es;
          }
          else
          {
            return null;
          }
        }
      }
      
      return createNewStorage(null, def);
    }
  }
  
  /**
   * Replaces the storage's bindings with the definition's when they differ and reports whether it
   * did; for example bindings [a] on the storage and [a, b] on the definition give true and the
   * storage now holds [a, b].
   */
  private boolean updateStorage(EventStorage es, Context context, EventDefinition def)
  {
    if (!Util.equals(es.getBindings(), def.getPersistenceOptions().getPersistenceBindings()))
    {
      es.setBindings(def.getPersistenceOptions().getPersistenceBindings());
      
      return true;
    }
    
    return false;
  }
  
  /**
   * The name maker picks a table name that no registered storage uses (compared ignoring case),
   * and addStorage still skips the storage if its table is already taken.
   */
  private EventStorage createNewStorage(Context context, EventDefinition def)
  {
    // No storage for the offered context or event yet, create
    
    EventStorage storage = new EventStorage(context, def, new UniqueStorageNameMaker());
    addStorage(storage);
    
    return storage;
  }
  
  /**
   * Lookup goes from most to least specific: an exact context and event pair first, then a
   * definition-level storage (null context) for the event, then the default table. For context
   * "a.b" and event "alert" with only a null-context storage for "alert", that storage is
   * returned; with neither, the default storage is.
   */
  public EventStorage getStorage(String context, String event)
  {
    for (EventStorage es : storages)
    {
      if (Util.equals(es.getContext(), context) && Util.equals(es.getEvent(), event))
      {
        return es;
      }
    }
    
    for (EventStorage es : storages)
    {
      if (es.getContext() == null && Util.equals(es.getEvent(), event))
      {
        return es;
      }
    }
    
    return defaultStorage;
  }
  
  public EventStorage getDefaultStorage()
  {
    return defaultStorage;
  }
  
  @Override
  public HibernateEventStorageManager getStorageManager()
  {
    return storageManager;
  }
  
  @Override
  public List<EventStorage> getStorages()
  {
    return storages;
  }
  
  /**
   * Matches table names ignoring case and returns null when none matches; the default storage is
   * not searched.
   */
  public synchronized EventStorage getStorage(String table)
  {
    for (EventStorage es : storages)
    {
      if (table.equalsIgnoreCase(es.getTable()))
      {
        return es;
      }
    }
    
    return null;
  }
  
  /**
   * Keeps table names unique: a storage whose table is already registered (ignoring case) is
   * silently dropped.
   */
  public synchronized void addStorage(EventStorage storage)
  {
    if (getStorage(storage.getTable()) != null)
    {
      return;
    }
    
    storages.add(storage);
  }
  
  public synchronized void removeStorage(EventStorage storage)
  {
    storages.remove(storage);
  }
  
  /**
   * Drops the table of each context-level storage bound to this context and unregisters it, then
   * persists the storage list only when at least one was removed.
   */
  public synchronized void removeStorages(String context) throws DaoException, ContextException
  {
    boolean haveChanges = false;
    
    Iterator<EventStorage> iterator = storages.iterator();
    
    while (iterator.hasNext())
    {
      EventStorage es = iterator.next();
      
      if (es.getContext() != null && Util.equals(es.getContext(), context))
      {
        // A fresh mapping is built from the storage because schema removal works on a
        // PersistentClass rather than on the record.
        PersistentClass pc = createEventMapping(getFactory().getConfiguration().createMappings(), es);
        
        SchemaHelper.removeSchema(getFactory().createDialect(), getFactory().getConnectionProvider(), getFactory().getConfiguration(), pc);
        
        // Removing through the iterator keeps the loop valid while the list shrinks.
        iterator.remove();
        haveChanges = true;
      }
    }
    
    if (haveChanges)
    {
      ServerUtils.saveEventStorages(this, (ContextManager) Server.getContextManager());
    }
  }
  
  /**
   * Diffs two storage tables keyed by their "table" column. Storages only in the old table lose
   * their schema and are unregistered, storages only in the new table get a mapping and are
   * registered, and storages present in both but unequal are removed and re-added in the manager
   * without touching the mapping or schema.
   */
  public void updateStorages(DataTable oldStoragesTable, DataTable newStoragesTable) throws DaoException
  {
    for (DataRecord oldRec : oldStoragesTable)
    {
      DataRecord newRec = newStoragesTable.select("table", oldRec.getValue("table"));
      
      if (newRec == null)
      {
        // Mapping existed earlier but doesn't exist now
        
        EventStorage storage = new EventStorage(oldRec);
        
        // The lookup yields null when no mapping is registered for that table, in which case there
        // is no schema to drop.
        PersistentClass pc = getFactory().getConfiguration().createMappings().getClass(storage.getTable());
        
        if (pc != null)
        {
          SchemaHelper.removeSchema(getFactory().createDialect(), getFactory().getConnectionProvider(), getFactory().getConfiguration(), pc);
        }
        
        Server.getDaoFactory().getEventDao().getStorageManager().removeStorage(storage);
      }
    }
    
    for (DataRecord newRec : newStoragesTable)
    {
      DataRecord oldRec = oldStoragesTable.select("table", newRec.getValue("table"));
      
      if (oldRec == null)
      {
        // Mapping appeared just now
        
        EventStorage storage = new EventStorage(newRec);
        
        if (storage != null)
        {
          // Passing true applies the table schema immediately, as processEventStorages does when
          // schema creation or update is required.
          getFactory().addMapping(createEventMapping(getFactory().getConfiguration().createMappings(), storage), true);
        }
        
        Server.getDaoFactory().getEventDao().getStorageManager().addStorage(storage);
      }
      else
      {
        // Changed storages are removed and added again
        
        if (!Util.equals(oldRec, newRec))
        {
          EventStorage storage = new EventStorage(newRec);
          
          Server.getDaoFactory().getEventDao().getStorageManager().removeStorage(storage);
          Server.getDaoFactory().getEventDao().getStorageManager().addStorage(storage);
        }
      }
    }
  }
  
  /**
   * The storage is chosen from the event's own context and name, so a dedicated table wins over
   * the default one.
   */
  public void postEvent(EventDefinition ed, Event event) throws DaoException
  {
    postEvents(getStorage(event.getContext(), event.getName()), ed, Collections.singletonList(event));
  }
  
  /**
   * Converts the whole batch and saves it in one call to the storage's table; a failing binding
   * throws before anything is saved.
   */
  public void postEvents(EventStorage storage, EventDefinition ed, List<Event> events) throws DaoException
  {
    List<PersistentEvent> persistentEvents = new LinkedList<PersistentEvent>();
    
    for (Event event : events)
    {
      PersistentEvent pe = new PersistentEvent(event, ed);
      
      // Bindings of the definition take precedence over those recorded on the storage; the
      // storage's bindings are used only when there is no definition or it has none.
      List<PersistenceBinding> bindings = (ed != null && ed.getPersistenceOptions().getPersistenceBindings() != null ? ed.getPersistenceOptions().getPersistenceBindings() : storage.getBindings());
      
      if (bindings != null)
      {
        processEventBindings(event, pe, bindings);
      }
      
      persistentEvents.add(pe);
    }
    
    try
    {
      save(storage.getTable(), persistentEvents);
    }
    catch (IllegalStateException ex)
    {
      // An IllegalStateException whose root cause is an InterruptedException is logged at debug
      // level and swallowed, so the batch is not stored and the caller sees no error; any other
      // IllegalStateException is rethrown.
      if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException)
      {
        // Considering that IllegalStateException is thrown due to another InterruptedException
        
        if (Log.DATABASE.isDebugEnabled())
        {
          Log.DATABASE.debug("Interrupted while saving events: " + events, ex);
        }
      }
      else
      {
        throw ex;
      }
    }
  }
  
  /**
   * Evaluates each binding's compiled expression against the original event's data and stores the
   * result on the persistent event under the binding name; createEventMapping maps these bindings
   * to columns named "key_" plus that name.
   */
  private static void processEventBindings(Event originalEvent, PersistentEvent event, List<PersistenceBinding> bindings)
  {
    if (bindings == null)
    {
      return;
    }
    
    // References in the expressions resolve against the event's data table, not against the
    // persistent copy.
    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver(originalEvent.getData()));
    
    for (PersistenceBinding binding : bindings)
    {
      try
      {
        String name = binding.getName();
        
        if (name == null)
        {
          throw new IllegalStateException("Persistence binding has no name: " + binding);
        }
        
        Expression expression = binding.getCompiledExpression();
        
        if (expression == null)
        {
          throw new IllegalStateException("Persistence binding has no expression: " + binding);
        }
        
        Object value = evaluator.evaluate(expression);
        
        event.setKey(name, value);
      }
      catch (Exception ex)
      {
        throw new IllegalStateException("Error processing persistence binding '" + binding + "': " + ex.getMessage(), ex);
      }
    }
  }
  
  /**
   * Returns an empty iterator at once for an empty list. Otherwise it groups the requested
   * entities by storage, runs one query per storage table and concatenates the results; maxResults
   * and sorting are applied per table, so with several storages the total may exceed maxResults
   * and ordering holds only within each table's part.
   */
  public Iterator<Event> getEvents(ContextManager cm, CallerController caller,
      EntityList eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults,
      String sortBy, boolean sortAscending, Object... additionalCriteria) throws DaoException
  {
    if (eventList.isEmpty())
    {
      return new LinkedList<Event>().iterator();
    }
    
    Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> storageMap = buildStorageMap(eventList, cm, caller);
    List<Event> events = new LinkedList<Event>();
    
    List<Criterion> transformedCriteria = new LinkedList<Criterion>();
    
    // Each extra criterion is converted once and reused for every table; one that cannot be
    // converted fails the whole call.
    for (int i = 0; i < additionalCriteria.length; i++)
    {
      Object criterion = additionalCriteria[i];
      
      Criterion resulting = transformCriterion(criterion);
      
      transformedCriteria.add(resulting);
    }
    
    for (Map.Entry<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> entry : storageMap.entrySet())
    {
      events.addAll(getEvents(entry.getKey().getTable(), cm, caller, entry.getValue(), filter,
          fromDate, toDate, maxResults, sortBy, sortAscending,
          transformedCriteria.toArray(new Criterion[0])));
    }
    
    // For example 5000 events exceed 1000 but not 100000, so the summary is logged at INFO.
    Level level = events.size() > VERY_HIGH_NUMBER_THRESHOLD ? Level.WARN : (events.size() > HIGH_NUMBER_THRESHOLD ? Level.INFO : Level.DEBUG);
    
    Log.DATABASE.log(level, "Loaded " + events.size() + " events according to list " + eventList + ", filter " + filter + ", date range from " + fromDate + " to " + toDate + ", maximum results " + maxResults + ", additional criteria " + additionalCriteria);
    
    return events.iterator();
  }
  
  /**
   * Hibernate criteria pass through unchanged and an EqualsSelector becomes an equality
   * restriction on its field; any other object raises DaoException.
   */
  private Criterion transformCriterion(Object criterion) throws DaoException
  {
    if (criterion instanceof Criterion)
    {
      return (Criterion) criterion;
    }
    else if (criterion instanceof EqualsSelector)
    {
      EqualsSelector es = (EqualsSelector) criterion;
      
      return Restrictions.eq(es.getField(), es.getValue());
    }
    
    throw new DaoException("Error transforming criterion:  " + criterion);
  }
  
  /**
   * Queries one storage table. The pairs of context sets and definition sets are combined into a
   * restriction on the context and name columns when the table has them; otherwise the table must
   * serve a single context and event, which are then used to fill the decoded events.
   */
  private List<Event> getEvents(String table, ContextManager cm, CallerController caller,
      List<Pair<Set<Context>, Set<EventDefinition>>> eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults,
      String sortBy, boolean sortAscending, Criterion... additionalCriteria) throws DaoException
  {
    DetachedCriteria cr = DetachedCriteria.forEntityName(table);
    
    Disjunction entities = Restrictions.disjunction();
    
    boolean found = false;
    
    Context singleContext = null;
    EventDefinition singleEvent = null;
    
    List<Context> fullContextList = new LinkedList<Context>();
    List<EventDefinition> fullEventList = new LinkedList<EventDefinition>();
    
    // Flattened lists are used only to count entities and to pick the single context and event.
    for (Pair<Set<Context>, Set<EventDefinition>> pair : eventList)
    {
      for (Context con : pair.getFirst())
      {
        fullContextList.add(con);
      }
      
      for (EventDefinition ed : pair.getSecond())
      {
        fullEventList.add(ed);
      }
    }
    
    // Nothing to query when no context or no definition resolved for this table.
    if (fullContextList.size() == 0 || fullEventList.size() == 0)
    {
      return Collections.emptyList();
    }
    
    boolean persistContext = false;
    boolean persistName = false;
    
    // Column flags are ORed across all definitions, so one definition persisting a column counts
    // as the table having it.
    for (EventDefinition def : fullEventList)
    {
      persistContext |= def.getPersistenceOptions().isPersistContext();
      persistName |= def.getPersistenceOptions().isPersistName();
    }
    
    // A table storing context but not name, or name but not context, is rejected.
    if (persistContext != persistName)
    {
      throw new UnsupportedOperationException();
    }
    
    if (persistContext && persistName)
    {
      // Each pair becomes (context in its set AND name in its set), and the pairs are ORed, so
      // combinations from different pairs are not mixed.
      for (Pair<Set<Context>, Set<EventDefinition>> pair : eventList)
      {
        Disjunction contextOr = Restrictions.disjunction();
        
        for (Context con : pair.getFirst())
        {
          // Distributed contexts add no context restriction.
          if (con.isDistributed())
          {
            continue;
          }
          
          contextOr.add(Restrictions.eq("context", con.getPath()));
        }
        
        Disjunction eventOr = Restrictions.disjunction();
        
        for (EventDefinition ed : pair.getSecond())
        {
          eventOr.add(Restrictions.eq("name", ed.getName()));
        }
        
        entities.add(Restrictions.and(contextOr, eventOr));
      }
    }
    else
    {
      // Without context and name columns only a single context and event can be served
      
      if (fullContextList.size() > 1 || fullEventList.size() > 1)
      {
        throw new UnsupportedOperationException();
      }
      
      // Exactly one context and one event remain here, since the lists were non-empty and the size
      // check passed.
      singleContext = fullContextList.get(0);
      singleEvent = fullEventList.get(0);
    }
    
    found = true;
    
    if (!found)
    {
      return new LinkedList<Event>();
    }
    
    // Date bounds are inclusive: fromDate 10:00 and toDate 11:00 keep events created at exactly
    // 10:00 or 11:00.
    Criterion resulting = entities;
    
    if (fromDate != null)
    {
      resulting = Restrictions.and(resulting, Restrictions.ge("creationtime", fromDate));
    }
    
    if (toDate != null)
    {
      resulting = Restrictions.and(resulting, Restrictions.le("creationtime", toDate));
    }
    
    for (int i = 0; i < additionalCriteria.length; i++)
    {
      resulting = Restrictions.and(resulting, additionalCriteria[i]);
    }
    
    cr.add(resulting);
    
    if (sortBy != null)
    {
      cr.addOrder(sortAscending ? Order.asc(sortBy) : Order.desc(sortBy));
    }
    
    // Collapses duplicate root rows so each stored event appears once.
    cr.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    
    // maxResults is handed to the inherited query helper together with the criteria.
    List<PersistentEvent> databaseEvents = executeCriteriaSelectQuery(cr, maxResults);
    
    if (Log.DATABASE.isDebugEnabled())
    {
      Log.DATABASE.debug("Selected " + databaseEvents.size() + " events by criteria: " + cr);
    }
    
    List<Event> events = new LinkedList<Event>();
    
    try
    {
      for (PersistentEvent ev : databaseEvents)
      {
        // Contexts are resolved with the context manager's own caller controller; the caller is
        // used only for the permission check below.
        Context con = (singleContext != null ? singleContext : cm.get(ev.getContext(), cm.getCallerController()));
        EventDefinition ed = (singleEvent != null ? singleEvent : (con != null ? con.getEventDefinition(ev.getName()) : null));
        
        Event event;
        
        try
        {
          // The definition's format is only a fallback; a format stored in the row takes
          // precedence in createDataFromPersistent.
          event = createFromPersistent(ev, ed != null ? ed.getFormat() : (singleEvent != null ? singleEvent.getFormat() : null));
        }
        catch (Exception ex)
        {
          throw new DaoException("Error decoding event from persistent event: '" + ev.toString() + "': " + ex.getMessage(), ex);
        }
        
        // Rows from a table without context or name columns decode with these fields empty, so
        // they are filled from the single context and event.
        if (event.getContext() == null)
          event.setContext(singleContext.getPath());
        
        if (event.getName() == null)
          event.setName(singleEvent.getName());
        
        // The permission check runs only for events that carry permissions; events failing it or
        // the filter are dropped without counting toward any limit.
        if (event.getPermissions() != null && !Server.getPermissionChecker().has(caller, event.getPermissions(), con) || (filter != null && !filter.pass(event, caller, Server.getContextManager(), false)))
        {
          continue;
        }
        
        events.add(event);
      }
      
      return events;
    }
    catch (Exception esc)
    {
      throw new DaoException(esc);
    }
  }
  
  /**
   * Maps each storage to the groups of contexts and definitions it holds. References are first
   * grouped by context mask in encounter order; then each mask and event pattern is expanded, and
   * every context and definition combination is placed under the storage getStorage picks for it.
   * For mask "x.*" matching A and B, where A has a dedicated storage S for "alert" and B does not,
   * the result is S to [({A},{alert})] and the default storage to [({B},{alert})].
   */
  private Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> buildStorageMap(EntityList eventList, ContextManager cm, CallerController caller)
  {
    // The map will show what entities belong to what storages
    
    Map<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>> storageMap = new HashMap<EventStorage, List<Pair<Set<Context>, Set<EventDefinition>>>>();
    
    Map<String, List<String>> eventMap = new LinkedHashMap<String, List<String>>();
    
    for (EntityReference ref : eventList)
    {
      List<String> maskEvents = eventMap.get(ref.getContext());
      
      if (maskEvents == null)
      {
        maskEvents = new LinkedList<String>();
        eventMap.put(ref.getContext(), maskEvents);
      }
      
      maskEvents.add(ref.getEntity());
    }
    
    for (Map.Entry<String, List<String>> entry : eventMap.entrySet())
    {
      for (String event : entry.getValue())
      {
        // A fresh local map per pattern keeps each pattern's groups separate, so every pattern
        // adds at most one pair per storage.
        Map<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localMap = new HashMap<EventStorage, Pair<Set<Context>, Set<EventDefinition>>>();
        
        List<Context> contexts = ContextUtils.expandMaskToContexts(entry.getKey(), cm, caller);
        List<EventDefinition> events = EventUtils.getEventDefinitions(cm, entry.getKey(), event, caller);
        
        for (Context con : contexts)
        {
          for (EventDefinition ed : events)
          {
            EventStorage es = getStorage(con.getPath(), ed.getName());
            
            Pair<Set<Context>, Set<EventDefinition>> pair = localMap.get(es);
            
            if (pair == null)
            {
              pair = new Pair<Set<Context>, Set<EventDefinition>>(new LinkedHashSet<Context>(), new LinkedHashSet<EventDefinition>());
              localMap.put(es, pair);
            }
            
            pair.getFirst().add(con);
            pair.getSecond().add(ed);
          }
        }
        
        for (Map.Entry<EventStorage, Pair<Set<Context>, Set<EventDefinition>>> localEntry : localMap.entrySet())
        {
          List<Pair<Set<Context>, Set<EventDefinition>>> list = storageMap.get(localEntry.getKey());
          
          if (list == null)
          {
            list = new LinkedList<Pair<Set<Context>, Set<EventDefinition>>>();
            storageMap.put(localEntry.getKey(), list);
          }
          
          // Pairs from different patterns for the same storage are appended to its list and later
          // ORed in the query.
          list.add(localEntry.getValue());
        }
      }
    }
    
    return storageMap;
  }
  
  /**
   * Removes expired rows from every dedicated storage that has an expiration column and then from
   * the default table, returning the total removed. A failing dedicated table is logged and
   * skipped; its error is thrown only if no dedicated table succeeded, so with three tables where
   * two fail the count is returned, and if all fail the last error is thrown. Failures on the
   * default table propagate directly.
   */
  public int removeExpiredEvents() throws DaoException
  {
    DaoException error = null;
    
    boolean hadSuccessfulCleanups = false;
    
    int count = 0;
    
    // Iterates over a copy so concurrent changes to the storages list do not break the loop.
    for (EventStorage es : new LinkedList<EventStorage>(storages))
    {
      if (es.isPersistExpirationtime())
      {
        try
        {
          count += removeExpiredEvents(es.getTable());
          hadSuccessfulCleanups = true;
        }
        catch (DaoException ex)
        {
          Log.DATABASE.error("Error removing expired events from table '" + es.getTable() + "'", ex);
          error = ex;
        }
      }
    }
    
    count += removeExpiredEvents(defaultStorage.getTable());
    
    if (!hadSuccessfulCleanups && error != null)
    {
      throw error;
    }
    
    return count;
  }
  
  /**
   * Bulk HQL delete of rows whose expiration time is before now; rows with a null expiration time
   * never satisfy the comparison and are kept.
   */
  private int removeExpiredEvents(String table) throws DaoException
  {
    return executeHqlUpdateQuery("delete from " + table + " as event where event.expirationtime < :time",
        Collections.singletonMap("time", new Timestamp(System.currentTimeMillis())));
  }
  
  /**
   * Loads by primary key from the storage chosen for the context and event, returning null when no
   * row has that id.
   */
  public Event getEvent(Context context, EventDefinition event, long id) throws DaoException
  {
    EventStorage es = getStorage(context.getPath(), event.getName());
    
    PersistentEvent pe = (PersistentEvent) getObject(es.getTable(), new Long(id));
    
    return pe != null ? createFromPersistent(pe, event.getFormat()) : null;
  }
  
  /**
   * Deletes at most the row with this id from the storage chosen for the context and event name.
   */
  public void deleteEvent(String context, String name, long id) throws DaoException
  {
    EventStorage es = getStorage(context, name);
    
    executeHqlUpdateQuery("delete from " + es.getTable() + " as event where event.id = :id",
        Collections.singletonMap("id", id));
  }
  
  /**
   * Visits the storages belonging to this context or to no context, and clears this context's rows
   * from those that have a context column. The default table is also cleared unless one of the
   * visited storages has no event, that is, it already covers every event.
   */
  public void deleteEvents(String context) throws DaoException
  {
    // Looking through the storages for both definition-level and context storages
    
    boolean foundUniqueStorage = false;
    
    for (EventStorage es : storages)
    {
      if (es.getContext() != null && !es.getContext().equals(context))
      {
        continue;
      }
      
      if (es.getEvent() == null)
      {
        foundUniqueStorage = true;
      }
      
      if (es.isPersistContext())
      {
        deleteEvents(es.getTable(), context);
      }
    }
    
    if (!foundUniqueStorage)
    {
      deleteEvents(defaultStorage.getTable(), context);
    }
  }
  
  /**
   * Bulk delete of every row whose context column equals the given path.
   */
  private void deleteEvents(String table, String context) throws DaoException
  {
    executeHqlUpdateQuery("delete from " + table + " as event where event.context = :context",
        Collections.singletonMap("context", context));
  }
  
  /**
   * Deletes only from the storage chosen for the context and name, applying the optional name and
   * date bounds.
   */
  public void deleteEvents(String context, String name, Date startDate, Date endDate) throws DaoException
  {
    EventStorage es = getStorage(context, name);
    
    deleteEvents(es.getTable(), context, name, startDate, endDate);
  }
  
  /**
   * Builds the HQL step by step, adding each optional condition with its parameter. Date bounds
   * here are exclusive: a start of 10:00 keeps an event created at exactly 10:00.
   */
  private void deleteEvents(String table, String context, String name, Date startDate, Date endDate) throws DaoException
  {
    Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    
    String query = "delete from " + table + " as event where event.context = :context";
    
    parameters.put("context", context);
    
    if (name != null)
    {
      query += " and event.name = :name";
      
      parameters.put("name", name);
    }
    
    if (startDate != null)
    {
      query += " and event.creationtime > :startDate";
      
      parameters.put("startDate", startDate);
    }
    
    if (endDate != null)
    {
      query += " and event.creationtime < :endDate";
      
      parameters.put("endDate", endDate);
    }
    
    executeHqlUpdateQuery(query, parameters);
  }
  
  /**
   * Saves or updates the event in the storage chosen for its context and name, matching rows by
   * the event id.
   */
  public void updateEvent(Event event, EventDefinition def) throws DaoException
  {
    EventStorage es = getStorage(event.getContext(), event.getName());
    
    saveOrUpdate(es.getTable(), Collections.singletonList(new PersistentEvent(event, def)));
  }
  
  /**
   * Selects storages exactly as deleteEvents(context) does, rewriting the context of matching rows
   * instead of deleting them.
   */
  public void moveEvents(String oldContext, String newContext) throws DaoException
  {
    // Looking through the storages for both definition-level and context storages
    
    boolean foundUniqueStorage = false;
    
    for (EventStorage es : storages)
    {
      if (es.getContext() != null && !es.getContext().equals(oldContext))
      {
        continue;
      }
      
      if (es.getEvent() == null)
      {
        foundUniqueStorage = true;
      }
      
      if (es.isPersistContext())
      {
        moveEvents(es.getTable(), oldContext, newContext);
      }
    }
    
    if (!foundUniqueStorage)
    {
      moveEvents(defaultStorage.getTable(), oldContext, newContext);
    }
  }
  
  private void moveEvents(String table, String oldContext, String newContext) throws DaoException
  {
    // The anonymous map fills its parameters in an instance initializer, capturing the two
    // effectively final arguments.
    Map<String, Object> parameters = new HashMap<String, Object>()
    {
      {
        put("oldContext", oldContext);
        put("newContext", newContext);
      }
    };
    
    executeHqlUpdateQuery("update " + table + " set ag_context = :newContext where ag_context = :oldContext", parameters);
  }
  
  /**
   * Registers storages read at startup: each storage whose table is already known is logged and
   * skipped, and every other one gets a Hibernate mapping (with schema applied only when the
   * factory requires creation or update) before it is added to the list. Any exception stops the
   * loop, leaving the storages handled so far registered, and is wrapped in DaoException.
   */
  public void processEventStorages(List<EventStorage> eventStorages) throws DaoException
  {
    try
    {
      Iterator<EventStorage> iterator = eventStorages.iterator();
      
      // Duplicate storages are filtered out here
      
      while (iterator.hasNext())
      {
        EventStorage es = iterator.next();
        
        if (getStorage(es.getTable()) != null)
        {
          Log.DATABASE.error("Filtering out duplicate event storage: " + es);
          
          continue;
        }
        
        // Shows the table being prepared in the server's startup status.
        Server.setStartupSubStatus(es.getTable());

        PersistentClass pc = createEventMapping(getFactory().getConfiguration().createMappings(), es);

        getFactory().addMapping(pc, getFactory().schemaCreationRequired() || getFactory().schemaUpdateRequired());
        
        Log.DATABASE.debug("Adding event storage: " + es);
        
        addStorage(es);
      }
    }
    catch (Exception ex)
    {
      throw new DaoException(ex);
    }
  }
  
  /**
   * Converts the stored property table into storage beans using the storage format.
   */
  public List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException
  {
    DataTable eventStoragesTable = fetchEventStoragesTable();
    
    List<EventStorage> eventStorages = DataTableConversion.beansFromTable(eventStoragesTable, EventStorage.class, EventStorage.FORMAT, true);
    
    return eventStorages;
  }
  
  public DataTable fetchEventStoragesTable() throws DaoException, ContextException
  {
    return getFactory().getMasterDaoFactory().getPropertyDao().getDataTable(EVENT_STORAGES_PROPERTY_KEY);
  }
  
  /**
   * Persists the current in-memory storage list, which does not include the default storage.
   */
  public void saveEventStorages() throws DaoException, DataTableException, ContextException
  {
    saveEventStorages(storages);
  }
  
  /**
   * Replaces the stored property table with the given storages converted using the same format
   * used for reading.
   */
  public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException, ContextException
  {
    getFactory().getMasterDaoFactory().getPropertyDao().saveDataTable(EVENT_STORAGES_PROPERTY_KEY, DataTableConversion.beansToTable(eventStorages, EventStorage.FORMAT, true));
  }
  
  /**
   * Builds an entity mapping whose entity name equals the table name, so every storage is a
   * separate entity backed by PersistentEvent through EventTuplizer. The id and creation time
   * columns are always present; the other columns and their indexes follow the storage's flags;
   * each binding adds a column named "key_" plus its name. Index names are the table name plus a
   * suffix.
   */
  public static PersistentClass createEventMapping(final Mappings mappings, final EventStorage storage) throws DaoException
  {
    String tableName = storage.getTable();
    
    // Registers the table with no schema, catalog or subselect, as a concrete table.
    Table table = mappings.addTable(null, null, tableName, null, false);
    
    RootClass pClass = new RootClass();
    
    pClass.setTable(table);
    
    pClass.setClassName(PersistentEvent.class.getCanonicalName());
    pClass.setEntityName(tableName);
    pClass.setJpaEntityName(tableName);
    
    pClass.setEntityPersisterClass(SingleTableEntityPersister.class);
    
    pClass.addTuplizer(EntityMode.POJO, EventTuplizer.class.getCanonicalName());
    
    PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
    pClass.setIdentifierProperty(id.getProperty());
    
    if (storage.isPersistContext())
    {
      PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", "context", "string", false, 250);
      pClass.addProperty(context.getProperty());
      // Each indexed column gets its own index named after the table plus a short suffix.
      table.getOrCreateIndex(tableName + "_ct").addColumn(context.getColumn());
    }
    
    if (storage.isPersistName())
    {
      PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_name", "name", "string", false, 100);
      pClass.addProperty(name.getProperty());
      table.getOrCreateIndex(tableName + "_nm").addColumn(name.getColumn());
    }
    
    PropertyMapping creationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_creationtime", "creationtime", "timestamp", false, null);
    pClass.addProperty(creationtime.getProperty());
    table.getOrCreateIndex(tableName + "_cr").addColumn(creationtime.getColumn());
    
    if (storage.isPersistExpirationtime())
    {
      PropertyMapping expirationtime = MappingHelper.createPropertyMapping(mappings, table, "ag_expirationtime", "expirationtime", "timestamp", true, null);
      pClass.addProperty(expirationtime.getProperty());
      table.getOrCreateIndex(tableName + "_ex").addColumn(expirationtime.getColumn());
    }
    
    if (storage.isPersistLevel())
    {
      PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer", true);
      pClass.addProperty(level.getProperty());
      table.getOrCreateIndex(tableName + "_lv").addColumn(level.getColumn());
    }
    
    if (storage.isPersistPermissions())
    {
      PropertyMapping permissions = MappingHelper.createPropertyMapping(mappings, table, "ag_permissions", "permissions", "string", true, 350);
      pClass.addProperty(permissions.getProperty());
    }
    
    if (storage.isPersistCount())
    {
      PropertyMapping count = MappingHelper.createPropertyMapping(mappings, table, "ag_count", "count", "integer", true);
      pClass.addProperty(count.getProperty());
    }
    
    if (storage.isPersistAcknowledgements())
    {
      PropertyMapping ack = MappingHelper.createPropertyMapping(mappings, table, "ag_ack", "ack", "materialized_blob", true, 100000);
      pClass.addProperty(ack.getProperty());
    }
    
    if (storage.isPersistEnrichments())
    {
      PropertyMapping enrichments = MappingHelper.createPropertyMapping(mappings, table, "ag_enrichments", "enrichments", "materialized_blob", true, 1000000);
      pClass.addProperty(enrichments.getProperty());
    }
    
    if (storage.isPersistFormat())
    {
      PropertyMapping format = MappingHelper.createPropertyMapping(mappings, table, "ag_format", "format", "materialized_blob", true, 1000000);
      pClass.addProperty(format.getProperty());
    }
    
    if (storage.isPersistData())
    {
      PropertyMapping data = MappingHelper.createPropertyMapping(mappings, table, "ag_data", "data", "materialized_blob", false, 10000000);
      pClass.addProperty(data.getProperty());
    }
    
    if (storage.getBindings() != null)
    {
      for (PersistenceBinding pb : storage.getBindings())
      {
        // Each binding column has the type declared by the binding.
        PropertyMapping key = MappingHelper.createPropertyMapping(mappings, table, "key_" + pb.getName(), "key_" + pb.getName(), pb.getType(), true, null);
        
        pClass.addProperty(key.getProperty());
        
        // Only bindings that declare an index get one, named after the table and that index value.
        if (pb.getIndex() != null)
        {
          table.getOrCreateIndex(tableName + "_" + pb.getIndex()).addColumn(key.getColumn());
        }
      }
    }
    
    // The primary key is the ag_id column alone.
    PrimaryKey pk = new PrimaryKey();
    pk.setName("id");
    pk.addColumn(id.getColumn());
    pk.setTable(table);
    
    table.setPrimaryKey(pk);
    
    // Identifier value bound to the same id column; the generator properties carry the mappings'
    // object name normalizer.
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
   * Makes sure the definition has a dedicated storage, scoped to the context when per-context
   * tables are preferred and to the definition otherwise. A mapping is added (with schema applied)
   * for a new storage or for one whose bindings changed, so new binding columns are created; a
   * null result means nothing to remap.
   */
  public synchronized void prepareDedicatedStorage(Context context, EventDefinition def) throws DaoException
  {
    HibernateDaoFactory factory = getFactory();
    
    EventStorage storage = factory.getEventDao().createStorage(def.getPersistenceOptions().isPerContextTablePreferred() ? context : null, def);
    
    if (storage != null)
    {
      factory.addMapping(createEventMapping(factory.getConfiguration().createMappings(), storage), true);
    }
  }
  
  /**
   * Copies the scalar fields, parses the permissions string, and decodes acknowledgements and
   * enrichments as UTF-8 data-table text; empty byte arrays count as absent and any decoding
   * failure becomes IllegalStateException.
   */
  private static Event createFromPersistent(PersistentEvent pe, TableFormat externalFormat)
  {
    Event event = new Event();
    event.setId(pe.getId());
    event.setCreationtime(pe.getCreationtime());
    event.setExpirationtime(pe.getExpirationtime());
    event.setContext(pe.getContext());
    event.setName(pe.getName());
    event.setLevel(pe.getLevel());
    event.setPermissions(pe.getPermissions() != null ? new Permissions(pe.getPermissions()) : null);
    event.setCount(pe.getCount());
    
    try
    {
      byte[] ack = pe.getAck();
      
      if (ack != null && ack.length > 0)
      {
        DataTable data = new DataTable(new String(ack, StringUtils.UTF8_CHARSET));
        event.setAcknowledgementsTable(data);
      }
      
      byte[] enrichments = pe.getEnrichments();
      
      if (enrichments != null && enrichments.length > 0)
      {
        DataTable data = new DataTable(new String(enrichments, StringUtils.UTF8_CHARSET));
        event.setEnrichmentsTable(data);
      }
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
    
    event.setData(createDataFromPersistent(pe, externalFormat));
    
    return event;
  }
  
  /**
   * Rebuilds the event's data table. A null source yields an empty table of the external format,
   * or NullPointerException without one. A format stored in the row overrides the external format,
   * the charset is detected from the format bytes or else the data bytes, and missing data yields
   * an empty table of the format.
   */
  private static DataTable createDataFromPersistent(PersistentEvent source, TableFormat externalFormat)
  {
    if (source == null)
    {
      if (externalFormat != null)
      {
        return new DataTable(externalFormat, true);
      }
      else
      {
        throw new NullPointerException("Source is NULL");
      }
    }
    
    Charset charset = source != null ? DataTableUtils.detectCharset(source.getFormat() != null ? source.getFormat() : source.getData()) : StringUtils.UTF8_CHARSET;
    
    String formatString = source.getFormat() != null ? new String(source.getFormat(), charset) : null;
    
    // Without a stored format the caller's format is used; if both are absent decoding cannot
    // proceed.
    TableFormat format = (formatString != null ? new TableFormat(formatString, new ClassicEncodingSettings(false)) : externalFormat);
    
    if (format == null)
    {
      throw new IllegalStateException("Format not defined");
    }
    
    String dataString = source.getData() != null ? new String(source.getData(), charset) : null;
    
    try
    {
      return dataString != null ? new DataTable(format, dataString, new ClassicEncodingSettings(false)) : new DataTable(format, true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Supplies the name maker used for new storages, treating a name as taken when any storage
   * registered with the factory's event DAO uses it as its table, ignoring case.
   */
  public final class UniqueStorageNameMaker extends UniqueNameMaker
  {
    protected boolean exists(String name)
    {
      for (EventStorage es : getFactory().getEventDao().getStorages())
      {
        if (name.equalsIgnoreCase(es.getTable()))
        {
          return true;
        }
      }
      
      return false;
    }
  }
  
  /**
   * A table counts as managed if it is the default table or belongs to a registered storage,
   * compared ignoring case.
   */
  @Override
  public boolean isManaged(String table)
  {
    return MAIN_TABLE_NAME.equalsIgnoreCase(table) || getStorage(table) != null;
  }
  
  /**
   * Each call creates a new writer from the given configuration and this DAO's factory.
   */
  public EventWriter createEventWriter(EventWriterConfiguration config) throws DaoException
  {
    return new DatabaseEventWriter(config, getFactory());
  }
  
}
