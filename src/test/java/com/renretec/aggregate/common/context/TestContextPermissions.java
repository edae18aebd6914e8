/*
 * Checks permission levels and rule lists through ServerPermissionChecker, both directly and
 * through context lookups that take a caller. Each caller logs in with a comma-separated rule list
 * whose entries read mask:level, optionally with an entity part between them. The tests show that
 * the first rule whose mask matches a path decides the level for that path. setUp builds root →
 * users → {admin, test}, plus a dev context under admin that holds two variables.
 */
package com.renretec.aggregate.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;

import org.junit.Before;
import org.junit.Test;

public class TestContextPermissions
{
  private final PermissionChecker checker = new ServerPermissionChecker();
  private DefaultContextManager<Context> cm;
  
  static class SecuredContext extends AbstractContext<Context, ContextManager>
  {
    SecuredContext(String name)
    {
      super(name);
    }
    
    @Override
    public void setupPermissions()
    {
      // The root gets the null permission set and every other context the observer set, which is
      // why a caller with no rights can still reach the root.
      setPermissions(getParent() != null ? ServerPermissionChecker.getObserverPermissions() : ServerPermissionChecker.getNullPermissions());
      setPermissionChecker(new ServerPermissionChecker());
    }
  }
  
  @Before
  public void setUp()
  {
    SecuredContext root = new SecuredContext("");
    cm = new DefaultContextManager<Context>(root, false);
    SecuredContext users = new SecuredContext("users");
    root.addChild(users);
    users.addChild(new SecuredContext("admin"));
    users.addChild(new SecuredContext("test"));
    SecuredContext device = new SecuredContext("dev");
    users.getChild("admin").addChild(device);
    // Only the int variable carries the trailing argument remote; the float lacks it, so the rule
    // naming remote in testEntityRulesHideEntities hides int alone.
    device.addVariableDefinition(new VariableDefinition("int", new TableFormat(1, 1, "<v><I>"), true, true, null, "remote"));
    device.addVariableDefinition(new VariableDefinition("float", new TableFormat(1, 1, "<v><F>"), true, true));
  }
  
  private CallerController caller(String permissions)
  {
    DefaultCallerController cc = new DefaultCallerController(null);
    // Permissions are parsed with the same checker the assertions use.
    cc.login("test", null, new Permissions(permissions, checker));
    return cc;
  }
  
  @Test
  public void testLevelsCover()
  {
    // Levels are ordered: admin covers manager but not the reverse, empty covers empty, and a rule
    // on filters also covers its child path filters.allevents.
    assertFalse(checker.has(caller("manager"), new Permissions("admin"), null, null));
    assertTrue(checker.has(caller("admin"), new Permissions("manager"), null, null));
    assertTrue(checker.has(caller(""), new Permissions(""), null, null));
    assertTrue(checker.has(caller("filters:admin"), new Permissions("filters.allevents:manager"), null, null));
  }
  
  @Test
  public void testFirstMatchingRuleDecidesAndPathsStayVisible()
  {
    // users.test hits its own manager rule. users.admin and its dev fall to the users: rule with
    // an empty level and are hidden, even though *:manager follows, because order decides. users
    // itself stays visible because test below it is reachable.
    CallerController cc = caller("users.test:manager,users:,*:manager");
    assertNotNull(cm.get("users", cc));
    assertNotNull(cm.get("users.test", cc));
    assertNull(cm.get("users.admin", cc));
    assertNull(cm.get("users.admin.dev", cc));
    
    CallerController direct = caller("users.admin.dev:manager,users:,*:manager");
    // A rule for the dev path itself, placed first, grants it even though users.admin above it
    // would still be hidden.
    assertNotNull(cm.get("users.admin.dev", direct));
  }
  
  @Test
  public void testRootMaskCoversDescendants()
  {
    // An empty mask names the root, and a rule on it covers every descendant.
    assertNotNull(cm.get("users.admin.dev", caller(":manager")));
  }
  
  @Test
  public void testLoggedOutCallerSeesOnlyRoot()
  {
    // Never logged in, so this caller holds no permissions and only the root is returned.
    DefaultCallerController cc = new DefaultCallerController(null);
    assertNotNull(cm.get("", cc));
    assertNull(cm.get("users", cc));
  }
  
  @Test
  public void testEntityRulesHideEntities()
  {
    // dev is fetched with the manager's own caller, so the results below depend only on cc.
    Context dev = cm.get("users.admin.dev", cm.getCallerController());
    
    // The entity rule with an empty level hides int; float falls through to the engineer rule for
    // the path, which still lets it be read.
    CallerController cc = caller("users.admin.dev:1:int:,users.admin.dev:engineer,*:manager");
    assertNull(dev.getVariableDefinition("int", cc));
    assertNotNull(dev.getVariableDefinition("float", cc));
    
    cc = caller("users.admin.dev:201:remote:,*:manager");
    assertNull(dev.getVariableDefinition("int", cc));
    assertNotNull(dev.getVariableDefinition("float", cc));
  }
  
  @Test
  public void testCanActivateNamesTheEntity()
  {
    Permissions has = new Permissions("a.b:1:int:observer,a.b:manager,*:observer", checker);
    Permissions need = new Permissions("a.b:manager,*:observer", checker);
    // The message names the entity whose held level, observer, is below the wanted manager; when
    // nothing is exceeded the result is null.
    assertEquals("Cannot set permissions for 'a.b:1:int' to 'manager' because your own permission level for 'a.b:1:int' is 'observer'", checker.canActivate(has, need, null));
    assertNull(checker.canActivate(has, has, null));
  }
}
