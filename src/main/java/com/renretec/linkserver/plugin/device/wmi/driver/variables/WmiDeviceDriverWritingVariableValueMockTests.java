/*
 * Checks with jMock how writeVariableValue delegates to the service's change finder. The call
 * should reset the finder, look for changes between the new and the old table, and apply the
 * resulting change set to the service's WMI proxy. Each expected call is declared with oneOf, so
 * it must happen exactly once, but no order between the calls is set.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.variables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinder;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeSet;

import org.jmock.Expectations;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class WmiDeviceDriverWritingVariableValueMockTests extends WmiDeviceDriverMockTestCase {
    public WmiDeviceDriverWritingVariableValueMockTests() throws Exception {
        super();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testFindsChangesAndAppliesThem() throws Exception {
        final VariableDefinition definition = new VariableDefinition("", null, true, true);
        final ChangeFinder changeFinder = getMockery().mock(ChangeFinder.class, "changeFinder");
        final DataTable newValue = new DataTable();
        final DataTable oldValue = new DataTable();
        final ChangeSet changes = getMockery().mock(ChangeSet.class, "changes");
        // The mock is put into the driver's service so that writeVariableValue uses it instead of
        // the service's default finder.
        getDriver().getService().setChangeFinder(changeFinder);
        getMockery().checking(new Expectations() {
            {
                oneOf(changeFinder).resetChanges();
                // Arguments are matched by equality in the order new value, then old value. The
                // returned mock ChangeSet then receives the apply call.
                oneOf(changeFinder).findChangesFromTo(newValue, oldValue);
                will(returnValue(changes));
                // apply must receive the same proxy that the service returns from getWmiProxy.
                oneOf(changes).apply(getDriver().getService().getWmiProxy());
            }
        });
        getDriver().writeVariableValue(definition, newValue, oldValue);
    }

}
