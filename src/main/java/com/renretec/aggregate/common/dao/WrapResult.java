/*
 * Pairs one page of rows with the row count of the whole result, as returned by the paging
 * DataTableSqlHelper.wrap.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * A page of a result set as a table, with the number of rows of the whole result.
 */
public class WrapResult
{
  private final DataTable data;
  /**
   * Zero for an empty result; it can exceed the number of records in data.
   */
  private final int fullSize;
  
  public WrapResult(DataTable data, int fullSize)
  {
    this.data = data;
    this.fullSize = fullSize;
  }
  
  public DataTable getData()
  {
    return data;
  }
  
  public int getFullSize()
  {
    return fullSize;
  }
}
