/*
 * Checks that the builder passes the caller controller through by identity, not merely by
 * equality.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mockito.Mockito;

public class AggreGateEnvironmentBuilderTests {

    @Test
    public void testSetsCallerController() {
        AggreGateEnvironmentBuilder builder = new AggreGateEnvironmentBuilder();
        CallerController callerController = Mockito.mock(CallerController.class);
        // A null context is enough because the constructor only stores it and this test reads back
        // only the caller controller.
        AggreGateEnvironment actualEnvironment = builder.create(null, callerController);
        MatcherAssert.assertThat(actualEnvironment.getCallerController(), Matchers.is(Matchers.sameInstance(callerController)));
    }

}
