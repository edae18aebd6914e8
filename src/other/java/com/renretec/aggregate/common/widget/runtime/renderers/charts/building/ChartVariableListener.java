/*
 * Turns variable-change events into points on a time series. handle ignores events whose
 * "variable" field differs from the configured name. It maps the event's creation time to a period
 * of the configured time unit and picks the default row of the value table, using the key field
 * when useKey is set. It then evaluates the expression against that table, passes the number
 * through the change processor, and adds the result to the series with the configured aggregation.
 * Any exception is logged as a warning, so one bad event does not stop later ones.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartVariableListener extends DefaultContextEventListener {

  private final Evaluator evaluator;
  private final TimeSeries ts;
  private final String variable;

  private final Expression expression;
  private final int aggregation;

  private final int timeUnit;

  private final ChangeProcessor changeProcessor;

  private final boolean useKey;
  private final String keyValue, keyField;
  
  public ChartVariableListener(Evaluator evaluator, TimeSeries ts, int timeUnit, String variable, Expression expression,
                               boolean useKey, String keyValue, String keyField, int aggregation,
                               ChangeProcessor changeProcessor) {
    this.evaluator = evaluator;
    this.ts = ts;
    this.timeUnit = timeUnit;
    this.variable = variable;
    this.expression = expression;
    this.useKey = useKey;
    this.keyValue = keyValue;
    this.keyField = keyField;
    this.aggregation = aggregation;
    this.changeProcessor = changeProcessor;
  }

  
  
  @Override
  public void handle(Event ev) {

    try {
      Date eventDate = ev.getCreationtime();
      DataTable eventData = ev.getData();
      
      String changedVariable = eventData.rec().getString("variable");
      DataTable variableValue = eventData.rec().getDataTable("value");

      if (!Util.equals(changedVariable, variable)) {
        return;
      }

      RegularTimePeriod rtp = ChartRendererHelper.getRegularTimePeriodForDate(eventDate, timeUnit);

      Integer defaultRow = DataTableUtils.findRowNumber(variableValue, useKey, keyField, keyValue);
      // The default row is stored on the evaluator's shared resolver, so it must be set before the
      // expression is evaluated for that row to apply.
      evaluator.getDefaultResolver().setDefaultRow(defaultRow);
      
      Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, eventDate, variableValue);

      // A null expression value and a null result from the change processor both end handling
      // without adding a point.
      Number updated = value != null ? changeProcessor.process(eventDate.getTime(), value.doubleValue()) : null;
      if (updated == null) {
        return;
      }
      ChartHelper.addValueToTimeSeries(ts, rtp, updated, aggregation, true);

    }
    catch (Exception ex) {
      Logger.getLogger("ag.widgets").warn("Error updating chart", ex);
    }
  }

  
}
