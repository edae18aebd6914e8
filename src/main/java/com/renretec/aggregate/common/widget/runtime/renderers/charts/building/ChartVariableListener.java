/*
 * Turns each variable update into one point on a time series. handleUpdate picks the data row for
 * the series and evaluates the date and value expressions against the new table. The value then
 * passes through a change processor and an optional value expression. The result is added to the
 * TimeSeries with the series' aggregation, either directly or through an executor when one is set.
 * Failures are reported as exception events on the chart context rather than thrown.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.EntitySeries;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;

import java.util.Date;
import java.util.concurrent.Executor;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartVariableListener extends VariableUpdateListener {

	private final WXYItemRendererContext chartContext;

	private final Evaluator evaluator;
	private final EntitySeries series;
	private final TimeSeries ts;
	private final Expression expression;
	private final int timeUnit;
	private final ChangeProcessor changeProcessor;
	private final boolean useKey;
	private final String keyValue;
	private final String keyField;
	private final Expression dateExpression;
	private final Expression valueExpression;
    private Executor executor;
    private final String originalSeriesName;

	public ChartVariableListener(final WXYItemRendererContext chartContext, final Evaluator evaluator, final String originalSeriesName, final EntitySeries series, final TimeSeries ts,
	        final WXYItemRendererChart chart, final Expression expression, final Expression valueExpression, final Expression dateExpression,
	        final boolean useKey, final String keyValue, final String keyField, final ChangeProcessor changeProcessor)
    {
		// The second argument mixes the chart's hash with the series key's hash, e.g. hashes 7 and
		// 5 give 31*7+5 = 222.
		super(series.getEntity(), 31 * chart.hashCode() + ts.getKey().hashCode());
		this.chartContext = chartContext;
		this.evaluator = evaluator;
		this.originalSeriesName = originalSeriesName;
		this.series = series;
		this.ts = ts;
		// Only the chart's time unit is read here; the chart itself is not kept.
		timeUnit = chart.getTimeUnit();
		this.expression = expression;
		this.valueExpression = valueExpression;
		this.dateExpression = dateExpression;
		this.useKey = useKey;
		this.keyValue = keyValue;
		this.keyField = keyField;
		this.changeProcessor = changeProcessor;

		setAcceptEventsWithoutListenerCode(true);
	}

	@Override
	public void handleUpdate(final Event ev, final DataTable variableValue) throws EventHandlingException {
		try {
            // Locates the row for this series, using keyField and keyValue when useKey is set; it
            // becomes the evaluator's default row before any expression below is evaluated.
            Integer defaultRow = ChartDynamicDataProvider.findRowNumber(originalSeriesName, series, evaluator, variableValue, useKey, keyField, keyValue);

			evaluator.getDefaultResolver().setDefaultRow(defaultRow);

			// The date comes from dateExpression, with the event's creation time also passed in;
			// the value is then evaluated for that date.
			final Date date = AggregationHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), variableValue);
			final Number value = AggregationHelper.getTimeSeriesValue(evaluator, expression, date, variableValue);

			// Snaps the date to a period of the chart's time unit, so updates in the same period
			// target the same time series item.
			final RegularTimePeriod rtp = AggregationHelper.getRegularTimePeriod(date, timeUnit);

			// The processor gets the date in milliseconds and the value as a double, or null when
			// no number was produced.
			Number updatedValue = changeProcessor.process(date.getTime(), value != null ? value.doubleValue() : null);

			if (valueExpression != null) {
				// The processed value is exposed as the variable value for valueExpression, e.g.
				// an expression doubling it turns 5 into 10.
				evaluator.getEnvironmentResolver().set("value", updatedValue);

				updatedValue = evaluator.evaluateToNumber(valueExpression, true, true);
			}

			// Copied into a final local because updatedValue is reassigned and so cannot be
			// captured by the anonymous task.
			final Number updated = updatedValue;

            Runnable addValueTask = new Runnable() {

                @Override
                public void run() {

                    AggregationHelper.addValueToTimeSeries(ts, rtp, date, updated, series.getAggregation(), true);

                }

            };

            // With an executor the point may be added later on another thread, after handleUpdate
            // returns; without one it is added on the calling thread.
            if (getExecutor() != null) {

                getExecutor().execute(addValueTask);

            } else {

                addValueTask.run();

            }
		} catch (final Exception ex) {
			// Failures, including one from a directly run add task, are reported with a localized
			// prefix and not rethrown; exceptions inside executor-run tasks do not reach this
			// catch.
			chartContext.fireExceptionEvent(Res.get().getString("errUpdatingChart") + ": " + ex.getMessage(), ex);
		}
	}

    public Executor getExecutor() {
        return executor;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

}
