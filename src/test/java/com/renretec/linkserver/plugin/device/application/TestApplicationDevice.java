/*
 * Loads the application driver and checks two paths: the devices context's creationProperties
 * function returning a template for that driver, and periodic executions that run sh commands
 * whose results are read as device variables named after each execution. Each command test writes
 * the executions table, waits up to 20000 ms for synchronization, then reads exitCode, output and
 * errors from the result record.
 */
package com.renretec.linkserver.plugin.device.application;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * An application device added as a user adds one: the add dialog's template, then a command the
 * device runs, with its output and exit code.
 */
public class TestApplicationDevice extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.application";
  
  public TestApplicationDevice()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testCreationPropertiesGiveTemplateWithName() throws Exception
  {
    // The function takes a one-row table naming the driver and returns a template whose record
    // already holds driver and name.
    DataTable template = getServerContext(ContextUtils.devicesContextPath(DEFAULT_OWNER)).callFunction("creationProperties", getCaller(), new SimpleDataTable(new TableFormat(1, 1, "<driver><S>"), DRIVER));
    
    assertEquals(DRIVER, template.rec().getString("driver"));
    assertNotNull(template.rec().getString("name"));
    assertTrue(template.getFormat().hasField("description"));
  }
  
  public void testCommandGivesOutputAndExitCode() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "app", "Application", DRIVER, true);
    
    DataTable executions = new DataTable(ApplicationDeviceDriver.VFT_PERIODIC_EXECUTIONS);
    // The script writes out to standard output and err to standard error, then exits 3, well
    // within the 1000 ms timeout.
    DataRecord rec = executions.addRecord().setValue("name", "run").setValue("command", "sh").setValue("timeout", 1000L);
    rec.getDataTable("arguments").addRecord("-c");
    rec.getDataTable("arguments").addRecord("echo out; echo err >&2; exit 3");
    // exec lets sleep replace the shell, so the started process outlives the 500 ms timeout; the
    // line printed before it is still expected as output.
    executions.addRecord().setValue("name", "slow").setValue("command", "sh").setValue("timeout", 500L);
    executions.getRecord(1).getDataTable("arguments").addRecord("-c");
    executions.getRecord(1).getDataTable("arguments").addRecord("echo early; exec sleep 10");
    device.setVariable(ApplicationDeviceDriver.V_PERIODIC_EXECUTIONS_TABLE, getCaller(), executions);
    // The variables run and slow are read only after synchronization completes.
    waitForSync(device, 20000);
    
    // The request controller gives the read up to 10000 ms.
    DataRecord result = device.getVariable("run", getCaller(), new SynchronousRequestController(10000L)).rec();
    assertEquals(3, result.getInt("exitCode").intValue());
    assertEquals("out\n", result.getString("output"));
    assertEquals("err\n", result.getString("errors"));
    
    assertEquals("early\n", device.getVariable("slow", getCaller(), new SynchronousRequestController(10000L)).rec().getString("output"));
  }
  
  public void testCommandWithMuchErrorOutputAndNoTimeoutFinishes() throws Exception
  {
    DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "app", "Application", DRIVER, true);
    
    DataTable executions = new DataTable(ApplicationDeviceDriver.VFT_PERIODIC_EXECUTIONS);
    // No timeout is set for this execution.
    DataRecord rec = executions.addRecord().setValue("name", "noisy").setValue("command", "sh");
    rec.getDataTable("arguments").addRecord("-c");
    // 200000 e characters go to standard error before done reaches standard output; that is more
    // than a pipe usually buffers, so the command finishes only if error output is drained while
    // it runs, and the length checks none is lost.
    rec.getDataTable("arguments").addRecord("head -c 200000 /dev/zero | tr '\\0' e >&2; echo done");
    device.setVariable(ApplicationDeviceDriver.V_PERIODIC_EXECUTIONS_TABLE, getCaller(), executions);
    waitForSync(device, 20000);
    
    DataRecord result = device.getVariable("noisy", getCaller(), new SynchronousRequestController(10000L)).rec();
    assertEquals("done\n", result.getString("output"));
    assertEquals(200000, result.getString("errors").length());
  }
}
