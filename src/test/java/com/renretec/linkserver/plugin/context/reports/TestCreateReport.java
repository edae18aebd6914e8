/*
 * Runs the reports plugin's actions as a client would, through ActionTestCase's init, start and
 * respondWith. Each edit-data dialog's own data table is taken, edited where needed and sent back,
 * and the command that returns decides the next step. The reports made this way are then looked up
 * by their context path, which is named after the report name or the event.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * The Create action of the reports, answered through its dialogs, makes a report whose Show action
 * sends the report to the client. Report for event asks its period and limit in a record, then
 * shows the report of the event's history with the limit chosen.
 */
public class TestCreateReport extends ActionTestCase
{
  public TestCreateReport() throws Exception
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.reports");
  }
  
  public void testCreateAndShow() throws Exception
  {
    // The create action runs on the owner's reports context with no input.
    init(getContextManager().get(ContextUtils.reportsContextPath(DEFAULT_OWNER)), "create", null, null);
    GenericActionCommand cmd = start();
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable properties = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // The name given here becomes the report's context name, which is read back below as rep.
    properties.rec().setValue("name", "rep");
    properties.rec().setValue("expression", "{.:variables}");
    cmd = respondWith(getResponse(cmd, properties));
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    // The second dialog is answered with its own data unchanged, and the third with null data.
    cmd = respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    cmd = respondWith(getResponse(cmd, null));
    
    // The new report is found under the name set in the first dialog.
    ServerContext report = getContextManager().get(ContextUtils.reportContextPath(DEFAULT_OWNER, "rep"));
    assertNotNull(report);
    init(report, "show", null, null);
    assertEquals("showReport", start().getType());
  }
  
  public void testReportForEvent() throws Exception
  {
    // The caller logs in as the owner before the device is made and its event is fired.
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    DefaultDeviceContext device = createVirtualDevice(DEFAULT_OWNER, "meter");
    // generateEvent fires event1 on the virtual device with these arguments, which gives the
    // report a history to read.
    device.callFunction("generateEvent", getCallerController(), new Object[] { "event1", 2, "Ada", 36, null });
    init(getContextManager().get(ContextUtils.reportsContextPath(DEFAULT_OWNER)), "reportForEvent",
        new ServerActionInput(new DataTable(EntityRelatedActions.EXECUTION_FORMAT, device.getPath(), "event1")), null);
    GenericActionCommand cmd = start();
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable options = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // The options dialog holds a single record, and its limit field is set to 7.
    assertEquals(1, (int) options.getRecordCount());
    options.rec().setValue("limit", 7);
    cmd = respondWith(getResponse(cmd, options));
    // Any further dialogs are accepted with their defaults until a command that is not a dialog
    // arrives.
    while (EditData.CMD_EDIT_DATA.equals(cmd.getType()))
    {
      cmd = respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    }
    assertEquals("showReport", cmd.getType());
    // The report is named after the event, so its path ends in event1.
    DataTable report = getContextManager().get(ContextUtils.reportContextPath(DEFAULT_OWNER, "event1")).getVariable("childInfo", getCallerController());
    // With limit 7, the report's expression must end with ", 7)}", which puts the chosen limit as
    // its last argument; on failure the message shows the expression.
    assertTrue(report.rec().getString("expression"), report.rec().getString("expression").endsWith(", 7)}"));
  }
}
