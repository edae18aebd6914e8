/*
 * Creates an in-memory HSQLDB table with one column per field type, fills it with one row per
 * array index, and checks ResultSetDataTable instances built from SELECT queries against
 * SimpleDataTable instances holding the expected values. setUp runs prechecks, opens a scrollable
 * updatable statement, then creates and fills the table, and every test shares that static
 * connection and statement. Column names, field type codes and HSQL column types come from
 * ResultSetDataTableTestConstants, keyed by the same one-character codes used in TYPES_AND_VALUES.
 * Several tests check that the record count stays null until a full pass over the rows makes it
 * known.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The test for a {@link ResultSetDataTable} with the HSQL implementation of database.
 * 
 * @see ResultSetDataTableTestConstants
 */
public class TestResultSetDataTableWithHSQL {

  /**
   * Each array holds one column's values; position i of every array forms row i, so there are five
   * rows and the last one is all null.
   */
  private static final Integer[] INT_VALUES = new Integer[] {-1, 0, 10, Integer.MAX_VALUE, null};
  private static final Long[] LONG_VALUES = new Long[] {-1000L, 0L, 10000L, Long.MAX_VALUE, null};
  private static final Float[] FLOAT_VALUES = new Float[] {-1.1f, 0f, 10.1f, 100.1f, null};
  private static final Double[] DOUBLE_VALUES = new Double[] {-1000.1, 0d, 10000.1, 100000.1d, null};
  private static final Boolean[] BOOL_VALUES = new Boolean[] {false, true, false, true, null};
  private static final String[] STRING_VALUES = new String[] {"aaa", "", "bbb", "Lorem ipsum", null};
  private static final Date[] DATE_VALUES = new Date[] {new Date(-1000000L), new Date(0L), new Date(2000000L), new Date(10000000L), null};
  /**
   * Maps a field type code to its column's values; the keys must be the codes in FIELD_TYPES, and
   * doPrechecks compares their counts.
   */
  private static final Map<Character, Object[]> TYPES_AND_VALUES = new HashMap<>();

  /**
   * Static because setUp and tearDown are static and all tests share one database session.
   */
  private static Connection con;
  private static Statement stmt;
  /**
   * Reassigned by each query a test runs, so tearDown closes whichever result set was assigned
   * last.
   */
  private static ResultSet resultSet;

  static {
    TYPES_AND_VALUES.put('I', INT_VALUES);
    TYPES_AND_VALUES.put('L', LONG_VALUES);
    TYPES_AND_VALUES.put('F', FLOAT_VALUES);
    TYPES_AND_VALUES.put('E', DOUBLE_VALUES);
    TYPES_AND_VALUES.put('B', BOOL_VALUES);
    TYPES_AND_VALUES.put('S', STRING_VALUES);
    TYPES_AND_VALUES.put('D', DATE_VALUES);
  }

  /**
   * Sets up the testing database and sets up some internal structures for tests.
   */
  @BeforeClass
  public static void setUp() throws SQLException {
    // Runs before any database work so inconsistent constants fail before the table is created.
    doPrechecks();

    JDBCDataSource jdbcDataSource = createDataSource();
    con = jdbcDataSource.getConnection();
    // A scrollable result set can move backwards, which the tests that read records out of order
    // depend on.
    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

    // The CREATE must run before the INSERT, which names the table's columns.
    stmt.executeUpdate(constructCreateQuery());
    stmt.executeUpdate(constructInsertQuery());
  }

  private static void doPrechecks() {
    // Field names, field type codes and map entries must have equal counts; the second call
    // requires every column array to have the same number of rows.
    assertSameLength(ResultSetDataTableTestConstants.FIELD_NAMES.size(), ResultSetDataTableTestConstants.FIELD_TYPES.length, TYPES_AND_VALUES.size());
    assertSameLength(INT_VALUES.length, LONG_VALUES.length, FLOAT_VALUES.length, DOUBLE_VALUES.length, BOOL_VALUES.length, STRING_VALUES.length, DATE_VALUES.length);
  }

  private static void assertSameLength(int... lengths) {
    // With no lengths there is nothing to compare; a single length always passes.
    if (lengths.length == 0) {
      throw new IllegalArgumentException("There are no input arguments");
    }

    int zerothArrayLength = lengths[0];
    for (int i = 1; i < lengths.length; i++) {
      if (lengths[i] != zerothArrayLength) {
        throw new IllegalStateException("All lengths must be the same");
      }
    }
  }

