/*
 * Builds a snapshot of a source table's records that pass a filter expression, testing each record
 * once at construction, so later changes to the source are not seen. The view's format is a frozen
 * copy of the source format, and the source's own format is left as it is.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.Log;

/**
 * A view of the records of another table that pass a filter expression, taken when the view is
 * made. Its format is the source format with no minimum record count, and cannot be changed.
 */
public class FilteringDataTable extends DataTable
{
  private final DataTable source;
  private final DataTableFilter filter;
  
  public FilteringDataTable(DataTable source, String filterExpression)
  {
    super(viewFormat(source.getFormat()));
    this.source = source;
    this.filter = new DataTableFilter(filterExpression);
    for (DataRecord rec : source)
    {
      // Each record is tested alone in a one-record table holding a clone, so evaluation cannot
      // touch the source record; the original record, not the clone, goes into the view.
      DataTable single = new DataTable(source.getFormat());
      single.addRecord(rec.clone());
      try
      {
        if (filter.pass(single, null, null, null, null, true))
        {
          addViewRecord(rec);
        }
      }
      catch (Exception ex)
      {
        // A record whose test throws is logged and left out, and the remaining records are still
        // tested.
        Log.EXPRESSIONS.warn("Error filtering record " + rec + " by '" + filterExpression + "': " + ex.getMessage(), ex);
      }
    }
  }
  
  private static TableFormat viewFormat(TableFormat sourceFormat)
  {
    TableFormat tf = sourceFormat.clone();
    tf.setMinRecords(0);
    tf.makeImmutable(null);
    return tf;
  }
  
  public DataTable getSource()
  {
    return source;
  }
  
  public String getFilterExpression()
  {
    return filter.getFilterExpression();
  }
}
