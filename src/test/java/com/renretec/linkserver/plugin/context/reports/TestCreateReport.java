package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ActionTestCase;

/**
 * The Create action of the reports, answered through its dialogs, makes a report whose Show action
 * sends the report to the client.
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
    init((ServerContext) getContextManager().get(ContextUtils.reportsContextPath(DEFAULT_OWNER)), "create", null, null);
    GenericActionCommand cmd = start();
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable properties = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    properties.rec().setValue("name", "rep");
    properties.rec().setValue("expression", "{.:variables}");
    cmd = respondWith(getResponse(cmd, properties));
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    cmd = respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    cmd = respondWith(getResponse(cmd, null));
    
    ServerContext report = (ServerContext) getContextManager().get(ContextUtils.reportContextPath(DEFAULT_OWNER, "rep"));
    assertNotNull(report);
    init(report, "show", null, null);
    assertEquals("showReport", start().getType());
  }
}
