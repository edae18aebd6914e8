/*
 * Checks that a per-variable synchronization filter blocks or allows writes. After a virtual
 * device synchronizes, the test sets the filter of the int variable's settingSyncOptions record to
 * false and expects writing int to fail. It then sets the filter to true and writes the same value
 * again. setUp creates the device and tearDown deletes it.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestVariableSynchronizationFilter extends ServerTestCase
{
  private static final String DEVICE_NAME = "testDevice777";
  
  private DefaultDeviceContext deviceContext;
  
  public TestVariableSynchronizationFilter() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    
    getServer();
    deviceContext = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
  }
  
  public void testFilter() throws ContextException, InterruptedException
  {
    deviceContext.getSynchronizationManager().requestSynchronization(new SynchronizationParameters());
    TestDevice.waitForSync(deviceContext, 2);
    
    DataTable syncs = deviceContext.getVariable("settingSyncOptions", getCaller());
    // Record 6 is tried first. If its name is not int, every record is scanned by name, and the
    // test fails if none matches.
    DataRecord rec = syncs.getRecord(6);
    if (!"int".equals(rec.getString(SettingSynchronizationOptionsFormat.FIELD_NAME)))
    {
      rec = null;
      for (int i = 0; i < syncs.getRecordCount(); i++)
      {
        if ("int".equals(syncs.getRecord(i).getString(SettingSynchronizationOptionsFormat.FIELD_NAME)))
        {
          rec = syncs.getRecord(i);
          break;
        }
      }
      if (rec == null)
      {
        fail("Failed to find synchronization options for 'int' variable");
      }
    }
    
    String expression = "false";
    rec.setValue("filter", expression);
    // rec belongs to syncs, so setting its filter changes the table written back here.
    deviceContext.setVariable("settingSyncOptions", getCaller(), syncs);
    
    DataTable var = deviceContext.getVariable("int", getCaller());
    // Incrementing the first field makes the write carry a changed value, e.g. 4 becomes 5.
    var.rec().setValue(0, var.rec().getInt(0) + 1);
    boolean gotException = false;
    try
    {
      deviceContext.setVariable("int", getCaller(), var);
    }
    catch (ContextException e)
    {
      // Only a ContextException whose message contains the devErrEvaluatingFilterExpr string
      // counts. Any other message leaves gotException false and the test fails.
      gotException = e.getMessage().contains(Lsres.get().getString("devErrEvaluatingFilterExpr"));
    }
    if (!gotException)
    {
      fail("Filter should contradict setting 'int' variable");
    }
    
    expression = "true";
    rec.setValue("filter", expression);
    deviceContext.setVariable("settingSyncOptions", getCaller(), syncs);
    // The same incremented table is written again; with the filter now true the write must succeed
    // without throwing.
    deviceContext.setVariable("int", getCaller(), var);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);
    
    super.tearDown();
  }
}