  private static JDBCDataSource createDataSource() {
    JDBCDataSource jdbcDataSource = new JDBCDataSource();
    // The mem: prefix keeps the database in memory, and the class's simple name makes the database
    // name specific to this class.
    jdbcDataSource.setDatabase("jdbc:hsqldb:mem:db-sql/aggregate_" + TestResultSetDataTableWithHSQL.class.getSimpleName());
    jdbcDataSource.setUser("sa");
    jdbcDataSource.setPassword(""); 
    return jdbcDataSource;
  }

  private static String constructCreateQuery() {
    StringBuilder sb = new StringBuilder("CREATE TABLE TestTable (");
    // Every column but the last is followed by ", ", and the last is closed with ");", giving for
    // example "CREATE TABLE TestTable (n1 t1, n2 t2);".
    for (int i = 0; i < ResultSetDataTableTestConstants.NUM_FIELD_TYPES - 1; i++) {
      sb.append(ResultSetDataTableTestConstants.FIELD_NAMES.get(ResultSetDataTableTestConstants.FIELD_TYPES[i])).append(" ").append(ResultSetDataTableTestConstants.HSQL_FIELD_TYPES.get(ResultSetDataTableTestConstants.FIELD_TYPES[i])).append(", ");
    }
    sb.append(ResultSetDataTableTestConstants.FIELD_NAMES.get(ResultSetDataTableTestConstants.FIELD_TYPES[ResultSetDataTableTestConstants.NUM_FIELD_TYPES - 1])).append(" ").append(ResultSetDataTableTestConstants.HSQL_FIELD_TYPES.get(ResultSetDataTableTestConstants.FIELD_TYPES[ResultSetDataTableTestConstants.NUM_FIELD_TYPES - 1])).append(");");
    return sb.toString();
  }

