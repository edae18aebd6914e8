/*
 * Checks that a license cap on the number of variables limits how many remote variables of a
 * virtual device sync. setUp installs a fixture whose license allows the SQL persistence plugin
 * and the virtual device plugin, with "max_variables" set to VARIABLES_COUNT for the latter. The
 * test creates one virtual device and waits for it. It then counts the remote variables that
 * synced without error and expects exactly that cap.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.PluginGroup;
import com.renretec.linkserver.tests.ServerFixture;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;

public class TestLicensingByVariableCount extends ServerTestCase
{
    // ----------------------------------------------------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------------------------------------------------

    public static final int VARIABLES_COUNT = 3;

    // ----------------------------------------------------------------------------------------------------------------
    // Constructors
    // ----------------------------------------------------------------------------------------------------------------

    public TestLicensingByVariableCount()
    {
        super(SetupType.LOGGING);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Overriden methods
    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void setUp() throws Exception
    {
        // The fixture is replaced before super.setUp() runs, so that setup call is made with this
        // license-bearing fixture.
        fixture = new ServerFixture() {
            @Override
            protected License initLicense()
            {
                License license = new License();
                LinkedHashMap<String, PluginGroup> pluginGroups = new LinkedHashMap<>();
                pluginGroups.put("general", new PluginGroup("General", Collections.singleton("com.renretec.linkserver.plugin.persistence.sql"), null));
                // The cap is stored as a string, here "3", under the max_variables key of the
                // virtual devices group.
                pluginGroups.put("virtual", new PluginGroup("Virtual Devices", Collections.singleton("com.renretec.linkserver.plugin.device.virtual"), Collections.singletonMap("max_variables", String.valueOf(VARIABLES_COUNT))));
                license.setPluginGroups(pluginGroups);
                return license;
            }
        };

        super.setUp();
        createContextManager();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Tests
    // ----------------------------------------------------------------------------------------------------------------

    public void testExceedsWithTheSingleDevice() throws Exception {
        // A fresh devices context is attached to the root, and a device manager is built on its
        // context manager to create the device.
        DevicesContext devicesContext = new DevicesContext(null);
        ((ServerContext) getContextManager().getRoot()).addChild(devicesContext);
        
        DeviceManager dm = new DeviceManager(devicesContext.getContextManager());
        final DeviceContext dc = dm.create(devicesContext, "dev1", "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

        // Waits, with a 10000 limit, for the device to report the given status before its
        // variables are inspected.
        waitForStatus(dc, 10000, 41);

        LinkedList<VariableDefinition> successfulRemoteVariables = successfulRemoteVariables(dc);
        Assert.assertThat(successfulRemoteVariables.size(), Matchers.is(Matchers.equalTo(VARIABLES_COUNT)));

    }


    private LinkedList<VariableDefinition> successfulRemoteVariables(DeviceContext dc) {
        LinkedList<VariableDefinition> okVariableDefinitions = new LinkedList<>();
        // Only definitions in the remote group are checked.
        List<VariableDefinition> variableDefinitions = dc.getVariableDefinitions(getCallerController(), "remote");
        for (VariableDefinition variableDefinition : variableDefinitions) {
            DeviceSettingStatus settingStatus = dc.getSettingStatus(variableDefinition.getName());

            // A variable counts as synced when its setting status has no error; variables refused
            // under the cap are expected to carry one.
            boolean successfulySyncend = settingStatus.getError() == null;

            if (successfulySyncend) {
                okVariableDefinitions.add(variableDefinition);
            }
        }
        // Keeps the order of the definitions, and returns an empty list if none synced.
        return okVariableDefinitions;
    }

}
