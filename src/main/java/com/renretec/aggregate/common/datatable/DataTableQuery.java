/*
 * Selects a record only when every condition in the list matches it. Conditions are checked in the
 * order they were given to the constructor or to addCondition.
 */
package com.renretec.aggregate.common.datatable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions a record must all meet to be selected.
 */
public class DataTableQuery
{
  private final List<QueryCondition> conditions = new ArrayList<QueryCondition>();
  
  public DataTableQuery(QueryCondition... conditions)
  {
    this.conditions.addAll(Arrays.asList(conditions));
  }
  
  public DataTableQuery addCondition(QueryCondition condition)
  {
    conditions.add(condition);
    return this;
  }
  
  /**
   * Returns the query's own list, not a copy, so adding to or removing from it changes what
   * matches.
   */
  public List<QueryCondition> getConditions()
  {
    return conditions;
  }
  
  /**
   * Stops at the first condition that fails, so later conditions are not evaluated for that
   * record. A query with no conditions matches every record.
   */
  public boolean matches(DataRecord record)
  {
    for (QueryCondition qc : conditions)
    {
      if (!qc.matches(record))
      {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public String toString()
  {
    return conditions.toString();
  }
}
