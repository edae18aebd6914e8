/*
 * Tests the event filter machinery against a running server. testCreationAndDestruction checks
 * that a filter created under the admin user lives at the expected context path and is gone after
 * deletion. testFiltering logs in as admin and adds rules to the "test" filter. It activates the
 * filter for one listener's code, fires "test" events on the debug context, and uses
 * CountDownLatch waits of one second to tell delivered events from filtered ones. It then checks
 * that a persistent event's history is visible to admin but not to a user holding only a debug
 * permission. createTestFilter and deleteTestFilter both use FILTER_NAME, so they act on the same
 * filter.
 */
package com.renretec.linkserver.filter;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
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

public class TestFilter extends ServerTestCase {
  /**
   * Credentials of the second, non-admin user that testFiltering creates and then logs in with to
   * read event history.
   */
  private static final String USERNAME = "username";
  private static final String PASSWORD = "password";
  
  /**
   * Name of the filter both helpers create and delete; it is also part of the path checked in
   * testCreationAndDestruction.
   */
  protected static final String FILTER_NAME = "test";
  
  public TestFilter() throws Exception {
    super(SetupType.NORMAL);
  }
  
  public void testCreationAndDestruction() throws Exception {
    EventFilterContext c = createTestFilter();
    
    assertNotNull(c);
    assertEquals(ContextUtils.eventFilterContextName("admin", FILTER_NAME), c.getPath());
    
    deleteTestFilter();
    
    // The same path is looked up again after deletion, and the test expects no context to be found
    // there.
    Context con = Server.getContextManager().get(ContextUtils.eventFilterContextName("admin", FILTER_NAME), Server.getCallerController());
    assertNull(con);
  }
  
  public void testFiltering() throws Exception {
    // A fresh caller controller is logged in as admin through the root "login" function before it
    // is used for activation and history calls.
    CallerController adminCc = new DefaultCallerController(new ServerCallerData());
    
    Server.getContextManager().getRoot().callFunction("login", adminCc, new Object[] { "admin", "admin" });
    
    Context debugContext = getServerContext("debug");
    EventFilterManager eventFilterManager = EventFilterManager.get();
    
    EventFilterContext filterContext = createTestFilter();
    // A rule naming the debug context and the "test" event, with no expression.
    EventFilterRule rule = new EventFilterRule("Test", "debug", "test");
    eventFilterManager.addRule(filterContext, rule);
    
    // Firing test event: should not be filtered.
    
    CountDownLatch latch1 = new CountDownLatch(1);
    // The rule has been added but the filter is not yet activated, so this listener is expected to
    // receive the event.
    ContextEventListener listener1 = new LatchEventListener("Non-filtered", latch1, adminCc);
    
    debugContext.addEventListener("test", listener1);
    debugContext.fireEvent("test", new Object[0]);
    
    // await returns false when the one-second timeout passes before the latch reaches zero.
    if (!latch1.await(1L, TimeUnit.SECONDS)) {
      fail("Event didn't occure without filter");
    }
    
    // Firing test event: should be filtered after activating the filter.
    
    CountDownLatch latch2 = new CountDownLatch(1);
    ContextEventListener listener2 = new LatchEventListener("Default rule", latch2, adminCc);
    
    debugContext.addEventListener("test", listener2);
    
    // Activation passes true and listener2's code, so the filter is applied to that listener; the
    // test expects the plain rule to keep the next event from it.
    filterContext.callFunction("activate", adminCc, new Object[] { true, listener2.getListenerCode() });
    
    debugContext.fireEvent("test", new Object[0]);
    
    // Here a latch that reaches zero is the failure, so a passing run always waits the full
    // second.
    if (latch2.await(1L, TimeUnit.SECONDS)) {
      fail("Event was not properly filtered");
    }
    
    // Adding expression filtering rule
    
    String testString = "testString";
    
    // Clearing the rules first leaves the expression rule below as the only rule in the filter.
    removeAllRules(filterContext);
    // The expression compares the event's "str" field with testString, so only an event fired with
    // that argument should pass.
    rule = new EventFilterRule("Test", "debug", "test", EventLevel.NONE, "{str} == '" + testString + "'");
    eventFilterManager.addRule(filterContext, rule);
    
    CountDownLatch latch3 = new CountDownLatch(1);
    ContextEventListener listener3 = new LatchEventListener("Expression rule", latch3, adminCc);
    
    debugContext.addEventListener("test", listener3);
    
    // The filter is activated again, this time for listener3's code.
    filterContext.callFunction("activate", adminCc, new Object[] { true, listener3.getListenerCode() });
    
    // Wrong argument, should be filtered.
    debugContext.fireEvent("test", new Object[] { "wrongTestString" });
    
    // The argument does not match, so latch3 must stay at one through the wait.
    if (latch3.await(1L, TimeUnit.SECONDS)) {
      fail("Event was not properly filtered by expression");
    }
    
    // latch3 still holds its count of one, so this matching event alone can bring it to zero.
    debugContext.fireEvent("test", new Object[] { testString });
    
    if (!latch3.await(1L, TimeUnit.SECONDS)) {
      fail("Event was filtered by error");
    }

    // Checking that the persistent event is visible in history only to permitted users
    
    debugContext.removeEventListener("test", listener3);
    
    // The holder carries the event id from the listener callback back to the test thread.
    final Holder<Long> idHolder = new Holder<Long>();
    final CountDownLatch latch4 = new CountDownLatch(1);
    
    // An unfiltered listener, used only to capture the id the server gives the fired event.
    ContextEventListener listener4 = new ServerEventListener(){
      public void handle(Event ev) {
        idHolder.put(ev.getId());
        latch4.countDown();
      }
    };
    
    debugContext.addEventListener("test", listener4);
    
    debugContext.fireEvent("test", new Object[0]);

    // The await result is ignored; a timeout shows up as a null id in the check below.
    latch4.await(10, TimeUnit.SECONDS);
    
    if (idHolder.get() == null) {
      fail("Event ID was not assigned");
    }
    
    DataTable history = getHistory(adminCc);
    
    if (!existInHistory(idHolder.get(), history)) {
      fail("Previously generated persistent event not found in history");
    }
    
    // The new user is granted permissions only through addPermissions(userContext, "debug", ""),
    // and the test expects the admin-visible event to be hidden from this user.
    UserContext userContext = UserManager.create(USERNAME, PASSWORD);
    
    UserManager.addPermissions(userContext, "debug", "");
    
    CallerController userCc = new DefaultCallerController(new ServerCallerData());
    
    Server.getContextManager().getRoot().callFunction("login", userCc, new Object[] { USERNAME, PASSWORD });
    
    history = getHistory(userCc);
    
    if (existInHistory(idHolder.get(), history)) {
      fail("Event found in history but should not be accessible");
    }
  }