  private static String constructInsertQuery() {
    StringBuilder sb = new StringBuilder("INSERT INTO TestTable (");
    // Columns are listed in FIELD_TYPES order, which must match the fixed order of values in each
    // tuple below: int, long, float, double, boolean, string, date.
    for (int i = 0; i < ResultSetDataTableTestConstants.NUM_FIELD_TYPES - 1; i++) {
      sb.append(ResultSetDataTableTestConstants.FIELD_NAMES.get(ResultSetDataTableTestConstants.FIELD_TYPES[i])).append(",");
    }
    sb.append(ResultSetDataTableTestConstants.FIELD_NAMES.get(ResultSetDataTableTestConstants.FIELD_TYPES[ResultSetDataTableTestConstants.NUM_FIELD_TYPES - 1])).append(")");
    sb.append(" VALUES");
    // StringBuilder writes a null value as the text null, which SQL reads as NULL, so the last row
    // becomes all NULLs without special handling for the numeric and boolean columns.
    for (int i = 0; i < INT_VALUES.length; i++) {
      sb.append(" (").append(INT_VALUES[i]).append(",").append(LONG_VALUES[i]).append(",").append(FLOAT_VALUES[i]).append(",").append(DOUBLE_VALUES[i]).append(",").append(BOOL_VALUES[i]).append(",");
      // Strings are quoted, but a null string is left unquoted so it becomes SQL NULL rather than
      // the text 'null'; none of the values contain a quote.
      if (STRING_VALUES[i] != null) {
        sb.append("'").append(STRING_VALUES[i]).append("'").append(",");
      } else {
        sb.append(STRING_VALUES[i]).append(",");
      }
      // Formatting is to whole seconds, so milliseconds would be lost; the dates used are whole
      // seconds, for example -1000000 ms is 1000 seconds before the epoch.
      String dateTimeString = DATE_VALUES[i] != null ?
              DATE_VALUES[i].toInstant().atZone(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : null;
      if (dateTimeString != null) {
        sb.append("TO_TIMESTAMP('").append(dateTimeString).append("', 'YYYY-MM-DD HH24:MI:SS')").append(")").append(",");
      } else {
        sb.append(dateTimeString).append(")").append(",");
      }
    }
    // Removes the comma left after the last tuple so the statement ends "...)" followed by ";".
    sb.deleteCharAt(sb.length() - 1);
    sb.append(";");
    return sb.toString();
  }

  @Test
  public void testGetRecordWithInt() throws SQLException {
    this.doTestGetRecordWithType('I');
  }

  @Test
  public void testGetRecordWithLong() throws SQLException {
    this.doTestGetRecordWithType('L');
  }

  @Test
  public void testGetRecordWithDouble() throws SQLException {
    this.doTestGetRecordWithType('E');
  }

  @Test
  public void testGetRecordWithBoolean() throws SQLException {
    this.doTestGetRecordWithType('B');
  }

  @Test
  public void testGetRecordWithString() throws SQLException {
    this.doTestGetRecordWithType('S');
  }

  @Test
  public void testGetRecordWithDate() throws SQLException {
    this.doTestGetRecordWithType('D');
  }

  /**
   * Reads the column back through ResultSetDataTable and compares each row with the values that
   * were inserted.
   */
  private void doTestGetRecordWithType(char fieldType) throws SQLException {
    DataTable dataTable = this.constructResultSetDataTable(fieldType);
    DataTable expectedRecordsHolder = this.constructTableWithExpectedRecords(fieldType);
    this.assertContainSameRecords(expectedRecordsHolder, dataTable);
  }

  private DataTable constructResultSetDataTable(char fieldType) throws SQLException {
    // Unquoted SQL identifiers are stored in upper case, so the upper-cased field name matches the
    // column created by constructCreateQuery.
    String query = "SELECT " + ResultSetDataTableTestConstants.FIELD_NAMES.get(fieldType).toUpperCase() + " FROM TestTable;";
    resultSet = stmt.executeQuery(query);
    return new ResultSetDataTable(resultSet);
  }

  private DataTable constructTableWithExpectedRecords(char fieldType) {
    // Adds one single-value record per array element, including the trailing null.
    DataTable table = new SimpleDataTable(this.constructTableFormat(fieldType));
    for (Object value : TYPES_AND_VALUES.get(fieldType)) {
      DataRecord record = table.addRecord();
      record.addValue(value);
    }
    return table;
  }

  private TableFormat constructTableFormat(char fieldType) {
    TableFormat tf = new TableFormat(0, INT_VALUES.length);
    FieldFormat ff = FieldFormat.create(ResultSetDataTableTestConstants.FIELD_NAMES.get(fieldType), fieldType);
    // The description is the upper-cased field name, the same text the SELECT uses for the column.
    ff.setDescription(ResultSetDataTableTestConstants.FIELD_NAMES.get(fieldType).toUpperCase());
    // Must be nullable because the last expected value is null.
    ff.setNullable(true);
    tf.addField(ff);
    return tf;
  }

  private void assertContainSameRecords(DataTable table0, DataTable table1) {
    // Loops over table0's count, so table0 must be the expected table: a fresh ResultSetDataTable
    // can report a null count, as testGetRecordCountAfterIterator shows.
    for (int i = 0; i < table0.getRecordCount(); i++) {
      Assert.assertEquals(table0.getRecord(i), table1.getRecord(i));
    }
  }

  @Test
  public void testGetRecordWithWithArbitraryIndexOrder() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');
    DataTable expectedRecordsHolder = this.constructTableWithExpectedRecords('S');
    // Reads row 4, then steps back to 0, forward to 2, and back to 0 again, so earlier rows must
    // still be reachable after later ones are read.
    Assert.assertEquals(expectedRecordsHolder.getRecord(4), dataTable.getRecord(4));
    Assert.assertEquals(expectedRecordsHolder.getRecord(0), dataTable.getRecord(0));
    Assert.assertEquals(expectedRecordsHolder.getRecord(2), dataTable.getRecord(2));
    Assert.assertEquals(expectedRecordsHolder.getRecord(0), dataTable.getRecord(0));
  }

  @Test
  public void testFindIndex() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');

