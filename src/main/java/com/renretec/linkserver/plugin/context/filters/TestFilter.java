/*
 * Tests event filter contexts on a fully set-up server: creating and deleting one, and blocking or
 * passing events on the debug context. One filter context is reused throughout testFiltering and
 * its rules are replaced between steps, so each step depends on the state left by the one before
 * it. It also checks that a persistent event that reached the admin's history is absent from a
 * newly created non-admin user's history. Latches with one-second waits decide whether a listener
 * received an event.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.FilteringContextEventListener;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestFilter extends ServerTestCase
{
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  protected static final String FILTER_NAME = "test";

  public TestFilter() throws Exception
  {
    super(SetupType.FULL);
  }

  public void testCreationAndDestruction() throws Exception
  {
    EventFilterContext c = createTestFilter();

    assertNotNull(c);
    assertEquals(ContextUtils.eventFilterContextPath("admin", FILTER_NAME), c.getPath());

    deleteTestFilter();
    // Looking up the same path after deletion must give null, which shows the context was
    // unregistered.
    Context con = getServer().getContextManager().get(ContextUtils.eventFilterContextPath("admin", FILTER_NAME), getServer().getCallerController());

    assertNull(con);
  }

  public void testFiltering() throws Exception
  {
    // The admin caller logs in as admin/admin; every later function call and listener in the test
    // uses this controller.
    CallerController adminCc = new DefaultCallerController(new ServerCallerData());
    getServer().getContextManager().getRoot().callFunction("login", adminCc, new Object[] { "admin", "admin" });

    Context debugContext = getServerContext("debug");
    EventFilterManager eventFilterManager = EventFilterManager.get();

    EventFilterContext filterContext = createTestFilter();
    // FILTER_NAME serves both as the filter name and as the name of the debug event the rule
    // matches.
    EventFilterRule rule = new EventFilterRule("Test", "debug", FILTER_NAME);
    eventFilterManager.addRule(filterContext, rule);

    CountDownLatch latch1 = new CountDownLatch(1);
    ContextEventListener listener1 = new LatchEventListener("Non-filtered", latch1, adminCc);
    debugContext.addEventListener(FILTER_NAME, listener1);
    // No filter is active yet, so the event must reach listener1 within one second.
    debugContext.fireEvent(FILTER_NAME);

    if (latch1.await(1, TimeUnit.SECONDS) == false)
    {
      fail("Event didn't occure without filter");
    }

    CountDownLatch latch2 = new CountDownLatch(1);
    ContextEventListener listener2 = new LatchEventListener("Default rule", latch2, adminCc);
    debugContext.addEventListener(FILTER_NAME, listener2);
    // Listener2 is activated with the filter and its default rule, and the test expects the event
    // to be blocked. Timing out after a full second counts as success here.
    filterContext.callFunction("activate", adminCc, new Object[] { true, listener2.getListenerCode() });

    debugContext.fireEvent(FILTER_NAME);
    if (latch2.await(1, TimeUnit.SECONDS) == true)
    {
      fail("Event was not properly filtered");
    }

    String testString = "testString";

    removeAllRules(filterContext);
    // After the rules are cleared, only this rule applies, and it passes an event only when its
    // str field equals testString.
    rule = new EventFilterRule("Test", "debug", FILTER_NAME, 0, "{str} == '" + testString + "'");
    eventFilterManager.addRule(filterContext, rule);

    CountDownLatch latch3 = new CountDownLatch(1);
    ContextEventListener listener3 = new LatchEventListener("Expression rule", latch3, adminCc);
    debugContext.addEventListener(FILTER_NAME, listener3);
    filterContext.callFunction("activate", adminCc, new Object[] { true, listener3.getListenerCode() });

    // Latch3 still has a count of 1 after the non-matching event, so the same latch can detect the
    // matching event that follows.
    debugContext.fireEvent(FILTER_NAME, new Object[] { "wrongTestString" });
    if (latch3.await(1, TimeUnit.SECONDS) == true)
    {
      fail("Event was not properly filtered by expression");
    }

    debugContext.fireEvent(FILTER_NAME, new Object[] { testString });
    if (latch3.await(1, TimeUnit.SECONDS) == false)
    {
      fail("Event was filtered by error");
    }
    // Listener3 is removed so it no longer receives the event fired below.
    debugContext.removeEventListener(FILTER_NAME, listener3);

    final Holder<Long> idHolder = new Holder<Long>();
    final CountDownLatch latch4 = new CountDownLatch(1);
    // A plain, unfiltered listener that records the event id so the event can later be found in
    // the history tables.
    ContextEventListener listener4 = new ServerEventListener() {
      @Override
      public void handle(Event ev)
      {
        idHolder.put(ev.getId());
        latch4.countDown();
      }
    };
    debugContext.addEventListener(FILTER_NAME, listener4);

    debugContext.fireEvent(FILTER_NAME);
    // The result of await is ignored; if it times out, the null id check below makes the test
    // fail.
    latch4.await(10, TimeUnit.SECONDS);
    if (idHolder.get() == null)
    {
      fail("Event ID was not assigned");
    }

    // admin must see this event

    if (existInHistory(idHolder.get(), getHistory(adminCc)) == false)
    {
      fail("Previously generated persistent event not found in history");
    }

    // event must have filtered out for non-admin like this

    UserContext userContext = UserManager.create(USERNAME, PASSWORD);
    UserManager.addPermissions(userContext, "debug", "");

    CallerController userCc = new DefaultCallerController(new ServerCallerData());
    getServer().getContextManager().getRoot().callFunction("login", userCc, new Object[] { USERNAME, PASSWORD });

    if (existInHistory(idHolder.get(), getHistory(userCc)) == true)
    {
      fail("Event found in history but should not be accessible");
    }
  }

  private DataTable getHistory(CallerController adminCc) throws ContextException
  {
    Context eventsContext = getServerContext("events");

    EntityList entities = new EntityList("debug", FILTER_NAME);
    // The test's hash code identifies the history session, and initHistory and getHistory must
    // receive the same value.
    int listenerHashCode = hashCode();

    DataTable res = eventsContext.callFunction("initHistory", adminCc, new Object[] { listenerHashCode, entities.toDataTable() });
    // The found count from initHistory is the upper bound of the 0..found range requested from
    // getHistory.
    int found = res.rec().getInt("found");

    return eventsContext.callFunction("getHistory", adminCc, new Object[] { listenerHashCode, 0, found });
  }

  private boolean existInHistory(long id, DataTable history)
  {
    boolean eventInHistory = false;
    for (DataRecord rec : history)
    {
      // getLong gives a boxed Long, so equals compares it with the autoboxed id rather than by
      // reference. The loop checks every record without stopping early.
      if (rec.getLong("id").equals(id))
      {
        eventInHistory = true;
      }
    }
    return eventInHistory;
  }

  /**
   * Filtering listener that counts down its latch for every event delivered to handle, and that
   * reports the given name from toString.
   */
  private class LatchEventListener extends FilteringContextEventListener
  {
    private final CountDownLatch latch;
    private final CallerController caller;
    private final String name;

    @SuppressWarnings("unchecked")
    public LatchEventListener(String name, CountDownLatch latch, CallerController caller)
    {
      // The third argument is a random non-negative int below Integer.MAX_VALUE, so separate
      // listener instances almost always get different values.
      super(null, caller, (int)(Math.random() * Integer.MAX_VALUE));
      this.name = name;
      this.latch = latch;
      this.caller = caller;
    }

    @Override
    public void handle(Event ev) throws EventHandlingException
    {
      latch.countDown();
    }

    public CallerController<ServerCallerData> getCallerController()
    {
      return caller;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }

  protected EventFilterContext createTestFilter() throws ContextException
  {
    EventFilter filter = new EventFilter(FILTER_NAME, "Test Filter");
    // The filter is owned by the admin user, which matches the path checked in
    // testCreationAndDestruction.
    return EventFilterManager.get().create("admin", filter);
  }

  protected void deleteTestFilter() throws ContextException
  {
    EventFilterManager.get().delete("admin", FILTER_NAME);
  }

  /**
   * Clears all rules by setting the rules variable to an empty table built from that variable's
   * own format, using the server's caller controller.
   */
  public static void removeAllRules(EventFilterContext filterContext) throws DataTableException, ContextException
  {
    VariableDefinition vd = filterContext.getVariableDefinition("rules");
    filterContext.setVariable("rules", Server.getCallerController(), new DataTable(vd.getFormat(), true));
  }
}
