/*
 * Tests DefaultContextManager callbacks and lookups on small trees of BaseServerContext that have
 * an empty-named root. Anonymous subclasses override contextAdded or contextRemoved to set the
 * shared flag field, and tearDown clears that field so one test's result cannot leak into the
 * next. The listener test uses two latches to show that a mask listener fires for one destruction
 * and stays silent once it is removed.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestServerContextManager extends ServerTestCase {

  public TestServerContextManager() {
    super(SetupType.LOGGING);
  }

  /**
   * Builds a manager over a fresh empty-named root that has the children "c1" and "c2".
   */
  private ContextManager getTestManager() {
    BaseServerContext root = new BaseServerContext("");
    ContextManager cm = new DefaultContextManager(root, true);
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    return cm;
  }

  private boolean flag;

  @Override
  protected void tearDown() throws Exception {
    flag = false;
    super.tearDown();
  }

  public void testContextAdded() {
    BaseServerContext root = new BaseServerContext("");
    ContextManager cm = new DefaultContextManager(root, true) {

      public void contextAdded(Context con) {
        // Under the empty-named root a direct child's path is just its name, so "ccc" matches the
        // context added below.
        if (con.getPath().equals("ccc")) {
          flag = true;
        }
      }

    };
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    cm.getRoot().addChild(new BaseServerContext("ccc"));
    assertTrue(flag);
  }

  public void testContextRemoved() {
    BaseServerContext root = new BaseServerContext("");
    ContextManager cm = new DefaultContextManager(root, true) {

      public void contextRemoved(Context con) {
        if (con.getPath().equals("c2")) {
          flag = true;
        }
      }

    };
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    root.addChild(new BaseServerContext("c3"));
    root.addChild(new BaseServerContext("c4"));
    cm.getRoot().removeChild("c2");

    assertTrue(flag);
  }

  public void testGet() {
    ContextManager cm = getTestManager();
    assertNotNull(cm.get("c1", cm.getCallerController()));
  }

  public void testListeners() throws Exception {
    ContextManager cm = getTestManager();
    final CountDownLatch latch1 = new CountDownLatch(1);
    // latch2 starts at 2, so the single count from the first destruction leaves it at 1; only a
    // second delivery after removal could bring it to zero.
    final CountDownLatch latch2 = new CountDownLatch(2);
    ContextEventListener cel = new ServerEventListener() {
      @Override
      public void handle(Event ev) {
        latch1.countDown();
        latch2.countDown();
      }

      public CallerController getCallerController() {
        return cm.getCallerController();
      }

    };
    // The "*" mask registers the listener for the "destroyed" event on every context the manager
    // resolves.
    cm.addMaskEventListener("*", "destroyed", cel);
    cm.get("c1", cm.getCallerController()).destroy(false);
    assertTrue(latch1.await(3, TimeUnit.SECONDS));
    cm.removeMaskEventListener("*", "destroyed", cel);
    cm.get("c2", cm.getCallerController()).destroy(false);
    // The await must time out, which shows removeMaskEventListener stopped delivery for the
    // destruction of c2.
    assertFalse(latch2.await(1, TimeUnit.SECONDS));

  }

  public void testGetRoot() {
    ContextManager cm = getTestManager();
    assertNotNull(cm.getRoot());

  }
}
