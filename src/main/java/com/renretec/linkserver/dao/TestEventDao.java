/*
 * Smoke test that posts one fatal-level event into a DefaultEventStorage named ag_events through
 * the running server's event DAO. It asserts nothing and passes as long as postEvents throws no
 * exception, and the event definition is passed as null.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Collections;

public class TestEventDao extends ServerTestCase {

    public TestEventDao() throws Exception {
        super(SetupType.MINIMAL);
    }

    public void testEventStorage() throws Exception {
        Event evt = new Event("test_context", "text_event", EventLevel.FATAL, new SimpleDataTable("<str><S>"), 12345L);
        Server.getDaoFactory().getEventDao().postEvents(new DefaultEventStorage("ag_events", null, null), null, Collections.singletonList(evt));
    }

}
