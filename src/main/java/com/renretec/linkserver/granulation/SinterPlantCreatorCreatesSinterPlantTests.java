/*
 * Checks two things about the plants SinterPlantCreator builds, using Mockito mocks for the record
 * and the environment. The record's expression text must reach the plant's expression, and the
 * environment's caller controller must reach the evaluator's default resolver.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mockito.Mockito;

public class SinterPlantCreatorCreatesSinterPlantTests {
	@Test
	public void testWithCorrectExpression() {
		String expressionText = "expressionString";
		Mockito.when(dataRecord.getString("granuleValueExpression")).thenReturn(expressionText);

		SinterPlant actualSinterPlant = creator.createFromWithin(dataRecord, environment);

		MatcherAssert.assertThat(actualSinterPlant.getExpression().getText(), Matchers.is(Matchers.sameInstance(expressionText)));
	}

	@Test
	public void testWithCorrectEvaluator() {
		// The controller is stubbed onto the mocked environment, so the assertions can confirm
		// that this same object reaches the evaluator's default resolver.
		CallerController expectedCallerController = Mockito.mock(CallerController.class);
		Mockito.when(environment.getCallerController()).thenReturn(expectedCallerController);
		Mockito.when(dataRecord.getString("granuleValueExpression")).thenReturn("someString");

		SinterPlant actualSinterPlant = creator.createFromWithin(dataRecord, environment);

		MatcherAssert.assertThat(actualSinterPlant.getEvaluator().getDefaultResolver().getCallerController(), Matchers.is(Matchers.sameInstance(expectedCallerController)));
		MatcherAssert.assertThat(actualSinterPlant.getEvaluator().getDefaultResolver().getCallerController(), Matchers.is(Matchers.sameInstance(expectedCallerController)));
	}

	/**
	 * JUnit 4 makes a new instance of the test class for each test method, so these mocks and
	 * their stubbing are not carried from one test into another.
	 */
	private final DataRecord dataRecord = Mockito.mock(DataRecord.class);
	private final AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);

	SinterPlantCreator creator = new SinterPlantCreator();
}
