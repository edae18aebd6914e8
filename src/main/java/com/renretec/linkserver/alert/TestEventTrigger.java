/*
 * Tests event-driven alert triggers end to end: each test creates an alert, attaches an
 * EventTrigger on the "debug" context's "test" event, fires events through that context and checks
 * the outcome. Outcomes are observed either through an "alertnotify" listener that stores the
 * event in a Holder and releases a one-shot latch, or by reading the alert's "eventTriggerStatus"
 * details via isActiveForDebugContext. Each test ends by deleting the alert through
 * AlertsTestHelper.
 */
package com.renretec.linkserver.alert;

import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestEventTrigger extends ServerTestCase
{
  
  /**
   * Upper bound for each latch wait and the fixed sleep used before checking trigger status.
   */
  private static final int UPDATE_TIME = 3000; // In ms
  
  public TestEventTrigger() throws Exception
  {
    super(SetupType.NORMAL);
  }
  
  public void testEventTrigger() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    EventTrigger et = new EventTrigger("debug", "test");
    // Only events whose int field exceeds 5000 should raise the alert.
    et.setExpression("{int} > 5000");
    
    AlertManager.get().addEventTrigger(ac, et);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder();
    
    ac.addEventListener("alertnotify", new ServerEventListener() {
      public void handle(Event ev) throws EventHandlingException
      {
        h.put(ev);
        
        latch.countDown();
      }
    });
    
    getServerContext("debug").fireEvent("test", new Object[] { "", 4000 });
    
    // No notification is expected here, so this wait normally runs the full timeout; the
    // assertions rely on the holder, not on the await result.
    latch.await(UPDATE_TIME, TimeUnit.MILLISECONDS);
    
    assertNull(h.get());
    
    getServerContext("debug").fireEvent("test", new Object[] { "", 6000 });
    
    // The latch is still at one, so this returns as soon as the listener fires for the 6000 event.
    latch.await(UPDATE_TIME, TimeUnit.MILLISECONDS);
    
    assertNotNull(h.get());
    // The notification carries the triggering event's data under "data", so its format must match
    // the debug context's test event format.
    assertEquals(DebugContext.EFT_TEST, h.get().getData().rec().getDataTable("data").getFormat());
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testEventCorrelation() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    EventTrigger et = new EventTrigger("debug", "test");
    // The trigger activates on "test" and is deactivated by a later "anotherTest" event whose str
    // field satisfies the correlator expression.
    et.setCorrelated("anotherTest");
    et.setCorrelator("length({str}) > 5");
    
    AlertManager.get().addEventTrigger(ac, et);
    
    assertFalse(isActiveForDebugContext(ac));
    
    getServerContext("debug").fireEvent("test", new Object[] { });
    
    Thread.currentThread().sleep(UPDATE_TIME);
    
    assertTrue(isActiveForDebugContext(ac));
    
    // "xxx" has length 3, which fails "length({str}) > 5", so the trigger must stay active.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxx" });
    
    Thread.currentThread().sleep(UPDATE_TIME);
    
    assertTrue(isActiveForDebugContext(ac));
    
    // "xxxxxx" has length 6, which satisfies the correlator, so the trigger is expected to go
    // inactive.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxx" });
    
    Thread.currentThread().sleep(UPDATE_TIME);
    
    assertFalse(isActiveForDebugContext(ac));
    
    AlertsTestHelper.deleteAlert();
  }
  
  public void testActivationByMultipleEvents() throws Exception
  {
    AlertContext ac = AlertsTestHelper.createAlert();
    
    EventTrigger et = new EventTrigger("debug", "test");
    // Activation requires five "test" events within the period.
    et.setCount(5);
    et.setPeriod(60000);
    
    AlertManager.get().addEventTrigger(ac, et);
    
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder();
    
    ac.addEventListener("alertnotify", new ServerEventListener() {
      public void handle(Event ev) throws EventHandlingException
      {
        h.put(ev);
        
        latch.countDown();
      }
    });
    
    // Three events fall short of the count of five, so no notification should arrive.
    getServerContext("debug").fireEvent("test", new Object[] { });
    getServerContext("debug").fireEvent("test", new Object[] { });
    getServerContext("debug").fireEvent("test", new Object[] { });
    
    latch.await(UPDATE_TIME, TimeUnit.MILLISECONDS);
    
    assertNull(h.get());
    
    // Three more bring the total to six, reaching the count within the period.
    getServerContext("debug").fireEvent("test", new Object[] { });
    getServerContext("debug").fireEvent("test", new Object[] { });
    getServerContext("debug").fireEvent("test", new Object[]  { });
    
    latch.await(UPDATE_TIME, TimeUnit.MILLISECONDS);
    
    assertNotNull(h.get());
    
    AlertsTestHelper.deleteAlert();
  }
  
  /**
   * Reads the alert's "eventTriggerStatus" details table and finds the row whose "context" equals
   * the debug context's detailed string; a missing row counts as inactive.
   */
  private boolean isActiveForDebugContext(AlertContext ac) throws ContextException
  {
    DataTable details = ac.getVariable("eventTriggerStatus", Server.getCallerController()).rec().getDataTable("details");
    
    String debugContextDesc = getServerContext("debug").toDetailedString();
    
    DataRecord debugContextDetails = details.select("context", debugContextDesc);
    return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
  }
}
