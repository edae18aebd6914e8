/*
 * Runs the widgets plugin's chart actions against a virtual device that has a custom counter
 * variable, answering each dialog as a client would. setUp logs in and builds a fresh device
 * before every test. start passes that device's path and an entity name as the action input, so
 * both tests begin from the same device state.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * Chart for variable and Chart for event of the widgets, answered through their dialogs with their
 * defaults: the usage chart adds a usage channel keeping minutes for 100 hours, and the event chart
 * opens the new widget.
 */
public class TestChartActions extends ActionTestCase
{
  /**
   * A device made fresh in setUp; start reads its path.
   */
  private DefaultDeviceContext device;
  
  public TestChartActions() throws Exception
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.widgets");
  }
  
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    device = createVirtualDevice(DEFAULT_OWNER, "meter");
    // counter holds exactly one record with one integer field, value, which is what the variable
    // chart is built on.
    device.addVariableDefinition(new VariableDefinition("counter", new TableFormat(1, 1, "<value><I>"), true, true, "Counter", "custom"));
  }
  
  public void testUsageChannelRetention() throws Exception
  {
    GenericActionCommand cmd = start("chartForVariable", "counter");
    DataTable type = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // The first field of the first dialog is set to 2, the chart type whose usage channel the
    // assertion checks.
    type.rec().setValue(0, 2);
    cmd = respondWith(getResponse(cmd, type));
    // The second dialog is taken with its defaults.
    respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    
    // The channel is named counterUsage, and it keeps minutes for 100 hours in milliseconds: 100 ×
    // 3600 × 1000 = 360000000.
    assertEquals(100L * 3600L * 1000L, (long) device.getContextStatistics().getStatisticsChannel("counterUsage").getProperties().getMinutelyStats());
  }
  
  public void testEventChartOpens() throws Exception
  {
    GenericActionCommand cmd = start("chartForEvent", "event1");
    // Every dialog is accepted with its defaults until the action returns something else.
    while (EditData.CMD_EDIT_DATA.equals(cmd.getType()))
    {
      cmd = respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    }
    assertEquals(LaunchWidget.CMD_LAUNCH_WIDGET, cmd.getType());
  }
  
  private GenericActionCommand start(String action, String entity) throws Exception
  {
    // The input, in the execution format, carries the device path and the entity name, then the
    // base class's start runs the action.
    init(getContextManager().get(ContextUtils.widgetsContextPath(DEFAULT_OWNER)), action,
        new ServerActionInput(new DataTable(EntityRelatedActions.EXECUTION_FORMAT, device.getPath(), entity)), null);
    return start();
  }
}
