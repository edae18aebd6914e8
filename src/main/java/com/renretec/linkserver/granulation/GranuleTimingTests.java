/*
 * Runs GranuleTimingEvaluator on real expressions, using a real Evaluator and
 * DefaultReferenceResolver. The expressions round down to the minute, build a first-of-month date
 * in a fixed zone, and read a variable property from the environment's default context. Each input
 * is a Date wrapped in a Timestamp and converted with toDataTable, which becomes the default table
 * the expression is evaluated against. Only the environment is mocked, plus, in the last test, the
 * context and the variable.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.context.EditableChildContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.sameInstance;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class GranuleTimingTests {
    
    @Test
    public void testMinute() throws Exception {
        
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        Evaluator evaluator = new Evaluator(resolver);
        
        // Division, floor and multiplication truncate to a whole minute. Epoch milliseconds of
        // 150000 give floor(2.5) * 60000 = 120000, so every moment inside a minute maps to that
        // minute's start.
        Expression timestampExpression = new Expression("timestamp(floor(time(cell(dt())) / 60000) * 60000)");
        GranuleTimingEvaluator timing = new GranuleTimingEvaluator(
            timestampExpression,
            101L,
            evaluator,
            environment
        );
        
        // GregorianCalendar counts months from zero, so 5 is June, and this moment is 2016-06-02
        // 08:00:00 in the default zone.
        Calendar granuleMoment = new GregorianCalendar(2016, 5, 2, 8, 0, 0);
        Date expectedTimestamp1 = granuleMoment.getTime();
        Calendar eventMoment = (Calendar) granuleMoment.clone();
        
        // Each pass advances granuleMoment by one second, from 08:00:00 to 08:00:59, and each of
        // those moments is expected to floor to 08:00:00.
        for (int second = 0; second < 60; second++, granuleMoment.add(Calendar.SECOND, 1)) {
            assertThat(
                eventMoment.getTime() + " (second: " + second + "; milliseconds: " + eventMoment.getTimeInMillis() + ")"
                ,timing.evaluateTimestamp(new Timestamp(granuleMoment.getTime()).toDataTable()).value()
                ,is(equalTo(expectedTimestamp1))
            );
        }

        // After 60 one-second steps granuleMoment already stands at 08:01:00, so adding a minute
        // moves it to 08:02:00, the second expected value.
        granuleMoment.add(Calendar.MINUTE, 1);
        Date expectedTimestamp2 = granuleMoment.getTime();

        // The second is added before evaluating, so this loop covers 08:02:01 through 08:02:59.
        for (int second = 1; second < 60; second++) {
            granuleMoment.add(Calendar.SECOND, 1);
            assertThat(
                granuleMoment.getTime() + "(" + second + ")"
                ,timing.evaluateTimestamp(new Timestamp(granuleMoment.getTime()).toDataTable()).value()
                ,is(equalTo(expectedTimestamp2))
            );
        }
        
        
    }
    
    @Test
    public void testMonth() throws Exception {
        
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        Evaluator evaluator = new Evaluator(resolver);
        
        String value = "cell(dt())";
        // The date is assembled from the input's year, the input's month plus 1, day 1 and
        // midnight, in the zone named as the last argument.
        Expression timestampExpression = new Expression(
            "date(year(" + value + "), month( " + value + " ) + 1, 1,0, 0, 0,  \"Europe/Moscow\")"
        );
        GranuleTimingEvaluator timing = new GranuleTimingEvaluator(
            timestampExpression,
            101L,
            evaluator,
            environment
        );
        
        // The input is 2016-06-01 00:00 in the default zone, while the expected value is midnight
        // of June 1 in Europe/Moscow.
        Calendar granuleMoment = new GregorianCalendar(2016, 5, 1, 0, 0, 0);
        // The expression builds the start of month in the Europe/Moscow zone.
        Calendar expectedMoment = new GregorianCalendar(TimeZone.getTimeZone("Europe/Moscow"));
        // A calendar built with only a zone starts at the current time, and set(...) leaves its
        // milliseconds alone. clear() zeroes them, which the equality check needs.
        expectedMoment.clear();
        expectedMoment.set(2016, 5, 1, 0, 0, 0);
        Date expectedTimestamp1 = expectedMoment.getTime();
        Calendar eventMoment = (Calendar) granuleMoment.clone();
        
        // Runs the number of days in the month times 24 passes, which is 720 for June.
        for (int hour = 0; hour < granuleMoment.getActualMaximum(Calendar.DAY_OF_MONTH) * 24; hour++) {
            assertThat(
                eventMoment.getTime() + " (+" + hour + "hr)"
                ,timing.evaluateTimestamp(new Timestamp(granuleMoment.getTime()).toDataTable()).value()
                ,is(equalTo(expectedTimestamp1))
            );
            eventMoment.add(Calendar.HOUR, 1);
        }
        
        // Both calendars move on to July, and the expected one stays at midnight in Europe/Moscow.
        granuleMoment.add(Calendar.MONTH, 1);
        expectedMoment.add(Calendar.MONTH, 1);
        Date expectedTimestamp2 = expectedMoment.getTime();
        
        // July has 31 days, so this loop makes 744 passes.
        for (
            int hour = 0;
            hour < granuleMoment.getActualMaximum(Calendar.DAY_OF_MONTH) * 24;
            hour++
        ) {
            assertThat(
                granuleMoment.getTime() + "(" + hour + "hr)"
                ,timing.evaluateTimestamp(new Timestamp(granuleMoment.getTime()).toDataTable()).value()
                ,is(equalTo(expectedTimestamp2))
            );
            eventMoment.add(Calendar.HOUR, 1);
        }
        
    }
    
    @Test
    public void testReferringPropertyOfAVariableInDefaultContext() throws Exception {
        
        EditableChildContext context = mock(EditableChildContext.class);
        when(environment.getContext()).thenReturn(context);

        // Resolving "." yields the default context itself, which then supplies both the definition
        // and the value of var.
        when(context.get(eq("."), any(CallerController.class))).thenReturn(context);

        VariableDefinition vd = new VariableDefinition("var", null, true, true);
        when(context.getVariableDefinition("var")).thenReturn(vd);

        DataTable value = mock(DataTable.class);
        when(context.getVariable(eq("var"), any(CallerController.class), any(RequestController.class)))
                .thenReturn(value);

        // A mocked Date lets sameInstance show that the evaluator returns the variable's own
        // timestamp object rather than a rebuilt date.
        Date expectedResult = mock(Date.class);
        when(value.getTimestamp()).thenReturn(expectedResult);
        
        DefaultReferenceResolver resolver = new DefaultReferenceResolver();
        Evaluator evaluator = new Evaluator(resolver);
        
        Expression timestampExpression = new Expression("{.:var#timestamp}");
        
        GranuleTimingEvaluator timing = new GranuleTimingEvaluator(
            timestampExpression,
            101L,
            evaluator,
            environment
        );
        
        // The input moment plays no part here, since the expression reads the variable and not the
        // input table.
        Calendar granuleMoment = new GregorianCalendar(2016, 5, 1, 0, 0, 0);
        assertThat(
            timing.evaluateTimestamp(new Timestamp(granuleMoment.getTime()).toDataTable()).value()
            ,is(sameInstance(expectedResult))
        );

    }

    /**
     * The first two tests leave getContext unstubbed, so they evaluate with a null default
     * context.
     */
    private final AggreGateEnvironment environment = mock(AggreGateEnvironment.class);
    
}
