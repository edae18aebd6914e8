/*
 * Context event listener that turns each event into at most one point on a TimeSeries. The
 * evaluator is built once in the constructor from the context manager, the context and the given
 * default row. handle evaluates the expression against the event's data and creation time. It then
 * adds the value to the period containing that time, combined using the configured aggregation.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartEventListener extends DefaultContextEventListener {

    private final TimeSeries ts;
    private final Expression expression;
    private final Evaluator evaluator;
    private final int aggregation;
    private final int timeUnit;

    public ChartEventListener(WidgetEngine engine, Context context, TimeSeries ts, int timeUnit, Expression expression,
                              Integer defaultRow, int aggregation) {
        super();
        this.ts = ts;
        this.expression = expression;
        this.timeUnit = timeUnit;
        this.aggregation = aggregation;
        this.evaluator = ChartHelper.createTimeSeriesEvaluator(engine.getContextManager(), context, null, defaultRow);
    }

    @Override
    public void handle(Event ev) {
        try {
            Date eventDate = ev.getCreationtime();
            DataTable eventData = ev.getData();
            RegularTimePeriod rtp = ChartRendererHelper.getRegularTimePeriodForDate(eventDate, timeUnit);
            Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, eventDate, eventData);
            // An event whose expression yields null adds no point.
            if (value == null) {
                return;
            }
            // The last flag is true here, while the initial variable value in the data provider is
            // added with false.
            ChartHelper.addValueToTimeSeries(ts, rtp, value, aggregation, true);
        } catch (Exception ex) {
            // Failures are logged as warnings and swallowed, so no exception leaves handle.
            Logger.getLogger("ag.widgets").warn("Error updating chart", ex);
        }
    }
}
