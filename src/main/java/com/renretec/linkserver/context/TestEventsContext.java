/*
 * Exercises the server's events context in two ways: reading event history through its initHistory
 * and getHistory functions, and delivering fired events to listeners that do or do not carry a
 * listener code. Each test builds its own EventsContext and attaches it under the root before
 * calling it. The history test ties its two function calls together with one code taken from the
 * test object's hashCode. The delivery test counts handled event ids in a single list that both
 * listeners append to.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.ArrayList;
import java.util.Date;

public class TestEventsContext extends ServerTestCase
{
    /**
     * Replaced inside each test and set to null in tearDown, so no context instance carries over
     * from one test to the next.
     */
    private EventsContext eventsContext = null;

    public TestEventsContext() throws Exception
    {
        // Logging-level setup; the constructor also asks the fixture to load the SQL persistence
        // plugin.
        super(SetupType.LOGGING);

        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.persistence.sql");
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        eventsContext = new EventsContext();
    }

    @Override
    protected void tearDown() throws Exception
    {
        eventsContext = null;

        super.tearDown();
    }

    public void testEventsContext() throws Exception
    {
        eventsContext = new EventsContext();
        // Attached to the root before any of its functions are called.
        addToRoot(eventsContext);
        UncheckedCallerController cc = new UncheckedCallerController(new ServerCallerData());

        EntityList el = new EntityList();
        el.add(new EntityReference("users.admin.deviceservers.ktr1.device", "event"));

        // The same code is passed to initHistory and to getHistory, linking the second call to the
        // history the first one prepared.
        int listenerHashCode = hashCode();

        FunctionDefinition def = eventsContext.getFunctionDefinition("initHistory");

        DataTable res = eventsContext.callFunction(def.getName(), cc, new Object[]{listenerHashCode, el.toDataTable()});
        // The found field of the initHistory result gives the number of matching events and sizes
        // the request below.
        int recs = res.rec().getInt("found");

        def = eventsContext.getFunctionDefinition("getHistory");
        // Requests entries starting at 0 and sized by the found count; the assertion then expects
        // exactly that many records back.
        res = eventsContext.callFunction(def.getName(), cc, new Object[]{listenerHashCode, 0, recs});

        assertEquals(recs, (int) res.getRecordCount());
    }

    public void testEventHandle() throws Exception
    {
        // Both anonymous listeners append here, so its size is the number of deliveries across the
        // two of them.
        ArrayList<Long> eventsIdList = new ArrayList<>();
        eventsContext = new EventsContext();
        addToRoot(eventsContext);
        CallerController caller = new UncheckedCallerController();

        // Built with listener code 12345678, the same code the second fired event carries; the
        // other listener is built with no code.
        DefaultContextEventListener listenerWithHashCode = new DefaultContextEventListener(caller, 12345678)
        {
            @Override
            public void handle(Event event) throws EventHandlingException
            {
                eventsIdList.add(event.getId());

                Log.DEBUG.warn("Listener With Hash Code Check");
            }
        };

        DefaultContextEventListener listenerWithOutHashCode = new DefaultContextEventListener(caller)
        {
            @Override
            public void handle(Event event) throws EventHandlingException
            {
                eventsIdList.add(event.getId());

                Log.DEBUG.warn("Listener Without Hash Code Check");
            }
        };

        eventsContext.addEventListener("info", listenerWithHashCode);
        eventsContext.addEventListener("info", listenerWithOutHashCode);

        // Three events go out before the first count: this one with no listener code, then ones
        // carrying 12345678 and 678543210; the test expects two deliveries in total.
        eventsContext.fireEvent("info", caller);

        // The definition is looked up so the later calls can fire with an explicit data table,
        // level, id, time and listener code.
        EventDefinition ed = eventsContext.getEventDefinition("info", caller);

        DataTable infoTable = new SimpleDataTable(new TableFormat(FieldFormat.create("info", 'S')));
        infoTable.addRecord(new Object[]{"eventsContextInfo"});
        eventsContext.fireEvent(ed, infoTable, EventLevel.NONE, 987654321L, new Date(), 12345678, caller, null, DefaultPermissionChecker.getNullPermissions());

        eventsContext.fireEvent(ed, infoTable, EventLevel.NONE, 1110987654321L, new Date(), 678543210, caller, null, DefaultPermissionChecker.getNullPermissions());

        Thread.sleep(2000); // give the listeners time to receive the events

        assertEquals(2, eventsIdList.size());

        // Turning on acceptance of events without a listener code changes which later events each
        // listener takes; after the next two events the test expects three more deliveries, five
        // in all.
        listenerWithHashCode.setAcceptEventsWithoutListenerCode(true);

        eventsContext.fireEvent("info", caller);

        listenerWithOutHashCode.setAcceptEventsWithoutListenerCode(true);

        eventsContext.fireEvent(ed, infoTable, EventLevel.NONE, 123654987L, new Date(), 987456963, caller, null, DefaultPermissionChecker.getNullPermissions());

        // Same fixed wait as above before the second count.
        Thread.sleep(2000);

        assertEquals(5, eventsIdList.size());
    }
}
