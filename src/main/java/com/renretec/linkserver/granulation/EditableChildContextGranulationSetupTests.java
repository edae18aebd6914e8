/*
 * Tests how a device context made through DriverTestCase is set up for granulation. It must come
 * with a granulator creator and an environment builder, build its granulator from an environment
 * made for itself while it is being created, register the granule-updated event with Granule's
 * event format, and rebuild its granulator when the granulator variable is set. Each test works on
 * a device from a fresh context manager made in setUp.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.DriverTestCase;

import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class EditableChildContextGranulationSetupTests extends DriverTestCase {

    @Before
    @Override
    public void setUp() throws Exception {
        // Base setup runs before the context manager is created here.
        super.setUp();
        createContextManager();
    }

    @Test
    public void testHasGranulatorBuilderByDefault() throws Exception {
        DefaultDeviceContext device = createDevice("com.renretec.linkserver.plugin.device.virtual");

        assertNotNull(device.getGranulatorCreator());
    }

    @Test
    public void testHasEnvironmentBuilderByDefault() throws Exception {
        DefaultDeviceContext device = createDevice("com.renretec.linkserver.plugin.device.virtual");

        assertNotNull(device.getEnvironmentBuilder());
    }

    @Test
    public void testCreatesGranulatorWhenCreatingDevice() throws Exception {
        final GranulatorCreator granulatorCreator = Mockito.mock(GranulatorCreator.class);
        final AggreGateEnvironmentBuilder environmentBuilder = Mockito.mock(AggreGateEnvironmentBuilder.class);
        final AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
        Granulator expectedGranulator = Mockito.mock(Granulator.class);

        Mockito.when(granulatorCreator.create(environment)).thenReturn(expectedGranulator);

        // The setup action swaps in the mock creator and builder on the new context; the assertion
        // can pass only if the granulator is created after this action, from the environment the
        // mock builder returns.
        DefaultDeviceContext context = createDevice("com.renretec.linkserver.plugin.device.virtual", new DriverTestCase.ContextSetupAction() {

            public void invokeOn(DefaultDeviceContext aContext) {
                aContext.setGranulatorCreator(granulatorCreator);
                aContext.setEnvironmentBuilder(environmentBuilder);
                // Matchers here is Mockito's, which is why the Hamcrest matchers are written fully
                // qualified; same accepts only this context, and any accepts whichever caller
                // controller the device passes.
                Mockito.when(environmentBuilder.create((EditableChildContext) Matchers.same(aContext), Mockito.any(CallerController.class))).thenReturn(environment);
            }

        });

        MatcherAssert.assertThat(context.getGranulator(), org.hamcrest.Matchers.is(org.hamcrest.Matchers.sameInstance(expectedGranulator)));
    }

    @Test
    public void testAddsGranuleUpdatedEventWhenCreatingDevice() throws Exception {
        DefaultDeviceContext device = createDevice("com.renretec.linkserver.plugin.device.virtual");

        // The definition must exist under the constant name from AggreGateEnvironment and must use
        // Granule's granule-updated format.
        EventDefinition granuleUpdatedEventDefinition = device.getEventDefinition(AggreGateEnvironment.E_GRANULE_UPDATED);

        MatcherAssert.assertThat(granuleUpdatedEventDefinition, org.hamcrest.Matchers.is(org.hamcrest.Matchers.not(org.hamcrest.Matchers.nullValue())));
        MatcherAssert.assertThat(granuleUpdatedEventDefinition.getFormat(), org.hamcrest.Matchers.is(org.hamcrest.Matchers.equalTo(Granule.EFT_GRANULE_UPDATED)));
    }

    @Test
    public void testSetsGranulatorUpOnGranulatorsVariableUpdate() throws Exception {
        CallerController callerController = Mockito.mock(CallerController.class);
        Granulator granulator = Mockito.mock(Granulator.class);
        AggreGateEnvironmentBuilder environmentBuilder = Mockito.mock(AggreGateEnvironmentBuilder.class);
        TimestampCreator timestampCreator = Mockito.mock(TimestampCreator.class);

        EditableChildContext device = createDevice("com.renretec.linkserver.plugin.device.virtual");

        // A mock granulator is installed first so the final check shows it was replaced, not
        // merely left in place.
        device.setGranulator(granulator);
        device.setEnvironmentBuilder(environmentBuilder);
        device.setTimestampCreator(timestampCreator);

        GranulatorCreator granulatorCreator = Mockito.mock(GranulatorCreator.class);
        device.setGranulatorCreator(granulatorCreator);

        AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);
        // The stub matches only this caller controller; if setVariable built the environment with
        // another one, the builder mock would return null and the creator would not hand back the
        // expected granulator.
        Mockito.when(environmentBuilder.create(device, callerController)).thenReturn(environment);

        Granulator expectedGranulator = Mockito.mock(Granulator.class);
        Mockito.when(granulatorCreator.create(environment)).thenReturn(expectedGranulator);

        // An empty table in Granulator's properties format is enough, since the assertion checks
        // only that the granulator became the creator's result.
        device.setVariable("granulator", callerController, new SimpleDataTable(Granulator.VFT_PROPERTIES));

        MatcherAssert.assertThat(device.getGranulator(), org.hamcrest.Matchers.is(org.hamcrest.Matchers.sameInstance(expectedGranulator)));
    }

}
