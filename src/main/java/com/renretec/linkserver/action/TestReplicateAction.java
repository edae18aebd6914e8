/*
 * JUnit tests for the "replicate" action, which copies variable values from a source user context
 * to a target one. setUp creates both users under a new users context and sets the source's
 * "childInfo" country to a known value. It then builds the request on the target, with
 * drag-and-drop parameters naming the source. The successful test walks the dialog chain: the
 * configuration table, marking the first row for replication, the result table, then cancel. It
 * then checks that the target's country now matches. The cancel test cancels at the first dialog
 * and checks the value was not copied, and tearDown removes both users.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UsersContext;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestReplicateAction extends ActionTestCase {
	
	private static final String TARGET_USER_NAME = "replicateActionTestUserTo";
	private static final String SOURCE_USER_NAME = "replicateActionTestUserFrom";
	private static final Integer COUNTRY_VALUE = 173;
	/**
	 * Holds the latest command from start, respondWith or cancel within successful; testCanceling
	 * uses a local variable of the same name instead.
	 */
	private GenericActionCommand command;
	
	public TestReplicateAction() throws Exception {
		super(ServerTestCase.SetupType.LOGGING);
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		
		// arrange
		Context usersContext = new UsersContext<>();
		getContextManager().getRoot().addChild(usersContext);
		
		workingContext = UserManager.create((ContextManager) getContextManager(), TARGET_USER_NAME, "password");
		
		UserContext fromContext = UserManager.create((ContextManager) getContextManager(), SOURCE_USER_NAME, "password");
		// The source's country becomes COUNTRY_VALUE, which the target should hold only after a
		// completed replication.
		DataTable v = fromContext.getVariable("childInfo",actionTestCallerController).clone();
		v.rec().setValue("country", COUNTRY_VALUE);
		fromContext.setVariable("childInfo", actionTestCallerController, v);
		
		ActionExecutionMode mode = new ActionExecutionMode(3);
		// The target user is the working context, and the source is passed as drag-and-drop
		// parameters in the action input.
		actionRequest = ActionUtils.initAction(workingContext, "replicate", 
				new ServerActionInput(ActionUtils.createDndActionParameters(fromContext)),
				null, mode, actionTestCallerController);
		
		Log.TEST.info("TestReplicateAction >> setUp finished");
	}

	@Override
	@After
	public void tearDown() throws ContextException {
		// Both users are removed through the "users" context using the context manager's caller
		// controller, so each test starts setUp without them.
		UserManager.remove(getServerContext("users"),
				SOURCE_USER_NAME, workingContext.getContextManager().getCallerController());
		
		UserManager.remove(getServerContext("users"),
				TARGET_USER_NAME, workingContext.getContextManager().getCallerController());
	}

	/**
	 * Method for testing the correct result of action
	 *
	 * @throws ContextException if occurs an exception while test execution
	 */
	@Test
	public void successful() throws ContextException {
		Log.TEST.info("TestReplicateAction >> successful started");
		
		// act
		command = start();
		
		// assert: check 'Start' command
		MatcherAssert.assertThat("'Start' command should not be null", command, Matchers.notNullValue());
		// Expected title e.g. "<conReplicateConfig> (replicateActionTestUserFrom >
		// replicateActionTestUserTo)".
		MatcherAssert.assertThat("Check 'Start' command data", command,
				ActionCommandMatchers.isCorrectEditDataCommand("editData",
						Lsres.get().getString("conReplicateConfig") + " (" + SOURCE_USER_NAME + " > "
								+ TARGET_USER_NAME + ")",
						expectedDataFormat()));
		DataTable replicationParameters = command.getParameters().rec().getDataTable("data");
		// Record 0 of the configuration table is the row checked here; its nested "fields" table
		// must use the replicate-fields format.
		DataRecord userPropertiesReplicationParameters = replicationParameters.getRecord(0);
		DataTable userPropertiesData =
				userPropertiesReplicationParameters.getDataTable("fields");
		MatcherAssert.assertThat(" 2: ", userPropertiesData.getFormat(),
				Matchers.is(AbstractContext.FIFT_REPLICATE_FIELDS));
		
		//accomplish: Set replicate=true as input parameter
		userPropertiesReplicationParameters.setValue("replicate", Boolean.valueOf(true));
		
		// After setting "replicate" to true on record 0, the whole configuration table is sent
		// back as the response.
		GenericActionResponse response = getResponse(command, replicationParameters);
		
		// act again
		command = respondWith(response);
		
		// assert again: check answer for 'Replicate' command
		MatcherAssert.assertThat(" 3: ", command,
				ActionCommandMatchers.isCorrectEditDataCommand("editData", Cres.get().getString("replicate"),
						AbstractContext.REPLICATE_OUTPUT_FORMAT));
		
		DataTable result = command.getParameters().rec().getDataTable("data");
		
		// The result must be a single record with "successful" true and an empty "errors" string.
		MatcherAssert.assertThat(" 4: ", result.getRecordCount(), Matchers.is(1));
		MatcherAssert.assertThat(" 5: ", result.rec().getBoolean("successful"), Matchers.is(true));
		MatcherAssert.assertThat(" 6: ", result.rec().getString("errors"), Matchers.is(""));
		
		// Cancelling after the result dialog ends the action, after which the target's copied
		// country is read.
		command = cancel();
		
		assertNull(" 7: ", command);
		
		MatcherAssert.assertThat(" 8: ",
				this.workingContext.getVariable("childInfo", actionTestCallerController).rec().getInt("country"),
				Matchers.is(COUNTRY_VALUE));
		
		Log.TEST.info("TestReplicateAction >> successful finished");
	}

	/**
	 * Method for demonstrating the behavior while action canceling
	 *
	 * @throws ContextException if occurs an exception while test execution
	 */
	@Test
	public void testCanceling() throws ContextException {
		Log.TEST.info("TestReplicateAction >> testCanceling started");
		
		GenericActionCommand command = start();
		
		MatcherAssert.assertThat(command,
				ActionCommandMatchers.isCorrectEditDataCommand("editData",
						Lsres.get().getString("conReplicateConfig") + " (" + SOURCE_USER_NAME + " > " + TARGET_USER_NAME + ")",
						expectedDataFormat()));
		
		command = cancel();
		
		MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));
		
		// Without replication the target keeps its own country, so it must differ from
		// COUNTRY_VALUE.
		MatcherAssert.assertThat(
				this.workingContext.getVariable("childInfo", actionTestCallerController).rec().getInt("country"),
				Matchers.is(Matchers.not(COUNTRY_VALUE)));
		
		Log.TEST.info("TestReplicateAction >> testCanceling finished");
	}
	
	/**
	 * Returns a clone of the replicate input format for comparison against the start command's
	 * data format.
	 */
	private TableFormat expectedDataFormat() {
		TableFormat expectedFormat = AbstractContext.REPLICATE_INPUT_FORMAT.clone();
		
		return expectedFormat;
	}
}
