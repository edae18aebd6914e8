/*
 * Tests the mutating methods of ResultSetDataTable against a live MySQL table. Class setup loads
 * the JDBC driver, opens a writable connection and one scroll-insensitive, updatable statement,
 * then recreates the table and inserts one row per index of the value arrays. Each test wraps a
 * fresh SELECT * result in a ResultSetDataTable and copies its records into a list as the expected
 * state. It applies the same add, remove or set to both, then compares them record by record and
 * by count. The connection, statement and latest result set are static and shared by all tests;
 * teardown drops the table and closes them.
 */
package com.renretec.linkserver.datatable;

import static com.renretec.linkserver.datatable.ResultSetDataTableTestConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;
import com.renretec.aggregate.common.util.ClassPathHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResultSetDataTableMutatingMethodsTest {

    /**
     * Each array is one column and index i across all seven arrays forms row i of the inserted
     * data, so they must share a length, which doPrechecks checks. The int column is the primary
     * key, so INT_VALUES holds no null.
     */
    private static final Integer[] INT_VALUES = {-1, 0, 10, 100, 200};
    private static final Long[] LONG_VALUES = {-1000L, 0L, 10000L, Long.MAX_VALUE, null};
    private static final Float[] FLOAT_VALUES = {-1.1f, 0f, 10.1f, 100.1f, null};
    private static final Double[] DOUBLE_VALUES = {-1000.1d, 0d, 10000.1d, 100000.1d, null};
    private static final Boolean[] BOOL_VALUES = {false, true, false, true, null};
    private static final String[] STRING_VALUES = {"aaa", "", "bbb", "Lorem ipsum", null};
    private static final Date[] DATE_VALUES = {new Date(-1000000), new Date(0), new Date(2000000),
            new Date(10000000), null};

    /**
     * Maps each type code from FIELD_TYPES to its column values; doPrechecks compares its size
     * with the number of field types.
     */
    private static final Map<Character, Object[]> TYPES_AND_VALUES = new HashMap<>();

    static {
        TYPES_AND_VALUES.put('I', INT_VALUES);
        TYPES_AND_VALUES.put('L', LONG_VALUES);
        TYPES_AND_VALUES.put('F', FLOAT_VALUES);
        TYPES_AND_VALUES.put('E', DOUBLE_VALUES);
        TYPES_AND_VALUES.put('B', BOOL_VALUES);
        TYPES_AND_VALUES.put('S', STRING_VALUES);
        TYPES_AND_VALUES.put('D', DATE_VALUES);
    }

    private static Connection con;
    private static Statement stmt;
    /**
     * Holds the result set from the latest table construction, so the configuration check can
     * inspect it and teardown can close it.
     */
    private static ResultSet resultSet;

    /*--------------------------------------------------------------------------------------------------------
      ---                                                  SETUP                                           ---
      -------------------------------------------------------------------------------------------------------*/

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before any JDBC work, so mismatched constants fail without touching the database.
        doPrechecks();
        con = createConnection();

        // An updatable result set needs a connection that is not read-only.
        con.setReadOnly(false);

        // The statement is scroll-insensitive and updatable so the data table can move to any row
        // and write through the result set; assertConfigurationCorrectness verifies the driver
        // honoured this.
        stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // Dropping first means rows left by an earlier failed run neither break CREATE TABLE nor
        // inflate the expected count of five rows.
        stmt.executeUpdate("DROP TABLE IF EXISTS " + TABLE_NAME);
        stmt.executeUpdate(constructCreateQuery());
        stmt.executeUpdate(constructInsertQuery());
    }

    private static void doPrechecks() {
        // Field names, field types and value arrays must each number seven.
        assertSameLength(FIELD_NAMES.size(), NUM_FIELD_TYPES, TYPES_AND_VALUES.size());
        assertSameLength(INT_VALUES.length, LONG_VALUES.length, FLOAT_VALUES.length, DOUBLE_VALUES.length,
                BOOL_VALUES.length, STRING_VALUES.length, DATE_VALUES.length);
    }

    /**
     * A single argument passes trivially. Zero arguments throws IllegalArgumentException, and the
     * first length that differs from lengths[0] throws IllegalStateException.
     */
    private static void assertSameLength(int... lengths) {
        if (lengths.length == 0)
            throw new IllegalArgumentException("There are no input arguments");
        int zerothArrayLength = lengths[0];
        for (int i = 1; i < lengths.length; i++) {
            if (lengths[i] != zerothArrayLength)
                throw new IllegalStateException("All lengths must be the same");
        }
    }

    private static Connection createConnection() throws Exception {
        // The jars are loaded from a relative path before the driver class is looked up by name,
        // so the path resolves against the working directory.
        ClassPathHelper.loadJars(new File(PATH_TO_JDBC_DRIVER));
        DriverManager.registerDriver((Driver) Class.forName("com.mysql.jdbc.Driver").newInstance());
        return DriverManager
                .getConnection(URL);
    }

    private static String constructCreateQuery() {
        // Builds for example "CREATE TABLE resultset_datatable_test(i_field INT, l_field BIGINT,
        // ..., d_field DATETIME, PRIMARY KEY (i_field) );". The ", " after each column is valid
        // because the PRIMARY KEY clause always follows.
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(TABLE_NAME).append("(");
        for (int i = 0; i < NUM_FIELD_TYPES; i++) {
            sb.append(FIELD_NAMES.get(FIELD_TYPES[i])).append(" ").append(MYSQL_FIELD_TYPES.get(FIELD_TYPES[i]))
                    .append(", ");
        }
        sb.append("PRIMARY KEY (").append(FIELD_NAMES.get('I')).append(") );");
        return sb.toString();
    }

    private static String constructInsertQuery() {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(TABLE_NAME).append("(");
        // The loop stops one short, so the last column name is appended without a trailing comma.
        for (int i = 0; i < NUM_FIELD_TYPES - 1; i++) {
            sb.append(FIELD_NAMES.get(FIELD_TYPES[i])).append(",");
        }
        sb.append(FIELD_NAMES.get(FIELD_TYPES[NUM_FIELD_TYPES - 1]))
                .append(")");

        sb.append(" VALUES");
        // Values are appended in the fixed order I, L, F, E, B, S, D, which must match the
        // FIELD_TYPES order used for the column list.
        for (int i = 0; i < INT_VALUES.length; i++) {
            // Numbers and booleans go in through toString, and a null becomes the text "null",
            // which MySQL reads as NULL.
            sb.append(" (")
                    .append(INT_VALUES[i]).append(",")
                    .append(LONG_VALUES[i]).append(",")
                    .append(FLOAT_VALUES[i]).append(",")
                    .append(DOUBLE_VALUES[i]).append(",")
                    .append(BOOL_VALUES[i]).append(",");
            // Only non-null strings are quoted, so a null string stays an SQL NULL rather than the
            // text 'null'.
            if (STRING_VALUES[i] != null) {
                sb.append("'").append(STRING_VALUES[i]).append("'").append(",");
            } else {
                sb.append(STRING_VALUES[i]).append(",");
            }
            String dateTimeString = null;
            if (DATE_VALUES[i] != null) {
                // The date is formatted in TIMEZONE and parsed back with the matching MySQL
                // pattern. For example, new Date(0) becomes STR_TO_DATE('1970-01-01 03:00:00',
                // '%Y-%m-%d %H:%i:%s').
                dateTimeString = DATE_VALUES[i].toInstant().atZone(ZoneId.of(TIMEZONE))
                        .format(DateTimeFormatter.ofPattern(FORMATTER_DATE_TIME_PATTERN));
            }
            if (dateTimeString != null) {
                sb.append("STR_TO_DATE('").append(dateTimeString).append("', '").append(MYSQL_TIMESTAMP_PATTERN)
                        .append("')")
                        .append("),");
            } else {
                sb.append(dateTimeString).append("),");
            }
        }
        // Removes the comma after the last row tuple before the closing semicolon.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(";");
        return sb.toString();
    }

    private DataTable constructResultSetDataTableWithAllFields() throws SQLException {
        String query = "SELECT * FROM " + TABLE_NAME + ";";
        // Re-executing the shared statement closes its previous result set under JDBC rules, and
        // the static field now points at the new one.
        resultSet = stmt.executeQuery(query);
        return new ResultSetDataTable(resultSet);
    }

    /*--------------------------------------------------------------------------------------------------------
      ---                                                  TESTS                                           ---
      -------------------------------------------------------------------------------------------------------*/

    @Test
    public void testAddAndRemove() throws SQLException {

        final DataTable dataTable = constructResultSetDataTableWithAllFields();

        // This runs after construction because it inspects the result set just created.
        assertConfigurationCorrectness();

        // The expected list is copied by iteration before any change, so it reflects the five
        // inserted rows.
        final List<DataRecord> benchmarkRecords = getRecords(dataTable);

        assertEquals(INT_VALUES.length, benchmarkRecords.size());
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

        // add

        Object[] newValues = new Object[]{123, 1234L, 1.2f, 12.3d, true, "alpha", new Date(12000)};
        DataRecord newRecord = new DataRecord(dataTable.getFormat(), newValues);
        benchmarkRecords.add(newRecord);
        // The list and the table receive the same change. The comparison then checks that the
        // table's iteration order and equality match the list.
        dataTable.addRecord(newRecord);

        assertRecordsAreEqual(benchmarkRecords, dataTable);
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

        // remove from the beginning

        int indexToRemove = 0;
        // Index 0 is the row whose int value is -1.
        dataTable.removeRecord(indexToRemove);
        benchmarkRecords.remove(indexToRemove);

        assertRecordsAreEqual(benchmarkRecords, dataTable);
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

        // remove from the end

        indexToRemove = benchmarkRecords.size() - 1;
        dataTable.removeRecord(indexToRemove);
        benchmarkRecords.remove(indexToRemove);

        assertRecordsAreEqual(benchmarkRecords, dataTable);
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

        // add values method

        newValues = new Object[]{-123, -1234L, -1.2f, -12.3d, false, "omega", new Date(123000)};
        newRecord = new DataRecord(dataTable.getFormat(), newValues);
        benchmarkRecords.add(newRecord);
        // This exercises the raw-array overload. The expected record is built from the same values
        // and the table's format so the two can be compared.
        dataTable.addRecord(newValues);

        assertRecordsAreEqual(benchmarkRecords, dataTable);
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

    }

    private void assertConfigurationCorrectness() throws SQLException {
        // These confirm that the driver really returned a scrollable, updatable result set, which
        // the mutation tests depend on.
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, resultSet.getType());
        assertEquals(ResultSet.CONCUR_UPDATABLE, resultSet.getConcurrency());

        DatabaseMetaData dbmd = con.getMetaData();
        assertTrue(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_UPDATABLE));
    }

    private List<DataRecord> getRecords(DataTable table) {
        List<DataRecord> records = new ArrayList<>();
        for (DataRecord record : table) {
            records.add(record);
        }
        return records;
    }

    private void assertRecordsAreEqual(List<DataRecord> records, DataTable table) {
        int index = 0;
        // Compares records with DataRecord.equals in the table's iteration order. A table longer
        // than the list fails at records.get, and the final count check catches a shorter table.
        for (DataRecord record : table) {
            assertEquals(records.get(index++), record);
        }
        assertEquals(records.size(), index);
    }

    @Test
    public void testSetRecord() throws SQLException {

        final DataTable dataTable = constructResultSetDataTableWithAllFields();

        assertConfigurationCorrectness();

        final List<DataRecord> benchmarkRecords = getRecords(dataTable);

        assertEquals(INT_VALUES.length, benchmarkRecords.size());
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

        Object[] newValues = new Object[]{456, 456789L, 7.8f, 78.9d, false, "gamma", new Date(123456789000L)};
        // Index 2 is the middle row of five, whose int value is 10.
        int indexToSet = 2;
        DataRecord newRecord = new DataRecord(dataTable.getFormat(), newValues);
        benchmarkRecords.set(indexToSet, newRecord);
        dataTable.setRecord(indexToSet, newRecord);

        assertRecordsAreEqual(benchmarkRecords, dataTable);
        assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());

    }

    /*--------------------------------------------------------------------------------------------------------
      ---                                                 CLEANUP                                          ---
      -------------------------------------------------------------------------------------------------------*/

    @AfterClass
    public static void tearDown() {
        // Each step has its own try, so one failure does not skip the later closes. The drop needs
        // the statement, so it runs before the statement is closed; if setup failed before stmt
        // was set, the resulting exception is only logged.
        try {
            stmt.executeUpdate("DROP TABLE IF EXISTS " + TABLE_NAME);
        } catch (Exception exc) {
            Log.TEST.warn("Could not drop table: " + TABLE_NAME, exc);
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
