/*
 * Stores one setting's synchronization choices as bean properties and derives from historyRate
 * which values are kept. allowsChangesOnly, allowsOfflineValues and allowsErroneousValues each
 * test whether the rate is one of a fixed set of negative codes. Condition and filter stay strings
 * and become Expression objects only when asked for. Besides the choices, it carries runtime
 * state: a synchronization counter and the handler for its mode. clone drops both, so a copy
 * starts fresh.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.expression.Expression;

/**
 * How one device setting (variable) is synchronized: mode, period, history storage time, history
 * rate, condition, filter and master value expressions. Also a bean whose properties are the
 * fields of the synchronization options table, and the holder of the handler built for its mode.
 */
public class SettingSynchronizationOptions implements Cloneable
{
  /**
   * History rate codes that are not a rate: each stands for the kinds of values stored besides the
   * changed ones (unchanged, offline, erroneous). A positive rate keeps statistics every N-th
   * synchronization.
   */
  public static final int HISTORY_RATE_NORMAL = -1;
  /**
   * Each combination has its own code and is not a sum of flags. For example, -2 plus -3 is -5,
   * which is UNCHANGED_ERROR, not OFFLINE_ERROR (-6). Only the switch statements below give the
   * codes meaning.
   */
  public static final int HISTORY_RATE_UNCHANGED = 0;
  public static final int HISTORY_RATE_OFFLINE = -2;
  public static final int HISTORY_RATE_ERROR = -3;
  public static final int HISTORY_RATE_UNCHANGED_OFFLINE = -4;
  public static final int HISTORY_RATE_UNCHANGED_ERROR = -5;
  public static final int HISTORY_RATE_OFFLINE_ERROR = -6;
  public static final int HISTORY_RATE_UNCHANGED_OFFLINE_ERROR = -7;
  
  private int mode;
  /**
   * Both are Long, so null means unset, which differs from 0. The constructors accept null as
   * well.
   */
  private Long updateHistoryStorageTime;
  private Long syncPeriod;
  /**
   * The default 0 stores unchanged values but neither offline nor erroneous ones.
   */
  private int historyRate = HISTORY_RATE_UNCHANGED;
  private boolean deliverUpdates;
  private String condition;
  private String filter;
  private String master;
  
  /**
   * Starts at 0 in new objects and in clones. Only incrementSynchronizationsCounter changes it.
   */
  private long synchronizationsCounter;
  
  /**
   * Not copied by clone; each copy must be given its own handler.
   */
  private SynchronizationHandler synchronizationHandler;
  
  public SettingSynchronizationOptions()
  {
  }
  
  public SettingSynchronizationOptions(Long syncPeriod)
  {
    this.syncPeriod = syncPeriod;
  }
  
  public SettingSynchronizationOptions(Long updateHistoryStorageTime, Long syncPeriod)
  {
    this.updateHistoryStorageTime = updateHistoryStorageTime;
    this.syncPeriod = syncPeriod;
  }
  
  public SettingSynchronizationOptions(Long updateHistoryStorageTime, Long syncPeriod, int historyRate)
  {
    this(updateHistoryStorageTime, syncPeriod);
    this.historyRate = historyRate;
  }
  
  /**
   * Sets deliverUpdates and leaves historyRate at its default of 0.
   */
  public SettingSynchronizationOptions(Long updateHistoryStorageTime, Long syncPeriod, boolean deliverUpdates)
  {
    this(updateHistoryStorageTime, syncPeriod);
    this.deliverUpdates = deliverUpdates;
  }
  
  public int getMode()
  {
    return mode;
  }
  
  public void setMode(int mode)
  {
    this.mode = mode;
  }
  
  public Long getUpdateHistoryStorageTime()
  {
    return updateHistoryStorageTime;
  }
  
  public void setUpdateHistoryStorageTime(Long updateHistoryStorageTime)
  {
    this.updateHistoryStorageTime = updateHistoryStorageTime;
  }
  
  public Long getSyncPeriod()
  {
    return syncPeriod;
  }
  
  public void setSyncPeriod(Long syncPeriod)
  {
    this.syncPeriod = syncPeriod;
  }
  
  public int getHistoryRate()
  {
    return historyRate;
  }
  
  public void setHistoryRate(int historyRate)
  {
    this.historyRate = historyRate;
  }
  
  public boolean getDeliverUpdates()
  {
    return deliverUpdates;
  }
  
