/*
 * Checks that getEvents orders results by creation time. setUp fires events through the inherited
 * test case, then each test queries the debug and utilities info events with no filter, dates or
 * limit and walks the result in both directions.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.Server;

import java.util.Iterator;

public class TestHibernateEventDaoGetEvents extends EventDaoGetEventsTestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        fireEvents();
    }

    public void testSortedDescending() throws DaoException {
        doTestSorting(false);
    }

    public void testSortedAscending() throws DaoException {
        doTestSorting(true);
    }

    private void doTestSorting(boolean ascending) throws DaoException {
        EntityList entityList = new EntityList("debug", "info");
        entityList.add("utilities", "info");

        Iterator<Event> eventIterator = Server.getDaoFactory().getEventDao().getEvents((ContextManager) Server.getContextManager(), Server.getCallerController(), entityList, null, null, null, null, "creationtime", ascending);

        // At least one event must come back, since next() is called before any hasNext check.
        Event previousEvent = eventIterator.next();

        while (eventIterator.hasNext()) {
            Event currentEvent = eventIterator.next();

            if (ascending) {
                // The comparisons are strict, so two events with equal creation times fail the
                // test in either direction.
                assertTrue(currentEvent.getCreationtime().after(previousEvent.getCreationtime()));
            } else {
                assertTrue(currentEvent.getCreationtime().before(previousEvent.getCreationtime()));
            }

            previousEvent = currentEvent;
        }
    }

}
