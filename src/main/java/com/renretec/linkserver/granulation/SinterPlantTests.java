/*
 * Verifies that sinterInto passes the incoming table and the event's data to a mocked evaluator.
 * It also checks that sinterInto returns exactly the table the evaluator produced.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class SinterPlantTests {
	@Test()
	public void testEvaluatesExpressionAndReturnsResultWhenSinteringWithEvent() throws Exception {
		Event event = Mockito.mock(Event.class);
		DataTable previousResult = Mockito.mock(DataTable.class);
		Mockito.when(event.getData()).thenReturn(previousResult);
		DataTable resultTable = Mockito.mock(DataTable.class);
		// The input table and the expected result are the same mock. setDefaultTable is verified
		// with that object, and the returned value is compared with it by identity.
		DataTable dataTable = resultTable;
		Mockito.when(evaluator.evaluateToDataTable(expression)).thenReturn(resultTable);

		DataTable actualResult = plant.sinterInto(dataTable, event);

		Mockito.verify(evaluator).setDefaultTable(dataTable);
		Mockito.verify(evaluator).setPreviousResult(previousResult);
		Mockito.verify(evaluator).evaluateToDataTable(expression);
		Assert.assertSame(resultTable, actualResult);
	}

	/**
	 * The plant is built from these mocks, so stubbing evaluateToDataTable decides what sinterInto
	 * returns. The event's data stays a separate mock from the result.
	 */
	Expression expression = Mockito.mock(Expression.class);
	Evaluator evaluator = Mockito.mock(Evaluator.class);
	AggreGateEnvironment environment = Mockito.mock(AggreGateEnvironment.class);

	SinterPlant plant = new SinterPlant(expression, evaluator, environment);
}
