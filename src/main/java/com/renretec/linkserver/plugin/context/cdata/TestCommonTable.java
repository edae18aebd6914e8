/*
 * Server tests for common tables that belong to the "admin" owner and are managed through
 * CommonDataManager. One test creates a table, checks its context path, deletes it and checks that
 * the path no longer resolves. The other adds and removes fields and checks that the table's
 * "value" variable follows in field count, field order, records and selection values. It also
 * checks that a duplicate field and a wrong editor are rejected. The protected helpers create and
 * delete the shared table named by TABLE_NAME.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestCommonTable extends ServerTestCase
{
  protected static final String TABLE_NAME = "test";
  private static final String STRING_FIELD = "string";
  private static final String INTEGER_FIELD = "integer";

  public TestCommonTable() throws Exception
  {
    super(SetupType.FULL);
  }

  public void testCreationAndDestruction() throws Exception
  {
    CommonTableContext c = createTestTable();

    assertNotNull(c);

    // The context path is derived from the owner and the table name.
    assertEquals(ContextUtils.commonTableContextPath("admin",TABLE_NAME), c.getPath());

    deleteTestTable();

    // Once the table is deleted, the context manager returns null for the same path.
    Context con = Server.getContextManager().get(ContextUtils.commonTableContextPath("admin",TABLE_NAME), Server.getCallerController());
    assertNull(con);
  }

  public void testFields() throws Exception
  {
    CommonDataManager commonDataManager = CommonDataManager.get();
    CommonTableContext c = createTestTable();

    CommonTableField f = new CommonTableField(STRING_FIELD, 'S', "String Field");
    commonDataManager.addField(c, f);
    // Adding a field whose name already exists must throw, so the empty catch is the expected
    // outcome.
    try
    {
      commonDataManager.addField(c, f);
      fail("Duplicate field created");
    }
    catch (Exception ex)
    {
    }

    CommonTableField f2 = new CommonTableField(INTEGER_FIELD, 'I', "Integer Field");
    commonDataManager.addField(c, f2);

    DataTable table = c.getVariable("value", getCallerController());
    assertEquals(0, table.getRecordCount().intValue());
    assertEquals(2, table.getFieldCount());
    // Fields are appended in order: the integer field was added second, so it sits at index 1.
    assertEquals(INTEGER_FIELD, table.getFormat().getFieldName(1));

    String testString = "testString";
    int testInt = 123;
    table.addRecord();
    table.rec().setValue(STRING_FIELD, testString);
    table.rec().setValue(INTEGER_FIELD, testInt);
    // The second record keeps default values and is there so the record count can be checked as 2
    // later.
    table.addRecord();

    c.setVariable("value", getCallerController(), table);
    table = c.getVariable("value", getCallerController());
    // The string written above reads back after setVariable, which shows the table was stored and
    // not only edited locally.
    assertEquals(testString, table.get());

    // After the string field is removed, both records survive and the integer field becomes the
    // only field, so get() yields 123.
    commonDataManager.removeField(c, STRING_FIELD);
    table = c.getVariable("value", getCallerController());
    assertEquals(2, table.getRecordCount().intValue());
    assertEquals(1, table.getFieldCount());
    assertEquals(testInt, table.get());

    // Once the last field is removed, the table reports zero records as well as zero fields.
    commonDataManager.removeField(c, INTEGER_FIELD);
    table = c.getVariable("value", getCallerController());
    assertEquals(0, table.getRecordCount().intValue());
    assertEquals(0, table.getFieldCount());

    f = new CommonTableField(STRING_FIELD, 'S', "String Field");
    // The "image" editor is rejected for a string field, but "textarea" is accepted below.
    f.setEditor("image");

    try
    {
      commonDataManager.addField(c, f);
      fail("Was able to set wrong field editor");
    }
    catch (Exception ex)
    {
    }

    f.setEditor("textarea");

    commonDataManager.addField(c, f);

    f2 = new CommonTableField(INTEGER_FIELD, 'I', "Integer Field");

    // Builds ten selection values with keys "0" to "9" and descriptions "desc0" to "desc9", so
    // index 5 holds "desc5".
    for (int i = 0; i < 10; i++)
    {
      f2.getSelvals().add(new CommonTableFieldSelectionValue(String.valueOf(i), getSelValDesc(i)));
    }

    commonDataManager.addField(c, f2);

    table = c.getVariable("value", getCallerController());
    assertEquals(10, table.getFormat().getField(INTEGER_FIELD).getSelectionValues().size());
    assertEquals(getSelValDesc(5), table.getFormat().getField(INTEGER_FIELD).getSelectionValues().get(5));

    // Removes the table the same way deleteTestTable does.
    commonDataManager.delete("admin", TABLE_NAME);
  }

  private String getSelValDesc(int i)
  {
    return "desc" + String.valueOf(i);
  }

  protected CommonTableContext createTestTable() throws ContextException
  {
    CommonTable table = new CommonTable(TABLE_NAME, "Test Table");
    return CommonDataManager.get().create("admin", table);
  }

  protected void deleteTestTable() throws ContextException
  {
    CommonDataManager.get().delete("admin", TABLE_NAME);
  }
}
