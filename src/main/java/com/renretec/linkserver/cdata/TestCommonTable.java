/*
 * Exercises the common-table service against a running test server: creating and deleting a table
 * owned by "admin", and adding and removing typed fields. testCreationAndDestruction checks that
 * deleting a table also removes its context from the server's context manager. testFields moves
 * one table through a fixed sequence (add fields, write records through the "value" variable,
 * remove fields one by one, then re-add them with an editor and selection values), so each step
 * relies on the state left by the step before. Both tests go through createTestTable and
 * deleteTestTable, which share TABLE_NAME and the owner.
 */
package com.renretec.linkserver.cdata;

import com.renretec.linkserver.plugin.context.cdata.CommonTableFieldSelectionValue;
import com.renretec.linkserver.plugin.context.cdata.CommonTableField;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestCommonTable extends ServerTestCase
{
    
    /**
     * Shared table name; it is protected so subclasses reach the same table through
     * createTestTable and deleteTestTable.
     */
    protected static final String TABLE_NAME = "test";
    private static final String STRING_FIELD = "string";
    private static final String INTEGER_FIELD = "integer";
    
    public TestCommonTable() throws Exception
    {
        super(SetupType.NORMAL);
    }
    
    public void testCreationAndDestruction() throws Exception
    {
        CommonTableContext c = createTestTable();
        
        assertNotNull(c);
        assertEquals(ContextUtils.commonTableContextName("admin", TABLE_NAME), c.getPath());
        
        deleteTestTable();
        
        // See if we have correctly unregistered the table after deletion
        
        getServer();
        ServerContextManager contextManager = Server.getContextManager();
        String s = ContextUtils.commonTableContextName("admin", TABLE_NAME);
        
        getServer();
        // A null result for the table's path shows that the context was unregistered, not just
        // emptied.
        Context con = contextManager.get(s, Server.getCallerController());
        
        assertNull(con);
    }
    
    public void testFields() throws Exception
    {
        CommonDataManager commonDataManager = CommonDataManager.get();
        
        CommonTableContext c = createTestTable();
        
        CommonTableField f = new CommonTableField(STRING_FIELD, 'S', "String Field");
        commonDataManager.addField(c, f);
        
        // Adding the same field name a second time must throw; the empty catch is the passing
        // path.
        try
        {
            commonDataManager.addField(c, f);
            fail("Duplicate field created");
        } catch (Exception e)
        {
        }
        
        commonDataManager.addField(c, new CommonTableField(INTEGER_FIELD, 'I', "Integer Field"));
        
        DataTable table = c.getVariable("value", getCaller());
        
        assertEquals(0, table.getRecordCount().intValue());
        assertEquals(2, table.getFieldCount());
        // Fields keep the order they were added in, so the integer field, added second, sits at
        // index 1.
        assertEquals(INTEGER_FIELD, table.getFormat().getFieldName(1));
        
        String testString = "testString";
        int testInt = 123;
        
        table.addRecord();
        table.rec().setValue(STRING_FIELD, testString);
        table.rec().setValue(INTEGER_FIELD, testInt);
        // The second record is left empty but still counts, which is why two records remain after
        // the string field is removed below.
        table.addRecord();
        
        c.setVariable("value", getCaller(), table);
        
        table = c.getVariable("value", getCaller());
        
        assertEquals(testString, table.get());
        
        commonDataManager.removeField(c, STRING_FIELD);
        
        table = c.getVariable("value", getCaller());
        
        assertEquals(2, table.getRecordCount().intValue());
        assertEquals(1, table.getFieldCount());
        assertEquals(testInt, table.get());
        
        commonDataManager.removeField(c, INTEGER_FIELD);
        
        table = c.getVariable("value", getCaller());
        
        // Removing the last field is expected to drop every record as well, leaving a table with 0
        // records and 0 fields.
        assertEquals(0, table.getRecordCount().intValue());
        assertEquals(0, table.getFieldCount());
        
        f = new CommonTableField(STRING_FIELD, 'S', "String Field");
        f.setEditor("image");
        
        // An "image" editor must be rejected for a string field, while "textarea" below is
        // accepted.
        try
        {
            commonDataManager.addField(c, f);
            fail("Was able to set wrong field editor");
        } catch (Exception e)
        {
        }
        
        f.setEditor("textarea");
        commonDataManager.addField(c, f);
        
        f = new CommonTableField(INTEGER_FIELD, 'I', "Integer Field");
        
        // Adds values "0" to "9" with descriptions "desc0" to "desc9"; the check below expects
        // index 5 to hold "desc5".
        for (int i = 0; i < 10; i++)
        {
            f.getSelvals().add(new CommonTableFieldSelectionValue(String.valueOf(i), getSelValDesc(i)));
        }
        
        commonDataManager.addField(c, f);
        
        table = c.getVariable("value", getCaller());
        
		assertEquals(10, table.getFormat().getField(INTEGER_FIELD).getSelectionValues().size());
        assertEquals(getSelValDesc(5), table.getFormat().getField(INTEGER_FIELD).getSelectionValues().get(5));
        
        // Deletes the table here so that the next test does not find it already present.
        commonDataManager.delete("admin", TABLE_NAME);

    }

    private String getSelValDesc(int i)
    {
    	return new StringBuilder().append("desc").append(String.valueOf(i)).toString();
    }
    
    protected CommonTableContext createTestTable() throws ContextException
    {
        CommonTable table = new CommonTable(TABLE_NAME, "Test Table");
        CommonTableContext c = CommonDataManager.get().create("admin", table);
        return c;
    }
    
    protected void deleteTestTable() throws ContextException
    {
        CommonDataManager.get().delete("admin", TABLE_NAME);
    }
    
}
