/*
 * Checks DefaultContextManager: its callbacks for added and removed contexts, lookup by path, root
 * access, and event listeners registered by mask. getTestManager builds a root holding c1 and c2
 * for the tests that only need a populated tree. Anonymous subclasses override contextAdded or
 * contextRemoved to set the shared flag when one chosen path is seen, and tearDown resets the
 * flag. testListeners uses count-down latches so that it can wait a bounded time for events.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestLinkServerContextManager extends ServerTestCase {

  /**
   * Set by the overridden callbacks; tearDown clears it so a result cannot carry into the next
   * test.
   */
  private boolean flag;

  public TestLinkServerContextManager() {
    super(SetupType.LOGGING);    
  }
  
  protected void tearDown() throws Exception {
    flag = false;
    super.tearDown();
  }

  /**
   * Each call builds a new manager and tree; the root's name is empty, so the children's paths are
   * c1 and c2.
   */
  private ContextManager getTestManager() {
    BaseServerContext root = new BaseServerContext("");
    ContextManager cm = new DefaultContextManager(root, true);
    root.addChild(new BaseServerContext("c1"));
    root.addChild(new BaseServerContext("c2"));
    return cm;
  }

  public void testContextAdded() {
    BaseServerContext root = new BaseServerContext("");
    ContextManager cm = new DefaultContextManager(root, true) {
      @Override
      public void contextAdded(Context con) {
        // contextAdded also sees c1 and c2, so only the path check ties the flag to the ccc child
        // added through cm.getRoot().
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
      @Override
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
    // Removal by name from four children must report exactly the c2 context to contextRemoved.
    cm.getRoot().removeChild("c2");
    assertTrue(flag);
  }

  public void testGet() {
    ContextManager cm = getTestManager();
    assertNotNull(cm.get("c1", Server.getCallerController()));
  }
  
  public void testListeners() throws Exception {
    ContextManager cm = getTestManager();
    final CountDownLatch latch1 = new CountDownLatch(1);
    // latch1 reaches zero on the first event, but latch2 needs two, so it opens only if the
    // listener also hears the second destruction.
    final CountDownLatch latch2 = new CountDownLatch(2);
    ContextEventListener cel = new ServerEventListener() {
      @Override
      public void handle(Event ev) {
        latch1.countDown();
        latch2.countDown();
      }
      
      public CallerController getCallerController(){
        return Server.getCallerController();
      }
    };
    // The listener is registered for destroyed events on contexts matching the mask "*".
    cm.addMaskEventListener("*", "destroyed", cel);
    cm.get("c1", Server.getCallerController()).destroy(false);
    assertTrue(latch1.await(3, TimeUnit.SECONDS));
    cm.removeMaskEventListener("*", "destroyed", cel);
    cm.get("c2", Server.getCallerController()).destroy(false);
    // After removal, destroying c2 must not reach the listener, so latch2 stays at one and await
    // returns false after one second.
    assertFalse(latch2.await(1, TimeUnit.SECONDS));
  }
  
  public void testGetRoot() {
    ContextManager cm = getTestManager();
    assertNotNull(cm.getRoot());
  }


}
