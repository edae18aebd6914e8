/*
 * Places history points into a JFreeChart time series, period by period. getRegularTimePeriod maps
 * a time to its period. getTimeSeriesDate and getTimeSeriesValue evaluate expressions for a point
 * on an evaluator made by createTimeSeriesEvaluator, and addValueToTimeSeries merges the value
 * into the series. The evaluator carries state between calls: the default table and time variable
 * of one point become the previous table and previousTime of the next, so points must go through
 * the same evaluator in time order. Merging runs under a lock on the series and replaces the
 * stored item with an updated AggregatedDataItem.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ReferenceResolver;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Builds aggregated time series: the period a time falls into, the value and the time an
 * expression gives for a point of history, and the merging of a value into the item of its period
 * (see Aggregation).
 */
public class AggregationHelper
{
  /**
   * Names of environment variables that expressions can read. time is set to the current point's
   * time, and previousTime to the time of the point evaluated before it.
   */
  public static final String ENV_VARIABLE_TIME = "time";
  public static final String ENV_VARIABLE_PREVIOUS_TIME = "previousTime";
  
  /**
   * Period classes by time unit code (see TimeHelper), from the millisecond to the year.
   */
  public static Class getTimeUnitClass(int timeUnit)
  {
    switch (timeUnit)
    {
      case TimeHelper.MILLISECOND:
        return Millisecond.class;
      case TimeHelper.SECOND:
        return Second.class;
      case TimeHelper.MINUTE:
        return Minute.class;
      case TimeHelper.HOUR:
        return Hour.class;
      case TimeHelper.DAY:
        return Day.class;
      case TimeHelper.WEEK:
        return Week.class;
      case TimeHelper.MONTH:
        return Month.class;
      case TimeHelper.QUARTER:
        return Quarter.class;
      case TimeHelper.YEAR:
        return Year.class;
      default:
        throw new IllegalStateException("Unknown time unit: " + timeUnit);
    }
  }
  
  /**
   * Passing a null zone makes the period use the default time zone.
   */
  public static RegularTimePeriod getRegularTimePeriod(Date date, int timeUnit) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException, InstantiationException, SecurityException, NoSuchMethodException
  {
    return getRegularTimePeriod(date, timeUnit, null);
  }
  
  /**
   * The period of the time unit that holds the date, in the time zone (the default one if null).
   */
  public static RegularTimePeriod getRegularTimePeriod(Date date, int timeUnit, TimeZone timeZone) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException, InstantiationException, SecurityException, NoSuchMethodException
  {
    // An unknown unit code fails here with IllegalStateException, before any reflection.
    Class periodClass = getTimeUnitClass(timeUnit);
    
    if (timeZone == null)
    {
      // Every JFreeChart period class has public constructors taking a Date, and a Date with a
      // TimeZone. An exception thrown inside one arrives wrapped in InvocationTargetException.
      // Example: 14:37:05 with HOUR gives the hour from 14:00 to 15:00 of that day.
      return (RegularTimePeriod) periodClass.getConstructor(Date.class).newInstance(date);
    }
    
    return (RegularTimePeriod) periodClass.getConstructor(Date.class, TimeZone.class).newInstance(date, timeZone);
  }
  
  /**
   * An evaluator for series expressions: the default resolver reads the current point's table, the
   * "previous" resolver the table of the point before.
   */
  public static Evaluator createTimeSeriesEvaluator(ContextManager cm, Context context, CallerController caller, Integer defaultRow)
  {
    Evaluator evaluator = new Evaluator(createResolver(cm, context, caller, defaultRow));
    // The previous resolver is a separate instance with the same settings, so it can hold a
    // different default table than the current one.
    evaluator.setResolver(Evaluator.PREVIOUS_SCHEMA, createResolver(cm, context, caller, defaultRow));
    return evaluator;
  }
  
  private static ReferenceResolver createResolver(ContextManager cm, Context context, CallerController caller, Integer defaultRow)
  {
    ReferenceResolver resolver = new DefaultReferenceResolver();
    resolver.setContextManager(cm);
    resolver.setDefaultContext(context);
    resolver.setCallerController(caller);
    resolver.setDefaultRow(defaultRow);
    return resolver;
  }
  
  /**
   * Evaluates the expression for a point of history (its time and table). The table of the
   * previous call becomes the "previous" table and its time the previousTime variable, so points
   * must come in time order. The result is converted to a number, null if it does not convert.
   */
  public static Number getTimeSeriesValue(Evaluator evaluator, Expression expression, Date time, DataTable data) throws SyntaxErrorException, EvaluationException
  {
    // On the first call no table has been set yet. The current table then also serves as the
    // previous one, so previous references resolve to the same point.
    DataTable previous = evaluator.getDefaultResolver().getDefaultTable() != null ? evaluator.getDefaultResolver().getDefaultTable() : data;
    
    ReferenceResolver previousResolver = evaluator.getResolver(Evaluator.PREVIOUS_SCHEMA);
    if (previousResolver != null)
    {
      // This must run before the default table is overwritten below, because at this point the
      // default table still holds the last point's table.
      previousResolver.setDefaultTable(previous);
    }
    evaluator.getDefaultResolver().setDefaultTable(data);
    
    // The old time moves into previousTime before the new one is set. On the first call,
    // previousTime takes whatever time held before.
    evaluator.getEnvironmentResolver().set(ENV_VARIABLE_PREVIOUS_TIME, evaluator.getEnvironmentResolver().get(ENV_VARIABLE_TIME));
    evaluator.getEnvironmentResolver().set(ENV_VARIABLE_TIME, time);
    
    return Util.convertToNumber(evaluator.evaluate(expression), false, true);
  }
  
