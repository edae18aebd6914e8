package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * The server's login function refuses a user name that names no user.
 */
public class TestLoginRefusal extends ServerTestCase
{
  public TestLoginRefusal()
  {
    super(SetupType.NORMAL);
  }
  
  public void testEmptyUsername() throws Exception
  {
    try
    {
      // An empty user name must be refused with the same message as a wrong name or password.
      getServerContext("").callFunction("login", getCallerController(), "", "admin");
      fail();
    }
    catch (ContextException ex)
    {
      assertEquals(Lsres.get().getString("userInvalidUsernameAndOrPwd"), ex.getMessage());
    }
  }
}
