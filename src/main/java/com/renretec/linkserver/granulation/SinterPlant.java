/*
 * Evaluates a configured expression against an incoming data table and the data an event carries,
 * and returns the table the evaluation produces. Before each evaluation the call sets three inputs
 * on the evaluator: the default table, the default context taken from the environment, and the
 * event's data as the previous result. Each call replaces those settings on the evaluator it was
 * built with.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

public class SinterPlant {
	public SinterPlant(Expression expression, Evaluator evaluator, AggreGateEnvironment environment) {
		this.expression = expression;
		this.evaluator = evaluator;
		this.environment = environment;
	}

	/**
	 * evaluateToDataTable receives only the expression, so the table, the context and the previous
	 * result must all be set beforehand. For example, if the event's data is table P and
	 * evaluation throws, the caller gets P back.
	 */
	public DataTable sinterInto(DataTable dataTable, Event event) {
		evaluator.setDefaultTable(dataTable);
		evaluator.setDefaultContext(environment.getContext());

		DataTable previousResult = event.getData();
		evaluator.setPreviousResult(previousResult);

		try {
			DataTable result = evaluator.evaluateToDataTable(expression);

			Log.GRANULATION.debug("Sintered into: " + result);

			return result;
		} catch (SyntaxErrorException | EvaluationException e) {
			// If a syntax or evaluation error occurs, it is logged at info level and not thrown.
			// Returning the event's earlier data lets the caller keep its last value.
			Log.GRANULATION.info("Exception while trying to sinter " + dataTable + " into " + previousResult + " with " + expression, e);
			// XXX should we pass it further?
			return previousResult;
		}
	}

	public Expression getExpression() {
		return expression;
	}

	public Evaluator getEvaluator() {
		return evaluator;
	}

	private final Expression expression;
	private final Evaluator evaluator;
	private final AggreGateEnvironment environment;
}
