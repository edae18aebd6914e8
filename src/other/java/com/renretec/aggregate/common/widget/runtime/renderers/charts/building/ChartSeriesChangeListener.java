/*
 * Mirrors a changed TimeSeries into a TimeTableXYDataset. Every item is copied under the series
 * key without per-item notification. When the chart has a time range enabled, rows beyond the
 * range's period count are removed. The original event is then forwarded, so listeners of the
 * table dataset get one change notice.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;

import org.jfree.data.DefaultKeyedValues2D;
import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

public class ChartSeriesChangeListener implements SeriesChangeListener {

  private final TimeTableXYDataset tableDataset;
  private WXYItemRendererChart component;

  public ChartSeriesChangeListener(TimeTableXYDataset tableDataset, WXYItemRendererChart component) {
    this.tableDataset = tableDataset;
    this.component = component;
  }

  @Override
  public void seriesChanged(SeriesChangeEvent event) {
    TimeSeries series = (TimeSeries)event.getSource();
    for (Object o : series.getItems()) {
      TimeSeriesDataItem item = (TimeSeriesDataItem)o;
      // The false flag suppresses a change event for each added item; the single notice comes from
      // the seriesChanged call at the end.
      tableDataset.add(item.getPeriod(), item.getValue(), (String)series.getKey(), false);
    }
    
    if (component.isEnableTimeRange()) {
      // The number of periods to keep is the time range divided by the unit length; a range equal
      // to 60 unit lengths keeps 60 rows.
      long periodCount = component.getTimeRange() / TimeHelper.getTimeUnit(component.getTimeUnit()).getLength();
      // The row table is private in the dataset, so it is read by reflection so that whole rows
      // can be removed directly.
      DefaultKeyedValues2D keyedValues = (DefaultKeyedValues2D) ReflectUtils.getPrivateField(tableDataset, "values");
      
      // Drop the oldest rows so that only the configured time range remains
      long count = keyedValues.getRowCount() - periodCount;
      // When the row count is at or below the period count, count is zero or negative and the loop
      // removes nothing.
      for (int i = 0; i < count; i++) {
        keyedValues.removeRow(0);
      }
    }
    
    tableDataset.seriesChanged(event);
  }

}
