/*
 * Groups one series aggregation outcome with the date interval, grouping, entity type and change
 * processor it belongs to. Every field is final and set once in the constructor, and the getters
 * return the stored references unchanged.
 */
package com.renretec.linkserver.aggregation;

import com.renretec.aggregate.common.util.ChangeProcessor;

public class AggregationOutcomeWithAdditionalData
{

  private final DateInterval dateInterval;
  private final int grouping;
  private final SeriesAggregationOutcome outcome;
  private final int entityType;
  
  private final ChangeProcessor changeProcessor;

  public AggregationOutcomeWithAdditionalData(DateInterval dateInterval, int grouping, SeriesAggregationOutcome outcome, int entityType, ChangeProcessor changeProcessor)
  {
    this.dateInterval = dateInterval;
    this.grouping = grouping;
    this.outcome = outcome;
    this.entityType = entityType;
    this.changeProcessor = changeProcessor;
  }
  
  public DateInterval getDateInterval()
  {
    return dateInterval;
  }

  public int getGrouping()
  {
    return grouping;
  }

  public SeriesAggregationOutcome getOutcome()
  {
    return outcome;
  }

  public int getEntityType()
  {
    return entityType;
  }

  public ChangeProcessor getChangeProcessor()
  {
    return changeProcessor;
  }

  @Override
  public String toString()
  {
    // Fields appear in alphabetical order rather than constructor order; any null field prints as
    // "null".
    return "AggregationOutcomeWithAdditionalData{" + "changeProcessor=" + changeProcessor + ", dateInterval=" + dateInterval + ", entityType=" + entityType + ", grouping=" + grouping + ", outcome=" + outcome + '}';
  }

}
