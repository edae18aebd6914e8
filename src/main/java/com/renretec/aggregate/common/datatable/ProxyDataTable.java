/*
 * Mirrors a source table: it takes the source's format, timestamp, quality and current records at
 * construction, and keeps a reference to the source for getSource.
 */
package com.renretec.aggregate.common.datatable;

/**
 * A table standing for another one (e.g. one held by a remote server): it shows the records of its
 * source as they were when the proxy was made.
 */
public class ProxyDataTable extends DataTable
{
  private final DataTable source;
  
  public ProxyDataTable(DataTable source)
  {
    super(source.getFormat());
    this.source = source;
    setTimestamp(source.getTimestamp());
    setQuality(source.getQuality());
    for (DataRecord rec : source)
    {
      addViewRecord(rec);
    }
  }
  
  public DataTable getSource()
  {
    return source;
  }
}
