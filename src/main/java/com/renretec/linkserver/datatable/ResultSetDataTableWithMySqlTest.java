/*
 * Integration tests for ResultSetDataTable against a local MySQL database. Setup builds a
 * seven-column table and inserts five rows taken column by column from the static value arrays.
 * Each test selects one column through the shared scrollable Statement, wraps the ResultSet in a
 * ResultSetDataTable, and compares it with a SimpleDataTable built from the same array. They check
 * random-order record access, findIndex, equals and hashCode, isOneCellTable, clone, iteration,
 * and when getRecordCount is known. Teardown drops the table and closes the result set, statement
 * and connection, logging rather than throwing on each failure.
 */
package com.renretec.linkserver.datatable;

import static com.renretec.linkserver.datatable.ResultSetDataTableTestConstants.FIELD_NAMES;
import static com.renretec.linkserver.datatable.ResultSetDataTableTestConstants.FIELD_TYPES;
import static com.renretec.linkserver.datatable.ResultSetDataTableTestConstants.MYSQL_FIELD_TYPES;
import static com.renretec.linkserver.datatable.ResultSetDataTableTestConstants.NUM_FIELD_TYPES;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ClassPathHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResultSetDataTableWithMySqlTest
{

    /**
     * Every value array has five entries, and the last is always null. Row i of the database table
     * is built from element i of each array, so row 4 is all NULLs.
     */
    private static final Integer[] INT_VALUES = {-1, 0, 10, 100, null};
    private static final Long[] LONG_VALUES = {-1000L, 0L, 10000L, Long.MAX_VALUE, null};
    private static final Float[] FLOAT_VALUES = {-1.1f, 0f, 10.1f, 100.1f, null};
    private static final Double[] DOUBLE_VALUES = {-1000.1, 0.0, 10000.1, 100000.1, null};
    private static final Boolean[] BOOL_VALUES = {false, true, false, true, null};
    private static final String[] STRING_VALUES = {"aaa", "", "bbb", "Lorem ipsum", null};
    /**
     * Each millisecond offset is a whole number of seconds (-1000 s, 0 s, 2000 s, 10000 s). The
     * seconds-precision text in the insert statement can therefore round-trip without loss.
     */
    private static final Date[] DATE_VALUES = {new Date(-1000000), new Date(0), new Date(2000000), new Date(10000000), null};

    /**
     * Maps a type letter to its value array. doPrechecks requires it to have as many entries as
     * FIELD_TYPES, and the tests look up expected values by the same letter.
     */
    private static final Map<Character, Object[]> TYPES_AND_VALUES = new HashMap<Character, Object[]>();

    /**
     * The connection, statement and latest result set are shared by all tests and closed only in
     * tearDown. Each new executeQuery on stmt implicitly closes the previous ResultSet, as JDBC
     * specifies.
     */
    private static Connection con;
    private static Statement stmt;
    private static ResultSet resultSet;

    static {
        // These letters also serve as the FieldFormat type codes in constructTableFormat and as
        // keys into FIELD_NAMES and MYSQL_FIELD_TYPES.
        TYPES_AND_VALUES.put('I', INT_VALUES);
        TYPES_AND_VALUES.put('L', LONG_VALUES);
        TYPES_AND_VALUES.put('F', FLOAT_VALUES);
        TYPES_AND_VALUES.put('E', DOUBLE_VALUES);
        TYPES_AND_VALUES.put('B', BOOL_VALUES);
        TYPES_AND_VALUES.put('S', STRING_VALUES);
        TYPES_AND_VALUES.put('D', DATE_VALUES);
    }

    /**
     * The order matters: the prechecks run before any database work, and the old table is dropped
     * before it is re-created and filled.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        doPrechecks();
        con = createConnection();
        // Result sets from this statement are scroll-insensitive and updatable, so their cursor
        // can move backwards. Several tests read records out of order or read them again.
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        stmt.executeUpdate("DROP TABLE IF EXISTS resultset_datatable_test");
        stmt.executeUpdate(constructCreateQuery());
        stmt.executeUpdate(constructInsertQuery());
    }

    /**
     * Fails fast with IllegalStateException if the field constants and the value map disagree in
     * size, or if the value arrays differ in length. Either mismatch would produce a malformed
     * CREATE or INSERT statement.
     */
    private static void doPrechecks()
    {
        assertSameLength(FIELD_NAMES.size(), FIELD_TYPES.length, TYPES_AND_VALUES.size());
        assertSameLength(INT_VALUES.length, LONG_VALUES.length, FLOAT_VALUES.length,
                DOUBLE_VALUES.length, BOOL_VALUES.length, STRING_VALUES.length, DATE_VALUES.length);
    }

    /**
     * The first length is the reference; any later one that differs throws. A single argument
     * always passes.
     */
    private static void assertSameLength(int... lengths)
    {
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

    /**
     * Loads the jars from a directory relative to the working directory, then registers the MySQL
     * driver by class name. The serverTimezone parameter is the same zone the insert statement
     * uses to format dates.
     */
    private static Connection createConnection() throws Exception
    {
        ClassPathHelper.loadJars(new File("../linkserver-install/files/jar"));
        DriverManager.registerDriver((Driver) Class.forName("com.mysql.jdbc.Driver").newInstance());
        return DriverManager.getConnection("jdbc:mysql://localhost/aggregate?"
                        + "user=root&password=PASSWORD_PLACEHOLDER&serverTimezone=Europe/Moscow");
    }

    /**
     * Builds "CREATE TABLE resultset_datatable_test(name type, ..., name type);". Each column name
     * and SQL type is looked up by the type letter at that position in FIELD_TYPES.
     */
    private static String constructCreateQuery()
    {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append("resultset_datatable_test").append("(");
        // The loop stops one short so that the last column can be closed with ")" instead of a
        // trailing comma.
        for (int i = 0; i < NUM_FIELD_TYPES - 1; i++) {
            sb.append(FIELD_NAMES.get(FIELD_TYPES[i])).append(" ").append(MYSQL_FIELD_TYPES.get(FIELD_TYPES[i])).append(", ");
        }
        sb.append(FIELD_NAMES.get(FIELD_TYPES[NUM_FIELD_TYPES - 1])).append(" ")
                .append(MYSQL_FIELD_TYPES.get(FIELD_TYPES[NUM_FIELD_TYPES - 1])).append(");");
        return sb.toString();
    }

    /**
     * Produces one multi-row INSERT. The column list follows FIELD_TYPES, but each row's values
     * are appended in the fixed order int, long, float, double, boolean, string, date. FIELD_TYPES
     * must list its columns in that same order.
     */
    private static String constructInsertQuery()
    {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append("resultset_datatable_test").append("(");
        for (int i = 0; i < NUM_FIELD_TYPES - 1; i++) {
            sb.append(FIELD_NAMES.get(FIELD_TYPES[i])).append(",");
        }
        sb.append(FIELD_NAMES.get(FIELD_TYPES[NUM_FIELD_TYPES - 1])).append(")");
        sb.append(" VALUES");
        // One parenthesised row is added per array index. Null elements are appended by
        // StringBuilder as the text null, which SQL reads as NULL; the last row, for example,
        // becomes " (null,null,null,null,null,null,null),".
        for (int i = 0; i < INT_VALUES.length; i++) {
            sb.append(" (").append(INT_VALUES[i]).append(",").append(LONG_VALUES[i]).append(",")
                    .append(FLOAT_VALUES[i]).append(",").append(DOUBLE_VALUES[i]).append(",")
                    .append(BOOL_VALUES[i]).append(",");
            // Non-null strings are wrapped in single quotes verbatim, so any new test string must
            // be free of single quotes. The empty string becomes ''.
            if (STRING_VALUES[i] != null) {
                sb.append("'").append(STRING_VALUES[i]).append("'").append(",");
            } else {
                sb.append(STRING_VALUES[i]).append(",");
            }
            // Each date is rendered in the Europe/Moscow zone to match the connection's
            // serverTimezone. This lets the stored DATETIME map back to the same instant.
            String dateTimeString = DATE_VALUES[i] != null ? DATE_VALUES[i].toInstant().atZone(ZoneId.of("Europe/Moscow"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) : null;
            if (dateTimeString != null) {
                // STR_TO_DATE parses the text with the MySQL pattern that corresponds to
                // yyyy-MM-dd HH:mm:ss, and the "),"" closes the row.
                sb.append("STR_TO_DATE('").append(dateTimeString).append("', '%Y-%m-%d %H:%i:%s')").append("),");
            } else {
                sb.append(dateTimeString).append("),");
            }
        }
        // Removes the comma after the last row before the terminating semicolon.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(";");
        return sb.toString();
    }

    @Test
    public void testGetRecordWithInt() throws SQLException
    {
        doTestGetRecordWithType('I');
    }

    @Test
    public void testGetRecordWithLong() throws SQLException
    {
        doTestGetRecordWithType('L');
    }

    @Test
    public void testGetRecordWithDouble() throws SQLException
    {
        doTestGetRecordWithType('E');
    }

    @Test
    public void testGetRecordWithBoolean() throws SQLException
    {
        doTestGetRecordWithType('B');
    }

    @Test
    public void testGetRecordWithString() throws SQLException
    {
        doTestGetRecordWithType('S');
    }

    @Test
    public void testGetRecordWithDate() throws SQLException
    {
        doTestGetRecordWithType('D');
    }

    /**
     * Compares the database-backed table for one column with a table built directly from that
     * column's value array.
     */
    private void doTestGetRecordWithType(char fieldType) throws SQLException
    {
        DataTable dataTable = constructResultSetDataTable(fieldType);
        DataTable expectedRecordsHolder = constructTableWithExpectedRecords(fieldType);
        assertContainSameRecords(expectedRecordsHolder, dataTable);
    }

    /**
     * The column name is upper-cased in the SELECT. The new query closes any previous result set
     * on the shared statement, and the returned table reads from the live resultSet.
     */
    private DataTable constructResultSetDataTable(char fieldType) throws SQLException
    {
        String query = new StringBuilder().append("SELECT ").append(FIELD_NAMES.get(fieldType).toUpperCase()).append(" FROM ")
                .append("resultset_datatable_test").append(";").toString();
        resultSet = stmt.executeQuery(query);
        return new ResultSetDataTable(resultSet);
    }

    /**
     * Builds one single-field record per array element, in array order, so record i holds element
     * i.
     */
    private DataTable constructTableWithExpectedRecords(char fieldType)
    {
        DataTable table = new SimpleDataTable(constructTableFormat(fieldType));
        for (Object value : TYPES_AND_VALUES.get(fieldType)) {
            DataRecord record = table.addRecord();
            record.addValue(value);
        }
        return table;
    }

    /**
     * The field is nullable because each value array ends with null. Its description is the
     * upper-cased column name, the same text used as the SELECT column label.
     */
    private TableFormat constructTableFormat(char fieldType)
    {
        TableFormat tf = new TableFormat(0, INT_VALUES.length);
        FieldFormat ff = FieldFormat.create(FIELD_NAMES.get(fieldType), fieldType);
        ff.setDescription(FIELD_NAMES.get(fieldType).toUpperCase());
        ff.setNullable(true);
        tf.addField(ff);
        return tf;
    }

    /**
     * Only the first table0.getRecordCount() records are compared, so table0 must be the table
     * with a known count. A ResultSetDataTable can report a null count before it has been read
     * through, as the count tests show.
     */
    private void assertContainSameRecords(DataTable table0, DataTable table1)
    {
        for (int i = 0; i < table0.getRecordCount(); i++) {
            Assert.assertEquals(table0.getRecord(i), table1.getRecord(i));
        }
    }

    /**
     * Reads rows 4, 0, 2 and then 0 again, so the table must reposition the cursor backwards as
     * well as forwards.
     */
    @Test
    public void testGetRecordWithWithArbitraryIndexOrder() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        DataTable expectedRecordsHolder = constructTableWithExpectedRecords('S');
        Assert.assertEquals(expectedRecordsHolder.getRecord(4), dataTable.getRecord(4));
        Assert.assertEquals(expectedRecordsHolder.getRecord(0), dataTable.getRecord(0));
        Assert.assertEquals(expectedRecordsHolder.getRecord(2), dataTable.getRecord(2));
        Assert.assertEquals(expectedRecordsHolder.getRecord(0), dataTable.getRecord(0));
    }

    /**
     * Looks up row 1 (the empty string), row 4 (null) and row 0 ('aaa'), then repeats row 4. This
     * checks that a search still works after earlier searches moved the cursor; a value that
     * matches no row must give null.
     */
    @Test
    public void testFindIndex() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        Integer index = 1;
        Integer foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), STRING_VALUES[index]);
        Assert.assertEquals(index, foundIndex);
        index = 4;
        foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), STRING_VALUES[index]);
        Assert.assertEquals(index, foundIndex);
        index = 0;
        foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), STRING_VALUES[index]);
        Assert.assertEquals(index, foundIndex);
        index = 4;
        foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), STRING_VALUES[index]);
        Assert.assertEquals(index, foundIndex);
        // value that is not present in the table
        foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), "this value is not in the DataTable");
        Assert.assertNull(foundIndex);
    }

    /**
     * Equality is checked on one ResultSet wrapped twice. The second table is created after the
     * first has been made immutable, and both tables must be equal and have equal hash codes.
     */
    @Test
    public void testEqualsAndHashCode() throws SQLException
    {
        char fieldType = 'S';
        String query = new StringBuilder().append("SELECT ")
                .append(FIELD_NAMES.get('S').toUpperCase())
                .append(" FROM ").append("resultset_datatable_test").append(";").toString();
        resultSet = stmt.executeQuery(query);
        DataTable dataTable0 = new ResultSetDataTable(resultSet);
        // DataTable.equals(itself) returns true
        Assert.assertEquals(dataTable0, dataTable0);
        dataTable0.makeImmutable();
        DataTable dataTable1 = new ResultSetDataTable(resultSet);
        Assert.assertEquals(dataTable0, dataTable1);
        Assert.assertEquals(dataTable0.hashCode(), dataTable1.hashCode());
        // DataTable.equals(null) returns false
        Assert.assertNotEquals(dataTable0, null);
    }

    /**
     * The selected column has five rows, so the table is not a single cell.
     */
    @Test
    public void testIsOneCellTableMoreThanOneRow() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        Assert.assertFalse(dataTable.isOneCellTable());
    }

    /**
     * The WHERE clause matches no row. The test expects a table with zero rows not to count as a
     * single cell.
     */
    @Test
    public void testIsOneCellTableNoRows() throws SQLException
    {
        char fieldType = 'S';
        String query = new StringBuilder().append("SELECT ")
                .append(FIELD_NAMES.get('S').toUpperCase())
                .append(" FROM ").append("resultset_datatable_test")
                .append(" WHERE ")
                .append(FIELD_NAMES.get('S').toUpperCase())
                .append(" = 'value is not present';").toString();
        resultSet = stmt.executeQuery(query);
        DataTable dataTable = new ResultSetDataTable(resultSet);
        Assert.assertFalse(dataTable.isOneCellTable());
    }

    /**
     * 'aaa' occurs in exactly one row, so the result is one row by one column.
     */
    @Test
    public void testIsOneCellTableTrue() throws SQLException
    {
        char fieldType = 'S';
        String query = new StringBuilder().append("SELECT ")
                .append(FIELD_NAMES.get('S').toUpperCase())
                .append(" FROM ").append("resultset_datatable_test")
                .append(" WHERE ")
                .append(FIELD_NAMES.get('S').toUpperCase())
                .append(" = '").append(STRING_VALUES[0]).append("';").toString();
        resultSet = stmt.executeQuery(query);
        DataTable dataTable = new ResultSetDataTable(resultSet);
        Assert.assertTrue(dataTable.isOneCellTable());
    }

    /**
     * The clone must hold the same five records in the same order as the expected table.
     */
    @Test
    public void testClone() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        DataTable expectedRecordsHolder = constructTableWithExpectedRecords('S');
        DataTable clone = dataTable.clone();
        Assert.assertEquals(expectedRecordsHolder.getRecordCount(), clone.getRecordCount());
        for (int i = 0; i < expectedRecordsHolder.getRecordCount(); i++) {
            Assert.assertEquals(expectedRecordsHolder.getRecord(i), clone.getRecord(i));
        }
    }

    /**
     * The count is expected to stay null until iteration has gone through every row, and then to
     * equal 5.
     */
    @Test
    public void testGetRecordCountAfterIterator() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        Assert.assertNull(dataTable.getRecordCount());
        for (Iterator iterator = dataTable.iterator(); iterator.hasNext();) {
            DataRecord record = (DataRecord) iterator.next();
        }
        Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
    }

    /**
     * Finding row 4, the last row, still leaves the count null, because the search stops at the
     * match. A failed search reads past the end, after which the count is 5.
     */
    @Test
    public void testGetRecordCountAfterFindIndex() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        Assert.assertNull(dataTable.getRecordCount());
        Integer index = 4;
        Integer foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), STRING_VALUES[index]);
        Assert.assertEquals(index, foundIndex);
        Assert.assertNull(dataTable.getRecordCount());
        // value that is not present in the table
        foundIndex = dataTable.findIndex(FIELD_NAMES.get('S'), "this value is not in the DataTable");
        Assert.assertNull(foundIndex);
        Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
    }

    /**
     * Cloning is expected to read every row, so afterwards the source has count 5 and the clone
     * reports the same count.
     */
    @Test
    public void testGetRecordCountAfterClone() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        Assert.assertNull(dataTable.getRecordCount());
        DataTable clone = dataTable.clone();
        Assert.assertEquals(STRING_VALUES.length, dataTable.getRecordCount().intValue());
        Assert.assertEquals(clone.getRecordCount(), dataTable.getRecordCount());
    }

    /**
     * The loop counts the records it visits, so the final assertion also catches an iterator that
     * yields too few or too many.
     */
    @Test
    public void testIterator() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        DataTable expectedRecordsHolder = constructTableWithExpectedRecords('S');
        int index = 0;
        for (DataRecord record : dataTable) {
            Assert.assertEquals(expectedRecordsHolder.getRecord(index++), record);
        }
        Assert.assertEquals(expectedRecordsHolder.getRecordCount().intValue(), index);
    }

    /**
     * Iteration starts at row 2 and must yield rows 2, 3 and 4, which leaves index at 5, the full
     * record count.
     */
    @Test
    public void testIteratorFromIndex() throws SQLException
    {
        char fieldType = 'S';
        DataTable dataTable = constructResultSetDataTable('S');
        DataTable expectedRecordsHolder = constructTableWithExpectedRecords('S');
        int index = 2;
        for (Iterator<DataRecord> itr = dataTable.iterator(index); itr.hasNext();) {
            DataRecord record = itr.next();
            Assert.assertEquals(expectedRecordsHolder.getRecord(index++), record);
        }
        Assert.assertEquals(expectedRecordsHolder.getRecordCount().intValue(), index);
    }

    /**
     * Each cleanup step has its own try block, so a failure in one step is logged without skipping
     * the later closes.
     */
    @AfterClass
    public static void tearDown()
    {
        // The table is dropped through stmt before stmt itself is closed. If setup failed before
        // stmt was assigned, this throws a NullPointerException, which is caught and logged as a
        // warning.
        try {
            stmt.executeUpdate("DROP TABLE IF EXISTS resultset_datatable_test");
        } catch (Exception exc) {
            Log.TEST.warn("Could not drop table: resultset_datatable_test", exc);
        }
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
