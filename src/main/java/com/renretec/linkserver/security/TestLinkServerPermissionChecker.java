/*
 * Exercises the server permission checker in two ways: directly, through its level list, level
 * comparison and level validation, and end to end, by logging in callers with different permission
 * sets and checking which contexts the context manager hands back to each. Each test gets a fresh
 * checker from setUp, built after the base server setup and cleared before base teardown. The
 * end-to-end test first creates an alert under the admin user and registers a second user, so that
 * the per-user contexts it queries exist; a null lookup result is what the test expects for a
 * hidden context.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.alert.Alert;
import com.renretec.linkserver.alert.AlertManager;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Map;

/**
 * Unit test for {@link ServerPermissionChecker}.
 */
public class TestLinkServerPermissionChecker extends ServerTestCase {

    /**
     * Test resource name.
     */
    private static final String TEST_RESOURCE_NAME = "permtest";

    /**
     * Reference Test user account name.
     */
    private static final String USERNAME = "test";

    /**
     * Reference Test user account password.
     */
    private static final String PASSWORD = "test";

    /**
     * ServerPermissionChecker to test.
     */
    private ServerPermissionChecker checker = null;

    public TestLinkServerPermissionChecker() {
        super(SetupType.NORMAL);
    }

    /**
     * Sets up PermissionChecker to test.
     */
    @Override
    protected void setUp() throws Exception {
        // Base setup runs first so the checker is built only once the test server is ready.
        super.setUp();
        
        checker = new ServerPermissionChecker();
    }

    /**
     * Removes PermissionChecker to test.
     */
    @Override
    protected void tearDown() throws Exception {
        // Cleared before base teardown, the reverse of the setUp order.
        checker = null;
        
        super.tearDown();
    }

    /**
     * Tests method {@link ServerPermissionChecker#getPermissions()}.
     */
    public void testGetPermissions() {
        // Only the map's values are checked, against the localized level names, so the keys may be
        // anything.
        final Map perms = checker.getPermissions();
        
        assertTrue(perms.containsValue(Cres.get().getString("secNoPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secObserverPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secManagerPerms")));
        assertTrue(perms.containsValue(Cres.get().getString("secAdminPerms")));
    }
    
    /**
     * Tests method {@link ServerPermissionChecker#have}.
     */
    public void testHave() {
        // From these cases, the first argument acts as the held permissions and the second as the
        // required ones: admin covers manager but not the reverse, an empty requirement is always
        // met, and nothing held meets admin.
        assertFalse(checker.have(new Permissions("manager"), new Permissions("admin"), null));
        assertTrue(checker.have(new Permissions("admin"), new Permissions("manager"), null));
        assertFalse(checker.have(new Permissions(""), new Permissions("admin"), null));
        assertTrue(checker.have(new Permissions("admin"), new Permissions(""), null));
        // A grant on the parent path "filters" at admin level satisfies a manager requirement on
        // the child "filters.allevents".
        assertTrue(checker.have(new Permissions("filters:admin"), new Permissions("filters.allevents:manager"), null));
    }
    
    /**
     * Tests method {@link ServerPermissionChecker#isValid(String)}.
     */
    public void testIsValid() {
        assertTrue(checker.isValid("manager"));
        assertTrue(checker.isValid("admin"));
    }
    
