/*
 * Runs a create-then-delete round trip for one user account against a running server. setUp opens
 * and logs in a ServerConnection, and tearDown disconnects it. The test builds each call's input
 * table from the users context's own function definitions, then calls "create" and later "delete".
 * After creation it looks the account's context up directly. After deletion it polls, because the
 * removal can show up late.
 */
package com.renretec.aggregate.common.examples.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Creates a user account on a server through its client port, then deletes it.
 */
public class ManageUsersTest
{
  private static final String USERNAME = "example_user";
  /**
   * The longest time, in milliseconds, that waitForRemoval may wait for the deleted account's
   * context to vanish.
   */
  private static final long TIMEOUT = 10000;
  
  private ServerConnection connection;
  
  @Before
  public void setUp() throws Exception
  {
    connection = new ServerConnection();
    connection.connect();
  }
  
  @After
  public void tearDown() throws Exception
  {
    connection.disconnect();
  }
  
  @Test
  public void testCreateAndDeleteUser() throws Exception
  {
    Context users = connection.get(ContextUtils.USERS_CONTEXT_NAME);
    assertNotNull(users);
    
    DataTable account = new SimpleDataTable(users.getFunctionDefinition("create").getInputFormat(), true);
    account.rec().setValue("name", USERNAME);
    account.rec().setValue("password", USERNAME);
    users.callFunction("create", connection.getCallerController(), account);
    
    // The account's context path is built from the users context name and the user name.
    assertNotNull(connection.get(ContextUtils.createName(ContextUtils.USERS_CONTEXT_NAME, USERNAME)));
    
    DataTable deletion = new SimpleDataTable(users.getFunctionDefinition("delete").getInputFormat(), true);
    deletion.rec().setValue("name", USERNAME);
    users.callFunction("delete", connection.getCallerController(), deletion);
    
    // Null means the context was gone within 10000 ms; a context still present after that fails
    // the test.
    assertNull(connection.waitForRemoval(ContextUtils.createName(ContextUtils.USERS_CONTEXT_NAME, USERNAME), TIMEOUT));
  }
}
