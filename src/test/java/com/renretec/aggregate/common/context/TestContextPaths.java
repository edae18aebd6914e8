/*
 * Builds a small context tree under a DefaultContextManager and checks three things: paths are
 * dot-joined names, lookups by path find only attached contexts, and removing, destroying or
 * moving children changes what the manager resolves. setUp runs before each test, so every test
 * starts from a fresh tree root → users → admin → devices. The root has the empty name and so the
 * empty path. The mask helpers in ContextUtils are checked against the same tree.
 */
package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class TestContextPaths
{
  private DefaultContextManager<Context> cm;
  private TestContext root;
  private TestContext users;
  
  /**
   * Minimal concrete context that adds nothing to AbstractContext, so the tests exercise only the
   * base class behaviour.
   */
  static class TestContext extends AbstractContext<Context, ContextManager>
  {
    TestContext(String name)
    {
      super(name);
    }
  }
  
  @Before
  public void setUp()
  {
    root = new TestContext("");
    // The manager is created before any child is added, and testChildrenAddedAreSetUpAndFound
    // expects each added child to report this manager and a completed setup.
    cm = new DefaultContextManager<Context>(root, false);
    users = new TestContext("users");
    root.addChild(users);
    users.addChild(new TestContext("admin"));
    users.getChild("admin").addChild(new TestContext("devices"));
  }
  
  @Test
  public void testPathsAreNamesJoinedByDots()
  {
    Context devices = cm.get("users.admin.devices");
    assertEquals("users.admin.devices", devices.getPath());
    assertSame(root, devices.getRoot());
    assertTrue(devices.hasParent(users));
    assertEquals("", root.getPath());
    assertSame(root, cm.get(""));
  }
  
  @Test
  public void testChildrenAddedAreSetUpAndFound()
  {
    Context admin = cm.get("users.admin");
    assertTrue(admin.isSetupComplete());
    assertSame(cm, admin.getContextManager());
    // nobody was never added and devices has no child x, so both lookups give null rather than an
    // exception.
    assertNull(cm.get("users.nobody"));
    assertNull(cm.get("users.admin.devices.x"));
  }
  
  @Test
  public void testRemovedAndDestroyedChildrenAreGone()
  {
    users.removeChild("admin");
    assertNull(cm.get("users.admin"));
    
    TestContext other = new TestContext("other");
    users.addChild(other);
    // destroy also detaches the context: its parent link is null afterwards and users is left with
    // no children.
    other.destroy(false);
    assertNull(other.getParent());
    assertEquals(0, users.getChildren().size());
  }
  
  @Test
  public void testMoveChangesPathsOfSubtree() throws Exception
  {
    TestContext target = new TestContext("target");
    root.addChild(target);
    Context admin = cm.get("users.admin");
    // Moving admin under target with a new name relocates its whole subtree, so devices is found
    // at target.moved.devices and the old path resolves to nothing.
    admin.move(target, "moved");
    assertEquals("target.moved", admin.getPath());
    assertEquals("target.moved.devices", cm.get("target.moved.devices").getPath());
    assertNull(cm.get("users.admin"));
  }
  
  @Test
  public void testMasksMatchAndExpand()
  {
    assertTrue(ContextUtils.matchesToMask("users.*.devices", "users.admin.devices"));
    assertFalse(ContextUtils.matchesToMask("users.*.devices", "users.admin"));
    // The two flags widen matching: with the first set, a mask also matches paths below it; with
    // the second set, it also matches paths above it.
    assertTrue(ContextUtils.matchesToMask("users", "users.admin.devices", true, false));
    assertTrue(ContextUtils.matchesToMask("users.admin.devices", "users", false, true));
    
    List<Context> found = ContextUtils.expandMaskToContexts("users.*.devices", cm);
    assertEquals(1, found.size());
    assertEquals("users.admin.devices", found.get(0).getPath());
    
    assertEquals("users.admin.devices.d1", ContextUtils.deviceContextPath("admin", "d1"));
    assertEquals("device", ContextUtils.getTypeForClass(DefaultDeviceContext.class));
  }
  
  static class DefaultDeviceContext
  {
  }
}
