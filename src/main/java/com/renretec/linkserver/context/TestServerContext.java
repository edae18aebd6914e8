/*
 * Unit tests for BaseServerContext trees under a logging server setup. Each test works on a
 * context named "base" that setUp attaches to the root, and checks path building, adding and
 * removing children, the destroy event, parent links, built-in definitions, listener registration
 * and visitors. The last test copies a variable value between two sibling DebugContexts, first
 * with "copy" and then with "copyToChildren" on their parent.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestServerContext extends ServerTestCase {

  private static final String REPLICATE1 = "replicate1";
  private static final String REPLICATE2 = "replicate2";

  public TestServerContext() throws Exception {
    super(SetupType.LOGGING);
  }

  BaseServerContext con;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The null check means one test instance creates and attaches "base" at most once, however
    // often setUp runs on it.
    if (con == null) {
      con = new BaseServerContext("base");
      addToRoot(con);
    }
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testNameAndDescription() throws Exception {
    con.addChild(new BaseServerContext("child"));
    // Paths join names with dots below the root, so a child of "base" reads "base.child" and its
    // own child reads "base.child.baby".
    assertEquals("base.child", con.getChild("child", getCallerController()).getPath());
    con.getChild("child", getCallerController()).addChild(new BaseServerContext("baby"));
    assertEquals("base.child.baby", con.getChild("child", getCallerController()).getChild("baby", getCallerController()).getPath());
    assertNotNull(con.getParent());
    con.setDescription("test");
    assertEquals("test", con.getDescription());
  }

  public void testChildren() throws Exception {
    assertEquals(0, con.getChildren(Server.getCallerController()).size());
    con.addChild(new BaseServerContext("child"));
    assertEquals(1, con.getChildren(getCallerController()).size());
    assertSame(con, con.getChild("child", getCallerController()).getParent());
    // A bare child name passed to get, with no caller controller, does not resolve to the direct
    // child; children are reached through getChild instead.
    assertNull(con.get("child"));
    con.removeChild("child");
    assertEquals(0, con.getChildren(getCallerController()).size());
    // now remove by context
    BaseServerContext child = new BaseServerContext("child");
    con.addChild(child);
    // A child can also be removed by passing the context instance rather than its name.
    con.removeChild(child);
    assertEquals(0, con.getChildren(getCallerController()).size());
    con.addChild(new BaseServerContext("child1"));
    con.addChild(new BaseServerContext("child2"));
  }

  /**
   * Set by the anonymous destroy listener; it is a field because an anonymous class cannot assign
   * a local variable of the enclosing method.
   */
  private boolean fired;

  public void testDestroyAndEventFiring() throws Exception {
    BaseServerContext ch = new BaseServerContext("child");
    con.addChild(ch);
    ContextEventListener el = new ServerEventListener() {
      @Override
      public void handle(Event event) throws EventHandlingException {
        fired = true;
      }

    };
    ch.addEventListener("destroyed", el);
    // destroy fires the "destroyed" event on the child; the short sleep leaves time in case the
    // listener runs asynchronously before the assertion.
    ch.destroy(false);
    Thread.currentThread().sleep(10);
    assertTrue(fired);
    // After destruction the child is detached in both directions: it has no parent and "base"
    // lists no children.
    assertNull(ch.getParent());
    assertEquals(0, con.getChildren().size());
  }

  public void testParents() throws Exception {
    BaseServerContext ch = new BaseServerContext("child");
    con.addChild(ch);
    assertSame(con, ch.getParent());
    // nested parents
    BaseServerContext ch2 = new BaseServerContext("child");
    ch.addChild(ch2);
    // hasParent(con) holds for ch, whose direct parent is con, even after a grandchild with the
    // same name is attached below it.
    assertTrue(ch.hasParent(con));
  }

  public void testEntities() throws Exception {
    // A new BaseServerContext already exposes built-in definitions such as the "variables"
    // variable, the "copy" function and the "info" and "updated" events, with no extra setup.
    assertNotNull(con.getVariableDefinition("variables"));
    assertNotNull(con.getFunctionDefinition("copy"));
    assertNotNull(con.getEventDefinition("info"));
    assertNotNull(con.getEventData("updated"));
  }

  public void testVariables() throws Exception {
    // The "variables" table must have fields; the "functions" and "events" tables must also hold
    // at least one record each.
    DataTable t = con.getVariable("variables", getCallerController());
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("functions", getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("events", getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
  }

  public void testListeners() throws Exception {
    ContextEventListener l = new DefaultContextEventListener(getCallerController()) {
      @Override
      public void handle(Event event) throws EventHandlingException {

      }
    };
    con.addEventListener("info", l);
    // Registering the same listener twice leaves a single registration, so one removal empties the
    // list.
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    con.addEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    con.removeEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 0);
  }

  /**
   * Set by the anonymous visitor so the test can tell that accept invoked visit.
   */
  private boolean visited = false;

  public void testVisitor() throws Exception {
    ContextVisitor cv = new DefaultContextVisitor() {
      @Override
      public void visit(Context con) {
        visited = true;
      }
    };
    // accept must call visit at least once for the tree rooted at "base".
    con.accept(cv);
    assertTrue(visited);
  }

  public void testReplicate() throws Exception {
    DebugContext context1 = new DebugContext(REPLICATE1);
    addToRoot(context1);
    DebugContext context2 = new DebugContext(REPLICATE2);
    addToRoot(context2);
    String testValue = "testValue";
    // Seeds the "str" field of the "test" variable in the source context; the target should end up
    // with this value.
    context1.setVariableField("test", "str", testValue, getCallerController());
    // getCopyData is called with "default", and every returned record is then marked with
    // replicate set to true before the table is passed on to the copy functions.
    DataTable copyData = context1.callFunction("getCopyData", getCallerController(), "default");
    for (DataRecord rec : copyData) {
      rec.setValue("replicate", true);
    }
    context2.callFunction("copy", getCallerController(), copyData);
    assertEquals(testValue, context2.getVariable("test", getCallerController()).rec().getString("str"));
    // now actually change the contents of 1-node
    String testValue2 = "testValue2";
    context1.setVariableField("test", "str", testValue2, getCallerController());

    copyData = context1.callFunction("getCopyData", getCallerController(), "default");
    for (DataRecord rec : copyData) {
      rec.setValue("replicate", true);
    }
    // copy settings to siblings
    context2.getParent().callFunction("copyToChildren", getCallerController(), copyData);
    // check remote value
    assertEquals(testValue2, context2.getVariable("test", getCallerController()).rec().getString("str"));
  }
}
