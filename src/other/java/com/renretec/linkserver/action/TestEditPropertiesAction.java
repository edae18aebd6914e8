/*
 * Tests the configure action on a freshly created user context. Starting the action must yield an
 * editProperties command whose title combines a resource string, the user name and the context
 * path. Its parameters must follow the edit-properties format, and its properties group must be
 * default. Setup creates the user and prepares the action request before each test.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.tests.hamcrest.MultyMatcher;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserManager;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEditPropertiesAction extends ActionTestCase
{
  private String userName;
  private String password;

  public TestEditPropertiesAction() throws Exception {
    super(ServerTestCase.SetupType.NORMAL);
  }

  
  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
    
    // creating working context
    userName = "editPropertiesActionTestUser";
    password = "password";
    // The created user context becomes the action's target and is also read by getExpectedTitle.
    workingContext = UserManager.create(userName, password);
    
    // initializing edit action
    actionRequest = ActionUtils.initAction(workingContext, "configure", new ServerActionInput(), null, actionTestCallerController);
  }
  
  @Test
  public void successful() throws ContextException
  {
    //launching action
    GenericActionCommand command = start();
    assertNotNull(command);
    // All three matchers must pass, so a mismatch in id, title or parameter format fails the test.
    MatcherAssert.assertThat(
            command, 
            MultyMatcher.satisfiesAll(
                    ActionCommandMatchers.hasId("editProperties"), 
                    ActionCommandMatchers.hasTitle(getExpectedTitle()),
                    ActionCommandParametersFormatMatcher.hasParametersFormat(EditProperties.CFT_EDIT_PROPERTIES)
            )
    );

    MatcherAssert.assertThat(command.getParameters().rec().getString("propertiesGroup"), Matchers.is("default"));
  }



  private String getExpectedTitle()
  {
    // For a context path p, the title is the userUserProps text, then " -
    // editPropertiesActionTestUser (", then p, then ")".
    return Lsres.get().getString("userUserProps") + " - " + userName + " (" + workingContext.getPath() + ")"; 
  }
}
