/*
 * Exercises the event DAO's getEvents query against a fully set-up server. Four events are fired,
 * two in each of two contexts, with creation times staggered one minute apart. The expected counts
 * in each test assume those stored events, and each test checks how many events come back with no
 * restriction, a limit, a level filter or a date window.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.DefaultEventsFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.junit.Ignore;

@Ignore
public class EventDaoGetEventsTestCase extends ServerTestCase {

    private static final int NUM_EVENTS_THROWN_FOR_EACH_CONTEXT = 2;
    private static final int NUM_CONTEXTS = 2;
    /**
     * 2 contexts times 2 events each gives the 4 events that the unrestricted tests expect.
     */
    private static final int NUM_EVENTS_THROWN = NUM_CONTEXTS * NUM_EVENTS_THROWN_FOR_EACH_CONTEXT;

    private static final String EVENT_DATA = "info";
    static final String CONTEXT1_NAME = "debug";
    static final String CONTEXT2_NAME = "utilities";
    static final String EVENT_DEFINITION_NAME = EVENT_DATA;

    private static final int EVENT_LEVEL = 0;

    /**
     * Captured once when the class loads, so event times and the date bounds in the tests share
     * one reference instant.
     */
    private static final Date CURRENT_TIME = new Date();

    public EventDaoGetEventsTestCase() {
        super(SetupType.FULL);
    }

    /**
     * The counter advances twice per pass, so the first context gets events 0 and 2 and the second
     * gets events 1 and 3. The loop ends after two passes.
     */
    void fireEvents() {
        int eventCount = 0;
        while (eventCount < NUM_EVENTS_THROWN) {
            fireEventsForContext(CONTEXT1_NAME, eventCount++);
            fireEventsForContext(CONTEXT2_NAME, eventCount++);
        }
    }

    private void fireEventsForContext(String contextName, int eventCount) {
        Context context =
                Server.getContextManager().get(contextName, Server.getCallerController());

        SimpleDataTable eventData =
                new SimpleDataTable(context.getEventDefinition(EVENT_DEFINITION_NAME).getFormat(),
                        new Object[]{EVENT_DATA + eventCount});

        // Each event is fired at level 0 with data "info" plus its index. Its time is set back by
        // its index in minutes, so event 3 lies 3 minutes before CURRENT_TIME.
        context.fireEvent(EVENT_DEFINITION_NAME, eventData, EVENT_LEVEL, null,
                decrementTime(CURRENT_TIME, eventCount),
                null, null, null);

    }

    private Date decrementTime(Date reference, int decrementInMinutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(reference);
        c.add(Calendar.MINUTE, -decrementInMinutes);
        return c.getTime();
    }

    public void testOnce() throws DaoException {
        doTest(4, null, null, null, null);
    }

    /**
     * Queries both contexts for the "info" event with the given filter, date range and limit. It
     * iterates all results, requires each to be non-null and compares the total with the expected
     * number.
     */
    private void doTest(int expectedNumberOfEvents, EventsFilter filter, Date fromDate, Date toDate, Integer limit) throws DaoException {

        EntityList entityList = new EntityList(CONTEXT1_NAME, EVENT_DEFINITION_NAME);
        entityList.add(CONTEXT2_NAME, EVENT_DEFINITION_NAME);

        Iterator<Event> eventIterator = Server.getDaoFactory().getEventDao().getEvents(
                Server.getContextManager(),
                Server.getCallerController(),
                entityList, filter, fromDate, toDate, limit, null, true);

        int eventCount = 0;
        while (eventIterator.hasNext()) {
            assertNotNull(eventIterator.next());
            eventCount++;
        }
        assertEquals(expectedNumberOfEvents, eventCount);
    }

    public void testRepeated() throws DaoException {
        // Running the same query twice must give the same count, so reading events must not
        // consume or alter them.
        doTest(4, null, null, null, null);
        doTest(4, null, null, null, null);
    }

    public void testWithLimit() throws DaoException {
        int limit = 1;
        doTest(limit, null, null, null, limit);
    }

    public void testWithFilterAllPassing() throws DaoException {
        // A wildcard rule at level NONE is expected to let all four level-0 events through.
        EventFilterRule rule = new EventFilterRule("TestRule", "*", "*", Integer.valueOf(EventLevel.NONE), "");
        EventsFilter filter = new DefaultEventsFilter(rule);
        doTest(4, filter, null, null, null);
    }

    public void testWithFilterNonePassing() throws DaoException {
        // The same wildcard rule at level ERROR is expected to pass none of the level-0 events.
        EventFilterRule rule = new EventFilterRule("TestRule", "*", "*", Integer.valueOf(EventLevel.ERROR), "");
        EventsFilter filter = new DefaultEventsFilter(rule);
        doTest(0, filter, null, null, null);
    }

    public void testFromDate() throws DaoException {
        // Only event 0 was fired at CURRENT_TIME; the others are 1 to 3 minutes earlier, so one
        // event is expected.
        doTest(1, null, CURRENT_TIME, null, null);
    }

    public void testToDateNoneFound() throws DaoException {
        // The window covers only the first second after the epoch, which is long before any fired
        // event.
        doTest(0, null, new Date(0) , new Date(1000), null);
    }

    public void testToDateAllFound() throws DaoException {
        // Every event was fired at or before CURRENT_TIME, so a window from the epoch to that
        // instant should include all four.
        doTest(4, null, new Date(0), CURRENT_TIME, null);
    }


}
