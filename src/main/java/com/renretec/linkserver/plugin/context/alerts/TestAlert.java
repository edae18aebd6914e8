/*
 * Server tests for alert contexts. One test checks that an alert created under an alerts container
 * gets the expected path and can no longer be found after deletion. The other drives a debug event
 * trigger through pending and escalation states. It captures each fired alert event with a
 * listener and latch, acknowledges that event through the events context's acknowledge function,
 * and waits for the alert status to change after each step.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DebugContext;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestAlert extends ServerTestCase
{
  protected static final String ALERT_NAME = "test";

  public TestAlert() throws Exception
    {
      super(SetupType.LOGGING);
    }

  public void testCreationAndDestruction() throws Exception
    {
      AlertsContext asc = new AlertsContext(null);
      addToRoot(asc);

      AlertContext ac = AlertsTestHelper.createAlert(asc);

      assertNotNull(ac);
      // The path is built from the container name alerts and ALERT_NAME, which confirms the alert
      // was placed under the container.
      assertEquals(ContextUtils.createName("alerts", "test"), ac.getPath());
      AlertsTestHelper.deleteAlert(asc);
      Context con = getContextManager().get(ALERT_NAME, Server.getCallerController());
      assertNull(con);
    }

  public void testPendingInstancesAndEscalation() throws Exception
    {
      AlertsContext asc = new AlertsContext(null);
      addToRoot(asc);
      // The debug and events contexts are needed because the trigger watches the debug context and
      // acknowledgement goes through the events context.
      addToRoot(new DebugContext());
      addToRoot(new EventsContext());
      AlertContext ac = AlertsTestHelper.createAlert(asc);
      // Turns on pending alerts and number-based escalation with a threshold of 2; the second
      // phase fires exactly two events to reach that threshold.
      ac.setVariableField("escalation",
          "pending", true, getContextManager().getCallerController());

      ac.setVariableField("escalation",
          "numberEscalation", true, getContextManager().getCallerController());
      ac.setVariableField("escalation",
          "numberThreshold", 2, getContextManager().getCallerController());

      EventTrigger et = new EventTrigger("debug", "test");
      AlertManager.get().addEventTrigger(ac, et);
      // The status must be 0 right after the trigger is added, before any event fires.
      assertEquals(0, ac.getStatus().getStatus());

      // Firing some event, it is redirected into the "alert" event of the context
      final CountDownLatch latch = new CountDownLatch(1);
      final Holder<Event> h = new Holder<Event>();
      // The listener keeps the alert event so that its context, name and id can be passed to
      // acknowledge, and it releases the latch when the event arrives; await waits at most 10
      // seconds.
      ac.addEventListener("alert", new DefaultContextEventListener(getCallerController())
      {
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          h.put(ev);
          latch.countDown();
        }
      });
      getServerContext("debug").fireEvent("test");
      latch.await(10000, TimeUnit.MILLISECONDS);

      assertTrue(AlertsTestHelper.isRegisteredWithinDebugContext(ac, 0));
      assertEquals(2, ac.getStatus().getStatus());

      Context eventsContext = getContextManager().get("events", getContextManager().getCallerController());

      eventsContext.callFunction("acknowledge", getContextManager().getCallerController(), new Object[]{h.get().getContext(), h.get().getName(), h.get().getId(), "Acknowledged.", "admin"});
      // Acknowledging the captured event should remove the alert's registration in the debug
      // context and then bring the status back to 0.
      TestUtils.wait(10000, 100, "Pending alert wasn't unregistered from debug context after acknowledgement", new Condition()
      {
        @Override
        public boolean check() throws ContextException
        {
          return !AlertsTestHelper.isRegisteredWithinDebugContext(ac, 0);
        }
      });

      TestUtils.wait(10000, 100, "Not enabled", new Condition()
      {
        @Override
        public boolean check() throws ContextException
        {
          return 0 == ac.getStatus().getStatus();
        }
      });


      final CountDownLatch latch2 = new CountDownLatch(1);
      final Holder<Event> h2 = new Holder<Event>();
      // A second listener and latch are needed because the first latch is already at zero; the
      // first listener stays registered and also receives these events.
      ac.addEventListener("alert", new DefaultContextEventListener(getCallerController())
      {
        @Override
        public void handle(Event ev) throws EventHandlingException
        {
          h2.put(ev);
          latch2.countDown();
        }
      });
      // Two firings match numberThreshold 2, after which the status is expected to reach 3.
      getServerContext("debug").fireEvent("test");
      getServerContext("debug").fireEvent("test");

      TestUtils.wait(10000, 100, "Not escalated", new Condition()
      {
        @Override
        public boolean check() throws ContextException
        {
          return 3 == ac.getStatus().getStatus();
        }
      });

      // Acknowledging
      eventsContext.callFunction("acknowledge", getContextManager().getCallerController(), new Object[]{h2.get().getContext(), h2.get().getName(), h2.get().getId(), "Acknowledged.", "admin"});

      // After the second captured event is acknowledged, the status is expected to fall to 2
      // rather than 0.
      TestUtils.wait(10000, 100, "Not active", new Condition()
      {
        @Override
        public boolean check() throws ContextException
        {
          return 2 == ac.getStatus().getStatus();
        }
      });

      AlertsTestHelper.deleteAlert(asc);
    }
}
