/*
 * Counts commands, bytes, replies and reply timeouts for one connection, and can turn the counts
 * into a one-record DataTable. The controller calls commandSent, commandReceived, replyReceived
 * and replyTimedOut as traffic happens. Every counter is guarded by the instance monitor, so
 * updates and reads may come from different threads. The average reply time is not stored; it is
 * derived on each read from the running total and the reply count. toDataTable() then lays the
 * values out by position in the field order of the shared format.
 */
package com.renretec.aggregate.common.communication;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;

/**
 * Traffic counters of one connection of a device controller, from its connect() on.
 */
public class CommandProcessorStatistics
{
  private static final String FIELD_START_TIME = "startTime";
  private static final String FIELD_COMMANDS_SENT = "commandsSent";
  private static final String FIELD_COMMANDS_RECEIVED = "commandsReceived";
  private static final String FIELD_BYTES_SENT = "bytesSent";
  private static final String FIELD_BYTES_RECEIVED = "bytesReceived";
  private static final String FIELD_REPLIES = "replies";
  private static final String FIELD_TIMEOUTS = "timeouts";
  private static final String FIELD_AVERAGE_REPLY_TIME = "averageReplyTime";
  private static final String FIELD_MAX_REPLY_TIME = "maxReplyTime";
  
  /**
   * One format shared by all instances, created lazily under the class lock in getFormat().
   */
  private static TableFormat format;
  
  /**
   * Built on first use, so that counting needs no resources.
   */
  public static synchronized TableFormat getFormat()
  {
    if (format == null)
    {
      // The field order here must match the order of the values in toDataTable(), which fills the
      // record by position.
      TableFormat tf = new TableFormat(1, 1);
      tf.addField(FieldFormat.create("<" + FIELD_START_TIME + "><D><D=" + Cres.get().getString("cpsStartTime") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_COMMANDS_SENT + "><L><D=" + Cres.get().getString("cpsCommandsSent") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_COMMANDS_RECEIVED + "><L><D=" + Cres.get().getString("cpsCommandsReceived") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_BYTES_SENT + "><L><D=" + Cres.get().getString("cpsBytesSent") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_BYTES_RECEIVED + "><L><D=" + Cres.get().getString("cpsBytesReceived") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_REPLIES + "><L><D=" + Cres.get().getString("cpsReplies") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_TIMEOUTS + "><L><D=" + Cres.get().getString("cpsTimeouts") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_AVERAGE_REPLY_TIME + "><L><D=" + Cres.get().getString("cpsAverageReplyTime") + ">"));
      tf.addField(FieldFormat.create("<" + FIELD_MAX_REPLY_TIME + "><L><D=" + Cres.get().getString("cpsMaxReplyTime") + ">"));
      format = tf;
    }
    
    return format;
  }
  
  /**
   * Fixed when the object is made, so every counter covers the time since construction.
   */
  private final long startTime = System.currentTimeMillis();
  
  private long commandsSent;
  private long commandsReceived;
  private long bytesSent;
  private long bytesReceived;
  private long replies;
  private long timeouts;
  /**
   * Sum of all reply times, kept so that the mean can be computed exactly on demand instead of
   * being updated incrementally.
   */
  private long totalReplyTime;
  private long maxReplyTime;
  
  public synchronized void commandSent(long size)
  {
    commandsSent++;
    bytesSent += size;
  }
  
  public synchronized void commandReceived(long size)
  {
    commandsReceived++;
    bytesReceived += size;
  }
  
  public synchronized void replyReceived(long replyTime)
  {
    replies++;
    totalReplyTime += replyTime;
    // Example: replies of 40, 120 and 60 ms leave maxReplyTime at 120 and totalReplyTime at 220.
    maxReplyTime = Math.max(maxReplyTime, replyTime);
  }
  
  public synchronized void replyTimedOut()
  {
    timeouts++;
  }
  
  /**
   * Needs no lock because startTime is final; a new Date each call keeps callers from altering the
   * stored time.
   */
  public Date getStartTime()
  {
    return new Date(startTime);
  }
  
  public synchronized long getCommandsSent()
  {
    return commandsSent;
  }
  
  public synchronized long getCommandsReceived()
  {
    return commandsReceived;
  }
  
  public synchronized long getReplies()
  {
    return replies;
  }
  
  public synchronized long getTimeouts()
  {
    return timeouts;
  }
  
  /**
   * Mean time between sending a command and getting its reply, in ms; 0 before the first reply.
   */
  public synchronized long getAverageReplyTime()
  {
    // Integer division truncates: three replies totalling 220 ms give 73, not 73.3, and the zero
    // check avoids dividing by zero before the first reply.
    return replies > 0 ? totalReplyTime / replies : 0;
  }
  
  public synchronized DataTable toDataTable()
  {
    // All values are read under the instance lock, so the record is one consistent snapshot;
    // getFormat() takes the class lock while the instance lock is held.
    return new DataTable(getFormat(), new Object[] { getStartTime(), commandsSent, commandsReceived, bytesSent, bytesReceived, replies, timeouts, getAverageReplyTime(), maxReplyTime });
  }
  
  @Override
  public synchronized String toString()
  {
    return "sent: " + commandsSent + ", received: " + commandsReceived + ", replies: " + replies + ", timeouts: " + timeouts + ", average reply time: " + getAverageReplyTime() + " ms";
  }
}
