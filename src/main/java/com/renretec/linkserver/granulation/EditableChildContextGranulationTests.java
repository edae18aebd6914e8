/*
 * Checks that a variable update on a device reaches its granulator together with the update's
 * definition, the time from the timestamp creator and an environment built for that device and
 * caller. Mock granulator, environment builder and timestamp creator are installed on a fresh
 * device before each test.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.tests.DriverTestCase;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class EditableChildContextGranulationTests extends DriverTestCase {

    private final CallerController callerController = Mockito.mock(CallerController.class);
    private final Granulator granulator = Mockito.mock(Granulator.class);
    private final AggreGateEnvironmentBuilder environmentBuilder = Mockito.mock(AggreGateEnvironmentBuilder.class);
    private final TimestampCreator timestampCreator = Mockito.mock(TimestampCreator.class);
    private EditableChildContext device;

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        createContextManager();
        device = createDevice("com.renretec.linkserver.plugin.device.virtual");
        device.setGranulator(granulator);
        device.setEnvironmentBuilder(environmentBuilder);
        device.setTimestampCreator(timestampCreator);
    }

    @Test
    public void testGranulatesNewValueOnVariableUpdate() throws Exception {
        VariableDefinition variableDefinition = Mockito.mock(VariableDefinition.class);
        DataTable variableValue = Mockito.mock(DataTable.class);
        Date timestamp = Mockito.mock(Date.class);
        Mockito.when(timestampCreator.now()).thenReturn(timestamp);

        AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
        // Stubbed for this device and caller only; a call with another context or controller gets
        // null from the mock and fails the check below.
        Mockito.when(environmentBuilder.create(device, callerController)).thenReturn(environment);

        device.variableUpdated(variableDefinition, callerController, variableValue);

        // Mockito.same demands the exact instances created above, so a copied value, a different
        // date or an environment from anywhere else fails verification.
        Mockito.verify(granulator).granulateAsAtWithin(Mockito.same(variableValue), Mockito.same(variableDefinition), Mockito.same(timestamp), Mockito.same(environment));
    }

}
