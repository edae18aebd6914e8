/*
 * Test that saves a new data table through the DAO factory's data table DAO under an entity
 * reference, then reads it back with the same reference and expects an equal table. It runs on a
 * minimal server setup.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDataTableDao extends ServerTestCase
{
    public TestDataTableDao() throws Exception
    {
        super(SetupType.MINIMAL);
    }
    
    public void testDataTableStorage() throws Exception
    {
        // Two fields, a string and an integer, each declared with a default value.
        TableFormat format = new TableFormat(5, 10);
        format.addField("<str><S><A=string>");
        format.addField("<int><I><A=123>");
                
        DataTable data = new DataTable(format, true);
        
        EntityReference ref = new EntityReference("test_context", "test_entity");
        
        LinkServer.getDaoFactory().getDataTableDao().saveDataTable(ref, data);
        
        DataTable newData = LinkServer.getDaoFactory().getDataTableDao().getDataTable(ref);
        
        assertEquals(data, newData);
        
    }
}