  /**
   * The time of a point of history: the default time if there is no date expression, else what
   * the expression gives for the point's table (the default time if that is not a date).
   */
  public static Date getTimeSeriesDate(Evaluator evaluator, Expression dateExpression, Date defaultTime, DataTable data) throws SyntaxErrorException, EvaluationException
  {
    if (dateExpression == null)
    {
      return defaultTime;
    }
    
    ReferenceResolver resolver = evaluator.getDefaultResolver();
    // The table and time are saved here and restored in finally because getTimeSeriesValue reads
    // the default table as the previous point's table. Evaluating a date must not shift that
    // chain.
    DataTable oldTable = resolver.getDefaultTable();
    Object oldTime = evaluator.getEnvironmentResolver().get(ENV_VARIABLE_TIME);
    
    try
    {
      resolver.setDefaultTable(data);
      evaluator.getEnvironmentResolver().set(ENV_VARIABLE_TIME, defaultTime);
      
      Date res = Util.convertToDate(evaluator.evaluate(dateExpression), false, true);
      // A result that does not convert to a date falls back to the default time, so the point is
      // kept rather than dropped.
      return res != null ? res : defaultTime;
    }
    finally
    {
      resolver.setDefaultTable(oldTable);
      evaluator.getEnvironmentResolver().set(ENV_VARIABLE_TIME, oldTime);
    }
  }
  
  public static void addValueToTimeSeries(TimeSeries timeSeries, RegularTimePeriod period, Date date, Number value, int aggregation, boolean useSwingTask)
  {
    addValueToTimeSeries(timeSeries, period, date, value, aggregation, useSwingTask, false);
  }
  
