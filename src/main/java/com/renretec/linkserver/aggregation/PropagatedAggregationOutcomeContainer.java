/*
 * Carries the result of propagating one original entity series: a map from each propagated series
 * to its aggregation outcome, plus the change processor, grouping, date interval and time zone
 * shared by all of them. Every field is final and assigned straight from the constructor
 * arguments; the map is kept as given, so the getter returns the caller's own map instance.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.EntitySeries;

import java.util.Map;
import java.util.TimeZone;

public class PropagatedAggregationOutcomeContainer
{
  private final EntitySeries originalEntitySeries;
  /**
   * Lookups in this map go through the equals and hashCode of EntitySeries.
   */
  private final Map<EntitySeries, SeriesAggregationOutcome> propagatedEntitySeriesAndAggregationOutcomes;
  
  private final ChangeProcessor changeProcessor;
  
  private final int grouping;
  private final DateInterval dateInterval;
  private final TimeZone timeZone;

  /**
   * No argument is checked, so null values are stored and returned as passed.
   */
  public PropagatedAggregationOutcomeContainer(EntitySeries originalEntitySeries, Map<EntitySeries, SeriesAggregationOutcome> propagatedEntitySeriesAndAggregationOutcomes, ChangeProcessor changeProcessor,
      int grouping, DateInterval dateInterval, TimeZone timeZone)
  {
    this.originalEntitySeries = originalEntitySeries;
    this.propagatedEntitySeriesAndAggregationOutcomes = propagatedEntitySeriesAndAggregationOutcomes;
    this.changeProcessor = changeProcessor;
    this.grouping = grouping;
    this.dateInterval = dateInterval;
    this.timeZone = timeZone;
  }

  public EntitySeries getOriginalEntitySeries()
  {
    return originalEntitySeries;
  }

  public Map<EntitySeries, SeriesAggregationOutcome> getPropagatedEntitySeriesAndAggregationOutcomes()
  {
    return propagatedEntitySeriesAndAggregationOutcomes;
  }

  public ChangeProcessor getChangeProcessor()
  {
    return changeProcessor;
  }
  
  public int getGrouping()
  {
    return grouping;
  }

  public DateInterval getDateInterval()
  {
    return dateInterval;
  }

  public TimeZone getTimeZone()
  {
    return timeZone;
  }

  @Override
  public String toString()
  {
    // The whole map is printed, so the output grows with the number of propagated series.
    return "PropagatedAggregationOutcomeContainer{" + "changeProcessor=" + changeProcessor + ", dateInterval=" + dateInterval + ", grouping=" + grouping + ", originalEntitySeries=" + originalEntitySeries + ", propagatedEntitySeriesAndAggregationOutcomes=" + propagatedEntitySeriesAndAggregationOutcomes + ", timeZone=" + timeZone + '}';
  }
}