    /**
     * Tests different permission cases:
     * 
     * 1. Logged-in user wants to access something in his/her alerts - should have access
     * 2. Logged-in user wants to access something in another user's alerts - should not have access
     * 3. Logged-in user wants to access another user's alerts, but has manager access for that - should have access
     * 4. Logged-in user wants to list all contexts - should have limited result
     * 5. Administrator wants to access something in some user's alerts - should have access
     * 6. Non-logged-in user wants to access something in user's alerts - should have limited result
     */
    public void testPermissions() throws Exception {
        // Gives the admin user an alert named by the test resource, so the alert context queried
        // in cases #2, #3 and #5 exists.
        AlertManager.get().create("admin", new Alert(TEST_RESOURCE_NAME, "perm test"));
        
        final CallerController cc = Server.getCallerController();
        
        // Registers the "test" user through the root context's register function, with the
        // password passed twice.
        Server.getContextManager().get("", cc).callFunction("register", cc, new Object[] {USERNAME, PASSWORD, PASSWORD});
        
        // Non authenticated caller (for #6).
        final DefaultCallerController nullCc = new DefaultCallerController(new ServerCallerData());
        // Logging out leaves this caller with no user at all.
        nullCc.logout();
        
        // "test" user caller (used for #1, #2, #4).
        final DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
        // Entries are comma-separated "context:level" pairs; "users:" has an empty level. The
        // assertions below expect the wildcard manager entry to still leave plugins and config
        // hidden.
        testCc.login(USERNAME, null, new Permissions("users.test:manager,users:,*:manager", new ServerPermissionChecker()));
        
        // Admin caller (used for #5).
        final DefaultCallerController adminCc = new DefaultCallerController(new ServerCallerData());
        // A single wildcard admin entry; every lookup made with this caller below is expected to
        // succeed.
        adminCc.login("admin", null, new Permissions("*:admin", new ServerPermissionChecker()));

        final ContextManager cm = Server.getContextManager();
        
        Context ctx = null;
        
        // ================================== #6 ====================================
        ctx = cm.get("", nullCc);        
        // The root context is the only one an unauthenticated caller is expected to see.
        assertNotNull(ctx);
        
        ctx = cm.get("users", nullCc);        
        assertNull(ctx);
        
        ctx = cm.get("plugins", nullCc);        
        assertNull(ctx);
        
        ctx = cm.get("events", nullCc);        
        assertNull(ctx);
        
        ctx = cm.get("config", nullCc);        
        assertNull(ctx);
        
        ctx = cm.get(ContextUtils.userContextName(USERNAME), nullCc);        
        assertNull(ctx);
        
        ctx = cm.get(ContextUtils.deviceServersContextName(USERNAME), nullCc);        
        assertNull(ctx);

        // ================================== #1, #2, #4 ====================================
        ctx = cm.get("users", testCc);        
        assertNotNull(ctx);
        
        ctx = cm.get("plugins", testCc);        
        assertNull(ctx);
        
        ctx = cm.get("config", testCc);        
        assertNull(ctx);
        
        ctx = cm.get("events", testCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.userContextName(USERNAME), testCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.alertsContextName(USERNAME), testCc);        
        assertNotNull(ctx);
        
        // The test user's manager grant covers only its own user path, so the admin user's
        // context, alerts and single alert all come back null.
        ctx = cm.get(ContextUtils.userContextName("admin"), testCc);        
        assertNull(ctx);
        
        ctx = cm.get(ContextUtils.alertsContextName("admin"), testCc);        
        assertNull(ctx);
        
        ctx = cm.get(ContextUtils.alertContextName("admin", TEST_RESOURCE_NAME), testCc);        
        assertNull(ctx);
        
        // ================================== #5 ===================================
        ctx = cm.get("users", adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get("plugins", adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get("config", adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get("events", adminCc);        
        assertNotNull(ctx);

        ctx = cm.get(ContextUtils.userContextName(USERNAME), adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.alertsContextName(USERNAME), adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.userContextName("admin"), adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.alertsContextName("admin"), adminCc);        
        assertNotNull(ctx);
        
        ctx = cm.get(ContextUtils.alertContextName("admin", TEST_RESOURCE_NAME), adminCc);        
        assertNotNull(ctx);
        
        // ================================== #3 ===================================
        final DefaultCallerController customCc = new DefaultCallerController(new ServerCallerData());        
        
        // Built entry by entry rather than from a string; this mirrors the test user's grants plus
        // an explicit manager grant on the admin's one alert context.
        final Permissions perms = new Permissions();
        perms.add(new Permission(ContextUtils.alertContextName("admin", TEST_RESOURCE_NAME), "manager"));
        perms.add(new Permission(ContextUtils.userContextName(USERNAME), "manager"));
        perms.add(new Permission("users", ""));
        perms.add(new Permission("*", "manager"));
        
        customCc.login("test", null, perms);
        
        ctx = cm.get(ContextUtils.alertContextName("admin", TEST_RESOURCE_NAME), customCc);        
        // The explicit grant exposes that alert even though the admin user's own context is not
        // granted to this caller.
        assertNotNull(ctx);
    }
}
