/*
 * Keeps the in-memory registry of event storages, each tying a context path and event name to a
 * table, and persists the registry as a data table under the "config"/"eventStorages" property key
 * through PropertyDao. Lookups fall back from an exact context-and-event match to a context-less
 * match for the event, and finally to the shared "ag_events" default storage. storagesLock guards
 * iteration and compound changes of the list, while subclasses supply createStorage and
 * dropStorage for the backing tables. fetchEventStorages reads the saved list and
 * initializeEventStorages creates and registers it; prepareDedicatedStorage and updateStorages
 * change the set at runtime.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.EventStorageManager;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.util.ServerUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractEventStorageManager implements EventStorageManager {

  public static final String MAIN_TABLE_NAME = "ag_events";

  private static final EntityReference EVENT_STORAGES_PROPERTY_KEY = new EntityReference("config", "eventStorages");

  /**
   * Uses table "ag_events" with no context or event and is the fallback of getStorage; this class
   * never places it in the storages list.
   */
  public final DefaultEventStorage defaultStorage = new DefaultEventStorage(MAIN_TABLE_NAME, null, null);

  private final DaoFactory factory;
  /**
   * Each single call on the list is synchronized, but iteration and check-then-act sequences rely
   * on storagesLock.
   */
  private final List<EventStorage> storages = Collections.synchronizedList(new LinkedList<EventStorage>());
  private final ReentrantReadWriteLock storagesLock = new ReentrantReadWriteLock();

  private PropertyDao propertyDao;

  public AbstractEventStorageManager(DaoFactory factory, PropertyDao propertyDao) {
    this.factory = factory;
    this.propertyDao = propertyDao;
  }

  @Override
  public EventStorage addStorage(Context context, EventDefinition def) {
    storagesLock.writeLock().lock();

    try {
      if (context != null) {
        for (EventStorage es : storages) {
          if (Util.equals(es.getContext(), context.getPath()) && Util.equals(es.getEvent(), def.getName())) {
            if (updateStorage(es, context, def)) {
              Log.DATABASE.info("Updated event storage: " + es);
              return es;
            } else {
              return null;
            }
          }
        }

        return createNewStorage(context, def);
      } else {
        // With a null context, the first storage with a matching event name is reused whatever
        // context it is bound to.
        for (EventStorage es : storages) {
          if (es.getEvent() != null) {
            if (Util.equals(es.getEvent(), def.getName())) {
              if (updateStorage(es, context, def)) {
                Log.DATABASE.info("Updated event storage: " + es);
                return es;
              } else {
                return null;
              }
            }
          }
        }

        return createNewStorage(null, def);
      }
    } finally {
      storagesLock.writeLock().unlock();
    }

  }

  /**
   * Returns true only when the definition's persistence bindings differ from the stored ones and
   * were copied over.
   */
  private boolean updateStorage(EventStorage es, Context context, EventDefinition def) {
    if (!Util.equals(es.getBindings(), def.getPersistenceOptions().getPersistenceBindings())) {
      es.setBindings(def.getPersistenceOptions().getPersistenceBindings());
      return true;
    }

    return false;
  }

  private EventStorage createNewStorage(Context context, EventDefinition def) {
    // The name maker picks a table name that no registered storage uses, compared without regard
    // to case through exists.
    DefaultEventStorage storage = new DefaultEventStorage(context, def, new UniqueStorageNameMaker());
    addStorage(storage);

    return storage;
  }

  @Override
  public EventStorage getStorage(String context, String event) {
    storagesLock.readLock().lock();

    try {
      for (EventStorage es : storages) {
        if (Util.equals(es.getContext(), context) && Util.equals(es.getEvent(), event)) {
          return es;
        }
      }

      for (EventStorage es : storages) {
        if (es.getContext() == null) {
          if (Util.equals(es.getEvent(), event)) {
            return es;
          }
        }
      }
    } finally {
      storagesLock.readLock().unlock();
    }

    return defaultStorage;
  }

  public DaoFactory getFactory() {
    return factory;
  }

  @Override
  public EventStorage getDefaultStorage() {
    return defaultStorage;
  }

  @Override
  public List<EventStorage> getStorages() {
    // Returns the live list rather than a copy.
    return storages;
  }

  @Override
  public DataTable getStoragesAsTable() throws DataTableException {
    storagesLock.readLock().lock();

    try {
      DataTable storages = DataTableConversion.beansToTable(getStorages(), DefaultEventStorage.FORMAT, true);

      return storages;
    } finally {
      storagesLock.readLock().unlock();
    }
  }

  /**
   * Table names are compared without regard to case; null means no registered storage uses the
   * name.
   */
  public EventStorage getStorage(String table) {
    storagesLock.readLock().lock();

    try {
      for (EventStorage es : storages) {
        if (table.equalsIgnoreCase(es.getTable())) {
          return es;
        }
      }
    } finally {
      storagesLock.readLock().unlock();
    }

    return null;
  }

  @Override
  public void addStorage(EventStorage storage) {
    // A storage whose table name is already registered, in any letter case, is ignored.
    if (getStorage(storage.getTable()) != null) {
      return;
    }

    storagesLock.writeLock().lock();

    try {
      storages.add(storage);
    } finally {
      storagesLock.writeLock().unlock();
    }
  }

  @Override
  public void removeStorage(EventStorage storage) {
    storagesLock.writeLock().lock();

    try {
      storages.remove(storage);
    } finally {
      storagesLock.writeLock().unlock();
    }
  }

  @Override
  public void removeStorages(String context) throws DaoException, ContextException {
    boolean haveChanges = false;

    storagesLock.writeLock().lock();

    try {
      Iterator<EventStorage> iterator = storages.iterator();

      while (iterator.hasNext()) {
        EventStorage es = iterator.next();

        if (es.getContext() != null && Util.equals(es.getContext(), context)) {
          iterator.remove();
          haveChanges = true;
        }
      }
    } finally {
      storagesLock.writeLock().unlock();
    }

    if (haveChanges) {
      ServerUtils.saveEventStorages(getFactory().getEventDao(), (ContextManager) Server.getContextManager());
    }
  }

  @Override
  public void updateStorages(DataTable oldStoragesTable, DataTable newStoragesTable, boolean create) throws DaoException {
    for (DataRecord oldRec : oldStoragesTable) {
      DataRecord newRec = newStoragesTable.select("table", oldRec.getValue("table"));
      if (newRec == null) {
        EventStorage storage = new DefaultEventStorage(oldRec);
        dropStorage(storage);
        factory.getEventDao().getStorageManager().removeStorage(storage);
      }
    }

    for (DataRecord newRec : newStoragesTable) {
      DataRecord oldRec = oldStoragesTable.select("table", newRec.getValue("table"));
      if (oldRec != null && Util.equals(oldRec, newRec)) {
        continue;
      } else {
        DefaultEventStorage storage = new DefaultEventStorage(newRec);
        if (oldRec != null) {
          factory.getEventDao().getStorageManager().removeStorage(storage);
        }
        
        createStorage(storage, create);
        factory.getEventDao().getStorageManager().addStorage(storage);
      }
    }
  }

  @Override
  public void initializeEventStorages(List<EventStorage> eventStorages, boolean create) throws DaoException {
    try {
      Iterator<EventStorage> iterator = eventStorages.iterator();
      while (iterator.hasNext()) {
        EventStorage es = iterator.next();

        if (getStorage(es.getTable()) != null) {
          Log.DATABASE.error("Filtering out duplicate event storage: " + es);
          continue;
        }

        // Reports the table being prepared as the current startup sub-status.
        Server.setStartupSubStatus(es.getTable());
        createStorage(es, create);
        Log.DATABASE.debug("Adding event storage: " + es);
        addStorage(es);
      }
    } catch (Exception ex) {
      throw new DaoException(ex);
    }
  }

  @Override
  public List<EventStorage> fetchEventStorages() throws DaoException {
    try {
      DataTable eventStoragesTable = fetchEventStoragesTable();
      List<EventStorage> eventStorages = DataTableConversion.beansFromTable(eventStoragesTable, DefaultEventStorage.class, DefaultEventStorage.FORMAT, true);

      return eventStorages;
    } catch (Exception ex) {
      throw new DaoException(ex);
    }
  }

  @Override
  public DataTable fetchEventStoragesTable() throws DaoException, ContextException {
    return propertyDao.getDataTable(EVENT_STORAGES_PROPERTY_KEY);
  }

  @Override
  public void saveEventStorages() throws DaoException, DataTableException, ContextException {
    // Persists the whole current registry, in list order, through the list-taking overload.
    saveEventStorages(storages);
  }

  public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException, ContextException {
    propertyDao.saveDataTable(EVENT_STORAGES_PROPERTY_KEY, DataTableConversion.beansToTable(eventStorages, DefaultEventStorage.FORMAT, true));
  }

  @Override
  public void prepareDedicatedStorage(Context context, EventDefinition def, boolean create) throws DaoException, ContextException {
    EventStorage storage = 
        getFactory().getEventDao().getStorageManager().addStorage(
            def.getPersistenceOptions().isPerContextTablePreferred() ? context : null, 
                def);
    if (storage != null) {
      createStorage(storage, create);
      ServerUtils.saveEventStorages(getFactory().getEventDao(), context.getContextManager());
    }
  }
  
  public abstract void createStorage(EventStorage storage, boolean create) throws DaoException;
  
  public abstract void dropStorage(EventStorage storage) throws DaoException;
  
  public final class UniqueStorageNameMaker extends UniqueNameMaker {

    /**
     * Checks the candidate against every storage registered with the event DAO's storage manager,
     * ignoring case.
     */
    @Override
    protected boolean exists(String name) {
      for (EventStorage es : getFactory().getEventDao().getStorageManager().getStorages()) {
        if (name.equalsIgnoreCase(es.getTable())) {
          return true;
        }
      }

      return false;
    }

  }

}
