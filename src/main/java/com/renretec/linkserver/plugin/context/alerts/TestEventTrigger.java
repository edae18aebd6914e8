/*
 * Tests how event triggers raise and clear an alert. Each test adds a fresh AlertsContext and a
 * DebugContext to the root, creates an alert through AlertsTestHelper and attaches an EventTrigger
 * on the debug context's "test" event. It then fires events on the context named "debug" and
 * checks the alert's state. Some tests watch a listener on the alert's "alertnotify" event, which
 * stores the notification in a Holder and releases a one-count latch. Others poll the helper's
 * active and registered checks, or the alert status. Each test deletes the alert at the end.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestEventTrigger extends ServerTestCase {

  public TestEventTrigger() throws Exception {
    super(SetupType.LOGGING);
  }

  public void testEventTrigger() throws Exception {
    // The trigger and every fireEvent call reach the debug context by the name "debug", so both
    // contexts are added to the root before the trigger is attached.
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    AlertContext ac = AlertsTestHelper.createAlert(asc);
    EventTrigger et = new EventTrigger("debug", "test");
    // Only "test" events whose int field exceeds 5000 raise the alert: 4000 fails and 6000 passes.
    et.setExpression("{int} > 5000");
    AlertManager.get().addEventTrigger(ac, et);

    // The listener stores the first notification and counts the latch down once. A timed-out await
    // leaves the count at 1, so the same latch still blocks the second wait.
    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<Event>();

    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        h.put(ev);
        latch.countDown();
      }
    });
    
    // Event data is positional: an empty str field, then int 4000. Since 4000 > 5000 is false, the
    // holder must still be empty after the three-second timeout.
    getServerContext("debug").fireEvent("test", new Object[] { "", 4000 });
    // The result of await is ignored; the holder assertions decide whether a notification came.
    latch.await(3, TimeUnit.SECONDS);
    assertNull(h.get());

    getServerContext("debug").fireEvent("test", new Object[] { "", 6000 });

    latch.await(3, TimeUnit.SECONDS);
    assertNotNull(h.get());
    // The notification nests the triggering event two levels deep, each level under a "data"
    // field. Its format must equal the debug context's test event format, so the original event
    // data is carried through.
    assertEquals(DebugContext.EFT_TEST, h.get().getData().rec().getDataTable("data").rec().getDataTable("data").getFormat());
    
    AlertsTestHelper.deleteAlert(asc);
  }

  public void testEventCorrelation() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    final AlertContext ac = AlertsTestHelper.createAlert(asc);
    EventTrigger et = new EventTrigger("debug", "test");
    // With no expression set, any "test" event raises the alert. It stays raised until an
    // "anotherTest" event arrives whose str field is longer than five characters.
    et.setCorrelated("anotherTest");
    et.setCorrelator("length({str}) > 5");
    AlertManager.get().addEventTrigger(ac, et);

    assertFalse(AlertsTestHelper.isActiveForDebugContext(ac));
    assertFalse(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));

    // The value "abcd" does not matter here, because the trigger has no expression.
    getServerContext("debug").fireEvent("test", new Object[] { "abcd" });
    
    // wait until alert context reports that it is "active for" our debug context
    TestUtils.wait(10 * 1000, 100, "Not active for debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
      
    });

    // Ensure that it is registered in the debug context (as an active alert)
    TestUtils.wait(10 * 1000, 100, "Not registered in debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
      
    });
    
    // Ensure that it has an active status
    TestUtils.wait(10 * 1000, 100, "Alert context doesn't have active status", new Condition() {

      @Override
      public boolean check() throws ContextException {
        // The test treats status 2 as active; the end of this test expects 0, the enabled status.
        return ac.getStatus().getStatus() == 2;
      }
      
    });
    
    // length("xxx") is 3, which is not > 5, so the correlator fails and the alert must stay
    // raised.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxx" });
    
    // Ensure that it is still "active for" debug context
    TestUtils.wait(10 * 1000, 100, "Not active for debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
      
    });

    // Ensure that it is still registered in the debug context (as an active alert)
    TestUtils.wait(10 * 1000, 100, "Not registered in debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
      
    });

    // length("xxxxxx") is 6 > 5, so this correlated event clears the alert.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxx" });
    
    // Ensure that the alert context no longer reports that it is "active for" our debug context
    TestUtils.wait(10 * 1000, 100, "Active for debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return !AlertsTestHelper.isActiveForDebugContext(ac);
      }
      
    });

    // Ensure that it is no longer registered in the debug context (as an active alert)
    TestUtils.wait(10 * 1000, 100, "Not registered in debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return !AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
      
    });

    // Ensure that it returns to "enabled" state
    TestUtils.wait(10 * 1000, 100, "Alert context doesn't return to normal (enabled) status", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return ac.getStatus().getStatus() == 0;
      }
      
    });
    
    AlertsTestHelper.deleteAlert(asc);
  }

  public void testActivationByMultipleEvents() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    final AlertContext ac = AlertsTestHelper.createAlert(asc);
    EventTrigger et = new EventTrigger("debug", "test");
    // The alert is raised only after five "test" events fall within a 60 000 ms period.
    et.setCount(5);
    et.setPeriod(60 * 1000l);
    et.setCorrelated("anotherTest");
    et.setCorrelator("length({str}) > 5");
    AlertManager.get().addEventTrigger(ac, et);

    final CountDownLatch latch = new CountDownLatch(1);
    final Holder<Event> h = new Holder<Event>();

    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        h.put(ev);
        latch.countDown();
      }
    });
    
    // Three events are below the count of five, so after three seconds there is no notification,
    // no active flag and no registration.
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    
    latch.await(3, TimeUnit.SECONDS);
    assertNull(h.get());
    assertFalse(AlertsTestHelper.isActiveForDebugContext(ac));
    assertFalse(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));

    // Three more events make six within the period, which reaches the count of five, so the
    // notification arrives.
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");
    getServerContext("debug").fireEvent("test");

    latch.await(3, TimeUnit.SECONDS);
    assertNotNull(h.get());

    // Once the notification has arrived, these checks run directly, without polling.
    assertTrue(AlertsTestHelper.isActiveForDebugContext(ac));
    assertTrue(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1));
    
    // Lengths 4 and 5 fail the correlator, while 6, 7 and 8 pass. That gives only three matching
    // correlated events, and the test expects the alert to stay active, so the count of five
    // applies to correlated events as well.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxx" });
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxx" });
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxx" });
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxxx" });
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxxxx" });

    // Ensure that it is still "active for" debug context
    TestUtils.wait(10 * 1000, 100, "Not active for debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isActiveForDebugContext(ac);
      }
      
    });

    // Ensure that it is still registered in the debug context (as an active alert)
    TestUtils.wait(10 * 1000, 100, "Not registered in debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
      
    });

    // Lengths 9 and 10 bring the matching correlated events to five, after which the alert must
    // clear.
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxxxxx" });
    getServerContext("debug").fireEvent("anotherTest", new Object[] { "xxxxxxxxxx" });
    
    // Ensure that the alert context no longer reports that it is "active for" our debug context
    TestUtils.wait(10 * 1000, 100, "Active for debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return !AlertsTestHelper.isActiveForDebugContext(ac);
      }
      
    });

    // Ensure that it is no longer registered in the debug context (as an active alert)
    TestUtils.wait(10 * 1000, 100, "Registered in debug context", new Condition() {

      @Override
      public boolean check() throws ContextException {
        return !AlertsTestHelper.isRegisteredWithinDebugContext(ac, 1);
      }
      
    });
    
    AlertsTestHelper.deleteAlert(asc);
  }

}
