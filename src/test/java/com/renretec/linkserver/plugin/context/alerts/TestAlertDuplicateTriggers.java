/*
 * Adds an alerts context and a debug context to the root and creates an alert. Two equal event
 * triggers on debug's "test" event are registered on it, then one on "anotherTest". Firing
 * "anotherTest" must reach the alert's "alertnotify" event within three seconds, which shows the
 * third trigger was registered despite the duplicate before it. The alert is deleted at the end.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two equal trigger records must not keep the triggers after them from being registered.
 */
public class TestAlertDuplicateTriggers extends ServerTestCase {

  public TestAlertDuplicateTriggers() throws Exception {
    super(SetupType.LOGGING);
  }

  public void testTriggerAfterDuplicateIsRegistered() throws Exception {
    AlertsContext asc = new AlertsContext(null);
    addToRoot(asc);
    addToRoot(new DebugContext());

    AlertContext ac = AlertsTestHelper.createAlert(asc);
    AlertManager.get().addEventTrigger(ac, new EventTrigger("debug", "test"));
    // Equal to the previous trigger.
    AlertManager.get().addEventTrigger(ac, new EventTrigger("debug", "test"));
    // The trigger after the duplicate, the only one the fired event matches.
    AlertManager.get().addEventTrigger(ac, new EventTrigger("debug", "anotherTest"));

    final CountDownLatch latch = new CountDownLatch(1);
    // The latch of 1 opens on the first notification.
    ac.addEventListener("alertnotify", new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event ev) throws EventHandlingException {
        latch.countDown();
      }
    });

    getServerContext("debug").fireEvent("anotherTest", new Object[] { "abcdefg" });
    // await gives false after three seconds without a notification, which fails the assertion.
    assertTrue(latch.await(3, TimeUnit.SECONDS));

    AlertsTestHelper.deleteAlert(asc);
  }
}