    Integer index = 1;
    // Row 1 holds the empty string and row 4 holds null, so both an empty and a null value must be
    // findable, and row 4 is searched again after row 0.
    Integer foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), STRING_VALUES[index]);
    Assert.assertEquals(index, foundIndex);

    index = 4;
    foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), STRING_VALUES[index]);
    Assert.assertEquals(index, foundIndex);

    index = 0;
    foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), STRING_VALUES[index]);
    Assert.assertEquals(index, foundIndex);

    index = 4;
    foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), STRING_VALUES[index]);
    Assert.assertEquals(index, foundIndex);

    foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), "this value is not in the DataTable");
    // A value present in no row yields null rather than an index.
    Assert.assertNull(foundIndex);
  }

  @Test
  public void testEqualsAndHashCode() throws SQLException {
    char fieldType = 'S';
    String query = "SELECT " + ResultSetDataTableTestConstants.FIELD_NAMES.get('S').toUpperCase() + " FROM TestTable;";
    resultSet = stmt.executeQuery(query);
    DataTable dataTable0 = new ResultSetDataTable(resultSet);
    // A table must equal itself.
    Assert.assertEquals(dataTable0, dataTable0);

    dataTable0.makeImmutable();
    // A second table over the same result set must equal the first, which has been made immutable,
    // and must have the same hash code.
    DataTable dataTable1 = new ResultSetDataTable(resultSet);
    Assert.assertEquals(dataTable0, dataTable1);
    Assert.assertEquals(dataTable0.hashCode(), dataTable1.hashCode());

    Assert.assertNotEquals(dataTable0, null);
  }

  @Test
  public void testIsOneCellTableMoreThanOneRow() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');
    // Five matching rows, so the single column is not one cell.
    Assert.assertFalse(dataTable.isOneCellTable());
  }

  @Test
  public void testIsOneCellTableNoRows() throws SQLException {
    char fieldType = 'S';
    String query = "SELECT " + ResultSetDataTableTestConstants.FIELD_NAMES.get('S').toUpperCase() + " FROM TestTable WHERE " + ResultSetDataTableTestConstants.FIELD_NAMES.get('S').toUpperCase() + " = 'value is not present'" + ";";
    resultSet = stmt.executeQuery(query);
    DataTable dataTable = new ResultSetDataTable(resultSet);
    // The WHERE clause matches no row, so an empty table is not a one-cell table either.
    Assert.assertFalse(dataTable.isOneCellTable());
  }

  @Test
  public void testIsOneCellTableTrue() throws SQLException {
    char fieldType = 'S';
    String query = "SELECT " + ResultSetDataTableTestConstants.FIELD_NAMES.get('S').toUpperCase() + " FROM TestTable WHERE " + ResultSetDataTableTestConstants.FIELD_NAMES.get('S').toUpperCase() + " = '" + STRING_VALUES[0] + "';";
    resultSet = stmt.executeQuery(query);
    DataTable dataTable = new ResultSetDataTable(resultSet);
    // 'aaa' occurs in exactly one row, so one column and one row make a single cell.
    Assert.assertTrue(dataTable.isOneCellTable());
  }

  @Test
  public void testClone() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');
    DataTable expectedRecordsHolder = this.constructTableWithExpectedRecords('S');
    
    // The clone must hold all five records in their original order.
    DataTable clone = dataTable.clone();
    Assert.assertEquals(expectedRecordsHolder.getRecordCount(), clone.getRecordCount());
    for (int i = 0; i < expectedRecordsHolder.getRecordCount(); i++) {
      Assert.assertEquals(expectedRecordsHolder.getRecord(i), clone.getRecord(i));
    }
  }

  @Test
  public void testGetRecordCountAfterIterator() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');

    // The count is unknown before any pass over the rows.
    Assert.assertNull(dataTable.getRecordCount());
    // Walk through all records so that the record count becomes known
    for (DataRecord record : dataTable) {
    }
    // After the loop reaches the end, the count is known and equals the five inserted rows.
    Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
  }

  @Test
  public void testGetRecordCountAfterFindIndex() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');

    Assert.assertNull(dataTable.getRecordCount());

    Integer index = 4;
    Integer foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), STRING_VALUES[index]);
    // Finding the value in row 4 does not make the count known, even though it is the last row.
    Assert.assertEquals(index, foundIndex);
    Assert.assertNull(dataTable.getRecordCount());

    // A failed search reads past every row, after which the count becomes five.
    foundIndex = dataTable.findIndex(ResultSetDataTableTestConstants.FIELD_NAMES.get('S'), "this value is not in the DataTable");
    Assert.assertNull(foundIndex);
    Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
  }

  @Test
  public void testGetRecordCountAfterClone() throws SQLException {
    char fieldType = 'S';
    DataTable dataTable = this.constructResultSetDataTable('S');

    Assert.assertNull(dataTable.getRecordCount());

    DataTable clone = dataTable.clone();
    // Cloning makes the count known on the source table as well as on the clone.
    Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
    Assert.assertEquals(clone.getRecordCount(), dataTable.getRecordCount());
  }

  @AfterClass
  public static void tearDown() {
    // Each close has its own try so a failure is logged and does not skip the rest; closing goes
    // from result set to statement to connection.
    try {
      if (resultSet != null) {
        resultSet.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the result set: ", exc);
    }
    try {
      if (stmt != null) {
        stmt.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the sql statement: ", exc);
    }
    try {
      if (con != null) {
        con.close();
      }
    } catch (Exception exc) {
      Log.TEST.warn("Could not close the sql connection: ", exc);
    }
  }

}
