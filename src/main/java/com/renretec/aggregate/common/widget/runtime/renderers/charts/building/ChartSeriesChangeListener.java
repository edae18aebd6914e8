/*
 * Mirrors every change of a TimeSeries into a shared TimeTableXYDataset. Each item of the changed
 * series is copied under the series key, and old rows are trimmed when the chart shows only the
 * last values. The event is then forwarded so the table dataset notifies its own listeners once.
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

  public void seriesChanged(SeriesChangeEvent event) {
    TimeSeries series = (TimeSeries) event.getSource();
    for (Object o1 : series.getItems()) {
      TimeSeriesDataItem item = (TimeSeriesDataItem) o1;
      // false suppresses a notification per item; the single notification comes from the
      // seriesChanged call at the end.
      this.tableDataset.add(item.getPeriod(), item.getValue(), series.getKey(), false);
    }
    if (component.getEnableTimeRange() == WXYItemRendererChart.TIME_RANGE_LAST_VALUES) {
      // Integer division gives the number of periods to keep, e.g. a range of 600 with a unit
      // length of 60 keeps 10 rows.
      long periodCount = component.getTimeRange() / TimeHelper.getTimeUnit(component.getTimeUnit()).getLength();
      // Rows are removed straight from the dataset's private table, reached by reflection.
      DefaultKeyedValues2D keyedValues = (DefaultKeyedValues2D) ReflectUtils.getPrivateField(tableDataset, "values");
      // With fewer rows than periodCount this is zero or negative and the loop removes nothing.
      long count = keyedValues.getRowCount() - periodCount;
      // Drop the oldest rows; each removal shifts the remaining rows down
      for (int i = 0; i < count; i++) {
        keyedValues.removeRow(0);
      }
    }
    this.tableDataset.seriesChanged(event);
  }
}
