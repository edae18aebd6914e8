/*
 * JUnit tests for the "create" action on a users container context, which registers a new user
 * through an edit-data dialog. setUp attaches a fresh users context to the root and builds the
 * action request that start, respondWith and cancel then drive. Each test starts the action and
 * checks the first dialog. It then either fills the name and both password fields of the returned
 * "data" table and responds, or cancels. Success is a null command plus a new user context under
 * the working context. A failure is an error command, with no context created at the user's path.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UsersContext;

import junit.framework.JUnit4TestAdapter;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ChattyBlockJUnit4ClassRunner.class)
public class TestRegisterUserAction extends ActionTestCase {
	
	public TestRegisterUserAction() throws Exception {
		super(ServerTestCase.SetupType.LOGGING);
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		
		workingContext = new UsersContext<>();
		getContextManager().getRoot().addChild(workingContext);
		
		ActionExecutionMode mode = new ActionExecutionMode(3);
		actionRequest =
				ActionUtils.initAction(workingContext, "create", new ServerActionInput(), null, mode, actionTestCallerController);
	}

	@Test
	public void successful() throws ContextException {
		// arrange
		String userName = "newUserName";
		
		// act
		GenericActionCommand command = startAndCheckAnswer();
		// A null command after responding means the action finished without opening another
		// dialog.
		command = respondWith(
				getResponse(command, extractAndSetUserParameters(command, userName, "password")));

		// assert
		MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));
		assertUserCorrectlyRegistered(userName);
	}
	
	@Test
	public void canceling() throws ContextException {
		// arrange
		String userName = "anotherNewUserName";
		
		// act
		GenericActionCommand command = startAndCheckAnswer();
		// Cancelling at the first dialog must end the action, and no user context may exist at the
		// name's path afterwards.
		command = cancel();
		
		// assert
		MatcherAssert.assertThat(command, Matchers.is(Matchers.nullValue()));
		
		MatcherAssert.assertThat(getServerContext(ContextUtils.userContextPath(userName)), Matchers.is(Matchers.nullValue()));
	}
	
	@Test
	public void userAlreadyExists() throws ContextException {
		// arrange
		String userName = "anotherUserName";
		String password = "password";
		// Creates the user directly so the dialog then submits an existing name. The expected
		// error is the localized text, a colon and the name, e.g. "<userUserAlreadyExists>:
		// anotherUserName".
		UserManager.create((ContextManager) getContextManager(),userName,password);
		
		// act
		GenericActionCommand command = startAndCheckAnswer();
		command = respondWith(
				getResponse(command, extractAndSetUserParameters(command, userName, "anypassword")));

		// assert		
		MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(
				new StringBuilder().append(Lsres.get().getString("userUserAlreadyExists")).append(": ")
						.append(userName).toString()));
	}
	
	@Test
	public void unconfirmedPassword() throws ContextException {
		// arrange
		String userName = "userName";
		
		// act
		GenericActionCommand command = startAndCheckAnswer();
		// The four-argument overload puts a different value into passwordRe, so the password
		// confirmation does not match.
		command = respondWith(getResponse(command, extractAndSetUserParameters(command, userName, "password", "anotherPassword")));
		
		// assert		
		MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(Lsres.get().getString("userPasswordsAreNotEqual")));
		
		MatcherAssert.assertThat(getServerContext(ContextUtils.userContextPath(userName)), Matchers.is(Matchers.nullValue()));
	}
	
	@Test
	public void badUserName() throws ContextException {
		// arrange
		String userName = "bad:userName";
		
		// act
		GenericActionCommand command = startAndCheckAnswer();
		// The colon in the name is expected to be rejected as an invalid character, leaving no
		// context at that path.
		command = respondWith(
				getResponse(command, extractAndSetUserParameters(command, userName, "password")));
		
		// assert		
		MatcherAssert.assertThat(command, ActionCommandMatchers.isErrorWith(Lsres.get().getString("userUsernameContainsInvalidChars")));
		
		MatcherAssert.assertThat(getServerContext(ContextUtils.userContextPath(userName)), Matchers.is(Matchers.nullValue()));
	}
	
	/**
	 * Covers the usual case where the confirmation field gets the same value as the password.
	 */
	private DataTable extractAndSetUserParameters(GenericActionCommand command, String userName, String password) {
		return extractAndSetUserParameters(command, userName, password, password);
	}

	private DataTable extractAndSetUserParameters(GenericActionCommand command, String userName, String password,
			String anotherPassword) {
		// Edits the nested "data" table inside the command's parameters in place and returns that
		// same table as the response payload.
		DataTable userParameters = command.getParameters().rec().getDataTable("data");
		
		DataRecord rec = userParameters.rec();
		rec.setValue("name", userName);
		rec.setValue("password", password);
		rec.setValue("passwordRe", anotherPassword);
		return userParameters;
	}
	
	/**
	 * Checks that a context exists at the user's computed path and is a UserContext. Its name and
	 * description must both equal the user name, and its parent must be the very working context
	 * set up for the test.
	 */
	protected void assertUserCorrectlyRegistered(String userName) {
		ServerContext registeredUserContext = getServerContext(ContextUtils.userContextPath(userName));
		MatcherAssert.assertThat(registeredUserContext, Matchers.is(Matchers.not(Matchers.nullValue())));
		MatcherAssert.assertThat(registeredUserContext, Matchers.is(Matchers.instanceOf(UserContext.class)));
		MatcherAssert.assertThat(registeredUserContext.getName(), Matchers.is(userName));
		assertEquals(userName, registeredUserContext.getDescription());
		MatcherAssert.assertThat(registeredUserContext.getDescription(), Matchers.is(userName));
		MatcherAssert.assertThat(registeredUserContext.getParent(), Matchers.is(Matchers.sameInstance(workingContext)));
	}
	
	/**
	 * Each test begins here: the first command must be an "editData" dialog titled with the
	 * new-account string and using the register format.
	 */
	private GenericActionCommand startAndCheckAnswer() throws ContextException {
		GenericActionCommand command = start();
		MatcherAssert.assertThat(command, ActionCommandMatchers.isCorrectEditDataCommand("editData",
				Lsres.get().getString("userNewAccountProps"), RootContext.FIFT_REGISTER));
		return command;
	}
	
	public static junit.framework.Test suite() {
		return new JUnit4TestAdapter(TestRegisterUserAction.class);
	}

}
