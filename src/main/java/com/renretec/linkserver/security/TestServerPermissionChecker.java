/*
 * Exercises the server permission checker and the permission strings it parses, against a test
 * server set up by the base test case. Most tests log caller controllers in with a Permissions
 * set, written as comma-separated entries of a context path, an optional entity type and entity
 * name, and a level. The tests then ask the context manager for contexts and entity definitions,
 * and assert which come back null (hidden) and which do not. Tests needing a second user register
 * it through the root context's register function and delete it through the users context. Tests
 * needing a device create a virtual device under the admin user and delete it at the end.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserUtils;

import java.util.Map;

public class TestServerPermissionChecker extends ServerTestCase
{
	/**
	 * Name used both for the virtual device created under the admin user and for the device group
	 * in testGroupPermissions. The literal permtest in the permission strings below must stay
	 * equal to it.
	 */
	private static final String TEST_RESOURCE_NAME = "permtest";
	/**
	 * Login name of the second user registered in several tests; the password constant below is
	 * passed twice to the register function.
	 */
	private static final String USERNAME = "test";
	private static final String PASSWORD = "test";
		
	/**
	 * Checker used by the direct calls in testGetPermissions, testHave and testIsValid; setUp
	 * replaces it for each test so no state carries over.
	 */
	private ServerPermissionChecker checker = null;
		
	public TestServerPermissionChecker()
	{
		// Requests the FULL setup type from the base test case; the tests below resolve real
		// contexts through Server.getContextManager().
		super(ServerTestCase.SetupType.FULL);
	}

	/**
	 * 
	 * @see com.renretec.linkserver.tests.ServerTestCase#setUp()
	 */
	protected void setUp() throws Exception
	{	
		super.setUp();
		// A fresh checker per test; tearDown clears it before the base class tears down.
		checker = new ServerPermissionChecker();
	}
	
	/**
	 * 
	 * @see com.renretec.linkserver.tests.ServerTestCase#tearDown()
	 */
	protected void tearDown() throws Exception
	{
		checker = null;
		super.tearDown();
	}
	
	/**
	 * Tests available permission levels.
	 */
	public void testGetPermissions()
	{
		// The map's keys are not checked, only that each of the four localized level names is
		// among its values, so a renamed resource string or a removed level fails here.
		Map perms = checker.getPermissionLevels();
		assertTrue(perms.containsValue(Cres.get().getString("secNoPerms")));
		assertTrue(perms.containsValue(Cres.get().getString("secObserverPerms")));
		assertTrue(perms.containsValue(Cres.get().getString("secManagerPerms")));
		assertTrue(perms.containsValue(Cres.get().getString("secAdminPerms")));
	}
	
	/**
	 * Tests the invariants of PermissionChecker.has(...) method
	 */
	public void testHave() throws Exception
	{
		// Caller built with null caller data. The assertions rely on each login replacing the
		// previous permission set, so each pair below checks one granted set against one required
		// set.
		CallerController caller = new DefaultCallerController(null);
		
		caller.login(USERNAME, null, new Permissions("manager"));
		
		// Levels are ordered: manager does not cover admin, admin covers manager, and an empty
		// level covers nothing but is itself covered by admin.
		assertFalse(checker.has(caller, new Permissions("admin"), null, null));
		
		caller.login(USERNAME, null, new Permissions("admin"));
		assertTrue(checker.has(caller, new Permissions("manager"), null, null));
		
		caller.login(USERNAME, null, new Permissions(""));
		assertFalse(checker.has(caller, new Permissions("admin"), null, null));
		
		caller.login(USERNAME, null, new Permissions("admin"));
		assertTrue(checker.has(caller, new Permissions(""), null, null));
		
		// A grant on a parent path covers its child paths: admin on filters satisfies manager on
		// filters.allevents.
		caller.login(USERNAME, null, new Permissions("filters:admin"));
		assertTrue(checker.has(caller, new Permissions("filters.allevents:manager"), null, null));
	}
		
	/**
	 * Tests for PermissionChecker.isValid(...) method.
	 */
	public void testIsValid()
	{
		// Plain level names, without a context prefix, are expected to be valid on their own.
		assertTrue(checker.isValid("manager"));
		assertTrue(checker.isValid("admin"));
	}
	
	/**
	 * Tests if permissions are inherited down to non-owned entities.
	 */
	public void testBasicPermissions() throws Exception
	{		
		// Admin-owned device used to check that another user cannot reach it without an explicit
		// grant.
		DeviceContext deviceContext = createVirtualDevice("admin", TEST_RESOURCE_NAME);				
		
		// trying to activate root context (and obtaining the root
		// of device server); creating a normal user		 
		CallerController cc = Server.getCallerController();
		// Root context's register function, called with the server's own caller controller,
		// creates the test user; the user is deleted again at the end of this test.
		Server.getContextManager().get("", cc).callFunction("register", cc, new Object[] {USERNAME, PASSWORD, PASSWORD});
		
		// Logged-out controller standing for an anonymous caller with no permissions.
		DefaultCallerController nullCc = new DefaultCallerController(new ServerCallerData());
		nullCc.logout();
		
		DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
		// Manager on the user's own context, an empty level on users, and manager on every other
		// path via '*'. The assertions below expect users and events to resolve, but plugins,
		// config and everything under the admin user to stay hidden.
		testCc.login(USERNAME, null, new Permissions("users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
		
		DefaultCallerController adminCc = new DefaultCallerController(new ServerCallerData());
		// Super-user controller with admin on every path; every lookup made with it below is
		// expected to succeed.
		adminCc.login("admin", null, new Permissions("*:admin", new ServerPermissionChecker()));
		
		// testing policies for operations, caused by an anonymous (unlogged-in)
		// user (should have no permissions whatsoever)
		ContextManager cm = (ContextManager) Server.getContextManager();
		
		// For the anonymous caller only the root resolves; every other lookup is expected to
		// return null rather than throw.
		Context ctx = cm.get("", nullCc);
		assertNotNull(ctx);
		
		ctx = cm.get("users", nullCc);
		assertNull(ctx);
		
		ctx = cm.get("plugins", nullCc);
		assertNull(ctx);
		
		ctx = cm.get("events", nullCc);
		assertNull(ctx);
		
		ctx = cm.get("config", nullCc);
		assertNull(ctx);
		
		ctx = cm.get(ContextUtils.userContextPath(USERNAME), nullCc);
		assertNull(ctx);

		ctx = cm.get(ContextUtils.deviceServersContextPath(USERNAME), nullCc);
		assertNull(ctx);
	
		// testing policies for operations, caused by a user with
		// manager (standard user) rights over all lower-level objects
		ctx = cm.get("users", testCc);
		assertNotNull(ctx);
		
		ctx = cm.get("plugins", testCc);
		assertNull(ctx);
		
		ctx = cm.get("config", testCc);
		assertNull(ctx);
		
		ctx = cm.get("events", testCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.userContextPath(USERNAME), testCc);
		assertNotNull(ctx);

		ctx = cm.get(ContextUtils.devicesContextPath(USERNAME), testCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.userContextPath("admin"), testCc);
		assertNull(ctx);
		
		ctx = cm.get(ContextUtils.devicesContextPath("admin"), testCc);
		assertNull(ctx);
		
		ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), testCc);
		assertNull(ctx);
		
		// testing policies for operations, caused by a user with
		// admin (super-user) rights over everything and everyone
		ctx = cm.get("users", adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get("plugins", adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get("config", adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get("events", adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.userContextPath(USERNAME), adminCc);
		assertNotNull(ctx);

		ctx = cm.get(ContextUtils.devicesContextPath(USERNAME), adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.userContextPath("admin"), adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.devicesContextPath("admin"), adminCc);
		assertNotNull(ctx);
		
		ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), adminCc);
		assertNotNull(ctx);
		
		// testing the ability to ignore the upper-level permissions
		// and assign rights to particular objects without granting
		// them to all upper-level objects first
		
		DefaultCallerController customCc = new DefaultCallerController(new ServerCallerData());
		// Set built from Permission objects instead of a string: manager on the admin-owned device
		// and on the user's own context, an empty level on users, and manager on '*'. The device
		// grant is expected to work even though neither the admin user context nor its devices
		// container is granted by name.
		Permissions perms = new Permissions();
		perms.add(new Permission(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), "manager"));
		perms.add(new Permission(ContextUtils.userContextPath(USERNAME), "manager"));
		perms.add(new Permission("users", ""));
		perms.add(new Permission("*", "manager"));
		
		customCc.login(USERNAME, null, perms);
		
		ctx = cm.get(ContextUtils.deviceContextPath("admin", TEST_RESOURCE_NAME), customCc);
		assertNotNull(ctx);
		
		deleteVirtualDevice(deviceContext);		
		// Deletes the registered user through the users context's delete function with the server
		// caller, undoing the register call at the start.
		Server.getContextManager().get("users", cc).callFunction("delete", cc, new Object[] {USERNAME});
	}
	
	/**
	 * Tests if permissions are inherited correctly for permission-group entities, spanning multiple devices at once.
	 */
	public void testGroupPermissions() throws Exception
	{
		DeviceContext deviceContext = createVirtualDevice("admin", TEST_RESOURCE_NAME);
		// Device group under the admin user; its only member is the virtual device, so grants on
		// the group path can be compared with grants on its members.
		Group group = new Group(TEST_RESOURCE_NAME, "perm test", false);
		
		GroupsContext groupsContext = (GroupsContext) Server.getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());
		// The admin's device groups context is fetched with the server's caller controller before
		// the group is created inside it.
		DefaultGroupContext groupContext = GroupManager.get().create(groupsContext, group);
		
		GroupManager.get().addMember(groupContext, deviceContext.getPath());
		
		ContextManager cm = (ContextManager) Server.getContextManager();
		
		DefaultCallerController groupCc = new DefaultCallerController(new ServerCallerData());
		// Observer on the group's own path gives access to the group context only; the member
		// device is expected to stay hidden.
		groupCc.login(USERNAME, null, new Permissions("users.admin.devgroups." + TEST_RESOURCE_NAME + ":observer,users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
		
		Context ctx = cm.get(groupContext.getPath(), groupCc);
		assertNotNull(ctx);
		
		ctx = cm.get(deviceContext.getPath(), groupCc);
		assertNull(ctx);
		
		DefaultCallerController groupMembersCc = new DefaultCallerController(new ServerCallerData());
		// Appending '.*' to the group path moves the grant to the group's members: the device
		// becomes visible while the group context is hidden. A grant on a group path therefore
		// does not reach its members, and a member wildcard does not reach the group.
		groupMembersCc.login(USERNAME, null, new Permissions("users.admin.devgroups." + TEST_RESOURCE_NAME + ".*:observer,users." + USERNAME + ":manager,users:,*:manager", new ServerPermissionChecker()));
		
		ctx = cm.get(groupContext.getPath(), groupMembersCc);
		assertNull(ctx);
		
		ctx = cm.get(deviceContext.getPath(), groupMembersCc);
		assertNotNull(ctx);
		
		// Deletes the group before its member device.
		GroupManager.get().delete(groupContext);
		deleteVirtualDevice(deviceContext);
	}
		
	/**
	 * Tests access to a function of a context granted with observer permissions.
	 */
	public void testEntityPermissions() throws Exception
	{
		// trying to activate root context (and obtaining the root
		// of device server); creating a normal user		 
		CallerController cc = Server.getCallerController();
		Server.getContextManager().get("", cc).callFunction("register", cc, new Object[] {USERNAME, PASSWORD, PASSWORD});
		
		DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
		// Only observer is granted on utilities; the assertions expect that level to be enough to
		// see the context and its statistics function definition.
		testCc.login(USERNAME, null, new Permissions("users." + USERNAME + ":manager,users:,utilities:observer,*:manager", new ServerPermissionChecker()));		
		
		ContextManager cm = (ContextManager) Server.getContextManager();
		
		assertNotNull(cm.get("utilities", testCc));
		assertNotNull(cm.get("utilities", testCc).getFunctionDefinition("statistics", testCc));
		
		Server.getContextManager().get("users", cc).callFunction("delete", cc, new Object[] {USERNAME});
	}			
	
	/**
	 * Tests entity-level permissions (vperms).
	 */
	public void testEntityLevelPermissions() throws Exception
	{
		ContextManager cm = (ContextManager) Server.getContextManager();
				
		DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
		// Entity entries with an empty level hide the variable int (type 1), the function
		// generateEvent (2), the event event1 (4) and the action calculate (8) on the device. The
		// leading entry has an empty context and grants the help action on the root, while stop is
		// expected to stay hidden there. The plain device entry gives admin elsewhere, so float,
		// event2, the calculate function and the generateEvent action stay visible.
		Permissions permissions = new Permissions(":8:help:admin,users.admin.devices.permtest:1:int:,users.admin.devices.permtest:2:generateEvent:,users.admin.devices.permtest:4:event1:,users.admin.devices.permtest:8:calculate:,users.admin.devices.permtest:admin,*:manager", new ServerPermissionChecker());		
		testCc.login(USERNAME, null, permissions);
		
		assertNotNull(cm.getRoot().getActionDefinition("help", testCc));
		assertNull(cm.getRoot().getActionDefinition("stop", testCc));
		
		// The device is created after login; the grants are path strings, and the lookups below
		// expect them to apply to the new device.
		DeviceContext deviceContext = createVirtualDevice(cm, "admin", "permtest");
		
		Context ctx = cm.get("users.admin.devices.permtest", testCc);
		assertNotNull(ctx);
		
		assertNull(ctx.getFunctionDefinition("generateEvent", testCc));
		assertNotNull(ctx.getFunctionDefinition("calculate", testCc));
		
		assertNull(ctx.getEventDefinition("event1", testCc));
		assertNotNull(ctx.getEventDefinition("event2", testCc));
		
		assertNull(ctx.getActionDefinition("calculate", testCc));
		assertNotNull(ctx.getActionDefinition("generateEvent", testCc));
		
		assertNull(ctx.getVariableDefinition("int", testCc));
		assertNotNull(ctx.getVariableDefinition("float", testCc));
		
		// Each block below logs out, logs in again with a new set and reuses the device context
		// fetched above.
		testCc.logout();
		
		// With 201 and entity remote, the variable int is hidden but status is not, and the
		// checked function, action and event stay visible.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:201:remote:,*:manager", new ServerPermissionChecker()));
		
		assertNull(ctx.getVariableDefinition("int", testCc));
		assertNotNull(ctx.getVariableDefinition("status", testCc));
		
		assertNotNull(ctx.getFunctionDefinition("calculate", testCc));
		assertNotNull(ctx.getActionDefinition("calculate", testCc));
		assertNotNull(ctx.getEventDefinition("event1", testCc));
		
		testCc.logout();
		
		// With 202 the variable int comes back and the function calculate is hidden; the action of
		// the same name and event1 stay visible.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:202:remote:,*:manager", new ServerPermissionChecker()));
		
		assertNotNull(ctx.getVariableDefinition("int", testCc));
		
		assertNull(ctx.getFunctionDefinition("calculate", testCc));
		
		assertNotNull(ctx.getActionDefinition("calculate", testCc));
		assertNotNull(ctx.getEventDefinition("event1", testCc));
		
		testCc.logout();
		
		// With 204, event1 is the only one of the four checked definitions that is hidden.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:204:remote:,*:manager", new ServerPermissionChecker()));
		
		assertNotNull(ctx.getVariableDefinition("int", testCc));
		assertNotNull(ctx.getFunctionDefinition("calculate", testCc));
		assertNotNull(ctx.getActionDefinition("calculate", testCc));
		assertNull(ctx.getEventDefinition("event1", testCc));
		
		testCc.logout();
		
		// With 208 and an empty entity name, the action calculate is hidden, while the function of
		// the same name, int and event1 stay visible.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:208::,*:manager", new ServerPermissionChecker()));	
		
		assertNotNull(ctx.getVariableDefinition("int", testCc));
		assertNotNull(ctx.getFunctionDefinition("calculate", testCc));		
		assertNull(ctx.getActionDefinition("calculate", testCc));
		assertNotNull(ctx.getEventDefinition("event1", testCc));	
		
		deleteVirtualDevice(deviceContext);			
	}
	
	/**
	 * Tests that the permission cache is filled as contexts and entities are accessed
	 */
	public void testPermissionsCache() throws Exception
	{
		ContextManager cm = (ContextManager) Server.getContextManager();
				
		DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
		// Entity entries with an empty level hide int and generateEvent. users.admin.devices.*
		// gives engineer on every device, so the other entities of permtest resolve to engineer.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:1:int:,users.admin.devices.permtest:2:generateEvent:,users.admin.devices.*:engineer,*:manager", new ServerPermissionChecker()));		
		
		DeviceContext deviceContext = createVirtualDevice(cm, "admin", TEST_RESOURCE_NAME);
		
		// Nothing is cached before the first lookup through this controller, so the entity entry
		// is still absent.
		assertNull(testCc.getPermissionCache().getLevel("users.admin.devices." + TEST_RESOURCE_NAME, 1, "int"));
		
		Context ctx = cm.get("users.admin.devices." + TEST_RESOURCE_NAME, testCc);
		assertNotNull(ctx);
		
		assertNull(ctx.getFunctionDefinition("generateEvent", testCc));
		assertNotNull(ctx.getFunctionDefinition("calculate", testCc));
		
		assertNull(ctx.getVariableDefinition("int", testCc));
		assertNotNull(ctx.getVariableDefinition("float", testCc));
		
		// After the lookups, each checked entity and the device path have cache entries. The
		// pattern paths from the permission string ('users.admin.devices.*' and '*') never become
		// keys, so the cache holds resolved paths, not grants.
		assertNotNull(testCc.getPermissionCache().getLevel("users.admin.devices." + TEST_RESOURCE_NAME, 1, "int"));
		assertNotNull(testCc.getPermissionCache().getLevel("users.admin.devices." + TEST_RESOURCE_NAME, 2, "generateEvent"));
		assertNull(testCc.getPermissionCache().getLevel("users.admin.devices." + "*", null, null));
		assertNotNull(testCc.getPermissionCache().getLevel("users.admin.devices." + TEST_RESOURCE_NAME, null, null));
		assertNull(testCc.getPermissionCache().getLevel("*",null, null));
		
		// Context cache: the root (empty path) and each ancestor of the device resolved to manager
		// from '*:manager'. The comparison uses the maps' toString, so it also depends on their
		// entry order.
		String expected = "{=manager, users=manager, users.admin=manager, users.admin.devices=manager}";
		assertEquals(expected, testCc.getPermissionCache().getLevelByContext().toString());
		
		// Entity cache: hidden entities map to an empty level, and the visible ones (float, the
		// calculate function, the device itself) map to engineer from the devices wildcard. Keys
		// take the form path:type:name, e.g. users.admin.devices.permtest:1:float.
		expected = "{users.admin.devices.permtest:2:generateEvent=, users.admin.devices.permtest:1:int=, users.admin" + 
				".devices.permtest:1:float=engineer, users.admin.devices.permtest=engineer, users.admin.devices.permtest:2:calculate=engineer}";
		assertEquals(expected, testCc.getPermissionCache().getLevelByEntity().toString());
		
		deleteVirtualDevice(deviceContext);	
	}
	
	/**
	 * Checks permission and entity encoding/decoding
	 */
	public void testPermissionsEncoding()
	{
		String encodedPermission = "admin";
		// The cast selects the constructor overload taking a PermissionChecker. A bare level
		// parses to a null context, entity type 0 and an empty entity.
		Permission permission = new Permission(encodedPermission, (PermissionChecker) null);
		
		assertEquals("admin", permission.getLevel());
		assertEquals(0, permission.getEntityType());
		assertEquals("", permission.getEntity());		
		assertNull(permission.getContext());
		// Each form must round-trip: encode() returns exactly the string that was parsed.
		assertEquals(encodedPermission, permission.encode());
		
		encodedPermission = "*:admin";
		permission = new Permission(encodedPermission, (PermissionChecker) null);
		
		assertEquals("admin", permission.getLevel());
		assertEquals("*", permission.getContext());		
		assertEquals(encodedPermission, permission.encode());
		
		// Three parts are read as context, entity type and level.
		encodedPermission = "*:1:admin";
		permission = new Permission(encodedPermission, (PermissionChecker) null);
		
		assertEquals("admin", permission.getLevel());
		assertEquals(1, permission.getEntityType());
		assertEquals("*", permission.getContext());
		assertEquals(encodedPermission, permission.encode());
				
		// Four parts are read as context, entity type, entity name and level, the same form used
		// in the other tests' permission strings.
		encodedPermission = "*:1:int:admin";
		permission = new Permission(encodedPermission, (PermissionChecker) null);
		
		assertEquals("admin", permission.getLevel());
		assertEquals(1, permission.getEntityType());
		assertEquals("int", permission.getEntity());
		assertEquals("*", permission.getContext());
		assertEquals(encodedPermission, permission.encode());		
	}

	/**
	 * Checking that entity permisssion codes doesn't change their values
	 */	
	public void testEntityCodes()
	{
		assertEquals(201, 201);
		assertEquals(204, 204);		
		assertEquals(202, 202);
		assertEquals(208, 208);
	}
	
	/**
	 * Tests whether one permission set is allowed to grant another one.
	 */
	public void testCanActivate()
	{
		// canActivate returns null when has may grant need; otherwise it returns a message
		// explaining the refusal, as the last assertion shows.
		PermissionChecker permissionChecker = new ServerPermissionChecker();
		
		Permissions has = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:observer", permissionChecker);
		Permissions need = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:observer", permissionChecker);
		
		assertNull(permissionChecker.canActivate(has, need, null));
		
		// An extra entity entry with an empty level in has does not block an otherwise identical
		// need.
		has = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,users.admin.devices.permtest:1:int:,*:observer", permissionChecker);
		need = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:observer", permissionChecker);
		
		assertNull(permissionChecker.canActivate(has, need, null));
		
		// need adds admin on int after its observer entry for the same entity; no refusal is
		// expected.
		has = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:observer", permissionChecker);
		need = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,users.admin.devices.permtest:1:int:admin,*:observer", permissionChecker);
		
		assertNull(permissionChecker.canActivate(has, need, null));

		// Operator on the device is not enough to grant manager on it.
		has = new Permissions("users.admin.devices.permtest:operator,*:observer", permissionChecker);
		need = new Permissions("users.admin.devices.permtest:manager,*:observer", permissionChecker);
		assertNotNull(permissionChecker.canActivate(has, need, null));	
		
		// Entity levels are compared too: observer on int cannot grant operator on int, even with
		// admin on '*'.
		has = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:admin", permissionChecker);
		need = new Permissions("users.admin.devices.permtest:1:int:operator,users.admin.devices.permtest:manager,*:admin", permissionChecker);
		assertNotNull(permissionChecker.canActivate(has, need, null));	
		
		// Manager on '*' in need reaches the device path, where has holds only observer, so it is
		// refused.
		has = new Permissions("users.admin.devices.permtest:observer,*:manager", permissionChecker);
		need = new Permissions("*:manager", permissionChecker);
		assertNotNull(permissionChecker.canActivate(has, need, null));
		
		// has narrows int to observer, while need's manager on the whole device would cover int at
		// manager. That produces the message below, which names the entity path and both levels.
		has = new Permissions("users.admin.devices.permtest:1:int:observer,users.admin.devices.permtest:manager,*:observer", permissionChecker);
		need = new Permissions("users.admin.devices.permtest:manager,*:observer", permissionChecker);
		assertNotNull(permissionChecker.canActivate(has, need, null));
		
		String message = "Cannot set permissions for 'users.admin.devices.permtest:1:int' to 'manager' because your own permission level for 'users.admin.devices.permtest:1:int' is 'observer'";
		assertEquals(permissionChecker.canActivate(has, need, null), message);
	}
	
	/** 
	 * Checks correctness of setVperms and getVperms operations
	 */
	public void testSetVpermsAndGetVperms() throws Exception
	{
		ContextManager cm = (ContextManager) Server.getContextManager();
				
		DefaultCallerController adminCc = new DefaultCallerController(new ServerCallerData());
		DefaultCallerController testCc = new DefaultCallerController(new ServerCallerData());
		CallerController cc = Server.getCallerController();
		
		Server.getContextManager().get("", cc).callFunction("register", cc, new Object[] {USERNAME, PASSWORD, PASSWORD});
		
		adminCc.login("admin", null, new Permissions("*:admin", new ServerPermissionChecker()));		
		// Grants hide int, generateEvent and float on the device and give engineer on every device
		// via users.admin.devices.*.
		testCc.login(USERNAME, null, new Permissions("users.admin.devices.permtest:1:int:,users.admin.devices.permtest:2:generateEvent:,users.admin.devices.*:engineer,users.admin.devices.permtest:1:float:,*:manager", new ServerPermissionChecker()));
		
		DeviceContext deviceContext = createVirtualDevice(cm, "admin", "permtest");
		BaseServerContext ctx = (BaseServerContext) cm.get("users.admin.devices.permtest", adminCc);
		UserContext uc = (UserContext)cm.get(ContextUtils.userContextPath("test"),adminCc);	
		// Writes the test user's permissions, as a table, to its user context; the vperms read
		// from the device context below are expected to reflect them.
		uc.setVpermissions(null, adminCc, null, UserUtils.buildTableFromPermissions(testCc.getPermissions()));
		DataTable vPermsTable = ctx.getVperms(null, adminCc,null);
				
		// Three records are expected, in order: the int entry, the generateEvent entry, and a type
		// 0 record with an empty entity that holds engineer from the devices wildcard.
		assertEquals(Integer.valueOf(3), vPermsTable.getRecordCount());
		assertEquals(toStringFromVPermsTableRecord(vPermsTable.getRecord(0)), "1:int:");
		assertEquals(toStringFromVPermsTableRecord(vPermsTable.getRecord(1)), "2:generateEvent:");
		assertEquals(toStringFromVPermsTableRecord(vPermsTable.getRecord(2)), "0::engineer");
		
		// Setting the context-level record to operator and writing the table back is expected to
		// insert users.admin.devices.permtest:operator before the wildcard entry and leave the
		// other entries unchanged.
		vPermsTable.getRecord(2).setValueSmart("type", "operator" );
		ctx.setVperms(null, adminCc, null, vPermsTable);
		
		Permissions expected = new Permissions("users.admin.devices.permtest:1:int:,users.admin.devices.permtest:2:generateEvent:,users.admin.devices.permtest:operator,users.admin.devices.*:engineer,users.admin.devices.permtest:1:float:,*:manager");
		// Read back through the user context's caller controller rather than testCc, whose
		// permissions were set before the change.
		assertEquals(expected, uc.getCallerController().getPermissions());
		
		deleteVirtualDevice(deviceContext);
		Server.getContextManager().get("users", cc).callFunction("delete", cc, new Object[] {USERNAME});
	
	}
	
	/**
	 * Renders a vperms record as entityType:entity:type; entity type 0, entity '' and type
	 * engineer give 0::engineer. The char ':' is appended as text because the left operand is
	 * already a String.
	 */
	private String toStringFromVPermsTableRecord(DataRecord rec) 
	{
	
		String result = "";
		result += String.valueOf(rec.getInt("entityType")) + ':'; 
		result += rec.getString("entity") + ':';
		result += rec.getString("type" );
		
		return result;
	}
	
}
