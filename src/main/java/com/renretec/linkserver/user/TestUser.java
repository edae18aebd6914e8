/*
 * Server tests for user accounts, run with full setup. They register a user through the root
 * register function and check that its context appears and then disappears. They check that a
 * caller who has not logged in sees the user only between login and logout, and cannot edit its
 * own info or see another user. They also check that writing an empty password leaves the stored
 * one unchanged.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUser extends ServerTestCase
{
  private static final String USERNAME = "user";
  private static final String USERNAME2 = "user2";
  private static final String PASSWORD = "password";
  
  public TestUser() throws Exception {
    super(SetupType.FULL);
  }

  public void testCreationAndDestruction() throws Exception
  {
    createTestUser();
    // These lookups use the server caller, so the result depends only on whether the context
    // exists.
    assertNotNull(Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), Server.getCallerController()));
    deleteTestUser();
    assertNull(Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), Server.getCallerController()));
  }

  public void testPermissions() throws Exception
  {
    createTestUser();
    // A second user is registered so the test can check that one logged-in user cannot see
    // another.
    Server.getContextManager().getRoot().callFunction("register", null, new Object[]
    {
      USERNAME2, PASSWORD, PASSWORD
    });
    CallerController userCc = new DefaultCallerController(new ServerCallerData());
    // A caller that has not logged in is expected to get null for the user context.
    ServerContext userCon = Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);

    assertNull(userCon);

    // Logging in binds this caller to USERNAME, after which its own context becomes visible.
    Server.getContextManager().getRoot().callFunction("login", userCc, new Object[]
    {
      USERNAME, PASSWORD
    });

    userCon = Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);
    assertNotNull(userCon);

    try
    {
      // A logged-in user is expected to be refused when writing its own childInfo; reaching fail
      // means the write was accepted.
      userCon.setVariableField("childInfo", "email", "test@test.com", userCc);
      fail("Modification of own user info didn't fail");
    }
    catch (Exception ex)
    {
    }

    userCon = Server.getContextManager().get(ContextUtils.userContextPath(USERNAME2), userCc);
    assertNull(userCon);

    // After logout the same caller can no longer see the user context.
    Server.getContextManager().getRoot().callFunction("logout", userCc);

    userCon = Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), userCc);
    assertNull(userCon);

    deleteTestUser();
  }

  public void testEmptyPasswordKeepsStoredOne() throws Exception
  {
    ServerContext userCon = createTestUser();
    // The minimum length is set after registration, so the stored password was set before the rule
    // existed.
    getServerContext("config").setVariableField("passwordSettings", "passwordMinLength", 6, Server.getCallerController());
    String stored = userCon.getVariable("childInfo", Server.getCallerController()).rec().getString("password");
    CallerController adminCc = new DefaultCallerController(new ServerCallerData());
    // The field is written as the default owner, logging in with the owner name as both login and
    // password.
    Server.getContextManager().getRoot().callFunction("login", adminCc, new Object[]
    {
      DEFAULT_OWNER, DEFAULT_OWNER
    });
    
    // An empty password keeps the stored one, which is not checked against the length rule again
    userCon.setVariableField("childInfo", "password", "", adminCc);
    
    assertEquals(stored, userCon.getVariable("childInfo", Server.getCallerController()).rec().getString("password"));
    deleteTestUser();
  }

  private ServerContext createTestUser() throws ContextException
  {
    // register takes the user name and then the password twice.
    Server.getContextManager().getRoot().callFunction("register", null, new Object[]
    {
      USERNAME, PASSWORD, PASSWORD
    });
    return getServerContext(ContextUtils.userContextPath(USERNAME));
  }

  private void deleteTestUser() throws ContextException
  {
    Context context = Server.getContextManager().get(ContextUtils.userContextPath(USERNAME), Server.getCallerController());
    // Deletion goes through the parent's delete function and does nothing when the user does not
    // exist.
    if (context != null)
      context.getParent().callFunction("delete",
            getCallerController(), new Object[]{USERNAME});
  }
}
