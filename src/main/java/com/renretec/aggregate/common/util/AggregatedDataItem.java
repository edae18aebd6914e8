/*
 * Holds one period's merged value in a JFreeChart time series, together with how many values went
 * into it and an optional second figure. AggregationHelper creates these items and updates all
 * three each time it merges a new value into a period.
 */
package com.renretec.aggregate.common.util;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * The item of one period of an aggregated series: its value, how many values went into it and,
 * for the aggregations that need one, a second figure (see Aggregation).
 */
public class AggregatedDataItem extends TimeSeriesDataItem
{
  private int count;
  private Number aggregate;
  
  public AggregatedDataItem(RegularTimePeriod period, Number value)
  {
    super(period, value);
    // A null value counts as nothing merged, so the count starts at 0. AggregationHelper then
    // replaces the value outright on the next merge instead of combining with it.
    this.count = value != null ? 1 : 0;
  }
  
  public int getCount()
  {
    return count;
  }
  
  public void setCount(int count)
  {
    this.count = count;
  }
  
  public Number getAggregate()
  {
    return aggregate;
  }
  
  public void setAggregate(Number aggregate)
  {
    this.aggregate = aggregate;
  }
}
