/*
 * Checks that a virtual device plugin licensed for VARIABLES_COUNT variables ends up with exactly
 * that many remote variables synchronized without error. setUp installs a fixture whose license
 * gives the virtual device group a max_variables property, then builds a context manager. The test
 * creates a device under a new devices context, waits on its status, and counts the remote
 * variable definitions whose setting status carries no error.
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

public class TestLicensingByVariableNumber extends ServerTestCase {

    /**
     * Used both as the license's max_variables value, as a string, and as the expected number of
     * synced variables.
     */
    public static final int VARIABLES_COUNT = 3;

    public TestLicensingByVariableNumber() {
        super(SetupType.LOGGING);
    }

    /**
     * Creates a fixture whose license limits the virtual device plugin to VARIABLES_COUNT variables.
     */
    @Override
    public void setUp() throws Exception {
        fixture = new ServerFixture() {

            @Override
            protected License initLicense() {
                License license = new License();
                LinkedHashMap<String, PluginGroup> pluginGroups = new LinkedHashMap<String, PluginGroup>();
                // The general group lists the SQL persistence plugin and has no properties.
                pluginGroups.put("general", new PluginGroup("General", Collections.singleton("com.renretec.linkserver.plugin.persistence.sql"), null));
                // Only this group carries the variable limit, and it applies to the virtual device
                // plugin the test creates.
                pluginGroups.put("virtual", new PluginGroup("Virtual Devices", Collections.singleton("com.renretec.linkserver.plugin.device.virtual"), Collections.singletonMap("max_variables", String.valueOf(VARIABLES_COUNT))));
                license.setPluginGroups(pluginGroups);
                return license;
            }

        };

        super.setUp();

        createContextManager();
    }

    public void testVariables() throws Exception {
        // create device context

        DevicesContext devicesContext = new DevicesContext<>(null);
        ((ServerContext)getContextManager().getRoot()).addChild(devicesContext);

        DeviceManager dm = new DeviceManager(devicesContext.getContextManager());

        // The plugin id passed here must match the one in the virtual group for the limit to
        // apply.
        DeviceContext dc = dm.create(devicesContext, "dev1", "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

        waitForStatus(dc, 1000, 41);

        LinkedList<VariableDefinition> okVariableDefinitions = new LinkedList<>();

        final List<VariableDefinition> variableDefinitions = dc.getVariableDefinitions(getCallerController(), "remote");

        for (VariableDefinition variableDefinition : variableDefinitions) {
            final DeviceSettingStatus settingStatus = dc.getSettingStatus(variableDefinition.getName());
            // A variable whose sync failed for any reason is left out of the count.
            final boolean successfulySyncend = settingStatus.getError() == null;
            if (successfulySyncend) {
                okVariableDefinitions.add(variableDefinition);
            }
        }

        // Exact equality fails both when fewer variables synced than the limit allows and when
        // more got through.
        Assert.assertThat(okVariableDefinitions.size(), Matchers.is(Matchers.equalTo(VARIABLES_COUNT)));
    }
}
