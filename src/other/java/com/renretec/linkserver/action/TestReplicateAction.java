/*
 * Tests the replicate action, which copies variable values from a source user context into a
 * target user context. Setup creates both users, sets the source's childInfo country to a distinct
 * value and prepares a request on the target whose input is built from the source context;
 * teardown removes both users. The success test marks the first replication entry and expects a
 * one-row successful result, after which the target's country equals the source's. The cancel test
 * expects the target's country to stay different.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;

import org.apache.log4j.Logger;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestReplicateAction extends ActionTestCase
{
  private static final String TARGET_USER_NAME = "replicateActionTestUserTo";
  private static final String SOURCE_USER_NAME = "replicateActionTestUserFrom";
  /**
   * Only has to differ from the target's initial country; testCanceling relies on the target not
   * already holding this value.
   */
  private static final Integer COUNTRY_VALUE = 173;
  
  /**
   * Holds the latest command of the dialog in successful; testCanceling uses a local variable
   * instead.
   */
  private GenericActionCommand command;
  
  public TestReplicateAction() throws Exception {
    super(ServerTestCase.SetupType.NORMAL);
  }

  @Before
  @Override
  public void setUp() throws Exception
  {
    // Log lines under the ag.test logger mark the start and end of setUp and of each test.
    Logger.getLogger("ag.test").info("TestReplicateAction >> setUp started");
    
    super.setUp();

    // preparing data - creating context to which data will be replicated
    workingContext = UserManager.create(TARGET_USER_NAME, "password");
    
    // preparing data - creating context from which data will be replicated
    UserContext fromContext = UserManager.create(SOURCE_USER_NAME, "password");
    // setting different country field in user context from which data will be replicated
    DataTable v = fromContext.getVariable("childInfo", actionTestCallerController);
    // The changed table is written back with setVariable, so the source context holds the new
    // country before the action starts.
    v.rec().setValue("country", COUNTRY_VALUE);
    fromContext.setVariable("childInfo", actionTestCallerController, v);
    
    // initializing replicate action
    actionRequest = ActionUtils.initAction(workingContext, "replicate", new ServerActionInput(ActionUtils.createDndActionParameters(fromContext)), null, actionTestCallerController);
    
    Logger.getLogger("ag.test").info("TestReplicateAction >> setUp finished");
  }
  
  @After
  @Override
  public void tearDown() throws ContextException
  {
    // Removes both users after each test; setUp creates them again under the same fixed names.
    UserManager.remove(SOURCE_USER_NAME);
    UserManager.remove(TARGET_USER_NAME);
  }

  @Test
  public void successful() throws ContextException
  {
    Logger.getLogger("ag.test").info("TestReplicateAction >> successful started");
    
    //starting actions
    this.command = start();
    MatcherAssert.assertThat("'Start' command should not be null", this.command, Matchers.notNullValue());
    MatcherAssert.assertThat("Check 'Start' command data", this.command, ActionCommandMatchers.isCorrectEditDataCommand("editData", Lsres.get().getString("conReplicateConfig"), expectedDataFormat()));
    
    DataTable replicationParameters = this.command.getParameters().rec().getDataTable("data");
    // The test treats record 0 as the user-properties entry, and its fields column must carry the
    // replicate-fields format.
    DataRecord userPropertiesReplicationParameters = replicationParameters.getRecord(0);
    DataTable userPropertiesData = userPropertiesReplicationParameters.getDataTable("fields");
    MatcherAssert.assertThat(" 2: ", userPropertiesData.getFormat(), Matchers.is(AbstractContext.FIFT_REPLICATE_FIELDS));
    //setting 'replicate' parameter to 'true'
    userPropertiesReplicationParameters.setValue("replicate", true);
    
    //setting answer to server
    GenericActionResponse response = getResponse(this.command, replicationParameters);
    // Sending the table back with replicate set to true runs the replication, and the reply is an
    // editData command showing the output.
    this.command = respondWith(response);
    MatcherAssert.assertThat(" 3: ", this.command, ActionCommandMatchers.isCorrectEditDataCommand("editData", Cres.get().getString("replicate"), AbstractContext.REPLICATE_OUTPUT_FORMAT));
    
    DataTable result = command.getParameters().rec().getDataTable("data");
    // Exactly one output row is expected, marked successful and with an empty errors string.
    MatcherAssert.assertThat(" 4: ", result.getRecordCount(), Matchers.is(1));
    MatcherAssert.assertThat(" 5: ", result.rec().getBoolean("successful"), Matchers.is(true));
    MatcherAssert.assertThat(" 6: ", result.rec().getString("errors"), Matchers.is(""));
    
    //auto-exiting (imitating user's cancel)
    this.command = cancel();
    // Cancelling the output dialog ends the action with no further command.
    assertNull(" 7: ", this.command);
    // Matchers.is compares the Integer values by equality, showing that the source's country
    // reached the target.
    MatcherAssert.assertThat(" 8: ", workingContext.getVariable("childInfo", actionTestCallerController).rec().getInt("country"), Matchers.is(COUNTRY_VALUE));
    
    Logger.getLogger("ag.test").info("TestReplicateAction >> successful finished");
  }
  
  
  @Test
  public void testCanceling() throws ContextException
  {
    Logger.getLogger("ag.test").info("TestReplicateAction >> testCanceling started");
    GenericActionCommand command = start();
    
    MatcherAssert.assertThat(command, ActionCommandMatchers.isCorrectEditDataCommand("editData", Lsres.get().getString("conReplicateConfig"), expectedDataFormat()));
    
    // imitating action cancel
    command = cancel();
    // Cancelling at the first dialog means nothing is replicated, so the target's country must not
    // equal COUNTRY_VALUE.
    MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));

    
    //checking that replication did not happened
    MatcherAssert.assertThat(workingContext.getVariable("childInfo", actionTestCallerController).rec().getInt("country"), Matchers.is(Matchers.not(COUNTRY_VALUE)));
    
    Logger.getLogger("ag.test").info("TestReplicateAction >> testCanceling finished");
  }
  
  
  private TableFormat expectedDataFormat()
  {
    // Returns a clone of the shared input format, so the matcher is given a copy rather than the
    // constant.
    TableFormat expectedFormat = AbstractContext.REPLICATE_INPUT_FORMAT.clone();
    return expectedFormat;
  }

  
}
