/*
 * Holds the fixed pieces of a flow query and assembles them into SQL text for a given table name,
 * so one instance can be reused unchanged for every table. The row limit is kept for callers and
 * is not written into the text.
 */
package com.renretec.linkserver.plugin.context.netflow.processors;

import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;

import java.util.Date;

/**
 * A select over stored flows: the selected columns, the time range of the flows, the row limit,
 * the condition and what follows it (grouping and order). The same parameters are run against each
 * flow table of the processor chain.
 */
public class QueryParameters
{
  private final String select;
  private final Date startTime;
  private final Date stopTime;
  private final Integer maxCount;
  private final String where;
  private final String suffix;
  
  public QueryParameters(String select, Date startTime, Date stopTime, Integer maxCount, String where, String suffix)
  {
    this.select = select;
    this.startTime = startTime;
    this.stopTime = stopTime;
    this.maxCount = maxCount;
    this.where = where;
    this.suffix = suffix;
  }
  
  /**
   * The query over one flow table: the select, the condition (with or without its leading WHERE)
   * joined to the time range, and the suffix.
   */
  public String makeQuery(String tableName)
  {
    // A null condition is treated as empty. A leading WHERE in any letter case is cut off because
    // this method writes its own.
    String condition = where != null ? where.trim() : "";
    if (condition.toUpperCase().startsWith("WHERE"))
    {
      condition = condition.substring("WHERE".length()).trim();
    }
    // A trailing SQL_AND or SQL_OR word at the end of the condition is removed, so the connector
    // appended below never follows another one.
    condition = condition.replaceFirst("\\s*\\b(" + NetFlowHelper.SQL_AND + "|" + NetFlowHelper.SQL_OR + ")$", "").trim();
    
    String query = (select != null ? select : "") + " FROM " + tableName;
    if (condition.length() > 0)
    {
      // The parentheses keep an OR inside the condition from binding with the time range added
      // next. The trailing SQL_AND is what that range is joined with.
      query += " WHERE (" + condition + ") " + NetFlowHelper.SQL_AND;
    }
    
    // Without a time range the trailing AND is dropped again
    query = NetFlowHelper.makeQueryWhere(query, startTime, stopTime);
    
    // A blank suffix adds nothing, so no stray space is left at the end.
    if (suffix != null && suffix.trim().length() > 0)
    {
      query += " " + suffix.trim();
    }
    return query;
  }
  
  public String getSelect()
  {
    return select;
  }
  
  public Date getStartTime()
  {
    return startTime;
  }
  
  public Date getStopTime()
  {
    return stopTime;
  }
  
  public Integer getMaxCount()
  {
    return maxCount;
  }
  
  public String getWhere()
  {
    return where;
  }
  
  public String getSuffix()
  {
    return suffix;
  }
}
