/*
 * Turns a DataTable into a granule moment by evaluating a configured date expression against it.
 * It can also widen that moment into a search interval by a fixed number of milliseconds on each
 * side. Before each evaluation, evaluateTimestamp loads the shared Evaluator with the table and
 * with the environment's context. Evaluation errors surface as GranulationException.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.Date;

public class GranuleTimingEvaluator {
    
    private final Expression timestampExpr;
    private final Long timestampPrecision;
    private final Evaluator evaluator;
    private final AggreGateEnvironment environment;
    
    public GranuleTimingEvaluator(
        Expression timestampExpression,
        Long timestampPrecisionLong,
        Evaluator anEvaluator,
        AggreGateEnvironment anAggreGateEnvironment
    ) {
        
        timestampExpr = timestampExpression;
        timestampPrecision = timestampPrecisionLong;
        evaluator = anEvaluator;
        environment = anAggreGateEnvironment;

    }
    
    public Timestamp evaluateTimestamp(DataTable aDataTable)
    throws
        GranulationException
    {

        Log.GRANULATION.trace("=== Evaluate timestamp on " + aDataTable);

        // The Evaluator keeps these defaults after the call returns. The expression is resolved
        // against this table and context, and any other user of the same Evaluator sees them too.
        evaluator.setDefaultTable(aDataTable);
        evaluator.setDefaultContext(environment.getContext());
        
        Date result;
        try {
            result = evaluateDate(timestampExpr);
        }
        catch (GranulationException ex) {
            // Wraps the error a second time, so the log shows this message above the one from
            // evaluateDate, which names the expression.
            throw new GranulationException("Unable to evaluate timestamp", ex);
        }

        Log.GRANULATION.trace("=== Timestamp evaluated to " + result);

        return new Timestamp(result);
        
    }
    
    public TimeInterval evaluateInterval(DataTable aDataTable)
    throws
        GranulationException
    {
        
        Date timestamp = evaluateTimestamp(aDataTable).value();
        
        // The precision is auto-unboxed, so it must not be null. With a precision of 101 and a
        // moment of 12:00:00.000, the interval runs from 11:59:59.899 to 12:00:00.101.
        Date fromTimestamp = new Date(timestamp.getTime() - timestampPrecision);
        Date toTimestamp = new Date(timestamp.getTime() + timestampPrecision);
        
        return new TimeInterval(fromTimestamp, toTimestamp);
        
    }
    
    protected Date evaluateDate(Expression expressionString)
    throws
        GranulationException
    {
        
        try {
            
            Date fromTimestamp = evaluator.evaluateToDate(expressionString);
            
            return fromTimestamp;

        }
        catch (SyntaxErrorException | EvaluationException e) {

            throw new GranulationException("Unable to evaluate as date: " + expressionString, e);

        }
    }
    
    protected Long evaluateLong(Expression expressionString)
    throws
        GranulationException
    {
        
        try {
            
            // longValue drops the fraction of a floating result, so 2.9 becomes 2.
            return evaluator.evaluateToNumber(expressionString).longValue();
            
        }
        catch (SyntaxErrorException | EvaluationException e) {
            
            throw new GranulationException("Unable to evaluate as long: " + expressionString, e);
            
        }
    }

}