  /**
   * Opens a history query for the debug "test" event with initHistory, reads the "found" count
   * from its single record, and then fetches rows 0 to found with getHistory. For example, found =
   * 5 leads to getHistory(code, 0, 5). The caller passed in decides whose view of history is
   * returned; both adminCc and userCc are passed here.
   */
  private DataTable getHistory(CallerController adminCc) throws ContextException {
    Context eventsContext = getServerContext("events");
    
    EntityList entities = new EntityList("debug", "test");
    // This object's hash code serves as the listener id, and the same number is passed to both
    // calls.
    int listenerHashCode = hashCode();
    DataTable res = eventsContext.callFunction("initHistory", adminCc, new Object[] {listenerHashCode, entities.toDataTable()});
    int found = res.rec().getInt("found");
    res = eventsContext.callFunction("getHistory", adminCc, new Object[] {listenerHashCode, 0, found});
    return res;
  }

  /**
   * Scans every record with no early exit and returns true if any "id" equals the given id; the
   * long argument is boxed for the equals comparison.
   */
  private boolean existInHistory(long id, DataTable history) {
    boolean eventInHistory = false;
    for (DataRecord rec: history) {
      if (rec.getLong("id").equals(id)) {
        eventInHistory = true;
      }
    }
    return eventInHistory;
  }
  
  /**
   * A filtering listener that counts down its latch on each event it handles, so a latch at zero
   * means at least one event got through the filter.
   */
  private class LatchEventListener extends FilteringContextEventListener {
    private CountDownLatch latch;
    private CallerController caller;
    private final String name;
    
    public LatchEventListener(String name, CountDownLatch latch, CallerController caller) {
      // Math.random() lies in [0, 1), so the listener code falls between 0 and Integer.MAX_VALUE -
      // 1; the test passes this code to "activate".
      super(Server.getContextManager(), caller, (int)(Math.random() * Integer.MAX_VALUE));
      
      this.name = name;
      this.latch = latch;
      this.caller = caller;
    }

    public void handle(Event ev) throws EventHandlingException {
      latch.countDown();
    }

    /**
     * Returns the logged-in controller given to the constructor.
     */
    public CallerController<ServerCallerData> getCallerController() {
      return caller;
    }
    
    /**
     * The name given at construction, which identifies the listener in output.
     */
    public String toString() {
      return name;
    }
  }
  
  protected EventFilterContext createTestFilter() throws ContextException {
    EventFilter filter = new EventFilter(FILTER_NAME, "Test Filter");
    return EventFilterManager.get().create("admin", filter);
  }
  
  protected void deleteTestFilter() throws ContextException {
    EventFilterManager.get().delete("admin", FILTER_NAME);
  }
  
  /**
   * Replaces the "rules" variable with a new table built from that variable's own format, written
   * with the server caller controller.
   */
  public static void removeAllRules(EventFilterContext filterContext) throws DataTableException, ContextException {
    VariableDefinition vd = filterContext.getVariableDefinition("rules");
    filterContext.setVariable("rules", Server.getCallerController(), new DataTable(vd.getFormat(), true));
  }
}
