/*
 * Test that posts one event to the event DAO under the name ag_events on a minimal server setup.
 * It asserts nothing and passes unless posting throws.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestEventDao extends ServerTestCase
{
    public TestEventDao() throws Exception
    {
        super(SetupType.MINIMAL);
    }

    public void testEventStorage() throws Exception
    {
        
        Event evt = new Event("test_context", "text_event", 5, new DataTable(), 12345L);
        LinkServer.getDaoFactory().getEventDao().postEvent("ag_events", evt);
        
    }
}
