/*
 * Builds a SinterPlant from a configuration record. The expression text comes from the record's
 * granuleValueExpression field, and the evaluator's resolver carries the caller controller of the
 * authenticated environment.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

public class SinterPlantCreator {
	/**
	 * Each call creates a new resolver and evaluator, so two plants built here never share an
	 * evaluator.
	 */
	public SinterPlant createFromWithin(DataRecord source, AggreGateEnvironment authenticatedEnvironment) {
		String expressionText = source.getString("granuleValueExpression");
		Expression expression = new Expression(expressionText);
		DefaultReferenceResolver resolver = new DefaultReferenceResolver();
		resolver.setCallerController(authenticatedEnvironment.getCallerController());
		Evaluator evaluator = new Evaluator(resolver);

		return new SinterPlant(expression, evaluator, authenticatedEnvironment);
	}
}
