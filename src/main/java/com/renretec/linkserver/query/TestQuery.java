/*
 * Server-level tests for stored queries and the SQL layer. One test creates a query for user admin
 * through QueryManager, deletes it and checks its context is gone. The other adds a device server
 * for admin and runs several SELECT statements over context masks and members. Each result must
 * have records and more than three fields. It then edits one cell, writes the table back with
 * SQLFacade.absorbData, and reruns the query to confirm the value was stored.
 */
package com.renretec.linkserver.query;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.query.sql.SQLFacade;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.sql.SQLException;

public class TestQuery extends ServerTestCase
{
  /**
   * Shared by createTestQuery and the delete call, so deletion finds the context the test created.
   */
  protected static final String QUERY_NAME = "test";
  
  public TestQuery() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  public void testCreationAndDestruction() throws Exception
  {
    QueryContext c = createTestQuery("");
    assertNotNull(c);
    
    QueryManager.get().delete("admin", QUERY_NAME);
    
    // After delete, looking the context up by its derived name must give null.
    assertNull(getServerContext(ContextUtils.queryContextName("admin", QUERY_NAME)));
  }
  
  // In this test we check the correct access to data model
  public void testDataModelAccess() throws Exception
  {
    // Test query should return all user's deviceservers
    // First create
    Context dssContext = getServerContext(ContextUtils.deviceServersContextName("admin"));
    // Adds a device server so that the masks over users.*.deviceservers.* match at least one
    // context.
    dssContext.callFunction("add", getCaller(), new Object[] { "dsname", "dspwd", "DS Description" });
    
    // invoke query
    String sql = "select * from users.*:childInfo as info";
    DataTable dataTable = executeQuery(sql);
    checkData(dataTable);
    
    // Columns are written as alias.member$field, and the FROM mask lists two members, status and
    // deviceServerInfo, under one alias.
    sql = "select \n" +
        "info.deviceServerInfo$owner, \n" +
        "info.deviceServerInfo$name, \n" +
        "info.status$servertods, \n" +
        "info.status$dstoserver \n" +
        "from \n" +
        "users.*.deviceservers.*:status:deviceServerInfo as info \n" +
        "order by \n" +
        "info.deviceServerInfo$owner, \n" +
        "info.deviceServerInfo$name \n";
    dataTable = executeQuery(sql);
    checkData(dataTable);
    
    sql = "select * from users.*.*.*:variables as info";
    dataTable = executeQuery(sql);
    checkData(dataTable);
    
    sql = "select * from users.*:childInfo as data";
    dataTable = executeQuery(sql);
    checkData(dataTable);
    
    // Test saving cell value : let it be 'dataChildinfoCity'.
    // First modify table locally
    String testValue = "queryTestCity";
    // Only the local table changes here; the contexts see the value once absorbData runs.
    dataTable.rec().setValue("dataChildinfoCity", testValue);
    // Then publish it
    SQLFacade.absorbData(dataTable, Server.getCallerController());
    // Now check modification
    dataTable = executeQuery(sql);
    // Running the same SQL again must return the value written through absorbData.
    assertEquals(testValue, dataTable.rec().getString("dataChildinfoCity"));
  }
  
  protected QueryContext createTestQuery(String text) throws ContextException
  {
    Query query = new Query(QUERY_NAME, "Test Query", text);
    return QueryManager.get().create("admin", query);
  }
  
  private DataTable executeQuery(String query) throws IOException, ContextException, SQLException, SQLException, ContextException, SyntaxErrorException
  {
    // Every select is immediately absorbed back unchanged, so each query also exercises the write
    // path.
    DataTable result = SQLFacade.executeSQLSelect(query, Server.getCallerController());
    SQLFacade.absorbData(result, Server.getCallerController());
    
    return result;
  }
  
  private void checkData(DataTable dataTable) throws Exception
  {
    if (dataTable.getRecordCount() <= 0)
      throw new Exception("Query returned no data");
    
    // Three fields or fewer counts as no data, per the message; a real result must carry more than
    // that.
    if (dataTable.getFieldCount() <= 3)
      throw new Exception("Result has no data fields, only special");
  }
}
