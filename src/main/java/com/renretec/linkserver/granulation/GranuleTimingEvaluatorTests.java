/*
 * Checks that evaluateInterval evaluates the timestamp expression through the Evaluator and widens
 * the evaluated date by the precision on both sides. It also checks that the Evaluator first
 * receives the input table and the environment's context. The Evaluator, expression, table and
 * environment are mocks; only the date and the precision are real values.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Date;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class GranuleTimingEvaluatorTests {
    
    @Test
    public void testExtractsFromAndToExpressionsAndEvaluatesThem()
    throws
        Exception
    {
        
        // The environment's context must be stubbed as well, since evaluateTimestamp passes it to
        // setDefaultContext.
        when(evaluator.evaluateToDate(timestampExpression)).thenReturn(evaluatedDate);
        
        EditableChildContext context = mock(EditableChildContext.class);
        
        when(environment.getContext()).thenReturn(context);

        TimeInterval actualResult = sud.evaluateInterval(value);
        
        // With a precision of 101, a date at t milliseconds yields the interval from t - 101 to t
        // + 101.
        Date expectedFromDate = new Date(evaluatedDate.getTime() - timestampPrecision);
        Date expectedToDate = new Date(evaluatedDate.getTime() + timestampPrecision);
        
        assertThat(actualResult.getFrom(), is(equalTo(expectedFromDate)));
        assertThat(actualResult.getTo(), is(equalTo(expectedToDate)));
        
        verify(evaluator).setDefaultTable(value);
        verify(evaluator).setDefaultContext(context);
        
    }

    /**
     * Taken once per test instance, so the stub and the expected bounds use the same moment.
     */
    private final Date evaluatedDate = new Date();
    private final DataTable value = mock(DataTable.class);
    private final Evaluator evaluator = mock(Evaluator.class);
    private final Expression timestampExpression = mock(Expression.class);
    private final Long timestampPrecision = 101L;
    private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
    GranuleTimingEvaluator sud = new GranuleTimingEvaluator(
        timestampExpression,
        timestampPrecision,
        evaluator,
        environment
    );

}