  /**
   * Merges a value taken at the date into the item of its period, by the aggregation. A period
   * without an item gets one. A null value only makes sure the period has an item, unless
   * valuableOnly is set, when it is ignored. With useSwingTask the series changes later, on the
   * Swing event thread.
   */
  public static void addValueToTimeSeries(final TimeSeries timeSeries, final RegularTimePeriod period, final Date date, final Number value, final int aggregation, boolean useSwingTask,
      final boolean valuableOnly)
  {
    // With valuableOnly, a null value returns before any task is made, so it neither queues work
    // nor creates an empty period.
    if (value == null && valuableOnly)
    {
      return;
    }
    
    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        // Locking on the series keeps concurrent merges from interleaving the read, delete and
        // re-add of one period's item.
        synchronized (timeSeries)
        {
          merge(timeSeries, period, date, value, aggregation);
        }
      }
    };
    
    if (useSwingTask)
    {
      // The method returns before the series changes. The task keeps the arguments it was given;
      // they are final so the anonymous class can read them.
      SwingUtilities.invokeLater(task);
    }
    else
    {
      task.run();
    }
  }
  
  private static void merge(TimeSeries timeSeries, RegularTimePeriod period, Date date, Number value, int aggregation)
  {
    // Without a date, the period's middle millisecond stands in as the time, and the time-based
    // aggregations store or compare that.
    long time = date != null ? date.getTime() : period.getMiddleMillisecond();
    
    int index = timeSeries.getIndex(period);
    
    if (index < 0)
    {
      // A new period gets its first item directly. For a null value, that item holds null with
      // count 0.
      timeSeries.add(createItem(period, time, value, aggregation));
      return;
    }
    
    // A null value for a period that already has an item changes nothing.
    if (value == null)
    {
      return;
    }
    
    TimeSeriesDataItem existing = timeSeries.getDataItem(index);
    
    AggregatedDataItem item;
    if (existing instanceof AggregatedDataItem)
    {
      item = (AggregatedDataItem) existing;
    }
    else
    {
      // Items put into the series by other code are plain TimeSeriesDataItems. They are wrapped as
      // one merged value, or as none if their value is null.
      item = new AggregatedDataItem(period, existing.getValue());
      item.setCount(existing.getValue() != null ? 1 : 0);
    }
    
    // An item with no value yet, such as one created for a null, takes the new value as if it were
    // the first. This way the empty start does not enter an average or a count.
    if (item.getValue() == null || item.getCount() == 0)
    {
      AggregatedDataItem fresh = createItem(period, time, value, aggregation);
      item.setValue(fresh.getValue());
      item.setAggregate(fresh.getAggregate());
      item.setCount(1);
    }
    else
    {
      // mergeValue runs before the count is raised, so it sees how many values were merged before
      // this one. AVERAGE and COUNT depend on that order.
      mergeValue(item, time, value, aggregation);
      item.setCount(item.getCount() + 1);
    }
    
    // The series hands out copies of its items, so the merged copy replaces the stored one
    timeSeries.delete(index, index, false);
    timeSeries.add(item, false);
    // Deleting and adding with notification off, then firing one event afterwards, gives listeners
    // a single change.
    timeSeries.fireSeriesChanged();
  }
  
  /**
   * Builds a period's first item for a value. Every non-null item starts with count 1, and
   * aggregations not listed in the switch take the value as it is.
   */
  private static AggregatedDataItem createItem(RegularTimePeriod period, long time, Number value, int aggregation)
  {
    if (value == null)
    {
      return new AggregatedDataItem(period, null);
    }
    
    AggregatedDataItem item;
    
    switch (aggregation)
    {
      case Aggregation.MINIMUM_TIME:
      case Aggregation.MAXIMUM_TIME:
        // The value is the time of the value taken so far as the extreme, and the aggregate keeps
        // that extreme value for later comparisons.
        item = new AggregatedDataItem(period, time);
        item.setAggregate(value);
        break;
      
      case Aggregation.COUNT:
        item = new AggregatedDataItem(period, 1);
        break;
      
      case Aggregation.CHANGES:
        // Counts one change for the first value, and keeps that value in the aggregate to compare
        // the next value against.
        item = new AggregatedDataItem(period, 1);
        item.setAggregate(value);
        break;
      
      case Aggregation.FIRST_TIME:
      case Aggregation.LAST_TIME:
        item = new AggregatedDataItem(period, value);
        // Keeps the value and stores its time as the aggregate, so a later value can be judged
        // earlier or later.
        item.setAggregate(time);
        break;
      
      default:
        item = new AggregatedDataItem(period, value);
        break;
    }
    
    item.setCount(1);
    return item;
  }
  
  private static void mergeValue(AggregatedDataItem item, long time, Number value, int aggregation)
  {
    // Comparisons and sums are done in double, so integer inputs come back as Double after AVERAGE
    // or SUM.
    double v = value.doubleValue();
    
    switch (aggregation)
    {
      case Aggregation.AVERAGE:
        // Running average from the old count: a value of 4 from 2 values, plus a new 7, gives
        // (4*2+7)/3 = 5.
        item.setValue((item.getValue().doubleValue() * item.getCount() + v) / (item.getCount() + 1));
        break;
      
      case Aggregation.MINIMUM:
        if (v < item.getValue().doubleValue())
        {
          item.setValue(value);
        }
        break;
      
      case Aggregation.MAXIMUM:
        if (v > item.getValue().doubleValue())
        {
          item.setValue(value);
        }
        break;
      
      case Aggregation.SUM:
        item.setValue(item.getValue().doubleValue() + v);
        break;
      
      case Aggregation.FIRST:
        // The value merged first stays, whatever its time. FIRST_TIME compares times instead.
        break;
      
      case Aggregation.LAST:
        item.setValue(value);
        break;
      
      case Aggregation.MINIMUM_TIME:
        // A null aggregate, as in an item wrapped from a plain series item, takes the new value at
        // once. The strict comparison means that among equal extremes, the first one merged keeps
        // its time.
        if (item.getAggregate() == null || v < item.getAggregate().doubleValue())
        {
          item.setAggregate(value);
          item.setValue(time);
        }
        break;
      
      case Aggregation.MAXIMUM_TIME:
        if (item.getAggregate() == null || v > item.getAggregate().doubleValue())
        {
          item.setAggregate(value);
          item.setValue(time);
        }
        break;
      
      case Aggregation.COUNT:
        // The count before this merge plus one: after three values, the value is 3.
        item.setValue(item.getCount() + 1);
        break;
      
      case Aggregation.CHANGES:
        // Counts the first value and every value that differs from the one before. For example, 5,
        // 5, 6, 5 gives 3.
        if (item.getAggregate() == null || item.getAggregate().doubleValue() != v)
        {
          item.setValue(item.getValue().intValue() + 1);
        }
        item.setAggregate(value);
        break;
      
      case Aggregation.FIRST_TIME:
        // Only a strictly earlier time replaces the value, so of two values at the same time the
        // first one merged stays.
        if (item.getAggregate() == null || time < item.getAggregate().longValue())
        {
          item.setValue(value);
          item.setAggregate(time);
        }
        break;
      
      case Aggregation.LAST_TIME:
        // Using >= lets a value at the same time as the stored one replace it, so the last value
        // merged wins a tie.
        if (item.getAggregate() == null || time >= item.getAggregate().longValue())
        {
          item.setValue(value);
          item.setAggregate(time);
        }
        break;
      
      default:
        Logger.getLogger("ag.widgets").warn("Unknown aggregation type: " + aggregation);
        break;
    }
  }
}
