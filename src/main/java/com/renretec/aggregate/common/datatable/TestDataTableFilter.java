/*
 * Checks that DataTableFilter expressions evaluated against small DataTables give the expected
 * true or false. Each pass call dumps the expression with ExpressionUtils, builds a new filter
 * into the shared field and evaluates it with an optional environment map; tearDown clears that
 * field. The cases cover string equality and ~= matching, numeric and boolean comparisons,
 * arithmetic, references to other records by index, environment references, dates, floats and the
 * ternary operator.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.tests.CommonsTestCase;
import com.renretec.aggregate.common.util.DateUtils;

import java.util.HashMap;
import java.util.Map;

public class TestDataTableFilter extends CommonsTestCase
{
  protected void setUp() throws Exception
  {
    super.setUp();
  }
  
  protected void tearDown() throws Exception
  {
    dataTableFilter = null;
    super.tearDown();
  }


  
  private DataTableFilter dataTableFilter = null;
  
  private boolean pass(String filter, DataTable table) throws Exception
  {
    return pass(filter, table, null);
  }

  /**
   * Each call replaces the filter held in dataTableFilter. The three nulls and the final true go
   * straight through to DataTableFilter.pass.
   */
  private boolean pass(String filter, DataTable table, Map<String, Object> environment) throws Exception
  {
    ExpressionUtils.dump(filter);
    dataTableFilter = new DataTableFilter(filter);
    return dataTableFilter.pass(table, environment, null, null, null, true);
  }

  public void testPass() throws Exception
  {
    // The stored string holds backslashes, and the filter literal must escape each one again so
    // that the parsed literal matches it exactly.
    DataTable data = new DataTable(new DataRecord(FieldFormat.create("<str><S>").wrap()).addString("\\[\\]#$%^&*@\\x"));
    assertEquals(pass("{str} == \"\\\\[\\\\]#$%^&*@\\\\x\"", data), true);

    data = new DataTable(new DataRecord(FieldFormat.create("<str><S>").wrap()).addString("xx"));
    // Because "xx" matches 'x*' but not 'x?', ~= here acts as a whole-string regular expression
    // match: 'x?' allows at most one x.
    assertTrue(pass("{str} ~= 'x*'", data));
    assertFalse(pass("{str} ~= 'x?'", data));

    data = new DataTable(new DataRecord(FieldFormat.create("<str><S>").wrap()).addString("ktr_tst_evt"));
    assertTrue(pass("{str} ~= '.*tst.*'", data));

    TableFormat format = new TableFormat();
    format.addField("<str><S>");
    format.addField("<int><I>");
    format.addField("<bool><B>");

    data = new DataTable(new DataRecord(format).addString("test").addInt(5).addBoolean(false));

    // The record holds int 5, so >5 is false and >4 is true.
    assertEquals(pass("{int}>5", data), false);
    assertEquals(pass("{int} != -123", data), true);
    assertEquals(pass("{int}>4", data), true);
    assertEquals(pass("{str} == 'test'", data), true);
    assertEquals(pass("{str} == \"test\"", data), true);
    assertEquals(pass("{str} == \"test2\"", data), false);
    assertEquals(pass("{bool} == true", data), false);
    assertEquals(pass("{bool} == false", data), true);

    TableFormat format2 = new TableFormat();
    format2.addField("<str><S>");
    format2.addField("<int><I>");
    format2.addField("<bool><B>");

    data = new DataTable();
    data.addRecord(new DataRecord(format2).addString("one").addInt(3).addBoolean(false));
    data.addRecord(new DataRecord(format2).addString("two").addInt(7).addBoolean(true));
    data.addRecord(new DataRecord(format2).addString("two").addInt(7).addBoolean(true));

    // Record 0 differs from record 1 in every field, while records 1 and 2 are identical, so only
    // the second group compares equal.
    assertEquals(pass("{str[0]} == {str[1]}", data), false);
    assertEquals(pass("{int[0]} == {int[1]}", data), false);
    assertEquals(pass("{bool[0]} == {bool[1]}", data), false);

    assertEquals(pass("{str[1]} == {str[2]}", data), true);
    assertEquals(pass("{int[1]} == {int[2]}", data), true);
    assertEquals(pass("{bool[1]} == {bool[2]}", data), true);

    assertEquals(pass("{str[1]} == {str[2]}", data), true);

    assertEquals(pass("{int} + {int[1]} + {int[2]} == 17", data), true); // int - first record, int[1] - second, int[2] - third
    // With {int} = 3 from the first record, the left side is (3 + 5) * (3 - 1) / 3 = 16 / 3, which
    // is positive.
    assertEquals(pass("({int} + 5) * ({int} - 1) / {int} > 0", data), true);
    // (3 + 5) * (3 - 1) / 2 = 8, and {int[1]} + 1 = 7 + 1 = 8, so the two sides are equal. On the
    // next line the same 8 is not below 7.
    assertEquals(pass("({int} + 5) * ({int} - 1) / 2 == {int[1]} + 1", data), true);
    assertEquals(pass("({int} + 5) * ({int} - 1) / 2 < 7", data), false);
    assertEquals(pass("(true || false) && !false ", data), true);
    // {bool[1]} is true, so its negation makes the whole conjunction false.
    assertEquals(pass("(!false && !false) && !{bool[1]}", data), false);

    Map<String, Object> env = new HashMap<>();
    env.put("context", "two");
    // {env/context} is resolved from the map passed as environment, giving "two", which equals the
    // str field of record 1.
    assertEquals(true, pass("{str[1]} == {env/context}", data, env));

    // The stored date is midnight at the start of 2004, so a bound one millisecond later passes
    // with <. A bound one millisecond earlier fails with <=.
    data = new DataTable(new DataRecord(FieldFormat.create("<date><D>").wrap()).addDate(DateUtils.createDateFormatter().parse("2004-01-01 00:00:00.000")));
    assertTrue(pass("{date} > '2003-01-01 00:00:00.000'", data));
    assertTrue(pass("{date} < '2004-01-01 00:00:00.001'", data));
    assertFalse(pass("{date} <= '2003-12-31 23:59:59.999'", data));

    // The table is built from the wrapped format alone, and addRecord appends an empty record that
    // then receives the float.
    data = new DataTable(FieldFormat.create("<fl><F>").wrap());
    data.addRecord().addFloat(3.0f);
    assertTrue(pass("{fl} > 2.9 && {fl} < 3.1", data));
    assertTrue(pass("{fl} == 3.0", data));
    assertFalse(pass("{fl} == 3.001", data));
    // A literal with more digits than a float can hold must still parse and simply compare unequal
    // to 3.0.
    assertFalse(pass("{fl} == -3.5324353664565476456464564656464646453453245", data));
    // 3.0 * 10 = 30 lies strictly between 3.0E1 - 1 = 29 and 3.0E1 + 1 = 31.
    assertTrue(pass("({fl} * 10) > (3.0E1 - 1) && ({fl} * 10) < (3.0E1 + 1)", data));

    data = new DataTable(FieldFormat.create("<str><S>").wrap());
    data.addRecord().addString("Yes");

    // 2 * 2 == 4 selects 'Yes', which equals the stored string.
    assertTrue(pass("(2 * 2 == 4 ? 'Yes' : 'No') == {str}", data));
  }
}
