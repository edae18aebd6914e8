/*
 * Acts both as the event DAO and as its own storage manager, sharing one EventStorage that is
 * created with the instance. Events are not kept: posting, updating, deleting and moving return
 * without effect, and reads find nothing. Storage setup, removal and saving calls also do nothing,
 * while the storage table is built from the one-element storage list. FileDaoFactory.getEventDao
 * builds a new instance on each call, so each caller gets its own storage object.
 */
package com.renretec.linkserver.plugin.persistence.file;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.EventStorageManager;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.EventWriterConfiguration;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Every storage lookup, whatever its arguments, returns the one EventStorage held by this
 * instance.
 */
public class FileEventDao implements EventDao, EventStorageManager {

    /**
     * Final and set once, so every lookup below returns the same object for this instance's
     * lifetime; another instance holds a different one.
     */
    private final EventStorage storage = new EventStorage();

    @Override
    public EventStorageManager getStorageManager() {
        // Returning this means manager calls made through the DAO reach the same storage field.
        return this;
    }

    @Override
    public EventStorage addStorage(Context context, EventDefinition ed) {
        // Neither the context nor the event definition is used; no storage is created per event.
        return storage;
    }

    @Override
    public EventStorage createStorage(Context context, EventDefinition ed) {
        return storage;
    }

    @Override
    public EventStorage getStorage(String location, String path) {
        return storage;
    }

    @Override
    public EventStorage getDefaultStorage() {
        return storage;
    }

    @Override
    public List<EventStorage> getStorages() {
        // The list is immutable; adding to it throws.
        return Collections.singletonList(storage);
    }

    public EventStorage getStorage(String name) {
        return storage;
    }

    /**
     * The given storage is dropped, so getStorages still lists only the held one afterwards.
     */
    @Override
    public void addStorage(EventStorage storage) {
    }

    @Override
    public void removeStorage(EventStorage storage) {
    }

    @Override
    public void removeStorages(String targetContext) throws DaoException, ContextException {
    }

    @Override
    public void initializeEventStorages(List<EventStorage> processedStorages, boolean create) throws DaoException {
    }

    @Override
    public List<EventStorage> fetchEventStorages() throws DaoException {
        // Same immutable one-element list as getStorages.
        return Collections.singletonList(storage);
    }

    @Override
    public DataTable fetchEventStoragesTable() throws DaoException, ContextException {
        // A DataTableException from the conversion is wrapped with its cause, since callers of
        // this method expect a DaoException.
        try {
            return getStoragesAsTable();
        } catch (DataTableException ex) {
            throw new DaoException(ex);
        }
    }

    @Override
    public DataTable getStoragesAsTable() throws DataTableException {
        // The table is built from the one-element list in EventStorage.FORMAT, so it describes
        // only the held storage.
        return DataTableConversion.beansToTable(getStorages(), EventStorage.FORMAT, true);
    }

    @Override
    public void saveEventStorages() throws DaoException, DataTableException {

    }

    public void saveEventStorages(List<EventStorage> storageList) throws DaoException, DataTableException {
    }

    @Override
    public void prepareDedicatedStorage(Context context, EventDefinition ed, boolean create) throws DaoException {
    }

    /**
     * The create flag is ignored; no storage is built or dropped.
     */
    @Override
    public void createStorage(EventStorage storage, boolean create) throws DaoException {
    }

    @Override
    public void dropStorage(EventStorage storage) throws DaoException {
    }

    @Override
    public void updateStorages(DataTable oldTd, DataTable newTd, boolean create) throws DaoException {
    }

    /**
     * Posted events are discarded, so a later getEvents or getEvent does not find them.
     */
    @Override
    public void postEvent(EventDefinition ed, Event event) throws DaoException {
    }

    @Override
    public void postEvents(EventStorage storage, EventDefinition ed, List<Event> events)
        throws DaoException {
    }

    @Override
    public Iterator<Event> getEvents(ContextManager cm, CallerController callerController, EntityList entityList,
        EventsFilter filter, Date from, Date to, Integer maxRecords, String sortFields, boolean sortAscending,
        Object... eventContext)
        throws DaoException {
        // Empty on each call, whatever the filter, range or maxRecords.
        return Collections.emptyIterator();
    }

    @Override
    public int removeExpiredEvents() throws DaoException {
        // The count of removed events, always zero.
        return 0;
    }

    @Override
    public Event getEvent(Context source, EventDefinition ed, long id) throws DaoException {
        // Null for every id, including ones passed to postEvent, since nothing is stored.
        return null;
    }

    /**
     * Deleting does nothing because no event was ever stored.
     */
    @Override
    public void deleteEvent(String context, String eventName, long id) throws DaoException {

    }

    @Override
    public void deleteEvents(String context) throws DaoException {

    }

    @Override
    public void deleteEvents(String context, String eventName, Date from, Date to) throws DaoException {

    }

    /**
     * Updates are ignored for the same reason.
     */
    @Override
    public void updateEvent(Event event, EventDefinition ed) throws DaoException {

    }

    /**
     * Moving between contexts is a no-op; the held storage is not re-targeted.
     */
    @Override
    public void moveEvents(String sourceContext, String targetContext) throws DaoException {

    }

    @Override
    public EventWriter createEventWriter(EventWriterConfiguration config) throws DaoException {
        // Callers asking for a writer must expect this runtime exception instead of a
        // DaoException.
        throw new UnsupportedOperationException("Not supported");
    }
}
