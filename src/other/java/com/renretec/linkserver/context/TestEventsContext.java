/*
 * Runs the history functions of an EventsContext in sequence: initHistory is called with a
 * listener id and a list of entity references and reports how many events it found, then
 * getHistory is called with the same id, starting at 0, for that many records. The test expects
 * getHistory to return exactly the count that initHistory reported.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestEventsContext extends ServerTestCase {

    /**
     * setUp assigns a new context, and the test then replaces it with another new instance before
     * use.
     */
    private EventsContext eventsContext = null;

    public TestEventsContext() throws Exception {
        super(SetupType.NORMAL);
    }

    protected void setUp() throws Exception {
        super.setUp();
        eventsContext = new EventsContext();
    }

    protected void tearDown() throws Exception {
        eventsContext = null;
        super.tearDown();
    }

    public void testEventsContext() throws Exception {        
        eventsContext = new EventsContext();
        // setupMyself is called before any definition is looked up.
        eventsContext.setupMyself();

        CallerController cc = new DefaultCallerController(new ServerCallerData());
        EntityList el = new EntityList();
        el.add(new EntityReference("users.admin.deviceservers.ktr1.device", "event"));
        // The test instance's hash code serves as the listener id, so both calls use the same key.
        int listenerHashCode = hashCode();
        //init
        FunctionDefinition def = eventsContext.getFunctionDefinition("initHistory");
        DataTable res = eventsContext.callFunction(def.getName(), cc, new Object[]{ listenerHashCode, el.toDataTable() });
        int recs = res.rec().getInt("found");
        //get
        def = eventsContext.getFunctionDefinition("getHistory");
        // Offset 0 and count recs request everything initHistory found; if recs is 0, an empty
        // result is expected.
        res = eventsContext.callFunction(def.getName(), cc, new Object[]{ listenerHashCode, 0, recs });
        assertEquals(recs, res.getRecordCount());
    }
    
}
