/*
 * Tests the showData action on the utilities context. Acquisition and presentation settings are
 * packed as execution parameters. The first command must be an editData whose title, expression,
 * help and icon id repeat the values given.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.util.ExecutionParametersStore;

public class TestShowDataAction extends ActionTestCase
{
  private static final String TEST_EXPR = "{users:list()}";
  private static final String TEST_HELP = "TestHelp";
  private static final String TEST_ICON = "TestIcon";
  private static final String TEST_TITLE = "TestTitle";
  
  public TestShowDataAction() throws Exception
  {
    super(ServerTestCase.SetupType.NORMAL);
  }

  public void test() throws Exception
  {
    ExecutionParametersStore eps = new ExecutionParametersStore(new TableFormat());
    // Row values follow the order of each format: the acquisition row holds the expression and
    // 1000L, and the presentation row holds title, help and icon.
    eps.addExecutionParameter("acquisition", new DataTable(ShowDataAction.ACQUISITION_FORMAT, new Object[]{TEST_EXPR, 1000L}));
    eps.addExecutionParameter("presentation", new DataTable(ShowDataAction.PRESENTATION_FORMAT, new Object[]{TEST_TITLE, TEST_HELP, TEST_ICON}));
    
    // The parameters collected in the store become the action's input.
    init(getServerContext("utilities"), "showData", new ServerActionInput(eps.getExecutionParameters()), null);
    
    GenericActionCommand command = start();
    
    assertEquals("editData", command.getType());
    assertEquals(TEST_TITLE, command.getTitle());
    assertEquals(TEST_EXPR, command.getParameters().rec().getString("expression"));
    assertEquals(TEST_HELP, command.getParameters().rec().getString("help"));
    assertEquals(TEST_ICON, command.getParameters().rec().getString("iconId"));
  }
}
