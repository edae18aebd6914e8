/*
 * Tests that the create action on the admin user's alerts context runs through two dialog steps.
 * The first is a data editor for the alert's name and description. The second is a properties
 * editor on the default group. Afterwards, an alert context with the chosen name must exist.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.alert.AlertManager;
import com.renretec.linkserver.alert.AlertsContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class TestCreateAction extends ActionTestCase {

  private static final String ALERT_NAME = "createActionTest";

  public TestCreateAction() throws Exception {
    super(ServerTestCase.SetupType.NORMAL);
  }

  @SuppressWarnings("deprecation")
  public void test() throws Exception {
    AlertsContext alertsContext = AlertManager.get().getAlertsContext("admin");

    // Binds the action to the alerts context with no input parameters.
    init(alertsContext, "create", null, null);

    GenericActionCommand command = start();

    assertEquals("editData", command.getType());

    DataTable actionData = command.getParameters().rec().getDataTable("data");
    actionData.rec().setValue("name", ALERT_NAME);
    actionData.rec().setValue("description", "Create Action Test");

    // The filled-in table goes back as the user's answer, and the server replies with its next
    // step.
    command = respondWith(getResponse(command, actionData));
    assertEquals("editProperties", command.getType());
    MatcherAssert.assertThat(command.getParameters().rec().getString("propertiesGroup"), Matchers.is("default"));

    // Passes only if the action registered an alert context under the name typed into the first
    // dialog.
    assertNotNull(getServerContext(ContextUtils.alertContextName("admin", ALERT_NAME)));
  }
}
