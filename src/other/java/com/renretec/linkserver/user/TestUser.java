/*
 * Tests user lifecycle and visibility: registering a user through the root context's register
 * function creates that user's context, and deleting it through the parent's delete function
 * removes it. The permission test uses a fresh caller that sees no user context until it logs in,
 * then sees only its own, is refused an edit of its childInfo email, and after logout sees none
 * again.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestUser extends ServerTestCase {

  private static final String USERNAME = "user";
  private static final String USERNAME2 = "user2";
  private static final String PASSWORD = "password";
  
  public TestUser() throws Exception {
    super(SetupType.NORMAL);
  }

  public void testCreationAndDestruction() throws Exception {
    createTestUser();
    Context c =getServerContext(ContextUtils.userContextName(USERNAME));
    assertNotNull(c);
    deleteTestUser();
    c = getServerContext(ContextUtils.userContextName(USERNAME));
    assertNull(c);
  }

  public void testPermissions() throws Exception {      
    createTestUser();
    
    // A second account exists only so the test can check that a logged-in user cannot reach
    // another user's context.
    getServerContext("").callFunction("register", null, new Object[]{USERNAME2, PASSWORD, PASSWORD});
    
    // A new caller with fresh caller data, so its view of contexts depends only on the login and
    // logout calls below.
    CallerController userCc = new DefaultCallerController(new ServerCallerData());
    ServerContext userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextName(USERNAME), userCc);
    assertNull(userCon);  // NOT logged in yet
    
    ((ServerContext) getServer().getContextManager().getRoot()).callFunction("login", userCc, new Object[]{USERNAME, PASSWORD});
    
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextName(USERNAME), userCc);    
    assertNotNull(userCon);

    // Any exception counts as success: the logged-in user must not change its own childInfo.
    try {
      userCon.setVariableField("childInfo", "email", "test@test.com", userCc);
      fail("Modification of own user info didn't fail");
    } catch (Exception e) {
      // OK
    }    
    
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextName(USERNAME2), userCc);
    // Logged in as the first user, the second user's context must stay out of reach.
    assertNull(userCon);
    
    ((ServerContext) getServer().getContextManager().getRoot()).callFunction("logout", userCc);
              
    userCon = (ServerContext) getServer().getContextManager().get(ContextUtils.userContextName(USERNAME), userCc);
    assertNull(userCon);
    
    deleteTestUser();
  }

  private ServerContext createTestUser() throws ContextException {
    getServerContext("").callFunction("register", null, new Object[]{USERNAME, PASSWORD, PASSWORD});
    return getServerContext(ContextUtils.userContextName(USERNAME));
  }
  
  private void deleteTestUser() throws ContextException {
    // The null check lets cleanup run even when the user was never created or is already deleted.
    Context c = getServerContext(ContextUtils.userContextName(USERNAME));    
    if (c != null)
      c.getParent().callFunction("delete", getCaller(), new Object[]{USERNAME});
  }
}
