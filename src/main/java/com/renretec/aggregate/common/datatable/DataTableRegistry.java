/*
 * Maps numeric IDs to tables, with every method holding the registry's lock. add hands out the
 * next ID from a counter that starts at 1. put stores a table under an ID the caller chooses and
 * pushes the counter past that ID, so later adds skip it.
 */
package com.renretec.aggregate.common.datatable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tables kept under numeric IDs, so that peers can refer to them later.
 */
public class DataTableRegistry
{
  private final Map<Long, DataTable> tables = new HashMap<Long, DataTable>();
  private final AtomicLong nextId = new AtomicLong(1);
  
  public synchronized DataTable get(long id)
  {
    return tables.get(id);
  }
  
  public synchronized long add(DataTable table)
  {
    long id = nextId.getAndIncrement();
    tables.put(id, table);
    return id;
  }
  
  /**
   * Example: with the counter at 3, put(7, t) makes the next add return 8, while put(2, t) leaves
   * the counter at 3. Either call returns the table that was replaced, or null.
   */
  public synchronized DataTable put(long id, DataTable table)
  {
    if (id >= nextId.get())
    {
      nextId.set(id + 1);
    }
    return tables.put(id, table);
  }
  
  public synchronized DataTable remove(long id)
  {
    return tables.remove(id);
  }
  
  /**
   * The ID counter is not reset, so adds after a clear continue from where they stopped.
   */
  public synchronized void clear()
  {
    tables.clear();
  }
}
