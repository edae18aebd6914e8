/*
 * Static helpers for chart rendering. They build the placeholder and failure labels shown in place
 * of a chart, and load aggregated history records into a JFreeChart time series. Failures are
 * either logged or fired as exception events of a component, depending on the overload used.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.AggregatedDataItem;
import com.renretec.aggregate.common.util.AggregationHelper;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartRendererHelper
{
  /**
   * Reads each record's "time", "count", "long" and "float" fields. It turns the time into a
   * regular period for the given time unit and adds one AggregatedDataItem per record to the
   * series.
   */
  public static void processHistory(String seriesName, DataTable seriesHistory, TimeSeries ts, int timeUnit) throws NoSuchMethodException,
      SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
      SyntaxErrorException, EvaluationException, ContextException {
    // A null table leaves the series untouched and logs nothing.
    if (seriesHistory == null)
      return;
    
    // An empty table only causes a warning, because the loop below then adds nothing.
    if (seriesHistory.getRecordCount() == 0)
      Log.WIDGETS.warn("No history found for series: " + seriesName);
    
    for (DataRecord rec : seriesHistory) 
    {
      Date time = rec.getDate("time");
      RegularTimePeriod rtp = AggregationHelper.getRegularTimePeriod(time, timeUnit);
      int count = rec.getInt("count");
      // "long" takes precedence and is converted to float, so a long of 5 becomes 5.0. Only when
      // "long" is null is "float" used.
      Number value = rec.getLong("long") != null ? (Number)(float)rec.getLong("long") : rec.getFloat("float"); 
      // Records that have neither value are skipped and add no item.
      if (value == null)
        continue;
      AggregatedDataItem item = new AggregatedDataItem(rtp, value);
      item.setCount(count);
      // Any exception from adding one item is swallowed, so a single bad record does not stop the
      // records that follow it.
      try
      {
        ts.add(item);
      } 
      catch (Exception ex)
      {
        // items rejected by the series are skipped
      }
    }
  }
  
  /**
   * The returned panel uses BorderLayout with the loading label in its center.
   */
  public static JPanel createChartRender()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(ChartRendererHelper.createLoadingLabel(), BorderLayout.CENTER);
    
    return panel;
  }
  
  public static JLabel createLoadingLabel()
  {
    // The text comes from the Cres resource key "wLoading".
    String label = Cres.get().getString("wLoading");
    
    return createLabel(label);
  }
  
  /**
   * A null exception yields the bare failure text and logs nothing; otherwise the failure is logged
   * rather than fired as an event of a component.
   */
  public static JLabel createChartRenderingFailedLabelAndLog(Exception exception)
  {
    String message = null;
    if (exception != null)
    {
      message = exception.getMessage();
      Log.WIDGETS.error(Cres.get().getString("wChartRenderingFailed") + ": " + message, exception);
    }
    
    // The text is the failure message followed by ": " and the exception message, or the failure
    // message alone when there is no exception or its message is null.
    String label = Cres.get().getString("wChartRenderingFailed") + (message != null ? ": " + message : "");
    
    return createLabel(label);
  }
  
  /**
   * Same label as the other overload, but the failure is fired as an exception event on the given
   * component context instead of being logged.
   */
  public static JLabel createChartRenderingFailedLabelAndLog(WAbstractContext componentContext, Exception exception)
  {
    String message = null;
    if (exception != null)
    {
      message = exception.getMessage();
      componentContext.fireExceptionEvent(Cres.get().getString("wChartRenderingFailed") + ": " + message, exception);
    }
    
    String label = Cres.get().getString("wChartRenderingFailed") + (message != null ? ": " + message : "");
    
    return createLabel(label);
  }
  
  /**
   * All labels from this helper center their text horizontally.
   */
  private static JLabel createLabel(String label)
  {
    JLabel loading = new JLabel(label);
    loading.setHorizontalAlignment(SwingConstants.CENTER);
    
    return loading;
  }

}
