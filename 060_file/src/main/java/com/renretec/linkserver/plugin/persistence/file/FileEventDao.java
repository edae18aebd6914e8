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
import com.renretec.linkserver.config.EventWriterConfiguration;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventDao;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.event.EventWriter;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Every storage lookup, whatever its arguments, returns the one EventStorage held by this
 * instance.
 */
public class FileEventDao implements EventDao {

    private final EventStorage storage = new EventStorage();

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

    @Override
    public EventStorage getStorage(String name) {
        return storage;
    }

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
    public void processEventStorages(List<EventStorage> processedStorages) throws DaoException {
    }

    @Override
    public List<EventStorage> fetchEventStorages() throws DaoException, ContextException, DataTableException {
        // Same immutable one-element list as getStorages.
        return Collections.singletonList(storage);
    }

    @Override
    public DataTable fetchEventStoragesTable() throws DaoException, ContextException {
        return storage.toDataTable();
    }

    @Override
    public void saveEventStorages() throws DaoException, DataTableException {

    }

    @Override
    public void saveEventStorages(List<EventStorage> storageList) throws DaoException, DataTableException {
    }

    @Override
    public void prepareDedicatedStorage(Context context, EventDefinition ed) throws DaoException {
    }

    @Override
    public void updateStorages(DataTable oldTd, DataTable newTd) throws DaoException {
    }

    @Override
    public void postEvent(EventDefinition ed, Event event) throws DaoException {
    }

    @Override
    public void postEvents(EventStorage storage, EventDefinition ed, List<Event> events)
        throws DaoException {
    }

    @Override
    public List<Event> getEvents(ContextManager cm, CallerController callerController, EntityList entityList,
        EventsFilter filter, Date from, Date to, Integer maxRecords, String sortFields, boolean sortAscending,
        Object... eventContext)
        throws DaoException {
        // A new mutable list on each call, whatever the filter, range or maxRecords.
        return new LinkedList<>();
    }

    @Override
    public int removeExpiredEvents() throws DaoException {
        // The count of removed events, always zero.
        return 0;
    }

    @Override
    public Event getEvent(Context source, EventDefinition ed, long id) throws DaoException {
        return null;
    }

    @Override
    public void deleteEvent(String context, String eventName, long id) throws DaoException {

    }

    @Override
    public void deleteEvents(String context) throws DaoException {

    }

    @Override
    public void deleteEvents(String context, String eventName, Date from, Date to) throws DaoException {

    }

    @Override
    public void updateEvent(Event event, EventDefinition ed) throws DaoException {

    }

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