  public void setDeliverUpdates(boolean deliverUpdates)
  {
    this.deliverUpdates = deliverUpdates;
  }
  
  public String getCondition()
  {
    return condition;
  }
  
  public void setCondition(String condition)
  {
    this.condition = condition;
  }
  
  public String getFilter()
  {
    return filter;
  }
  
  public void setFilter(String filter)
  {
    this.filter = filter;
  }
  
  public String getMaster()
  {
    return master;
  }
  
  public void setMaster(String master)
  {
    this.master = master;
  }
  
  /**
   * @return null when no condition is set
   */
  public Expression getConditionExpression()
  {
    // A condition made only of whitespace, such as "  ", counts as none and gives null. Every call
    // builds a new Expression, so an expression obtained earlier does not follow later
    // setCondition changes.
    return condition != null && condition.trim().length() > 0 ? new Expression(condition) : null;
  }
  
  /**
   * @return null when no filter is set
   */
  public Expression getFilterExpression()
  {
    // As with the condition, a blank filter gives null and each call builds a new Expression.
    return filter != null && filter.trim().length() > 0 ? new Expression(filter) : null;
  }
  
  /**
   * Unchanged values are stored too (no changes-only filtering) for the rate codes that include
   * "unchanged" and for positive rates.
   */
  public boolean isSaveEqualHistoricalValues()
  {
    // Example: rate 5 falls to the default branch of allowsChangesOnly, so this returns true; rate
    // -1 returns false.
    return !allowsChangesOnly();
  }
  
  /**
   * True when a value equal to the cached one is not written to the server again.
   */
  public boolean allowsChangesOnly()
  {
    // The codes without UNCHANGED return true. Any other value, including 0, positive rates and
    // codes below -7, returns false.
    switch (historyRate)
    {
      case HISTORY_RATE_NORMAL:
      case HISTORY_RATE_OFFLINE:
      case HISTORY_RATE_ERROR:
      case HISTORY_RATE_OFFLINE_ERROR:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * True when the last known value (with a "not connected" quality) is stored while the device is
   * offline.
   */
  public boolean allowsOfflineValues()
  {
    // Example: -6 returns true and -3 returns false. Positive rates and 0 never allow offline
    // values.
    switch (historyRate)
    {
      case HISTORY_RATE_OFFLINE:
      case HISTORY_RATE_UNCHANGED_OFFLINE:
      case HISTORY_RATE_OFFLINE_ERROR:
      case HISTORY_RATE_UNCHANGED_OFFLINE_ERROR:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * True when the last known value (with a "bad" quality) is stored when reading the device fails.
   */
  public boolean allowsErroneousValues()
  {
    // Example: -5 returns true and -4 returns false. Positive rates and 0 never allow erroneous
    // values.
    switch (historyRate)
    {
      case HISTORY_RATE_ERROR:
      case HISTORY_RATE_UNCHANGED_ERROR:
      case HISTORY_RATE_OFFLINE_ERROR:
      case HISTORY_RATE_UNCHANGED_OFFLINE_ERROR:
        return true;
      default:
        return false;
    }
  }
  
  public long getSynchronizationsCounter()
  {
    return synchronizationsCounter;
  }
  
  public void incrementSynchronizationsCounter()
  {
    synchronizationsCounter++;
  }
  
  public SynchronizationHandler getSynchronizationHandler()
  {
    return synchronizationHandler;
  }
  
  public void setSynchronizationHandler(SynchronizationHandler synchronizationHandler)
  {
    this.synchronizationHandler = synchronizationHandler;
  }
  
  /**
   * The copy shares no handler: a handler belongs to the options of one variable of one device.
   */
  @Override
  public SettingSynchronizationOptions clone()
  {
    try
    {
      // The copy is shallow, but its strings and Longs are immutable, so sharing them has no
      // effect.
      SettingSynchronizationOptions clone = (SettingSynchronizationOptions) super.clone();
      // Cleared so the copy gets its own handler through setSynchronizationHandler and counts its
      // synchronizations from zero.
      clone.synchronizationHandler = null;
      clone.synchronizationsCounter = 0;
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // Unreachable while the class implements Cloneable; the exception is wrapped so that clone
      // declares no checked exception.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public String toString()
  {
    // Leaves out deliverUpdates, condition, filter and master.
    return "SettingSynchronizationOptions [mode=" + mode + ", syncPeriod=" + syncPeriod + ", updateHistoryStorageTime=" + updateHistoryStorageTime + ", historyRate=" + historyRate + "]";
  }
}
