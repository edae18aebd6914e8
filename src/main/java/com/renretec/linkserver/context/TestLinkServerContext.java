/*
 * Exercises a server context tree whose root is a BaseServerContext with an empty name, rebuilt in
 * setUp together with a DefaultContextManager so that each test starts from a root with no
 * children. The tests add, look up and remove children, then check paths, parents, the
 * description, the definitions every context carries, listener registration and visitor traversal,
 * and they copy data between two alert contexts. The fields fired and visited are set inside
 * callbacks and then read by the test that registered the callback.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextVisitor;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.alert.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.alert.AlertManager;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestLinkServerContext extends ServerTestCase {

  private static final String REPLICATE1 = "replicate1";
  private static final String REPLICATE2 = "replicate2";

  /**
   * Root of the tree under test; setUp replaces it before each test and tearDown drops it.
   */
  private BaseServerContext con = null; 
  /**
   * Set only by the destroyed listener in testDestroyAndEventFiring and never reset here.
   */
  private boolean fired;
  
  public TestLinkServerContext() throws Exception {
    super(SetupType.NORMAL);
  }

  protected void setUp() throws Exception {
    super.setUp();
    con = new BaseServerContext("");
    // The manager is not stored; every test reaches the tree only through con.
    new DefaultContextManager(con, true);
  }
  
  protected void tearDown() throws Exception {
    con = null;
    super.tearDown();
  }

  public void testName() throws Exception {
    con.addChild(new BaseServerContext("child"));
    // The root's name is empty, so a direct child's path is just its name, and a grandchild's path
    // joins the names with a dot, giving "child.baby".
    assertEquals("child", con.getChild("child", Server.getCallerController()).getPath());
    con.getChild("child", Server.getCallerController()).addChild(new BaseServerContext("baby"));
    assertEquals("child.baby", con.getChild("child", Server.getCallerController()).getChild("baby", Server.getCallerController()).getPath());
  }

  public void testParent() throws Exception {
    assertNull(con.getParent());
  }
  
  public void testDescription() throws Exception {
    con.setDescription("test");
    assertEquals("test", con.getDescription());
  }
  
  public void testChildren() throws Exception {
    assertEquals(0, con.getChildren(Server.getCallerController()).size());
    con.addChild(new BaseServerContext("child"));
    assertEquals(1, con.getChildren(Server.getCallerController()).size());
  
    // getRoot from a child returns the same root instance, and get by path resolves to the same
    // object as getChild.
    assertSame(con, con.getChild("child", Server.getCallerController()).getRoot());
    assertSame(con.get("child", Server.getCallerController()), con.getChild("child", Server.getCallerController()));
    con.removeChild("child");
    assertEquals(0, con.getChildren(Server.getCallerController()).size());

    BaseServerContext child = new BaseServerContext("child");
    con.addChild(child);
    // Removal works by instance as well as by name; both leave the root with no children.
    con.removeChild(child);
    assertEquals(0, con.getChildren(Server.getCallerController()).size());

    // These two children are not checked; the next setUp discards them along with the old root.
    con.addChild(new BaseServerContext("child1"));
    con.addChild(new BaseServerContext("child2"));
  }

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
    ch.destroy(false);
    // The 10 ms pause gives the destroyed event time to reach the listener before fired is
    // checked.
    Thread.currentThread().sleep(10);
    assertTrue(fired);

    // Destroying the child detaches it, which clears its parent and leaves the root with no
    // children.
    assertNull(ch.getParent());
    assertEquals(0, con.getChildren().size());
  }

  public void testParents() throws Exception {
    BaseServerContext ch = new BaseServerContext("child");
    con.addChild(ch);
    assertSame(con, ch.getParent());  
 
    BaseServerContext ch2 = new BaseServerContext("child");
    ch.addChild(ch2);
    // hasParent still confirms con as the parent after ch has gained a child of its own.
    assertTrue(ch.hasParent(con));  
  }

  
  public void testEntities() throws Exception {
    // A freshly built BaseServerContext already holds these definitions, so the test needs no
    // setup.
    assertNotNull(con.getVariableDefinition("variables"));
    assertNotNull(con.getFunctionDefinition("copy"));
    assertNotNull(con.getEventDefinition("info"));
    assertNotNull(con.getEventData("updated"));
  }
  
  public void testVariables() throws Exception {
    // Only the field count is checked for variables, while the functions and events tables must
    // also contain records.
    DataTable t = con.getVariable("variables", Server.getCallerController());
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("functions", Server.getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
    t = con.getVariable("events", Server.getCallerController());
    assertTrue(t.getRecordCount() > 0);
    assertTrue(t.getFieldCount() > 0);
  }
  
  public void testListeners() throws Exception {
    ContextEventListener l = new ServerEventListener() {
      @Override
      public void handle(Event event) throws EventHandlingException {
      }
    };
    con.addEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    con.addEventListener("info", l);
    // Adding the same listener a second time keeps one registration, and a single removal empties
    // the list.
    assertTrue(con.getEventData("info").getListeners().size() == 1);
    con.removeEventListener("info", l);
    assertTrue(con.getEventData("info").getListeners().size() == 0);
  }

  /**
   * Set by the visitor callback, so the assertion shows that accept called visit at least once.
   */
  private boolean visited = false;
  
  public void testVisitor() throws Exception {
    ContextVisitor cv = new ContextVisitor() {
      @Override
      public void visit(Context con) {
        visited = true;
      }
    };
    con.accept(cv);
    assertTrue(visited);
  }

  public void testReplicate() throws Exception {
      // Both alerts are created for the same owner, and context2's parent is used later for the
      // copyToChildren call.
      AlertContext context1 = AlertManager.get().create("admin",  new Alert(REPLICATE1, "Replicate 1"));
      AlertContext context2 = AlertManager.get().create("admin",  new Alert(REPLICATE2, "Replicate 2"));
      
      String testValue = "testValue";
      context1.setVariableField("childInfo", "message", testValue, getCaller());
      DataTable copyData = context1.callFunction("getCopyData", getCaller(), "default");
      // Every record of the copy data gets replicate set to true before it is passed on; the
      // assertion that follows expects context2 to then hold the message.
      for (DataRecord rec : copyData){
          rec.setValue("replicate", true);
      }
      // First round: copy goes straight to context2.
      context2.callFunction("copy", getCaller(), copyData);
      assertEquals(testValue, context2.getVariable("childInfo", getCaller()).rec().getString("message"));

      String testValue2 = "testValue2";
      context1.setVariableField("childInfo", "message", testValue2, getCaller());
      copyData = context1.callFunction("getCopyData", getCaller(), "default");
      for (DataRecord rec : copyData){
          rec.setValue("replicate", true);
      }
      // Second round goes through the parent's copyToChildren instead of a direct copy, and the
      // new message must still reach context2, a child of that parent.
      context2.getParent().callFunction("copyToChildren", getCaller(), copyData);
      assertEquals(testValue2, context2.getVariable("childInfo", getCaller()).rec().getString("message"));
  }

}
