/*
 * Turns a stream of history events for one variable into pairs of event creation time and value
 * table, one pair at a time. setNextPair pulls events until one yields a pair and caches it.
 * hasNext and next share that cached pair through isNextPairSet, so calling hasNext repeatedly
 * never skips an event. The value comes from the event's value table field when it has one;
 * otherwise it is decoded from the data string with the current format.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.util.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class HistoryIterator implements Iterator<Pair<Date, DataTable>>
{
  private final Iterator<Event> eventIterator;

  private final TableFormat currentFormat;

  private final String context;
  
  private final String variable;

  /**
   * Holds a pair that hasNext fetched but next has not yet returned; isNextPairSet marks it as
   * valid.
   */
  private Pair<Date, DataTable> nextPair;

  private boolean isNextPairSet = false;

  HistoryIterator(Iterator<Event> eventIterator, TableFormat currentFormat,
      String context, String variable)
  {
    this.eventIterator = eventIterator;
    this.currentFormat = currentFormat;
    this.context = context;
    this.variable = variable;
  }

  @Override
  public boolean hasNext()
  {
    // A pending pair is reused; a new event is fetched only when none is cached.
    return this.isNextPairSet || setNextPair();
  }

  @Override
  public Pair<Date, DataTable> next()
  {
    if(!this.isNextPairSet)
    {
      if(!setNextPair())
      {
        throw new NoSuchElementException();
      }
    }
    // Clearing the flag before returning makes the next hasNext fetch a fresh event.
    this.isNextPairSet = false;
    return this.nextPair;
  }
  
  private boolean setNextPair()
  {
    while(this.eventIterator.hasNext())
    {
      Event event = this.eventIterator.next();
      
      DataTable edata = event.getData();
      DataTable data = edata.getRecordCount() > 0 ? 
          edata.rec().getDataTable("value") : null;
      if(data == null)
      {
        // A missing format ends the iteration with a RuntimeException, even for an event with no
        // records, because this check runs before the record count is tested.
        if(this.currentFormat == null)
        {
          throw new RuntimeException("Format not available for: "
              + variable + " (" + event.toString() + ")");
        } else if(edata.getRecordCount() > 0)
        {
          try
          {
            data = new SimpleDataTable(this.currentFormat,
                edata.rec().getString("data"),
                new ClassicEncodingSettings(false));
          } catch(Exception e)
          {
            // A decoding failure is only logged: data stays null, and the pair is still returned
            // with a null table.
            Log.CONTEXT_VARIABLES.warn("Error getting history for context variable '"
                + this.context + ":" + variable + "': " + e.getMessage(), e);
          }
        } else
        {
          // An event with no records yields nothing, and the loop moves on to the next event.
          continue;
        }
      }
      this.nextPair = new Pair<Date, DataTable>(event
          .getCreationtime(), data);
      this.isNextPairSet = true;
      return true;
    }
    return false;
  }
}
