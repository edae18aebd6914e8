/*
 * Integration tests for the SQL query layer. Four of the tests add a fresh users context under the
 * server root and create three users. They then run SQL selects over context paths through
 * SQLFacade and check record counts, field names and values against the users' own definitions.
 * Every query goes through the private executeQuery, which also passes the result to absorbData,
 * and those four tests remove the users at the end so the next test can create them again. The
 * first test instead creates and deletes a query context through QueryManager.
 */
package com.renretec.linkserver.plugin.context.queries;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.context.queries.sql.SQLFacade;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.linkserver.user.UsersContext;

import java.io.IOException;
import java.sql.SQLException;

public class TestQueries extends ServerTestCase
{

  protected static final String QUERY_NAME = "test";

  public TestQueries() throws Exception
  {
    super(SetupType.LOGGING);
  }

  public void testCreationAndDestruction() throws Exception
  {
    // The query is created under a new queries context added to root and deleted through its
    // parent. The check afterwards looks up the path built from "queries" and the query name and
    // expects nothing there.
    QueriesContext qc = new QueriesContext();
    addToRoot(qc);
    Query query = new Query(QUERY_NAME, "Test Query", "");
    QueryContext c = QueryManager.get().create(qc, query, getCallerController());
    
    assertNotNull(c);
    
    QueryManager.get().delete((QueriesContext) c.getParent(), QUERY_NAME, getCallerController());
    assertNull(getServerContext(ContextUtils.createName("queries", QUERY_NAME)));
  }
  
  public void testBasicQueries() throws Exception
  {
    final UsersContext uc = createTestUsers();
    // userCount comes from expanding the mask rather than being fixed at three, so any users
    // already present under users.* are counted too.
    final int userCount = ContextUtils.expandMaskToPaths("users.*", getContextManager(), getCallerController()).size();

    // SELECT * FROM children
    String sql = "select * from users.*:childInfo as info";
    DataTable result = executeQuery(sql, getContextManager(), getCallerController());
    assertEquals(userCount, result.getRecordCount().intValue());
    // The result holds every childInfo field plus three extra columns, one of them infoContext_id.
    // Column names are the alias followed by the member and field names, as in
    // infoChildinfoFirstname.
    assertEquals(UserUtils.FORMAT.getFieldCount() + 3, result.getFieldCount());
    assertTrue(result.getFormat().hasField("infoContext_id"));
    assertTrue(result.getFormat().hasField("infoChildinfoFirstname"));
    assertNotNull(result.select("infoChildinfoName", "user2"));
    
    // SELECT * FROM children:variables
    sql = "select * from users.*:variables as info";
    result = executeQuery(sql, getContextManager(), getCallerController());
    // Selecting the variables member yields one row per variable definition, so the expected count
    // sums the definitions of every user context.
    int num = 0;
    for (Context c : ContextUtils.expandMaskToContexts("users.*", getContextManager(), getCallerController()))
    {
      num += c.getVariableDefinitions(getCallerController()).size();
    }
    assertEquals(num, result.getRecordCount().intValue());
    assertEquals(AbstractContext.VARIABLE_DEFINITION_FORMAT.getFieldCount() + 3, result.getFieldCount());
    
    // SELECT * FROM children:status
    sql = "select * from users.*:childInfo:status as joined";
    result = executeQuery(sql, getContextManager(), getCallerController());
    assertEquals(userCount, result.getRecordCount().intValue());
    // Joining two members puts both formats side by side in one row per user, again plus three
    // extra columns.
    assertEquals(UserUtils.FORMAT.getFieldCount() + UserContext.VFT_STATUS.getFieldCount() + 3, result.getFieldCount());
    
    // SELECT * FROM children:variables embedded in one table cell
    sql = "select * from users.*:childInfo:variables as embedded";
    result = executeQuery(sql, getContextManager(), getCallerController());
    assertEquals(userCount, result.getRecordCount().intValue());
    // Here the variables list is not spread into rows but kept in the single embeddedVariables
    // cell, so the row count stays at one per user.
    assertEquals(UserUtils.FORMAT.getFieldCount() + 1 + 3, result.getFieldCount()); 
    assertTrue(result.getFormat().hasField("embeddedVariables"));
    
    // Explicit aliases rename columns: the mixed-case alias shows up in lower case, and a field
    // that childInfo lacks produces no column at all.
    sql = "select xxx.childInfo$name as yyy, xxx.childInfo$address1 as Complex_Alias_With_Capitals_123, xxx.childInfo$missingField as missing from users.*:childInfo as xxx";
    result = executeQuery(sql, getContextManager(), getCallerController());
    assertTrue(result.getFormat().hasField("yyy"));
    assertTrue(result.getFormat().hasField("complex_alias_with_capitals_123"));
    assertFalse(result.getFormat().hasField("missing"));
    assertNotNull(result.select("yyy", "user2"));
    
    deleteTestUsers(uc);
  }
  
