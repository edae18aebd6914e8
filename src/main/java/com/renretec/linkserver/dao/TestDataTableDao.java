/*
 * Round-trip test of the running server's property DAO. It saves a table with a string field and
 * an integer field under a test context and entity, reads it back through the same DAO, and
 * asserts the result equals the original. The server comes from the minimal test setup, so
 * whichever property backend that setup configures is the one exercised.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDataTableDao extends ServerTestCase {

    public TestDataTableDao() throws Exception {
        super(SetupType.MINIMAL);
    }

    public void testDataTableStorage() throws Exception {
        TableFormat format = new TableFormat(5, 10);
        format.addField("<str><S><A=string>");
        format.addField("<int><I><A=123>");

        DataTable data = new SimpleDataTable(format, true);

        EntityReference ref = new EntityReference("test_context", "test_entity");

        Server.getDaoFactory().getPropertyDao().saveDataTable(ref, data);

        DataTable newData = Server.getDaoFactory().getPropertyDao().getDataTable(ref);

        assertEquals(data, newData);
    }

}
