/*
 * Tests FilteringDataTable, a view that keeps only the source records matching a filter
 * expression, against three sources: a SimpleDataTable, a ResultSetDataTable over an in-memory
 * HSQLDB table, and a FilteringDataTable that passes every record. All three hold the same five
 * integers in one field, and the Theories runner passes each one in as the source argument. Each
 * test chooses which source positions should pass and turns them into an OR of equality tests on
 * that field. It then checks iteration, random access, lookup, lazy record counting, cloning and
 * equality of the view. setUp must fill the data point fields before the theories run, and
 * tearDown closes the JDBC resources it opened.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.FilteringDataTable;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.theories.DataPoint;
import org.junit.experimental.theories.Theories;
import org.junit.experimental.theories.Theory;
import org.junit.runner.RunWith;

@RunWith(Theories.class)
public class TestFilteringDataTable {

  /**
   * The single field's value for each record, in source order. Tests name records by their
   * position here, so passing index 2 means the record holding 333.
   */
  private static final Integer[] INT_VALUES = new Integer[] { 111, 222, 333, 444, 555 };
  private static final String HSQL_INT = "int";
  private static final String FIELD_NAME = "intfield";
  /**
   * Separator between equality tests; its length is used to cut the trailing one off the built
   * expression.
   */
  private static final String OR = " || ";

  private static Connection con;
  private static Statement stmt;
  /**
   * Held in a static field so that tearDown can close it after all tests.
   */
  private static ResultSet resultSet;

  /**
   * Each public static DataTable data point is offered to every theory as its source. The fields
   * start null and are assigned in setUp.
   */
  @DataPoint
  public static DataTable simpleDataTableSource;
  @DataPoint
  public static DataTable resultSetDataTableSource;
  @DataPoint
  public static DataTable filteringDataTableSource;

  @BeforeClass
  public static void setUp() throws SQLException {
    // Must come first, because the filtering data point is built on top of this simple table.
    constructSimpleSourceTable();
    JDBCDataSource jdbcDataSource = createDataSource();
    con = jdbcDataSource.getConnection();
    // A scroll-insensitive, updatable statement, so result sets it produces can move backwards as
    // well as forwards.
    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    // The table must be created and filled before the query that backs the result-set data point
    // runs.
    stmt.executeUpdate(constructCreateQuery());
    stmt.executeUpdate(constructInsertQuery());
    constructResultSetDataTableSource();
    constructFilteringDataTableSource();
  }

  private static void constructSimpleSourceTable() {
    DataTable table = new SimpleDataTable(constructTableFormat());
    for (Object value : INT_VALUES) {
      DataRecord record = table.addRecord();
      record.addValue(value);
    }
    simpleDataTableSource = table;
  }

  private static JDBCDataSource createDataSource() {
    JDBCDataSource jdbcDataSource = new JDBCDataSource();
    // A named in-memory database, so its data lasts only as long as the JVM; the class name keeps
    // it apart from other classes' databases.
    jdbcDataSource.setDatabase("jdbc:hsqldb:mem:db-sql/aggregate_" + TestFilteringDataTable.class.getSimpleName());
    jdbcDataSource.setUser("sa");
    jdbcDataSource.setPassword("");
    return jdbcDataSource;
  }

  /**
   * Yields "CREATE TABLE TestTable (intfield int);".
   */
  private static String constructCreateQuery() {
    StringBuilder sb = new StringBuilder("CREATE TABLE TestTable (");
    sb.append(FIELD_NAME).append(" ").append(HSQL_INT).append(");");
    return sb.toString();
  }

  /**
   * Builds one multi-row insert: "INSERT INTO TestTable (intfield) VALUES (111), (222), (333),
   * (444), (555);". Each tuple is followed by a comma.
   */
  private static String constructInsertQuery() {
    StringBuilder sb = new StringBuilder("INSERT INTO TestTable (");
    sb.append(FIELD_NAME).append(")");
    sb.append(" VALUES");
    for (Integer value : INT_VALUES) {
      sb.append(" (").append(value).append("),");
    }
    // Removes the comma after the last tuple; this assumes INT_VALUES has at least one value.
    sb.deleteCharAt(sb.length() - 1);
    sb.append(";");
    return sb.toString();
  }

  private static void constructResultSetDataTableSource() throws SQLException {
    // HSQLDB folds unquoted identifiers to upper case, so the column is stored as INTFIELD, the
    // name used in the select list.
    String query = "SELECT " + FIELD_NAME.toUpperCase() + " FROM TestTable;";
    resultSet = stmt.executeQuery(query);
    resultSetDataTableSource = new ResultSetDataTable(resultSet);
  }

  private static TableFormat constructTableFormat() {
    TableFormat tf = new TableFormat();
    // One field of type 'I', named as the filter expressions refer to it inside braces.
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'I');
    tf.addField(ff);
    return tf;
  }

  private static void constructFilteringDataTableSource() {
    // Indexes 0 to 4 all pass, so this data point has the same five records as the simple table
    // but is itself a filtering view.
    filteringDataTableSource = constructFilteringTable(simpleDataTableSource, INT_VALUES,
            IntStream.rangeClosed(0, INT_VALUES.length - 1).toArray());
  }

  /**
   * Fills in FIELD_NAME as the field the expression tests.
   */
  private static FilteringDataTable constructFilteringTable(DataTable source, Object[] values,
                                                           int[] indexesOfPassingRecords) {
    return constructFilteringTable(source, values, indexesOfPassingRecords, FIELD_NAME);
  }

  /**
   * Package-private so that the proxy test can build the same kind of view over its own source
   * table.
   */
  static FilteringDataTable constructFilteringTable(DataTable source, Object[] values,
                                                    int[] indexesOfPassingRecords, String fieldName) {
    final String filterExpression = constructFilterExpression(values, indexesOfPassingRecords, fieldName);
    return new FilteringDataTable(source, filterExpression);
  }

  /**
   * Maps each index to its value and joins "{field} == value" terms with OR. For example, indexes
   * {0, 2} give "{intfield} == 111 || {intfield} == 333". Every index must lie inside values. With
   * no indexes the builder is empty, and substring(0, -4) throws StringIndexOutOfBoundsException.
   */
  private static String constructFilterExpression(Object[] values, int[] passingRecordIndexes, String fieldName) {
    List<Object> passingValues = new LinkedList<>();
    for (int index : passingRecordIndexes) {
      passingValues.add(values[index]);
    }
    StringBuilder sb = new StringBuilder();
    for (Object value : passingValues) {
      sb.append("{").append(fieldName).append("}").append(" == ").append(value).append(OR);
    }
    return sb.substring(0, sb.length() - OR.length());
  }

  /**
   * A filter may drop every record, so the view's minimum record count is 0, while its maximum is
   * taken from the source; the view's format is expected to be immutable.
   */
  @Test
  @Theory
  public void testFormat(DataTable source) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[] { 0, 1, 3 });
    TableFormat format = filteringTable.getFormat();
    Assert.assertEquals(0l, format.getMinRecords());
    Assert.assertEquals(source.getFormat().getMaxRecords(), format.getMaxRecords());
    Assert.assertTrue(format.isImmutable());
  }

  @Test
  @Theory
  public void testIteratorFirstPassing(DataTable source) {
    doTestIterator(source, new int[]{0});
  }

  @Test
  @Theory
  public void testIteratorMiddlePassing(DataTable source) {
    doTestIterator(source, new int[]{2});
  }

  @Test
  @Theory
  public void testIteratorLastPassing(DataTable source) {
    doTestIterator(source, new int[]{4});
  }

  @Test
  @Theory
  public void testIteratorTwoPassing(DataTable source) {
    doTestIterator(source, new int[]{0, 2});
  }

  @Test
  @Theory
  public void testIteratorTwoPassingSequentialCalls(DataTable source) {
    doTestIteratorTwoSequentialCalls(source, new int[]{0, 2});
  }

  @Test
  @Theory
  public void testIteratorAllPassing(DataTable source) {
    doTestIterator(source, new int[]{0, 1, 2, 3, 4});
  }

  @Test
  @Theory
  public void testIteratorAllPassingSequentialCalls(DataTable source) {
    doTestIteratorTwoSequentialCalls(source, new int[]{0, 1, 2, 3, 4});
  }

  /**
   * Builds a view passing the given source positions and checks its records in iteration order.
   */
  private void doTestIterator(DataTable source, int[] indexesOfPassingRecords) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    doAssertions(source, filteringTable, indexesOfPassingRecords);
  }

  /**
   * Iterating one view twice must give the same records, so a second pass must not depend on state
   * left by the first.
   */
  private void doTestIteratorTwoSequentialCalls(DataTable source, int[] indexesOfPassingRecords) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    doAssertions(source, filteringTable, indexesOfPassingRecords);
    doAssertions(source, filteringTable, indexesOfPassingRecords);
  }

  /**
   * The i-th record of the view must equal the source record at passingRecordIndexes[i]. One
   * record too many would run past the array and end in ArrayIndexOutOfBoundsException.
   */
  private void doAssertions(DataTable source, FilteringDataTable filteringTable, int[] passingRecordIndexes) {
    int index = 0;
    for (DataRecord record : filteringTable) {
      Assert.assertEquals(source.getRecord(passingRecordIndexes[index++]), record);
    }
  }

  /**
   * iterator(index) starts at the index-th record of the view, not of the source. Here passing {2,
   * 3, 4} with index 0 yields source records 2, 3 and 4.
   */
  @Test
  @Theory
  public void testIteratorFromIndexAllPassing(DataTable source) {
    doTestIteratorFromIndex(source, new int[] { 2, 3, 4}, 0);
  }

  /**
   * With passing {2, 3, 4} and index 1, the first record returned is source record 3.
   */
  @Test
  @Theory
  public void testIteratorFromIndexTwoPassing(DataTable source) {
    doTestIteratorFromIndex(source, new int[] { 2, 3, 4}, 1);
  }

  /**
   * With passing {2, 4} and index 1, only source record 4 is returned.
   */
  @Test
  @Theory
  public void testIteratorFromIndexOnePassing(DataTable source) {
    doTestIteratorFromIndex(source, new int[] { 2, 4 }, 1);
  }

  /**
   * Only one record passes, so position 1 lies past the end, and either iterator(1) or its first
   * next must throw NoSuchElementException.
   */
  @Test
  @Theory
  public void testIteratorFromIndexNonePassing(DataTable source) {
    int[] indexesOfPassingRecords = new int[]{ 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    // Assert.fail throws AssertionError, which is not an Exception, so the catch below cannot
    // swallow a missing throw.
    try {
      doAssertionsFromIndex(source, filteringTable, indexesOfPassingRecords, 1);
      Assert.fail("A NoSuchElementException must be thrown");
    } catch (Exception exc) {
      Assert.assertTrue(exc instanceof NoSuchElementException);
    }
  }

  private void doTestIteratorFromIndex(DataTable source, int[] indexesOfPassingRecords, int index) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    doAssertionsFromIndex(source, filteringTable, indexesOfPassingRecords, index);
  }

  /**
   * index is the start position in the view; after each ++ it is also the slot in
   * passingRecordIndexes for the next expected record.
   */
  private void doAssertionsFromIndex(DataTable source, FilteringDataTable filteringTable, int[] passingRecordIndexes, int index) {
    Iterator<DataRecord> itr = filteringTable.iterator(index);
    while (itr.hasNext()) {
      Assert.assertEquals(source.getRecord(passingRecordIndexes[index++]), itr.next());
    }
  }

  @Test
  @Theory
  public void testIteratorNext(DataTable source) {
    // Exactly three records pass; after they are read, one more next must throw
    // NoSuchElementException.
    int[] indexesOfPassingRecords = new int[] { 1, 3, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Iterator<DataRecord> itr = filteringTable.iterator();
    for (int indexOfPassingRecord : indexesOfPassingRecords) {
      Assert.assertEquals(source.getRecord(indexOfPassingRecord), itr.next());
    }
    try {
      itr.next();
      Assert.fail("A NoSuchElementException must be thrown");
    } catch (Exception exc) {
      Assert.assertTrue(exc instanceof NoSuchElementException);
    }
  }

  @Test
  @Theory
  public void testIteratorHasNext(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 1, 3, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Iterator<DataRecord> itr = filteringTable.iterator();
    // Repeated hasNext calls must not consume a record, so the first next still returns the first
    // passing record.
    Assert.assertTrue(itr.hasNext());
    Assert.assertTrue(itr.hasNext());
    Assert.assertEquals(source.getRecord(indexesOfPassingRecords[0]), itr.next());
    Assert.assertEquals(source.getRecord(indexesOfPassingRecords[1]), itr.next());
  }

  @Test
  @Theory
  public void testGetRecord(DataTable source) {
    // With passing {0, 2, 4}, view position 1 maps to source record 2.
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[]{ 0, 2, 4 });
    Assert.assertEquals(source.getRecord(2), filteringTable.getRecord(1));
  }

  @Test
  @Theory
  public void testGetRecordTwoSequentialCalls(DataTable source) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[]{ 0, 2, 4 });
    Assert.assertEquals(source.getRecord(2), filteringTable.getRecord(1));
    Assert.assertEquals(source.getRecord(4), filteringTable.getRecord(2));
  }

  @Test
  @Theory
  public void testGetRecordThreeSequentialCalls(DataTable source) {
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[]{ 0, 2, 4 });
    Assert.assertEquals(source.getRecord(2), filteringTable.getRecord(1));
    Assert.assertEquals(source.getRecord(4), filteringTable.getRecord(2));
    // Going back to position 0 after reading position 2 shows that random access can also move
    // backwards.
    Assert.assertEquals(source.getRecord(0), filteringTable.getRecord(0));
  }

  @Test
  @Theory
  public void testGetRecordOutOfRange(DataTable source) {
    // Three records pass, so positions 0 to 2 exist and position 3 is out of range.
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[] { 0, 1, 4 });
    try {
      filteringTable.getRecord(3);
      Assert.fail("An IndexOutOfBoundsException must be thrown");
    } catch (Exception exc) {
      Assert.assertTrue(exc instanceof IndexOutOfBoundsException);
    }
  }

  @Test
  @Theory
  public void testFindIndex(DataTable source) {
    // findIndex gives a position in the view, not in the source. 222 (source 1) is at 1, 555
    // (source 4) at 3, and 111 at 0. 333 (source 2) is filtered out, so the result is null.
    int[] indexesOfPassingRecords = new int[] { 0, 1, 3, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Integer index = 1;
    Integer foundIndex = filteringTable.findIndex(FIELD_NAME, INT_VALUES[indexesOfPassingRecords[index]]);
    Assert.assertEquals(index, foundIndex);

    index = 3;
    foundIndex = filteringTable.findIndex(FIELD_NAME, INT_VALUES[indexesOfPassingRecords[index]]);
    Assert.assertEquals(index, foundIndex);

    index = 0;
    foundIndex = filteringTable.findIndex(FIELD_NAME, INT_VALUES[indexesOfPassingRecords[index]]);
    Assert.assertEquals(index, foundIndex);

    // Repeats the lookup for position 3 after looking up an earlier record.
    index = 3;
    foundIndex = filteringTable.findIndex(FIELD_NAME, INT_VALUES[indexesOfPassingRecords[index]]);
    Assert.assertEquals(index, foundIndex);

    foundIndex = filteringTable.findIndex(FIELD_NAME, INT_VALUES[2]);
    Assert.assertNull(foundIndex);
  }

  @Test
  @Theory
  public void testGetRecordCountAfterIterator(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 0, 1, 3, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    // The count is null until the filter has passed over the whole source; one full iteration
    // makes it known as 4.
    Assert.assertNull(filteringTable.getRecordCount());
    for (Iterator iterator = filteringTable.iterator(); iterator.hasNext(); ) {
      DataRecord record = (DataRecord) iterator.next();
    }
    Assert.assertEquals(indexesOfPassingRecords.length, filteringTable.getRecordCount().intValue());
  }

  @Test
  @Theory
  public void testGetRecordCountAfterIteratorFromIndex(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 0, 1, 3, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Assert.assertNull(filteringTable.getRecordCount());
    // An iterator starting at view position 2 still leaves the count at all four passing records
    // once it reaches the end.
    Iterator<DataRecord> itr = filteringTable.iterator(2);
    while (itr.hasNext()) {
      itr.next();
    }
    Assert.assertEquals(indexesOfPassingRecords.length, filteringTable.getRecordCount().intValue());
  }

  @Test
  @Theory
  public void testGetRecordCountAfterGetRecord(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 1, 2, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Assert.assertNull(filteringTable.getRecordCount());
    // Reading the last existing record (position 2) does not yet show that nothing follows, so the
    // count stays null. Asking for position 3 runs past the end, and after that the count is known
    // as 3.
    filteringTable.getRecord(2);
    Assert.assertNull(filteringTable.getRecordCount());
    try {
      filteringTable.getRecord(indexesOfPassingRecords.length);
      Assert.fail("An IndexOutOfBoundsException must be thrown");
    } catch (Exception exc) {
      Assert.assertTrue(exc instanceof IndexOutOfBoundsException);
    }
    Assert.assertEquals(indexesOfPassingRecords.length, filteringTable.getRecordCount().intValue());
  }

  @Test
  @Theory
  public void testGetRecordCountAfterClone(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 1, 2, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Assert.assertNull(filteringTable.getRecordCount());

    // After cloning, the original's count is known as 3 and equals the clone's count.
    DataTable clone = filteringTable.clone();

    Assert.assertEquals(indexesOfPassingRecords.length, filteringTable.getRecordCount().intValue());
    Assert.assertEquals(clone.getRecordCount(), filteringTable.getRecordCount());
  }

  @Test
  @Theory
  public void testIsOneCellTableTrue(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 2 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    // One passing record in a one-field format makes a single cell.
    Assert.assertTrue(filteringTable.isOneCellTable());
  }

  @Test
  @Theory
  public void testIsOneCellTableSequentialCallsTrue(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Assert.assertTrue(filteringTable.isOneCellTable());
    // A second call must give the same answer as the first.
    Assert.assertTrue(filteringTable.isOneCellTable());
  }

  @Test
  @Theory
  public void testIsOneCellTableFalse(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 2, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    // Two passing records are more than one cell.
    Assert.assertFalse(filteringTable.isOneCellTable());
  }

  @Test
  @Theory
  public void testIsOneCellTableSequentialCallsFalse(DataTable source) {
    int[] indexesOfPassingRecords = new int[] { 2, 4 };
    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords);
    Assert.assertFalse(filteringTable.isOneCellTable());
    Assert.assertFalse(filteringTable.isOneCellTable());
  }

  @Test
  @Theory
  public void testEqualsAndHashCode(DataTable source) {
    // Views over the same source with equal index arrays get identical filter expressions and must
    // be equal with equal hash codes. Adding index 0 changes the expression and must break
    // equality.
    int[] indexesOfPassingRecords0 = new int[] { 2, 4 };
    FilteringDataTable filteringTable0 = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords0);
    Assert.assertEquals(filteringTable0, filteringTable0);

    // A separate array with the same content, so the second expression is built independently yet
    // comes out equal.
    int[] indexesOfPassingRecords1 = Arrays.copyOf(indexesOfPassingRecords0, indexesOfPassingRecords0.length);
    FilteringDataTable filteringTable1 = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords1);
    Assert.assertEquals(filteringTable0, filteringTable1);
    Assert.assertEquals(filteringTable0.hashCode(), filteringTable1.hashCode());

    int[] indexesOfPassingRecords2 = new int[] { 0, 2, 4 };
    FilteringDataTable filteringTable2 = constructFilteringTable(source, INT_VALUES, indexesOfPassingRecords2);
    Assert.assertNotEquals(filteringTable0, filteringTable2);

    Assert.assertNotEquals(filteringTable0, null);
  }

  @Test
  @Theory
  public void testClone(DataTable source) {
    // Builds the expected records without using the filter, by copying the source records at
    // positions 0, 2 and 4.
    List<Integer> indexesOfPassingRecords = Arrays.asList(0, 2, 4);
    int index = 0;
    DataTable expectedRecordsHolder = new SimpleDataTable(source.getFormat());
    for (DataRecord record : source) {
      // index++ counts every source record, whether it is kept or not, so it tracks the source
      // position.
      if (indexesOfPassingRecords.contains(index++)) {
        expectedRecordsHolder.addRecord(record);
      }
    }

    FilteringDataTable filteringTable = constructFilteringTable(source, INT_VALUES, new int[]{ 0, 2, 4 });
    DataTable clone = filteringTable.clone();
    // The clone must hold exactly the expected records, in the same order.
    Assert.assertEquals(expectedRecordsHolder.getRecordCount(), clone.getRecordCount());
    for (int i = 0; i < expectedRecordsHolder.getRecordCount(); i++) {
      Assert.assertEquals(expectedRecordsHolder.getRecord(i), clone.getRecord(i));
    }
  }

  /**
   * Closes the result set, statement and connection in reverse order of opening. Each close has
   * its own try, so one failure still lets the rest close. The null checks cover a setUp that
   * stopped before assigning them.
   */
  @AfterClass
  public static void tearDown() {
    try {
      if(resultSet != null) {
        resultSet.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the result set: ", exc);
    }
    try {
      if(stmt != null) {
        stmt.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the sql statement: ", exc);
    }
    try {
      if(con != null) {
        con.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the sql connection: ", exc);
    }
  }
}
