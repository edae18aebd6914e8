/*
 * Tests a proxy data table, fetched through a remote server controller, against five known
 * integers. The static initializer fills FORMAT with one nullable field and builds the variable
 * definition from it. It also loads the same values into an in-memory HSQLDB table and wraps the
 * query result as resultSetTable. acquireProxyTable logs in both the remote controller and the
 * caller, then reads the variable from the remote controller's root context. Every test reads
 * proxyTable, which acquireProxyTable assigns, and compares its records, iterators, lookups and
 * counts against INT_VALUES by position.
 */
package com.renretec.linkserver.datatable;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.ProxyDataTable;
import com.renretec.aggregate.common.datatable.ResultSetDataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.RemoteDeviceErrorException;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Assert;
import org.junit.Ignore;

@Ignore
public class ProxyDataTableTestCase extends ServerTestCase {
  
  private static final String HSQL_INT = "int";
  
  static final String FIELD_NAME = "intfield";
  
  /**
   * Expected values in row order: the array positions are the record indexes the tests check, and
   * the trailing null exercises a nullable cell. Five entries, so valid indexes run from 0 to 4.
   */
  static final Integer[] INT_VALUES = new Integer[] {
      -1, 0, 1, Integer.MAX_VALUE, null
      };
  
  static final TableFormat FORMAT = new TableFormat();
  
  static final String VAR_NAME = "testVar";
  
  static final VariableDefinition TEST_VAR_DEFINITION;
  
