/*
 * Test for the list function of the users context: one user is added as a child of a users context
 * attached to the root, and calling the list function with an empty parameter table must return at
 * least one record.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUsersContext extends ServerTestCase
{
  public TestUsersContext() throws Exception
  {
    super(SetupType.LOGGING);
  }

  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception
  {
    super.tearDown();
  }

  public void testCallFlist() throws Exception
  {
    UsersContext con = new UsersContext();
    addToRoot(con);
    UserContext uc = new UserContext("user");
    con.addChild(uc);

    FunctionDefinition def = con.getFunctionDefinition("list");
    DataTable parameters = new SimpleDataTable();
    DataTable res = con.callFlist(def, getCallerController(), null, parameters);

    assertTrue(res.getRecordCount() > 0);
  }

}
