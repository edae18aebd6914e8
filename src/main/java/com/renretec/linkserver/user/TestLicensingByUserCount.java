/*
 * Test that the licensing statistics registry for the user package counts as many registered
 * contexts as the users context has children. Each test gets a fresh users context attached to the
 * root in setUp. Users are created through the root register function and removed through the
 * delete function of that users context.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.device.BaseLicensingTest;
import com.renretec.linkserver.security.LicensedContextStatisticsRegistry;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByUserCount extends BaseLicensingTest {
  
  private static final String USERNAME = "user";
  private static final String PASSWORD = "password";

  UsersContext<ServerContext, ServerContextManager> usersContext;

  public void testUsersCount() throws Exception
  {
    // Creates nine users, user1 through user9.
    for (int i = 1; i < 10; i++) 
      createUser(USERNAME + i, PASSWORD);

    LicensedContextStatisticsRegistry reg = LicensedContextStatisticsRegistry.getStatisticsRegistry("com.renretec.linkserver.user");

    // Both counts are taken after creation, so the registry total is compared with every child of
    // the users context, including any that were there before the loop.
    int expectedUserCount = usersContext.getChildren(getCallerController()).size();
    int currentUserCount = reg.getRegisteredContextsCount();

    Assert.assertThat(currentUserCount, Matchers.is(Matchers.equalTo(expectedUserCount)));

    for (ServerContext user : usersContext.getChildren(getCallerController())) {
      // All children except admin are removed afterwards.
      if(!user.getName().equals("admin")) {
        deleteUser(user.getName());
      }
    }
  }

  protected UserContext createUser(String userName, String pwd) throws AggreGateException {
    return UserManager.create((ContextManager) getContextManager(), userName, pwd);
  }

  protected void deleteUser(String userName) throws AggreGateException {
    UserManager.remove(getUsersContext(), userName, getCallerController());
  }

  protected void createUsersGroup() throws AggreGateException {
    // A new users context is created and attached to the root on every setUp, so deleteUser acts
    // on the instance made for the current test.
    usersContext = new UsersContext<ServerContext, ServerContextManager>();
    addToRoot(usersContext);
  }

  protected UsersContext<ServerContext, ServerContextManager> getUsersContext() {
    return usersContext;
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    createUsersGroup();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }
}
