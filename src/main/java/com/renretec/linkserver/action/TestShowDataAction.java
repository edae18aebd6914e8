/*
 * Checks that the "showData" action on the utilities context turns stored acquisition and
 * presentation parameters into its first command. The test adds users and utilities contexts to
 * the root and puts an expression and presentation values into an execution-parameters store. It
 * then starts the action and compares the returned edit-data command with those inputs.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.common.ShowDataAction;
import com.renretec.linkserver.context.UtilitiesContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UsersContext;
import com.renretec.linkserver.util.ExecutionParametersStore;

public class TestShowDataAction extends ActionTestCase {
	
	private static final String TEST_EXPR = "{users:list()}";
	private static final String TEST_HELP = "TestHelp";
	private static final String TEST_ICON = "TestIcon";
	private static final String TEST_TITLE = "TestTitle";
	
	public TestShowDataAction() throws Exception {
		super(ServerTestCase.SetupType.LOGGING);
	}

	public void test() throws Exception {
		// Arrange
		// Initial test data preparation
		getContextManager().getRoot().addChild(new UsersContext<>());
		// The action target is fetched by the path "utilities" below, so this child must be added
		// before init runs.
		getContextManager().getRoot().addChild(new UtilitiesContext());
		
		// The store starts with an empty table format and collects each parameter table under its
		// own name.
		ExecutionParametersStore eps = new ExecutionParametersStore(new TableFormat());
		// Values follow ACQUISITION_FORMAT field order: expression, then a long interval.
		eps.addExecutionParameter("acquisition",
				new SimpleDataTable(ShowDataAction.ACQUISITION_FORMAT, new Object[]{TEST_EXPR, 1000L}));
		// Values follow PRESENTATION_FORMAT field order: title, help, icon.
		eps.addExecutionParameter("presentation",
				new SimpleDataTable(ShowDataAction.PRESENTATION_FORMAT, new Object[]{TEST_TITLE, TEST_HELP, TEST_ICON}));
		
		// act
		init(getServerContext("utilities"), "showData", new ServerActionInput(eps.getExecutionParameters()), null);
		// Only the first command is checked; the action gets no responses here.
		GenericActionCommand command = start();
		
		// assert
		assertEquals("editData", command.getType());
		// The title comes from the presentation table, while the expression is read back from the
		// command's parameters.
		assertEquals(TEST_TITLE, command.getTitle());
		assertEquals(TEST_EXPR, command.getParameters().rec().getString("expression"));
		assertEquals(TEST_HELP, command.getParameters().rec().getString("help"));
		// The icon set through PRESENTATION_FORMAT comes back in the field "iconId".
		assertEquals(TEST_ICON, command.getParameters().rec().getString("iconId"));
	}
}
