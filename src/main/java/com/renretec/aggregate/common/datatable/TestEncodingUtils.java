/*
 * Test fixtures for encoding and editor tests. Two shared table formats are filled once when the
 * class loads: a small nested format, and a test format with one field of each type, a selection
 * field and a table field. createTestTable builds tables of the test format with values that
 * differ per record.
 */
package com.renretec.aggregate.common.datatable;

import java.awt.Color;

/**
 * Formats and tables for tests of encoding and of editors: a format with a field of every type,
 * a nested table and the usual options.
 */
public class TestEncodingUtils
{
  /**
   * Inner format of the "table" field. Its fields must exist before the static block builds that
   * field's default table from it.
   */
  public static final TableFormat NESTED_FORMAT = new TableFormat();
  
  public static final TableFormat TEST_TABLE_FORMAT = new TableFormat();
  
  /**
   * Fills NESTED_FORMAT first, because the default of the "table" field is a two-record table of
   * NESTED_FORMAT.
   */
  static
  {
    NESTED_FORMAT.addField("<name><S><D=Name>");
    NESTED_FORMAT.addField("<value><I><A=1><D=Value>");
    
    TEST_TABLE_FORMAT.addField("<string><S><A=text><D=String><H=A string field>");
    TEST_TABLE_FORMAT.addField("<int><I><A=5><D=Integer><V=<L=0 100>>");
    TEST_TABLE_FORMAT.addField("<long><L><A=123456789012><D=Long>");
    TEST_TABLE_FORMAT.addField("<float><F><A=1.5><D=Float>");
    TEST_TABLE_FORMAT.addField("<double><E><A=2.25><D=Double>");
    TEST_TABLE_FORMAT.addField("<boolean><B><A=1><D=Boolean>");
    TEST_TABLE_FORMAT.addField("<date><D><F=N><D=Date>");
    TEST_TABLE_FORMAT.addField(FieldFormat.create("color", FieldFormat.COLOR_FIELD, "Color", Color.RED));
    TEST_TABLE_FORMAT.addField("<data><A><F=N><D=Data Block>");
    TEST_TABLE_FORMAT.addField(FieldFormat.create("choice", FieldFormat.INTEGER_FIELD, "Choice").addSelectionValue(1, "One").addSelectionValue(2, "Two"));
    TEST_TABLE_FORMAT.addField(FieldFormat.create("table", FieldFormat.DATATABLE_FIELD, "Table", new DataTable(NESTED_FORMAT, 2)));
  }
  
  /**
   * A table of the test format with the given number of records, each with distinct values.
   */
  public static DataTable createTestTable(int records)
  {
    // Only string, int and choice are set below; every other field keeps the value the new table
    // gives it.
    DataTable table = new DataTable(TEST_TABLE_FORMAT, records);
    for (int i = 0; i < records; i++)
    {
      DataRecord rec = table.getRecord(i);
      rec.setValue("string", "text " + i);
      rec.setValue("int", i);
      // Alternates between the two selection values of "choice": record 0 gets 1, record 1 gets 2,
      // record 2 gets 1 again.
      rec.setValue("choice", i % 2 + 1);
    }
    return table;
  }
}
