/*
 * Tests variable triggers, which watch the int field of the debug context's "test" variable. They
 * cover activation and deactivation delays, the monitor-changes mode and flapping detection. Each
 * test builds a fresh alerts tree, attaches a VariableTrigger and listens on the alert's
 * "alertnotify" event through a holder and a one-count latch. It then sets the variable and checks
 * the results after fixed DELAY waits. The private helpers read the alert's
 * "variableTriggerStatus" details and the debug context's "activeAlerts" table. A background
 * ValueChanger thread toggles the value to provoke flapping.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestVariableTrigger extends ServerTestCase {

  /**
   * In seconds, used both as the latch timeout and the sleep length. Two steps of 2 s each
   * straddle the triggers' 3000 ms delays.
   */
  private static final int DELAY = 2;

  public TestVariableTrigger() throws Exception {
    super(SetupType.LOGGING);
  }

  public void testVariableTrigger() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    AlertContext ac = AlertsTestHelper.createAlert(asc);
    // The alert is raised once {int} > 5000 has held for 3000 ms, checked every 100 ms. It is
    // cleared once {int} < 2000 has held for 3000 ms.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} > 5000");
    vt.setDelay(3000l);
    vt.setPeriod(100l);
    vt.setDeactivator("{int} < 2000");
    vt.setDeactivationDelay(3000l);
    AlertManager.get().addVariableTrigger(ac, vt);

    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<Event>();

    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        h.put(ev);
        latch.countDown();
      }
    });

    // Nothing has been set yet, so no notification may come within the first 2 s.
    latch.await(DELAY, TimeUnit.SECONDS);
    assertNull(h.get());
    
    getServerContext("debug").setVariableField("test", "int", 7000, getCallerController());
    // Only 2 s have passed since setting 7000, short of the 3000 ms delay, so there is still no
    // notification.
    latch.await(DELAY, TimeUnit.SECONDS);
    assertNull(h.get());
    
    // 4 s in total exceeds the delay, so the notification must have arrived.
    latch.await(DELAY, TimeUnit.SECONDS);
    assertNotNull(h.get());

    assertEquals(DebugContext.VFT_TEST, h.get().getData().rec().getDataTable("data").rec().getDataTable("data").getFormat());
    
    // Deactivation 
    getServerContext("debug").setVariableField("test", "int", 4000, getCallerController());
    // 4000 is neither above 5000 nor below 2000, so the alert stays active.
    Thread.sleep(DELAY * 1000);
    assertTrue(isActiveForDebugContext(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));
    

    // 1000 < 2000 starts the deactivation delay. After 2 s the alert is still active; after 4 s in
    // total it must be cleared.
    getServerContext("debug").setVariableField("test", "int", 1000, getCallerController());
    Thread.sleep(DELAY * 1000);
    assertTrue(isActiveForDebugContext(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));

    Thread.sleep(DELAY * 1000);
    assertFalse(isActiveForDebugContext(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));

    AlertsTestHelper.deleteAlert(asc);
  }

  public void testMonitorStateChanges() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    AlertContext ac = AlertsTestHelper.createAlert(asc);
    // The expression is the field itself, and in MODE_CHANGES a change of its value (here to 1)
    // sends the notification.
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int}");
    vt.setPeriod(100l);
    // Monitor state changes mode
    vt.setMode(VariableTrigger.MODE_CHANGES);
    AlertManager.get().addVariableTrigger(ac, vt);

    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<Event>();

    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        h.put(ev);
        latch.countDown();
      }
    });

    latch.await(DELAY, TimeUnit.SECONDS);
    assertNull(h.get());
    
    getServerContext("debug").setVariableField("test", "int", 1, getCallerController());
    latch.await(DELAY, TimeUnit.SECONDS);
    assertNotNull(h.get());

    AlertsTestHelper.deleteAlert(asc);
  }

  public void testFlapping() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    AlertContext ac = AlertsTestHelper.createAlert(asc);
    VariableTrigger vt = new VariableTrigger("debug", "test", "{int} == 0");
    // The trigger checks every 10 ms, and the Flapping settings let it report rapid toggling as
    // flapping.
    vt.setPeriod(10l);
    vt.setFlapping(new Flapping(true, 30, 10));
    AlertManager.get().addVariableTrigger(ac, vt);

    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<Event>();

    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        h.put(ev);
        latch.countDown();
      }
    });

    assertFalse(isFlappingForDebugContext(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));
    
    // Toggles int between 0 and 1 in a tight loop, so {int} == 0 keeps flipping.
    ValueChanger changer = new ValueChanger();
    changer.start();
    
    latch.await(DELAY, TimeUnit.SECONDS);
    Thread.sleep(DELAY * 1000);
    
    assertNotNull(h.get());
    assertTrue(isFlappingForDebugContext(ac));
    assertTrue(isActiveOrFlappingForDebugContext(ac));

    // The notification cause must contain the localized flapping text from Lsres.
    assertTrue(h.get().getData().rec().getString("cause").indexOf(Lsres.get().getString("alFlapping")) != -1);
    
    // Stops the toggling; 2 s later both the flapping flag and the active-alert row must be gone.
    changer.interrupt();

    Thread.sleep(DELAY * 1000);
    assertFalse(isFlappingForDebugContext(ac));
    assertFalse(isActiveOrFlappingForDebugContext(ac));

    AlertsTestHelper.deleteAlert(asc);
  }

  /**
   * Reads the "active" flag from the debug context's row; a missing row counts as inactive.
   */
  private boolean isActiveForDebugContext(AlertContext ac) throws ContextException {
    DataRecord debugContextDetails = getDetailsRecord(ac);

    return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
  }

  private boolean isFlappingForDebugContext(AlertContext ac) throws ContextException {
    DataRecord debugContextDetails = getDetailsRecord(ac);

    return debugContextDetails != null ? debugContextDetails.getBoolean("flapping") : false;
  }

  /**
   * Looks in the debug context's "activeAlerts" table for a row whose alert column is this alert's
   * path. Any such row means active or flapping.
   */
  private boolean isActiveOrFlappingForDebugContext(AlertContext ac) throws ContextException {
    Context dc = getContextManager().get("debug", getCallerController());
    DataTable alerts = dc.getVariable("activeAlerts", getCallerController());
    DataRecord debugContextDetails = alerts.select("alert", ac.getPath());
    return debugContextDetails != null;
  }
  
  /**
   * Selects the row of the alert's "details" table whose "context" equals the debug context's
   * detailed string. The callers treat a null result as no status.
   */
  private DataRecord getDetailsRecord(AlertContext ac) throws ContextException {
    DataTable details = ac.getVariable("variableTriggerStatus", getCallerController()).rec().getDataTable("details");

    String debugContextDesc = getServerContext("debug").toDetailedString();
    DataRecord debugContextDetails = details.select("context", debugContextDesc);
    return debugContextDetails;
  }

  /**
   * Runs until interrupted, fetching the debug context on each pass. A ContextException is logged
   * and does not end the loop.
   */
  private class ValueChanger extends Thread {
    
    @Override
    public void run() {
      int i = 0;
      
      while (!isInterrupted()) {
        try {
          // i % 2 alternates the value 0, 1, 0, 1 and so on.
          getContextManager().get("debug", getCallerController()).setVariableField("test", "int", i % 2, getCallerController());
          i++;
        } catch (ContextException ex) {
          Log.CORE.fatal("Error in value changer", ex);
        }
      }
    }
    
  }
  
}
