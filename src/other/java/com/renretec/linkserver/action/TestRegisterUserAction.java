/*
 * Tests the create action on the users context, which registers a new user. Each test starts the
 * action and checks that the first command is an editData dialog in the register format. It then
 * either answers or cancels that dialog. A valid answer must end with no further command and a new
 * user context under users. A cancel, an existing name, mismatched passwords or a name containing
 * a colon must leave no new user; apart from the cancel case, each must return an error command
 * carrying the matching resource message.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestRegisterUserAction extends ActionTestCase
{
  public TestRegisterUserAction() throws Exception {
    super(ServerTestCase.SetupType.NORMAL);
  }

  /**
   * Runs before each test, so every test gets a fresh request bound to the users context.
   */
  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
    
    // obtaining action working context
    workingContext = LinkServer.getContextManager().get("users", actionTestCallerController);
    
    // initializing test action
    actionRequest = ActionUtils.initAction(workingContext, "create", new ServerActionInput(), null, actionTestCallerController);
  }
  
  @Test
  public void successful() throws ContextException
  {
    // launching action...
    String userName = "newUserName";
    // Fails the test straight away if the first command is not the expected registration dialog.
    GenericActionCommand command = startAndCheckAnswer();
    
    // and now imitating user response with specified parameters
    command = respondWith(getResponse(command, extractAndSetUserParameters(command, userName, "password")));

    // A null command means the action finished without asking for anything more.
    MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));
    assertUserCorrectlyRegistered(userName);
    
  }
  
  
  @Test
  public void canceling() throws ContextException
  {
    // launching action...
    String userName = "anotherNewUserName";
    GenericActionCommand command = startAndCheckAnswer();
    
    // but now imitating user cancel response
    command = cancel();

    // checking
    MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));
    // The name was never submitted, so this shows only that cancelling created no user under it.
    MatcherAssert.assertThat(getServerContext(ContextUtils.userContextName(userName)), Matchers.is(Matchers.nullValue()));
  }
  
  
  @Test
  public void userAlreadyExists() throws ContextException
  {
    // creating new user which will be used as already existing user
    // (it shares his name with user that system tries to register)
    String userName = "anotherUserName";
    String password = "password";
    // Created directly through UserManager before the action runs, so the name submitted later
    // collides with it.
    UserManager.create(userName, password);

    // launching action...
    GenericActionCommand command = startAndCheckAnswer();
    
    // imitating user response with parameters + checking filed errors
    command = respondWith(getResponse(command, extractAndSetUserParameters(command, userName, "anypassword")));
    // The expected error is the resource message, a colon and a space, then the name, as in
    // "<message>: anotherUserName".
    MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(Lsres.get().getString("userUserAlreadyExists") + ": " + userName));
  }
  
  
  
  @Test
  public void unconfirmedPassword() throws ContextException
  {
    // launching action...
    String userName = "userName";
    GenericActionCommand command = startAndCheckAnswer();
    
    // also imitating user response with unconfirmed password
    command = respondWith(getResponse(command, extractAndSetUserParameters(command, userName, "password", "anotherPassword")));
    // The name here is plain, so the expected error is the message about the two passwords
    // differing.
    MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(Lsres.get().getString("userPasswordsAreNotEqual")));
    MatcherAssert.assertThat(getServerContext(ContextUtils.userContextName(userName)), Matchers.is(Matchers.nullValue()));
  }
  

  
  @Test
  public void badUserName() throws ContextException
  {
    // launching action...
    String userName = "bad:userName";
    GenericActionCommand command = startAndCheckAnswer();
    
    // also imitating user response with bad userName which contains invalid characters
    command = respondWith(getResponse(command, extractAndSetUserParameters(command, userName, "password")));
    // The colon in the name is what triggers the invalid-characters message here.
    MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(Lsres.get().getString("userUsernameContainsInvalidChars")));
    MatcherAssert.assertThat(getServerContext(ContextUtils.userContextName(userName)), Matchers.is(Matchers.nullValue()));
  }
  
  
  private DataTable extractAndSetUserParameters(GenericActionCommand command, String userName, String password)
  {
    // Passes the same password twice so that the confirmation field matches.
    return extractAndSetUserParameters(command, userName, password, password);
  }
  
  
  private DataTable extractAndSetUserParameters(GenericActionCommand command, String userName, String password, String anotherPassword)
  {
    // Fills the table carried in the command's data field and returns it, so the response sends
    // back the dialog's own format holding the user's values.
    DataTable userParameters = command.getParameters().rec().getDataTable("data");
    DataRecord rec = userParameters.rec();
    rec.setValue("name", userName);
    rec.setValue("password", password);
    // passwordre is the confirmation value that the unconfirmedPassword test sets to differ from
    // password.
    rec.setValue("passwordre", anotherPassword);
    
    return userParameters;
  }
  
  
    
  /**
   * Besides existing, the new context must be a UserContext, both named and described with the
   * user name, and a direct child of the users context itself.
   */
  protected void assertUserCorrectlyRegistered(String userName)
  {
    ServerContext registeredUserContext = getServerContext(ContextUtils.userContextName(userName));
    MatcherAssert.assertThat(registeredUserContext, Matchers.is(Matchers.not(Matchers.nullValue())));
    MatcherAssert.assertThat(registeredUserContext, Matchers.is(Matchers.instanceOf(UserContext.class)));
    MatcherAssert.assertThat(registeredUserContext.getName(), Matchers.is(userName));
    assertEquals(userName, registeredUserContext.getDescription());
    MatcherAssert.assertThat(registeredUserContext.getDescription(), Matchers.is(userName));
    // sameInstance requires the parent to be the very object held in workingContext, not merely an
    // equal one.
    MatcherAssert.assertThat(registeredUserContext.getParent(), Matchers.is(Matchers.sameInstance(workingContext)));
  }
  
  
  private GenericActionCommand startAndCheckAnswer() throws ContextException
  {
    GenericActionCommand command = start();
    // The dialog title comes from the userNewAccountProps resource, and its format must be the
    // root context's register format.
    MatcherAssert.assertThat(command, ActionCommandMatchers.isCorrectEditDataCommand("editData", Lsres.get().getString("userNewAccountProps"), RootContext.FIFT_REGISTER)); 
    
    return command;
  }
}
