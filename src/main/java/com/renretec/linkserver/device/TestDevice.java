/*
 * Covers the life cycle and status changes of a single virtual device owned by the admin user.
 * Each test starts from a fresh context manager that has a users context and a device created
 * through DeviceManager. Tests change fields of the genericProperties variable or write a device
 * variable. Status tests register a contextStatusChanged listener before making the change, then
 * wait on a CountDownLatch with a time limit and fail if the expected status codes do not arrive
 * in time.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UsersContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestDevice extends ServerTestCase {
	
	private static final String V_NORMAL = "normal";
	
	private static final String DEVICE_NAME = "virtual";
	private static final String DEVICE_NEW_NAME = "new_virtual";
	
	private DeviceManager dm;
	private DeviceContext dc;
	
	public TestDevice() throws Exception {
		super(SetupType.LOGGING);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		createContextManager();
		
		// The users context is added to the root before the device is created for the admin owner.
		getContextManager().getRoot().addChild(new UsersContext<>());
		
		dm = new DeviceManager((ContextManager) getContextManager());
		dc = dm.create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");
	}
	
	@Override
	protected void tearDown() throws Exception {
		// Checks for existence first because some tests delete or rename the device before
		// teardown runs.
		if (dm.exists("admin", DEVICE_NAME)) {
			dm.delete("admin", DEVICE_NAME);
		}
		super.tearDown();
	}
	
	public void testCreateAndDestroy() throws Exception {
		assertEquals(ContextUtils.deviceContextPath("admin", DEVICE_NAME), dc.getPath());
		assertTrue(dm.exists("admin", DEVICE_NAME));
		
		dm.delete("admin", DEVICE_NAME);
		
		assertFalse(dm.exists("admin", DEVICE_NAME));
	}
	
	public void testRename() throws Exception {
		// Changing the name field renames the device, and the same DeviceContext then reports the
		// new path.
		dc.setVariableField("genericProperties", "name", DEVICE_NEW_NAME, dc.getContextManager().getCallerController());
		
		assertFalse(dm.exists("admin", DEVICE_NAME));
		assertTrue(dm.exists("admin", DEVICE_NEW_NAME));
		assertEquals(ContextUtils.deviceContextPath("admin", DEVICE_NEW_NAME), dc.getPath());
	}
	
	public void testGenericProperties() throws Exception {
		String newDescription = "newDescription";
		
		dc.setVariableField("genericProperties", "description", newDescription, dc.getContextManager().getCallerController());
		
		assertTrue(dc.getDescription().contains(newDescription));
	}
	
	public void testDeviceSettings() throws Exception {
		// Waits up to 2000 for the first synchronization to finish, so remote variable definitions
		// are present before they are checked.
		ServerTestCase.waitForSync(dc, 2000);
		
		assertTrue(dc.getVariableDefinitions(getCallerController(), "remote").size() > 0);
		VariableDefinition vd = dc.getVariableDefinition(V_NORMAL);
		assertNotNull(vd);
		assertTrue(vd.isReadable());
		assertTrue(vd.isWritable());
		
		// The latch starts at 1, so the first status 31 or 21 seen ends the wait.
		final CountDownLatch latch2 = new CountDownLatch(1);
		dc.addEventListener("contextStatusChanged", new ServerEventListener() {
			public void handle(Event event) throws EventHandlingException {
				int status = event.getData().rec().getInt("status");
				Log.TEST.info("Status changed to " + status);
				
				if (status == 31) {
					// waiting
					latch2.countDown();
				}
				if (status == 21) {
					// synchronized
					latch2.countDown();
				}
			}
		});
		dc.setVariable(V_NORMAL, dc.getContextManager().getCallerController(), new Object[]{
				"testValue"
		});
		
		if (!latch2.await(10, TimeUnit.SECONDS)) {
			fail("Device did not pass through waiting and/or synchronized statuses (" + latch2.getCount() + ")");
		}
	}

	public void testExtendedStatus() throws Exception {
		// One count for each expected status: 71, 81, 91 and then 21.
		final CountDownLatch latch = new CountDownLatch(4);
		dc.addEventListener("contextStatusChanged", new ServerEventListener() {
			public void handle(Event event) throws EventHandlingException {
				int status = event.getData().rec().getInt("status");
				
				// Extended statuses are expected to arrive in this order
				if (latch.getCount() == 4 && status == 71) {
					latch.countDown();
				}
				if (latch.getCount() == 3 && status == 81) {
					latch.countDown();
				}
				if (latch.getCount() == 2 && status == 91) {
					latch.countDown();
				}
				if (latch.getCount() == 1 && status == 21) {
					latch.countDown();
				}
			}
		});

		dc.setVariableField("genericProperties", "extendedStatus", true, dc.getContextManager().getCallerController());
		// Sets a 500 sync period after extended status is enabled; the whole sequence must then
		// arrive within one second.
		dc.setVariableField("genericProperties", "syncPeriod", 500L, dc.getContextManager().getCallerController());

		if (!latch.await(1, TimeUnit.SECONDS)) {
			fail("Device did not pass through all extended sync statuses");
		}
	}
	
	public void testSuspend() throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		dc.addEventListener("contextStatusChanged", new ServerEventListener() {
			public void handle(Event event) throws EventHandlingException {
				int status = event.getData().rec().getInt("status");
				Log.TEST.info("Switched to status: " + status);
				
				// Status codes ending in 2 denote a suspended device
				if (status % 10 == 2) {
					latch.countDown();
				}
			}
		});
		
		dc.setVariableField("genericProperties", "suspend", true, dc.getContextManager().getCallerController());

		if (!latch.await(15, TimeUnit.SECONDS)) {
			fail("Device was not suspended, current status " + dc.getStatus().getComment());
		}
	}
}
