/*
 * Event DAO that stores nothing. Posts, updates, deletes and moves are silently ignored, reads
 * return an empty iterator or null, expired-event removal reports 0, and creating a writer throws
 * UnsupportedOperationException. Its storage manager empties the create, drop and
 * dedicated-storage hooks, so the storage initialization run by MetaDAOFactory.start succeeds
 * without touching a database. MetaDAOFactory installs it when the event history storage setting
 * is 0.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.dao.EventStorage;
import com.renretec.aggregate.common.dao.EventStorageManager;
import com.renretec.aggregate.common.dao.PropertyDao;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.EventWriterConfiguration;
import com.renretec.aggregate.common.event.EventsFilter;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class StubEventDao implements EventDao {

    private EventStorageManager storageManager;

    public StubEventDao(DaoFactory factory, PropertyDao propertyDao) {
        // Only the three storage hooks are overridden. All other manager behaviour comes from
        // AbstractEventStorageManager, which receives the owning factory and the property DAO.
        this.storageManager = new AbstractEventStorageManager(factory, propertyDao) {
            @Override
            public void createStorage(EventStorage storage, boolean update) throws DaoException {
            }

            @Override
            public void dropStorage(EventStorage storage) throws DaoException {
            }

            @Override
            public void prepareDedicatedStorage(Context context, EventDefinition def, boolean create) throws DaoException, ContextException {
            }
        };
    }

    @Override
    public EventStorageManager getStorageManager() {
        // return storage manager that does nothing with storages
        return this.storageManager;
    }

    @Override
    public void postEvent(EventDefinition ed, Event event) throws DaoException {

    }

    @Override
    public void postEvents(EventStorage storage, EventDefinition ed, List<Event> events) throws DaoException {

    }

    @Override
    public Iterator<Event> getEvents(ContextManager cm, CallerController caller, EntityList eventList, EventsFilter filter, Date fromDate, Date toDate, Integer maxResults, String sortBy, boolean sortAscending, Object... additionalCriteria) throws DaoException {
        // Returns an empty iterator rather than null, so callers can loop without a check. The
        // filter, dates, limit, sort and extra criteria are all ignored.
        return Collections.emptyIterator();
    }

    @Override
    public int removeExpiredEvents() throws DaoException {
        return 0;
    }

    @Override
    public Event getEvent(Context context, EventDefinition event, long id) throws DaoException {
        // No event is ever found, so callers receive null for any context, definition and id.
        return null;
    }

    @Override
    public void deleteEvent(String context, String name, long id) throws DaoException {

    }

    @Override
    public void deleteEvents(String context) throws DaoException {

    }

    @Override
    public void deleteEvents(String context, String name, Date startDate, Date endDate) throws DaoException {

    }

    @Override
    public void updateEvent(Event event, EventDefinition def) throws DaoException {

    }

    @Override
    public void moveEvents(String oldContext, String newContext) throws DaoException {

    }

    @Override
    public EventWriter createEventWriter(EventWriterConfiguration config) throws DaoException {
        // Unlike the other operations, writer creation does not degrade to a no-op, so any caller
        // that asks for a writer gets an unchecked exception.
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Reports false for any table name, including null.
     */
    public boolean isManaged(String table) {
        return false;
    }

}
