/*
 * Adds event-driven values to one chart TimeSeries. Each event is evaluated against its data to
 * get a date, from the date expression or else the event's creation time, and a numeric value. The
 * value is then aggregated into the time-unit period that contains the date. Update errors are
 * reported as chart exception events instead of being thrown to the event dispatcher.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartEventListener extends DefaultContextEventListener {

  private final WXYItemRendererContext chartContext;
  private final TimeSeries ts;
  private final Expression expression;
  private final Expression dateExpression;
  private final Evaluator evaluator;
  private final int aggregation;
  private final int timeUnit;

  public ChartEventListener(WidgetEngine engine, WXYItemRendererContext chartContext, Context seriesContext, TimeSeries ts, int timeUnit, Expression expression, Expression dateExpression, Integer defaultRow, int aggregation) {
    this.chartContext = chartContext;
    this.ts = ts;
    this.expression = expression;
    this.dateExpression = dateExpression;
    this.timeUnit = timeUnit;
    this.aggregation = aggregation;
    // The evaluator is bound once to the series context and default row, with a null caller
    // controller, and reused for every event.
    evaluator = AggregationHelper.createTimeSeriesEvaluator(engine.getServerContextManager(), seriesContext, null, defaultRow);
  }

  @Override
  public void handle(Event ev) {
    try {
      Date date = AggregationHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), ev.getData());
      Number value = AggregationHelper.getTimeSeriesValue(evaluator, expression, date, ev.getData());

      RegularTimePeriod rtp = AggregationHelper.getRegularTimePeriod(date, timeUnit);
      AggregationHelper.addValueToTimeSeries(ts, rtp, date, value, aggregation, true);
    } catch (Exception ex) {
      chartContext.fireExceptionEvent(Res.get().getString("errUpdatingChart") + ": " + ex.getMessage(), ex);
    }
  }
}
