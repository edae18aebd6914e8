/*
 * Tests variable-driven alert triggers on the "debug" context's "test" variable: activation delay
 * and deactivation with its own delay, notification on state change, and flapping detection. Each
 * test creates an alert, registers a VariableTrigger, listens for "alertnotify" with a Holder and
 * one-shot latch, then changes the variable's int field and checks the notification or the
 * per-context "variableTriggerStatus" row. ValueChanger is a background thread that toggles the
 * field to provoke flapping until it is interrupted.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.Flapping;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TestVariableTrigger extends ServerTestCase
{
  
  /**
   * Used both as the latch timeout and, multiplied by 1000, as the sleep before status checks.
   */
  private static final int DELAY = 2; // In seconds

  public TestVariableTrigger() throws Exception
  {
    super(SetupType.NORMAL);
  }

  public void testFlapping() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // The condition holds only while int is 0, so ValueChanger's alternating 0 and 1 keeps it
    // switching.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} == 0");
    vt.setPeriod(10);
    vt.setFlapping(new Flapping(true, 30, 10));
    
    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder();
    
    ac.addEventListener("alertnotify", new ServerEventListener() {
      public void handle(Event ev) throws EventHandlingException
      {
        h.put(ev);
        
        latch.countDown();
      }
    });
    
    assertFalse(isFlappingForDebugContext(ac));
    
    ValueChanger changer = new ValueChanger();
    changer.start();

    // The test expects the flapping notification within this wait.
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    assertTrue(isFlappingForDebugContext(ac));
    
    // The notification's cause text must contain the localized "alFlapping" resource string.
    assertTrue(h.get().getData().rec().getString("cause").indexOf(Lsres.get().getString("alFlapping")) != -1);
    
    // Stopping the toggling lets the flapping state clear before the final check.
    changer.interrupt();
    
    Thread.currentThread().sleep(DELAY * 1000);
    
    assertFalse(isFlappingForDebugContext(ac));
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testVariableTrigger() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} > 5000");
    // With a delay of 3000 the alert must not fire after the first 2-second wait following the
    // change to 7000, but must fire by the end of the second one.
    vt.setDelay(3000);
    vt.setPeriod(100);
    vt.setDeactivator("{int} < 2000");
    vt.setDeactivationDelay(3000);
    
    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder();
    
    ac.addEventListener("alertnotify", new ServerEventListener() {
      public void handle(Event ev) throws EventHandlingException
      {
        h.put(ev);
        
        latch.countDown();
      }
    });
    
    // Nothing has changed yet, so this waits the full timeout and no notification should be
    // stored.
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    getServerContext("debug").setVariableField("test", "int", 7000, Server.getCallerController());
    
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNull(h.get());
    
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    assertEquals(DebugContext.VFT_TEST, h.get().getData().rec().getDataTable("data").getFormat());
    
    // 4000 no longer meets the activation expression but is not below 2000, so the deactivator
    // does not apply and the trigger stays active.
    getServerContext("debug").setVariableField("test", "int", 4000, Server.getCallerController());

    Thread.currentThread().sleep(DELAY * 1000);
    
    assertTrue(isActiveForDebugContext(ac));
    
    // 1000 satisfies the deactivator, but the 3000 deactivation delay keeps the trigger active at
    // the 2-second check and lets it go inactive by the 4-second check.
    getServerContext("debug").setVariableField("test", "int", 1000, Server.getCallerController());

    Thread.currentThread().sleep(DELAY * 1000);
    
    assertTrue(isActiveForDebugContext(ac));
    
    Thread.currentThread().sleep(DELAY * 1000);
    
    assertFalse(isActiveForDebugContext(ac));
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testMonitorStateChanges() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    // With state-change monitoring, a change in the expression's value is enough to notify.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int}");
    vt.setPeriod(100);
    vt.setMonitorStateChange(true);

    AlertManager.get().addVariableTrigger(ac, vt);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder();
    
    ac.addEventListener("alertnotify", new ServerEventListener() {
      public void handle(Event ev) throws EventHandlingException
      {
        h.put(ev);
        
        latch.countDown();
      }
    });
    
    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNull(h.get());

    // Changing int is expected to produce a notification within the next wait.
    getServerContext("debug").setVariableField("test", "int", 1, Server.getCallerController());

    latch.await(DELAY, TimeUnit.SECONDS);
    
    assertNotNull(h.get());
    
    AlertsTestHelper.deleteAlert();
  }

  
  private boolean isActiveForDebugContext(AlertContext ac) throws ContextException
  {        
    DataRecord debugContextDetails = getDetailsRecord(ac);
    return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
  }
  
  private boolean isFlappingForDebugContext(AlertContext ac) throws ContextException
  {
    DataRecord debugContextDetails = getDetailsRecord(ac);
    return debugContextDetails != null ? debugContextDetails.getBoolean("flapping") : false;
  }
  
  /**
   * Finds the "variableTriggerStatus" details row whose "context" equals the debug context's
   * detailed string; both status helpers treat a null result as false.
   */
  private DataRecord getDetailsRecord(AlertContext ac) throws ContextException
  {
    DataTable details = ac.getVariable("variableTriggerStatus", Server.getCallerController()).rec().getDataTable("details");
    
    String debugContextDesc = getServerContext("debug").toDetailedString();
    
    DataRecord debugContextDetails = details.select("context", debugContextDesc);
    return debugContextDetails;
  }
  
  /**
   * Writes int as i % 2 in a tight loop, alternating 0 and 1, until interrupted; a
   * ContextException is logged and the loop continues.
   */
  private static class ValueChanger extends Thread
  {
    @Override
    public void run()
    {
      int i = 0;
      
      while (!isInterrupted())
      {
        try
        {
          // The context is looked up again on every pass rather than held between iterations.
          Server.getContextManager().get("debug", Server.getCallerController()).setVariableField("test", "int", i % 2, Server.getCallerController());
          
          i++;
        } 
        catch (ContextException ex)
        {
          Logger.getLogger("ag.core").fatal("Error in value changer", ex);
        }
      }
    }
    
  }
  
}
