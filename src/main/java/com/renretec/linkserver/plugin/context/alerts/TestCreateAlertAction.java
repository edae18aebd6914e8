/*
 * Runs the create action of an admin user's alerts container step by step. The first command must
 * be editData; the test fills its nested data table with an alert name and description and sends
 * it back. The next command must be editProperties for the default group, and by then the new
 * alert must exist under the alerts path.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestCreateAlertAction extends ActionTestCase
{
  private static final String ALERT_NAME = "createActionTest";

  public TestCreateAlertAction() throws Exception
    {
      super(ServerTestCase.SetupType.LOGGING);
    }

  public void test() throws Exception
    {
      // The container is added under the root before init, so the action runs against a context
      // the manager can find.
      workingContext = new AlertsContext(new UserContext("admin"));
      getContextManager().getRoot().addChild(workingContext);
      init(workingContext, "create", null, null);
      GenericActionCommand command = start();
      assertEquals("editData", command.getType());
      DataTable actionData = command.getParameters().rec().getDataTable("data");
      actionData.rec().setValue("name", ALERT_NAME);
      actionData.rec().setValue("description", "Create Action Test");
      command = respondWith(getResponse(command, actionData));
      assertEquals("editProperties", command.getType());
      MatcherAssert.assertThat(command.getParameters().rec().getString("propertiesGroup"), Matchers.is("default"));
      assertNotNull(getContextManager().get(ContextUtils.createName("alerts", ALERT_NAME), getContextManager().getCallerController()));
    }
}
