/*
 * Holds one started action as an immutable record whose time is stamped at construction, not
 * passed in.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Date;

/**
 * An action a caller started: when, on which contexts (mask), which action and with what input.
 */
public class ActionHistoryItem
{
  private final Date time;
  private final String mask;
  private final String action;
  private final DataTable input;
  
  public ActionHistoryItem(String mask, String action, DataTable input)
  {
    this.time = new Date();
    this.mask = mask;
    this.action = action;
    // The input table is stored by reference, so later changes to that table show through
    // getInput().
    this.input = input;
  }
  
  public Date getTime()
  {
    return time;
  }
  
  public String getMask()
  {
    return mask;
  }
  
  public String getAction()
  {
    return action;
  }
  
  public DataTable getInput()
  {
    return input;
  }
}
