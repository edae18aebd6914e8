/*
 * Extends the library time series item with a mutable sample count that only setCount changes.
 */
package com.renretec.aggregate.common.widget.chart;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * A value of a time series that aggregates several samples of one period: the count tells how
 * many samples were merged into the value.
 */
public class ChartDataItem extends TimeSeriesDataItem
{
  /**
   * Starts at 1, so a new item counts as a single sample until a caller records a merge.
   */
  private int count = 1;
  
  public ChartDataItem(RegularTimePeriod period, Number value)
  {
    super(period, value);
  }
  
  public int getCount()
  {
    return count;
  }
  
  public void setCount(int count)
  {
    this.count = count;
  }
}
