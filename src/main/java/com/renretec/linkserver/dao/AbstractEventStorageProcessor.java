/*
 * Keeps an in-memory registry of event storages (tables that hold persisted events) guarded by a
 * read/write lock, plus a fixed default storage for the main table. createStorage and
 * prepareDedicatedStorage decide whether an event gets a per-context or a shared dedicated table,
 * reusing an entry whose context path and event name match. getStorage resolves a lookup from the
 * most specific entry down to the default. The list is loaded from and saved to a configuration
 * property as a data table, and processEventStorages registers loaded entries at startup, skipping
 * table names already present. Subclasses supply registerStorage and removeStorageSchema, which
 * act on the real schema.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.linkserver.util.ServerUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractEventStorageProcessor {

	/**
	 * Shared table that getStorage(context, event) falls back to through defaultStorage when no
	 * list entry matches.
	 */
	public static final String MAIN_TABLE_NAME = "ag_events";

	/**
	 * Key under which the whole storage list is read and written as one data table by the fetch
	 * and save methods.
	 */
	private static final EntityReference EVENT_STORAGES_PROPERTY_KEY = new EntityReference("config", "eventStorages");

	private final AbstractDaoFactory factory;
	public final EventStorage defaultStorage = new EventStorage(MAIN_TABLE_NAME, null, null);
	/**
	 * Each call on the list is synchronized, but iteration in this class also relies on
	 * storagesLock; getStorages hands out this live list itself.
	 */
	private final List<EventStorage> storages = Collections.synchronizedList(new LinkedList<EventStorage>());
	private final ReentrantReadWriteLock storagesLock = new ReentrantReadWriteLock();
	private PropertyDao propertyDao;

	public AbstractEventStorageProcessor(AbstractDaoFactory factory, PropertyDao propertyDao) {
		this.factory = factory;
		this.propertyDao = propertyDao;
	}

	/**
	 * Will reuse or create a dedicated persistence table for the specified context (or for all contexts if context is
	 * null) and event. Returns null if an existing storage was found and did not need an update.
	 */
	public EventStorage createStorage(Context context, EventDefinition def) {
		// The write lock covers lookup and creation together, so two callers cannot both miss and
		// create an entry for the same pair. addStorage then takes the read lock inside it, which
		// ReentrantReadWriteLock allows for the write holder.
		storagesLock.writeLock().lock();

		try {
			// With a context, both context path and event name must match exactly; a shared entry
			// (null context) for the same event does not match, so a per-context storage is
			// created beside it.
			if (context != null) {
				for (EventStorage es : storages) {
					if (Util.equals(es.getContext(), context.getPath()) && Util.equals(es.getEvent(), def.getName())) {
						if (updateStorage(es, context, def)) {
							Log.DATABASE.info("Updated event storage: " + es);

							return es;
						}

						// An existing entry with unchanged bindings yields null, which
						// prepareDedicatedStorage reads as nothing to register or save.
						return null;
					}
				}

				return createNewStorage(context, def);
			}

			// Without a context, the first entry with this event name matches whatever its context
			// is, so a per-context entry for the event is reused as well.
			for (EventStorage es : storages) {
				if (es.getEvent() != null && Util.equals(es.getEvent(), def.getName())) {
					if (updateStorage(es, context, def)) {
						Log.DATABASE.info("Updated event storage: " + es);

						return es;
					}

					return null;
				}
			}

			return createNewStorage(null, def);
		} finally {
			storagesLock.writeLock().unlock();
		}
	}

	/**
	 * Only the persistence bindings are compared; on a difference they are copied onto the
	 * existing entry in place and true is returned.
	 */
	private boolean updateStorage(EventStorage es, Context context, EventDefinition def) {
		if (!Util.equals(es.getBindings(), def.getPersistenceOptions().getPersistenceBindings())) {
			es.setBindings(def.getPersistenceOptions().getPersistenceBindings());
			return true;
		}

		return false;
	}

	private EventStorage createNewStorage(Context context, EventDefinition def) {
		// The table name comes from UniqueStorageNameMaker, which checks candidates against the
		// event DAO's storages.
		EventStorage storage = new EventStorage(context, def, new UniqueStorageNameMaker());
		addStorage(storage);

		return storage;
	}

	/**
	 * Will look first for a dedicated table for the specified context and event. If such table is not found, will return
	 * a main table.
	 */
	public EventStorage getStorage(String context, String event) {
		// Two passes: first an exact context and event match, then a shared entry for the event,
		// then the default. Example: for context "a.b" and event "e", an entry (null, "e") is
		// returned only when no ("a.b", "e") exists.
		storagesLock.readLock().lock();

		try {
			for (EventStorage es : storages) {
				if (Util.equals(es.getContext(), context) && Util.equals(es.getEvent(), event)) {
					return es;
				}
			}

			for (EventStorage es : storages) {
				if (es.getContext() == null && Util.equals(es.getEvent(), event)) {
					return es;
				}
			}

			return defaultStorage;
		} finally {
			storagesLock.readLock().unlock();
		}
	}

	public AbstractDaoFactory getFactory() {
		return factory;
	}

	public EventStorage getDefaultStorage() {
		return defaultStorage;
	}

	public List<EventStorage> getStorages() {
		return storages;
	}

	public DataTable getStoragesAsTable() throws DataTableException {
		storagesLock.readLock().lock();
		try {
			// Converted under the read lock so the list cannot change during conversion.
			DataTable storages = DataTableConversion.beansToTable(getStorages(), EventStorage.FORMAT, true);
			return storages;
		} finally {
			storagesLock.readLock().unlock();
		}
	}

	public EventStorage getStorage(String table) {
		storagesLock.readLock().lock();

		try {
			for (EventStorage es : storages) {
				// Match is case-insensitive; table must not be null, since equalsIgnoreCase is
				// called on it.
				if (table.equalsIgnoreCase(es.getTable())) {
					return es;
				}
			}

			return null;
		} finally {
			storagesLock.readLock().unlock();
		}
	}

	public void addStorage(EventStorage storage) {
		// A storage whose table name is already registered is ignored without notice. The check
		// holds the read lock only, and the write lock is taken afterwards.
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

	public void removeStorage(EventStorage storage) {
		storagesLock.writeLock().lock();

		try {
			storages.remove(storage);
		} finally {
			storagesLock.writeLock().unlock();
		}
	}

	public void removeStorages(String context) throws DaoException, ContextException {
		boolean haveChanges = false;
		storagesLock.writeLock().lock();

		try {
			for (Iterator<EventStorage> iterator = storages.iterator(); iterator.hasNext();) {
				EventStorage es = iterator.next();

				// Only per-context entries for this context are removed; shared entries stay.
				if (es.getContext() != null && Util.equals(es.getContext(), context)) {
					iterator.remove();
					haveChanges = true;
				}
			}
		} finally {
			storagesLock.writeLock().unlock();
		}

		if (haveChanges) {
			// Saving runs after the write lock is released and only if something was removed.
			ServerUtils.saveEventStorages(getFactory().getEventDao(), Server.getContextManager());
		}
	}

	/**
	 * Diffs the two tables by their "table" column. Rows only in the old table get their schema
	 * removed and leave the event DAO. Rows only in the new table are registered (schema created
	 * only if create is true) and added. Rows in both but unequal are removed and re-added in the
	 * event DAO without registering again.
	 */
	public void updateStorages(DataTable oldStoragesTable, DataTable newStoragesTable, boolean create) throws DaoException {
		for (DataRecord oldRec : oldStoragesTable) {
			DataRecord newRec = newStoragesTable.select("table", oldRec.getValue("table"));
			if (newRec == null) {
				EventStorage storage = new EventStorage(oldRec);
				removeStorageSchema(storage);
				Server.getDaoFactory().getEventDao().removeStorage(storage);
			}
		}
		for (DataRecord newRec : newStoragesTable) {
			DataRecord oldRec = oldStoragesTable.select("table", newRec.getValue("table"));
			if (oldRec == null) {
				EventStorage storage = new EventStorage(newRec);

				if (storage != null) {
					registerStorage(storage, create);
				}

				Server.getDaoFactory().getEventDao().addStorage(storage);
			} else if (!Util.equals(oldRec, newRec)) {
				EventStorage storage = new EventStorage(newRec);
				Server.getDaoFactory().getEventDao().removeStorage(storage);
				Server.getDaoFactory().getEventDao().addStorage(storage);
			}
		}
	}

	public void processEventStorages(List<EventStorage> eventStorages, ServerRuntimeConfig runtimeConfig) throws DaoException {
		// Any failure, including from registerStorage, is wrapped in DaoException and stops
		// processing the remaining entries.
		try {
			if (runtimeConfig == null) {
				runtimeConfig = Server.getRuntimeConfig();
			}

			for (Iterator<EventStorage> iterator = eventStorages.iterator(); iterator.hasNext();) {
				EventStorage es = iterator.next();

				// Entries whose table is already registered are skipped and logged as errors.
				if (getStorage(es.getTable()) != null) {
					Log.DATABASE.error("Filtering out duplicate event storage: " + es);
					continue;
				}

				Server.setStartupSubStatus(es.getTable());

				// Schema creation is allowed only when creating or updating the database from the
				// command line, on first launch, or in upgrade mode.
				registerStorage(es, runtimeConfig.isCommandLineCreateDatabase() || runtimeConfig.isFirstLaunch() ||
						runtimeConfig.isCommandLineUpdateDatabase() || runtimeConfig.isUpgradeMode());

				Log.DATABASE.debug("Adding event storage: " + es);

				addStorage(es);
			}
		} catch (Exception ex) {
			throw new DaoException(ex);
		}
	}
	
	public List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException {
		DataTable eventStoragesTable  = fetchEventStoragesTable();

		// Each row of the property table becomes an EventStorage bean using EventStorage.FORMAT.
		List<EventStorage> eventStorages = DataTableConversion.beansFromTable(eventStoragesTable, EventStorage.class, EventStorage.FORMAT, true);
		
		return eventStorages;
	}

	public DataTable fetchEventStoragesTable() throws DaoException, ContextException {				
		return propertyDao.getDataTable(EVENT_STORAGES_PROPERTY_KEY);
	}
	
	public void saveEventStorages() throws DaoException, DataTableException, ContextException {
		saveEventStorages(storages);
	}
	
	public void saveEventStorages(List<EventStorage> eventStorages) throws DaoException, DataTableException, ContextException {
		propertyDao.saveDataTable(EVENT_STORAGES_PROPERTY_KEY, DataTableConversion.beansToTable(eventStorages, EventStorage.FORMAT, true));
	}

	/**
	 * Registers event storage to this persistence manager, creating it just if needed. May create a dedicated
	 * persistence table or store events into main table.
	 */
	public void prepareDedicatedStorage(Context context, EventDefinition def, boolean create) throws DaoException, ContextException {
		// A per-context table is requested only if the definition prefers it; otherwise the event
		// shares one storage across contexts. The call goes through the factory's event DAO, and a
		// null result (existing entry unchanged) skips registering and saving.
		EventStorage storage = getFactory().getEventDao().createStorage(def.getPersistenceOptions().isPerContextTablePreferred() ? context : null, def);

		if (storage != null) {
			registerStorage(storage, create);
			// context must be non-null here, since its context manager is used for saving.
			ServerUtils.saveEventStorages(getFactory().getEventDao(), context.getContextManager());
		}
	}

	/**
	 * create tells the implementation whether missing tables may be created.
	 */
	public abstract void registerStorage(EventStorage storage, boolean create) throws DaoException;

	public abstract void removeStorageSchema(EventStorage storage) throws DaoException;

	public final class UniqueStorageNameMaker extends UniqueNameMaker {

		@Override
		protected boolean exists(String name) {
			// Case-insensitive, matching how getStorage(table) compares table names.
			for (EventStorage es : getFactory().getEventDao().getStorages()) {
				if (name.equalsIgnoreCase(es.getTable())) {
					return true;
				}
			}

			return false;
		}
	}
}
