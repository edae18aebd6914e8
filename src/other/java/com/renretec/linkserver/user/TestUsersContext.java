/*
 * Checks that the users context's list function, called directly with an empty parameter table and
 * no request, returns at least one record. setUp fetches the "users" context through the server's
 * caller controller before each test, and tearDown drops the reference.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUsersContext extends ServerTestCase {

  private UsersContext con = null;
  private CallerController caller = LinkServer.getCallerController();

  public TestUsersContext() throws Exception {
    super(SetupType.NORMAL);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Fetched with the same caller that the test passes to callFlist.
    con = (UsersContext) LinkServer.getContextManager().get("users", caller);
  }

  @Override
  protected void tearDown() throws Exception {  
    con = null;
    super.tearDown();
  }

  public void testCallFlist() throws ContextException {        
    FunctionDefinition def = con.getFunctionDefinition("list");
    DataTable parameters = new DataTable();
    DataTable res = con.callFlist(def, caller, null, parameters);
    // Passes only when the server started by the base test case already holds at least one user.
    assertTrue(res.getRecordCount() > 0);
  }
}
