/*
 * Checks that removing records through a ResultSetDataTable iterator deletes them in order,
 * against a MySQL table holding five integers. setUp drops and recreates the table and inserts
 * INT_VALUES once for the whole class. The test builds the data table from a SELECT on a
 * scrollable, updatable statement and verifies the cursor settings. It then snapshots the records,
 * removes them one by one, and after each removal compares the table to the snapshot minus its
 * first entry. tearDown drops the table and closes the result set, statement and connection.
 */
package com.renretec.linkserver.datatable;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResultSetDataTableIteratorRemoveTest {

  private static final String FIELD_NAME = "I_field";

  private static final Integer[] INT_VALUES = new Integer[] {
      -1, 0, 10, 100, 200
      };

  private static final String MYSQL_INT_TYPE = "INT";

  /**
   * Connection, statement and result set are static so the class-level setUp and tearDown share
   * them with the test; resultSet is kept so assertConfigurationCorrectness can inspect the cursor
   * the table wraps.
   */
  private static Connection con;

  private static Statement stmt;

  private static ResultSet resultSet;

  @BeforeClass
  public static void setUp() throws Exception {
    con = createConnection();
    con.setReadOnly(false);
    stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
    // Dropping first lets a table left over from an earlier run be recreated.
    stmt.executeUpdate("DROP TABLE IF EXISTS resultset_datatable_test");
    stmt.executeUpdate(constructCreateQuery());
    stmt.executeUpdate(constructInsertQuery());
  }

  private static Connection createConnection() throws Exception {
    // Loads the jars in that directory onto the class path before the driver class is looked up by
    // name.
    ClassPathHelper.loadJars(new File("../linkserver-install/files/jar"));
    DriverManager.registerDriver((Driver) Class.forName("com.mysql.jdbc.Driver").newInstance());
    return DriverManager.getConnection(
            "jdbc:mysql://localhost/aggregate?user=root&password=CHANGE_ME&serverTimezone=Europe/Moscow");
  }

  private static String constructCreateQuery() {
    // Gives CREATE TABLE resultset_datatable_test (I_field INT, PRIMARY KEY (I_field) ); the
    // primary key matters because MySQL's driver only allows changes through a result set over a
    // table with one.
    return "CREATE TABLE resultset_datatable_test (" + FIELD_NAME + ' ' + MYSQL_INT_TYPE + ", PRIMARY KEY (" + FIELD_NAME + ") );";
  }

  private static String constructInsertQuery() {
    StringBuilder sb = new StringBuilder("INSERT INTO ").append("resultset_datatable_test").append(" (");
    sb.append(FIELD_NAME).append(")");
    sb.append(" VALUES ");
    for (Integer value : INT_VALUES) {
      sb.append("(").append(value).append("),");
    }
    // Removes the comma after the last tuple, giving VALUES (-1),(0),(10),(100),(200);
    sb.deleteCharAt(sb.length() - 1);
    sb.append(";");
    return sb.toString();
  }

  private DataTable constructResultSetDataTable() throws SQLException {
    String query = "SELECT * FROM resultset_datatable_test;";
    // Each call stores the new cursor in resultSet, which tearDown closes.
    resultSet = stmt.executeQuery("SELECT * FROM resultset_datatable_test;");
    return new ResultSetDataTable(resultSet);
  }

  @Test
  public void testIteratorRemove() throws SQLException {
    DataTable dataTable = constructResultSetDataTable();
    assertConfigurationCorrectness();
    // The snapshot is taken by iterating the table before any removal, so it holds all five
    // records in order.
    List<DataRecord> benchmarkRecords = getRecords(dataTable);
    Assert.assertEquals(INT_VALUES.length, benchmarkRecords.size());
    Assert.assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());
    Iterator<DataRecord> itr = dataTable.iterator();
    while (itr.hasNext()) {
      itr.next();
      // Each pass removes the record just returned, which is always the current first one, so the
      // snapshot drops its index 0 to match; after the first removal both should hold 0, 10, 100,
      // 200 and report a count of four.
      itr.remove();
      benchmarkRecords.remove(0);
      assertRecordsAreEqual(benchmarkRecords, dataTable);
      Assert.assertEquals(benchmarkRecords.size(), dataTable.getRecordCount().intValue());
    }
  }

  private void assertConfigurationCorrectness() throws SQLException {
    Assert.assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, resultSet.getType());
    Assert.assertEquals(ResultSet.CONCUR_UPDATABLE, resultSet.getConcurrency());
    DatabaseMetaData dbmd = con.getMetaData();
    Assert.assertTrue(dbmd.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
  }

  private List<DataRecord> getRecords(DataTable table) {
    List<DataRecord> records = new ArrayList<>();
    for (DataRecord record : table) {
      records.add(record);
    }
    return records;
  }

  /**
   * Compares position by position; the final count check catches a table shorter than the list,
   * while a longer table makes records.get throw.
   */
  private void assertRecordsAreEqual(List<DataRecord> records, DataTable table) {
    int index = 0;
    for (DataRecord record : table) {
      Assert.assertEquals(records.get(index++), record);
    }
    Assert.assertEquals(records.size(), index);
  }

  @AfterClass
  public static void tearDown() {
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
