/*
 * Immutable pair of a field name and a direction, fixed at construction; toString renders the
 * field and then " asc" or " desc", for example "level desc" when ascending is false.
 */
package com.renretec.aggregate.common.event;

/**
 * One key of the order of an event list: a field and its direction.
 */
public class EventSortDirective
{
  private final String field;
  private final boolean ascending;
  
  public EventSortDirective(String field, boolean ascending)
  {
    this.field = field;
    this.ascending = ascending;
  }
  
  public String getField()
  {
    return field;
  }
  
  public boolean isAscending()
  {
    return ascending;
  }
  
  @Override
  public String toString()
  {
    return field + (ascending ? " asc" : " desc");
  }
}
