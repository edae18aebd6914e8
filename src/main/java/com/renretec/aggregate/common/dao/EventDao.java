package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.event.EventsFilter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Stores events in their storages and finds them again.
 */
public interface EventDao
{
  EventStorageManager getStorageManager();
  
  void postEvent(EventDefinition ed, Event event) throws DaoException;
  
  void postEvents(EventStorage storage, EventDefinition ed, List<Event> events) throws DaoException;
  
  /**
   * The stored events of the listed entities (context masks and event names) that the caller may
   * see and the filter passes, between the dates, sorted by the field, at most maxResults of
   * them. Null bounds do not limit.
   */
  Iterator<Event> getEvents(ContextManager cm, CallerController caller, EntityList eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending, Object... additionalCriteria) throws DaoException;
  
  Event getEvent(Context context, EventDefinition def, long id) throws DaoException;
  
  void updateEvent(Event event, EventDefinition def) throws DaoException;
  
  void deleteEvent(String context, String name, long id) throws DaoException;
  
  void deleteEvents(String context) throws DaoException;
  
  void deleteEvents(String context, String name, Date startDate, Date endDate) throws DaoException;
  
  void moveEvents(String oldContext, String newContext) throws DaoException;
  
  /**
   * Removes the events whose expiration time has passed; returns how many.
   */
  int removeExpiredEvents() throws DaoException;
  
  EventWriter createEventWriter(EventWriterConfiguration config) throws DaoException;
  
  /**
   * Registers a storage for the event of the context (of all contexts when null); null when an
   * existing one needed no change.
   */
  default EventStorage createStorage(Context context, EventDefinition def)
  {
    return getStorageManager().addStorage(context, def);
  }
  
  default List<EventStorage> getStorages()
  {
    return getStorageManager().getStorages();
  }
  
  default void addStorage(EventStorage storage)
  {
    getStorageManager().addStorage(storage);
  }
  
  default void removeStorage(EventStorage storage)
  {
    getStorageManager().removeStorage(storage);
  }
  
  /**
   * The storages kept in the database, read through the storage manager.
   */
  default List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException
  {
    return getStorageManager().fetchEventStorages();
  }
  
  /**
   * Registers the storages (creating their tables) with the storage manager.
   */
  default void processEventStorages(List<EventStorage> eventStorages) throws DaoException
  {
    getStorageManager().initializeEventStorages(eventStorages, true);
  }
}
