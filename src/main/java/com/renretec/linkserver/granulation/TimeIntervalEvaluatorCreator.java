/*
 * Builds a GranuleTimingEvaluator from a configuration record. The timestamp expression comes from
 * granuleTimestampExpression and the precision from granuleTimestampPrecision, while the evaluator
 * and environment the caller passes in are reused.
 */
package com.renretec.linkserver.granulation;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

public class TimeIntervalEvaluatorCreator {

	public GranuleTimingEvaluator create(DataRecord configuration, Evaluator evaluator, AggreGateEnvironment environment) {
		Expression timestampExpression = new Expression(configuration.getString("granuleTimestampExpression"));
		Long timestampPrecision = configuration.getLong("granuleTimestampPrecision");
		return new GranuleTimingEvaluator(timestampExpression, timestampPrecision, evaluator, environment);
	}
}
