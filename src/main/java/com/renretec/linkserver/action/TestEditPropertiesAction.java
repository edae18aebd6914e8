/*
 * JUnit test that starting the "configure" action on a freshly added user context yields an
 * edit-properties command. setUp creates the user context, attaches it under the root and prepares
 * the action request with the test caller controller. The test then starts the action and checks
 * four things: the command id, its title, its parameter format, and that the "propertiesGroup"
 * parameter is "default".
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import junit.framework.JUnit4TestAdapter;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ChattyBlockJUnit4ClassRunner.class)
public class TestEditPropertiesAction extends ActionTestCase {
	
	/**
	 * Shared between setUp, which names the user context after it, and getExpectedTitle, which
	 * expects it at the end of the title.
	 */
	private String userName;
	
	public TestEditPropertiesAction() throws Exception {
		super(ServerTestCase.SetupType.LOGGING);
	}

	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		
		userName = "editPropertiesActionTestUser";
		workingContext = new UserContext(userName);
		// Attached under the root before the action request is initialised against it.
		getContextManager().getRoot().addChild(workingContext);
		
		ActionExecutionMode mode = new ActionExecutionMode(3);
		actionRequest =
				ActionUtils.initAction(workingContext, "configure", new ServerActionInput(), null, mode, actionTestCallerController);
	}
	
	@Test
	public void successful() throws ContextException {
		GenericActionCommand command = start();
		assertNotNull(command);
		
		MatcherAssert.assertThat(command, ActionCommandMatchers.hasId("editProperties"));
		MatcherAssert.assertThat(command, ActionCommandMatchers.hasTitle(getExpectedTitle()));
		MatcherAssert.assertThat(command,
				ActionCommandParametersFormatMatcher.hasParametersFormat(EditProperties.CFT_EDIT_PROPERTIES));
		MatcherAssert.assertThat(command.getParameters().rec().getString("propertiesGroup"), Matchers.is("default"));
	}
	
	/**
	 * Built from the localized user-properties string, e.g. "<userUserProps> -
	 * editPropertiesActionTestUser".
	 */
	private String getExpectedTitle() {
		return Lsres.get().getString("userUserProps") + " - " + userName;
	}
	
	/**
	 * Wraps the JUnit 4 class so that JUnit 3 style suite runners can include it.
	 */
	public static junit.framework.Test suite() {
		return new JUnit4TestAdapter(TestEditPropertiesAction.class);
	}
}
