/*
 * Test base that runs a server whose license grants three plugin sets: SQL persistence, virtual
 * devices and users. The limits for virtual devices and users come from the constants below. setUp
 * builds that fixture, creates a devices context under the server root and wraps it in a
 * DeviceManager. Subclasses create virtual devices through createAndWaitVirtualDevice, and
 * tearDown deletes the two known device names and detaches the context.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.LicensedContextSet;
import com.renretec.linkserver.security.LicensedContextSets;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BaseLicensingTest extends ServerTestCase {

    /**
     * Longest time, in milliseconds, that createAndWaitVirtualDevice waits for a device to reach
     * the expected status: 10 seconds.
     */
    public static final int WAIT_FOR_STATUS_MS = 10_000;

    public static final String DEVICE_1 = "device1";
    public static final String DEVICE_2 = "device2";

    /**
     * Goes into the virtual set's "context" property, so the license allows two virtual devices,
     * which matches the two names DEVICE_1 and DEVICE_2.
     */
    public static final int MAX_DEVICES = 2;
    public static final int MAX_FIRED_EVENTS = 30;
    public static final int MAX_VARIABLES = 100;
    public static final int MAX_FUNCTIONS = 30;
    public static final int MAX_EVENTS = 30;
    public static final int MAX_FUNCTION_CALLS = 30;
    public static final int MAX_USERS = 10;

    DevicesContext devicesContext;
    DeviceManager deviceManager;

    public BaseLicensingTest() {
        super(ServerTestCase.SetupType.LOGGING);
    }

    @Override
    public void setUp () throws Exception
    {
        // The fixture is assigned before super.setUp() is called, so the base setup runs with this
        // license in place.
        fixture = new ServerFixture () {
            @Override
            protected License initLicense() {
                License license = new License();

                LicensedContextSets pluginItems = new LicensedContextSets();
                Map<String, String> plugins = new HashMap<>();
                plugins.put("com.renretec.linkserver.plugin.persistence.sql", "com.renretec.linkserver.plugin.persistence.sql");
                pluginItems.addSet(new LicensedContextSet("Persistent", "persistent", plugins));

                // A LinkedHashMap keeps the limits in the order they are put: events per day,
                // function calls per day, variables, contexts.
                LinkedHashMap<String, String> propertiesForVirtual = new LinkedHashMap<>();

                propertiesForVirtual.put(
                        "events_per_day",
                        String.valueOf(MAX_FIRED_EVENTS));
                propertiesForVirtual.put(
                        "function_calls_per_day",
                        String.valueOf(MAX_FUNCTION_CALLS));
                propertiesForVirtual.put("variable", String.valueOf(MAX_VARIABLES));
                propertiesForVirtual.put("context", String.valueOf(MAX_DEVICES));

                Map<String, String> virtualPlugin = new HashMap<>();
                virtualPlugin.put("com.renretec.linkserver.plugin.device.virtual", "com.renretec.linkserver.plugin.device.virtual");
                pluginItems.addSet(new LicensedContextSet("Virtual", "virtual", virtualPlugin, propertiesForVirtual));

                LinkedHashMap<String, String> propertiesForUser = new LinkedHashMap<>();
                // Users get their own "context" limit of MAX_USERS, which is 10 user contexts,
                // separate from the device limit.
                propertiesForUser.put("context", String.valueOf(MAX_USERS));

                Map<String, String> userPlugin = new HashMap<>();
                userPlugin.put("com.renretec.linkserver.user", "com.renretec.linkserver.user");
                pluginItems.addSet(new LicensedContextSet("User", "user", userPlugin, propertiesForUser));

                license.setLicensedContextSets(pluginItems);

                return license;
            }
        };

        super.setUp();

        createContextManager();

        // The devices context is created with a null argument and then attached as a child of the
        // server root. The DeviceManager shares its context manager.
        devicesContext = new DevicesContext<>(null);
        deviceManager = new DeviceManager(devicesContext.getContextManager());
        ((ServerContext) getContextManager().getRoot()).addChild(devicesContext);
    }

    @Override
    protected void tearDown() throws Exception
    {
        // Both device names are deleted after the base teardown, whether or not the test created
        // them.
        super.tearDown();

        deviceManager.delete(devicesContext, DEVICE_1);
        deviceManager.delete(devicesContext, DEVICE_2);

        ((ServerContext) getContextManager().getRoot()).removeChild(devicesContext);
    }

    /**
     * Creates a device with the virtual plugin as its driver and blocks for up to
     * WAIT_FOR_STATUS_MS before returning the device context.
     */
    protected DeviceContext createAndWaitVirtualDevice(String deviceName, String deviceDescription) throws InterruptedException, ContextException
    {
        DeviceContext virtualDeviceContext = deviceManager.create(
                devicesContext, deviceName, deviceDescription, "com.renretec.linkserver.plugin.device.virtual");
        // 21 is the device status expected once the virtual device is up
        waitForStatus(virtualDeviceContext, WAIT_FOR_STATUS_MS, 21);

        return virtualDeviceContext;
    }

}