  public void testAggreGateExpressions() throws Exception
  {
    final UsersContext uc = createTestUsers();
    final int userCount = ContextUtils.expandMaskToPaths("users.*", getContextManager(), getCallerController()).size();
    
    // The test expects num to be the record count of each user's variables table plus the second
    // array element. For user3 with, say, 20 variable definitions, num would be 353.
    String sql = "select info.childInfo$name as name, EVALUATE_TO_STRING('records({}) + integer({env/1})', null, info.variables, ARRAY ['111', '333', '555']) as num from users.*:childInfo:variables as info";
    DataTable result = executeQuery(sql, getContextManager(), getCallerController());
    
    assertEquals(userCount, result.getRecordCount().intValue());
    // Only the two aliased columns appear, with none of the three extra columns seen in the select
    // * queries.
    assertEquals(2, result.getFieldCount());
    
    int numVars = uc.getChild("user3", getCallerController()).getVariableDefinitions(getCallerController()).size();
    assertEquals(numVars + 333, Integer.valueOf(result.select("name", "user3").getString("num")).intValue());
    
    deleteTestUsers(uc);
  }
  
  public void testDataAdsorbtion() throws Exception
  {
    final UsersContext uc = createTestUsers();
    
    String sql = "select * from users.*:childInfo as data";
    DataTable result = executeQuery(sql, getContextManager(), getCallerController());
    String testValue = "queryTestCity";
    // Changing the city in the first record and absorbing the table writes the value back, so the
    // second query must read it again.
    result.rec().setValue("dataChildinfoCity", testValue);
    SQLFacade.absorbData(result, getContextManager(), getCallerController());
    
    result = executeQuery(sql, getContextManager(), getCallerController());
    assertEquals(testValue, result.rec().getString("dataChildinfoCity"));
    
    deleteTestUsers(uc);
  }
  
  public void testParameters() throws Exception
  {
    final UsersContext uc = createTestUsers();
    
    final String sql = "select concat(ui.CONTEXT_ID, ?) from users.*:info as ui  where ui.CONTEXT_ID = ?";
    // Parameters bind in order: the first ? becomes ".xxx" and the second "users.user1". The
    // filter leaves one row, and concat yields "users.user1.xxx".
    final DataTable result = executeQuery(sql, getContextManager(), getCallerController(), ".xxx", "users.user1");
    
    assertEquals(1, result.getRecordCount().intValue());
    assertEquals(1, result.getFieldCount());
    assertEquals("users.user1.xxx", result.get());
    
    deleteTestUsers(uc);
  }
  
  /**
   * Every result is passed to absorbData before it is returned, so each query in these tests also
   * runs the write-back path. The two null arguments and any trailing parameters go straight to
   * executeSQLSelect.
   */
  private DataTable executeQuery(String query, ContextManager cm, CallerController cc, Object... pars) throws IOException, ContextException,
  SQLException, ContextException, SyntaxErrorException
  {
    DataTable result = SQLFacade.executeSQLSelect(query, null, null, cm, cc, pars);
    SQLFacade.absorbData(result, getContextManager(), getCallerController());
    return result;
  }

  /**
   * Removes exactly the three users that createTestUsers creates, so the two lists must be kept in
   * step.
   */
  private void deleteTestUsers(UsersContext uc) throws ContextException
  {
    UserManager.remove(uc, "user1", getCallerController());
    UserManager.remove(uc, "user2", getCallerController());
    UserManager.remove(uc, "user3", getCallerController());
  }

  /**
   * Adds a new users context to the server root, then creates user1 to user3, each with "test" as
   * the second argument. The context is returned so tests can read its children and later hand it
   * to deleteTestUsers.
   */
  private UsersContext createTestUsers() throws AggreGateException, ContextException
  {
    UsersContext uc = new UsersContext();
    addToRoot(uc);
    UserManager.create(getContextManager(), "user1", "test");
    UserManager.create(getContextManager(), "user2", "test");
    UserManager.create(getContextManager(), "user3", "test");
    
    return uc;
  }

}
