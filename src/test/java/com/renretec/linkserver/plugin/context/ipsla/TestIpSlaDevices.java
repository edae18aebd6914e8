/*
 * Two tests of the IP SLA plugin on virtual devices that the server test case builds. The first
 * counts one device's "updated" listeners before and after only the IP SLA plugin deinstalls that
 * device, with a second device present so that only the deinstalled one may lose a listener. The
 * second gives a device a copy table whose getter and setter act out a copy job, then runs the
 * helper's copy and counts the reads it needs.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * The IP SLA plugin on devices: each device's "updated" listener goes when that device is
 * deinstalled, and copying the running configuration to startup waits for the new copy row.
 */
public class TestIpSlaDevices extends ServerTestCase
{
  public TestIpSlaDevices()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.ipsla");
  }
  
  public void testDeinstallRemovesListenerOfItsDevice() throws Exception
  {
    DefaultDeviceContext first = createVirtualDevice("first");
    createVirtualDevice("second");
    // Taken after both devices exist, so the only change the assertion can see is the one the
    // deinstall makes.
    int listeners = first.getEventData("updated").getListenersCount();
    for (ContextPlugin plugin : Server.getPluginDirector().getContextPlugins())
    {
      if (plugin instanceof IpSlaContextPlugin)
      {
        plugin.deinstall(first);
      }
    }
    assertEquals(listeners - 1, first.getEventData("updated").getListenersCount());
  }
  
  public void testCopyToStartupWaitsForNewRow() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("router");
    TableFormat format = new TableFormat();
    format.addField("<ccCopyIndex><L>");
    for (String field : new String[] { "ccCopySourceFileType", "ccCopyDestFileType", "ccCopyEntryRowStatus", "ccCopyState" })
    {
      format.addField("<" + field + "><I><F=N>");
    }
    final DataTable copies = new DataTable(format);
    // an earlier copy, completed
    copies.addRecord(1L, 4, 3, 1, 3);
    // A one-slot array so the anonymous getter can count its reads.
    final int[] reads = new int[1];
    VariableDefinition vd = new VariableDefinition("ccCopyTable", format, true, true, "Copies");
    vd.setGetter(new VariableGetter()
    {
      // Reads before the setter has added a row don't count, since the && stops before the
      // increment. After that, the first read returns the new row still running, and the second
      // sets its state to 3, the value of the completed earlier row.
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
      {
        // the new copy runs, and completes at the second read
        if (copies.getRecordCount() > 1 && ++reads[0] > 1)
        {
          copies.getRecord(1).setValue("ccCopyState", 3);
        }
        // A copy goes out, so the caller can't change the table that the getter and setter keep.
        return copies.clone();
      }
    });
    vd.setSetter(new VariableSetter()
    {
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
      {
        // The new row takes the index of the last row the caller wrote, with state 2 rather than
        // the completed 3, so it keeps running until the getter completes it.
        copies.addRecord(value.getRecord(value.getRecordCount() - 1).getLong("ccCopyIndex"), 4, 3, 4, 2);
        return true;
      }
    });
    device.addVariableDefinition(vd);
    
    IpSlaHelper.copyRunningConfToStartup(device);
    // Exactly two reads after the new row: the helper must poll until the row completes and stop
    // there.
    assertEquals(2, reads[0]);
  }
}