  static {
    // The field is nullable so the null entry of INT_VALUES can be stored; FORMAT must hold this
    // field before the variable definition below is built from it.
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'I').setNullable(true);
    FORMAT.addField(ff);
    TEST_VAR_DEFINITION = new VariableDefinition(VAR_NAME, FORMAT, true, true);
    // Runs at class load, so a SQL failure surfaces as the RuntimeException from
    // createResultSetDataTable during class initialization.
    createResultSetDataTable();
  }
  
  /**
   * Declared after the static block but with no initializer, so the value assigned during the
   * block is kept rather than reset.
   */
  static DataTable resultSetTable;
  
  RemoteServerController rlc;
  
  CallerController cc;
  
  private RootContext root;
  
  DataTable proxyTable;
  
  public ProxyDataTableTestCase() {
    super(SetupType.FULL);
  }
  
  private static void createResultSetDataTable() {
    JDBCDataSource jdbcDataSource = createDataSource();
    try {
      Connection con = jdbcDataSource.getConnection();
      // Requests a scrollable, updatable cursor; the same statement runs the DDL, the insert and
      // the query, and the result set it returns is handed to ResultSetDataTable, so statement and
      // connection are left open here.
      Statement stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      stmt.execute(constructCreateQuery());
      stmt.execute(constructInsertQuery());
      // HSQLDB stores unquoted identifiers in upper case, so the column is selected as INTFIELD.
      String query = "SELECT " + FIELD_NAME.toUpperCase() + " FROM TestTable;";
      ResultSet resultSet = stmt.executeQuery(query);
      resultSetTable = new ResultSetDataTable(resultSet);
    } catch (SQLException exc) {
      throw new RuntimeException("An error occurred when executing query: ", exc);
    }
  }
  
  private static JDBCDataSource createDataSource() {
    JDBCDataSource jdbcDataSource = new JDBCDataSource();
    // The in-memory database name ends with the simple class name,
    // aggregate_ProxyDataTableTestCase, so this class gets its own database.
    jdbcDataSource.setDatabase("jdbc:hsqldb:mem:db-sql/aggregate_" + ProxyDataTableTestCase.class.getSimpleName());
    jdbcDataSource.setUser("sa");
    jdbcDataSource.setPassword("");
    return jdbcDataSource;
  }
  
  private static String constructCreateQuery() {
    // Builds CREATE TABLE TestTable (intfield int);
    StringBuilder sb = new StringBuilder("CREATE TABLE TestTable (");
    sb.append(FIELD_NAME).append(" ").append(HSQL_INT).append(");");
    return sb.toString();
  }
  
  private static String constructInsertQuery() {
    StringBuilder sb = new StringBuilder("INSERT INTO TestTable (");
    sb.append(FIELD_NAME).append(")");
    sb.append(" VALUES");
    // Each value becomes one row tuple; a null Integer is appended as the text null, which SQL
    // reads as NULL.
    for (Integer value : INT_VALUES) {
      sb.append(" (").append(value).append("),");
    }
    // Drops the comma after the last tuple, giving INSERT INTO TestTable (intfield) VALUES (-1),
    // (0), (1), (2147483647), (null);
    sb.deleteCharAt(sb.length() - 1);
    sb.append(";");
    return sb.toString();
  }
  
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    
  }
  
  void acquireProxyTable() throws ContextException, InterruptedException, RemoteDeviceErrorException, DisconnectionException, IOException {
    proxyTable = acquireProxyTable(rlc, cc, "admin", "admin");
  }
  
  /**
   * Order matters: the remote controller connects and logs in, the caller controller is logged
   * out, and then the server root's login function is called with a record of username then
   * password, built from that function's input format. The variable is then read from the root of
   * the remote controller's context manager.
   */
  DataTable acquireProxyTable(RemoteServerController rlc, CallerController cc, String username, String password) throws ContextException, InterruptedException, RemoteDeviceErrorException, DisconnectionException, IOException {
    rlc.connect();
    rlc.login();
    cc.logout();
    root = (RootContext) Server.getContextManager().getRoot();
    FunctionDefinition def = root.getFunctionDefinition("login", cc);
    root.callFlogin(def, cc, null, new SimpleDataTable(new DataRecord(def.getInputFormat()).addString(username).addString(password)));
    ContextManager cm = (ContextManager) rlc.getContextManager();
    Context proxyRoot = cm.getRoot();
    return proxyRoot.getVariable(VAR_NAME, cc);
  }
  
  /**
   * Reads the same variable from the local root and expects one record per INT_VALUES entry, then
   * checks that the table obtained through the remote controller is a ProxyDataTable.
   */
  public void testSetupCorrectness() throws ContextException {
    DataTable acquiredVariable = root.getVariable(VAR_NAME, cc);
    int recordCount = 0;
    for (DataRecord record : acquiredVariable) {
      record.getInt(FIELD_NAME);
      recordCount++;
    }
    assertEquals(INT_VALUES.length, recordCount);
    assertNotNull(proxyTable);
    assertTrue(proxyTable instanceof ProxyDataTable);
  }
  
  public void testGetRecord() {
    for (int i = 0; i < INT_VALUES.length; i++) {
      assertEquals(INT_VALUES[i], proxyTable.getRecord(i).getInt(FIELD_NAME));
    }
  }
  
  /**
   * Reading index 0 a second time must give the same value as the first read.
   */
  public void testGetRecordTwice() {
    assertEquals(INT_VALUES[0], proxyTable.getRecord(0).getInt(FIELD_NAME));
    assertEquals(INT_VALUES[0], proxyTable.getRecord(0).getInt(FIELD_NAME));
  }
  
  public void testGetRecordOutOfRange() {
    proxyTable.rec();
    try {
      // Index 5 is one past the last record; any exception other than IndexOutOfBoundsException is
      // rethrown as a failure.
      proxyTable.getRecord(INT_VALUES.length).getInt(FIELD_NAME);
    } catch (Exception exc) {
      if (!(exc instanceof IndexOutOfBoundsException)) {
        throw new RuntimeException("An IndexOutOfBoundsException must be the cause");
      }
    }
  }
  
  public void testIterator() {
    doTestIterator(0);
  }
  
  public void testIteratorFromIndex() {
    doTestIterator(2);
  }
  
  /**
   * Index 0 takes the plain iterator and any other index uses iterator(index); values are then
   * expected from that position on, so index 2 yields 1, 2147483647 and null.
   */
  private void doTestIterator(int index) {
    Iterator<DataRecord> itr = index == 0 ? proxyTable.iterator() : proxyTable.iterator(index);
    while (itr.hasNext()) {
      assertEquals(INT_VALUES[index++], itr.next().getInt(FIELD_NAME));
    }
  }
  
  public void testIteratorNext() {
    doTestIteratorNext(0);
  }
  
  public void testIteratorNextFromIndex() {
    doTestIteratorNext(1);
  }
  
  /**
   * Walks exactly the remaining number of records, after which one more next must throw
   * NoSuchElementException. Assert.fail throws an AssertionError, which the Exception catch does
   * not intercept, so a missing exception still fails the test.
   */
  private void doTestIteratorNext(int index) {
    Iterator<DataRecord> itr = index == 0 ? proxyTable.iterator() : proxyTable.iterator(index);
    for (int i = index; i < INT_VALUES.length; i++) {
      Integer value = INT_VALUES[i];
      assertEquals(value, itr.next().getInt(FIELD_NAME));
    }
    try {
      itr.next();
      Assert.fail("A NoSuchElementException must be thrown");
    } catch (Exception exc) {
      assertTrue(exc instanceof NoSuchElementException);
    }
  }
  
  public void testIteratorHasNext() {
    doTestIteratorHasNext(0);
  }
  
  public void testIteratorHasNextFromIndex() {
    doTestIteratorHasNext(0);
  }
  
  /**
   * hasNext is called twice to show it does not advance the iterator; the two next calls need
   * index + 1 to stay below 5.
   */
  private void doTestIteratorHasNext(int index) {
    Iterator<DataRecord> itr = index == 0 ? proxyTable.iterator() : proxyTable.iterator(index);
    assertTrue(itr.hasNext());
    assertTrue(itr.hasNext());
    assertEquals(INT_VALUES[index], itr.next().getInt(FIELD_NAME));
    assertEquals(INT_VALUES[index + 1], itr.next().getInt(FIELD_NAME));
  }
  
  /**
   * findIndex returns the matching record's position, so each lookup should return the index its
   * value came from; index 4 looks up null, and 23 is absent, so that result is null.
   */
  public void testFindIndex() {
    Integer index = 1;
    Integer foundIndex = proxyTable.findIndex(FIELD_NAME, INT_VALUES[index]);
    assertEquals(index, foundIndex);
    
    index = 4;
    foundIndex = proxyTable.findIndex(FIELD_NAME, INT_VALUES[index]);
    assertEquals(index, foundIndex);
    
    index = 0;
    foundIndex = proxyTable.findIndex(FIELD_NAME, INT_VALUES[index]);
    assertEquals(index, foundIndex);
    
    index = 4;
    foundIndex = proxyTable.findIndex(FIELD_NAME, INT_VALUES[index]);
    assertEquals(index, foundIndex);
    
    foundIndex = proxyTable.findIndex(FIELD_NAME, 23);
    assertNull(foundIndex);
  }
  
  /**
   * Checks that equals is reflexive, that hashCode is stable across calls, and that the table is
   * not equal to null.
   */
  public void testEqualsAndHashCode() {
    assertEquals(proxyTable, proxyTable);
    assertEquals(proxyTable.hashCode(), proxyTable.hashCode());
    Assert.assertNotEquals(proxyTable, null);
  }
  
  /**
   * The clone must hold all five records.
   */
  public void testClone() {
    DataTable clone = proxyTable.clone();
    assertEquals(INT_VALUES.length, clone.getRecordCount().intValue());
  }
  
  public void testIsOneCellTableFalse() {
    assertFalse(proxyTable.isOneCellTable());
  }
  
  /**
   * A full pass over the records must not change the reported count.
   */
  public void testGetRecordCountAfterIterator() {
    for (DataRecord record : proxyTable) {
    }
    assertEquals(INT_VALUES.length, proxyTable.getRecordCount().intValue());
  }
  
  /**
   * A partial pass from index 2 to the end must also leave the count at five.
   */
  public void testGetRecordCountAfterIteratorFromIndex() {
    Iterator<DataRecord> itr = proxyTable.iterator(2);
    while (itr.hasNext()) {
      itr.next();
    }
    assertEquals(INT_VALUES.length, proxyTable.getRecordCount().intValue());
  }
}
