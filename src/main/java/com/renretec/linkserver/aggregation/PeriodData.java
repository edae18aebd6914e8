/*
 * Extends a JFreeChart time series item whose numeric value starts at 0.0, and keeps the
 * per-period data in a nested map instead. Callers add entries through update() and read them back
 * through getData().
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.util.EntitySeries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/*
 * Time series item holding a period together with
 * data to aggregate, keyed by context and series name
 */
public class PeriodData extends TimeSeriesDataItem
{
  /**
   * LinkedHashMap keeps contexts in the order they were first updated; each inner map is a
   * HashMap, so series order within a context is not kept.
   */
  private final Map<Context, Map<String, SeriesData>> data = new LinkedHashMap<Context, Map<String, SeriesData>>();
  
  public PeriodData(RegularTimePeriod period)
  {
    super(period, 0.0);
  }
  
  public Map<Context, Map<String, SeriesData>> getData()
  {
    // The live map is returned, so changes made by callers change this item.
    return data;
  }
  
  public void update(Context context, EntitySeries series, Object summary)
  {
    // The inner map for a context is created on its first update.
    Map<String, SeriesData> contextData = data.get(context);
    
    if (contextData == null)
    {
      contextData = new HashMap<String, SeriesData>();
      data.put(context, contextData);
    }
    
    // Entries are keyed by series name, so a second update for the same context and name replaces
    // the first one.
    contextData.put(series.getName(), new SeriesData(series, summary));
  }
  
  public static class SeriesData
  {
    private EntitySeries series;
    private Object summary;
    
    public SeriesData(EntitySeries series, Object summary)
    {
      this.series = series;
      this.summary = summary;
    }

    public EntitySeries getSeries()
    {
      return series;
    }

    public void setSeries(EntitySeries series)
    {
      this.series = series;
    }

    public Object getSummary()
    {
      return summary;
    }

    public void setSummary(Object summary)
    {
      this.summary = summary;
    }
    
  }
}
