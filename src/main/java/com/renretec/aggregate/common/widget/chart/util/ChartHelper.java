/*
 * Holds the table formats and helpers that turn evaluated expressions into points on JFreeChart
 * time series. FIFT_CHART_DATA describes input rows, and FOFT_CHART_DATA describes output rows
 * whose "data" field holds a nested table. createTimeSeriesEvaluator builds an Evaluator with a
 * second resolver under SCHEMA_PREVIOUS, which getTimeSeriesValue relies on. On each call,
 * getTimeSeriesValue moves the last table and time into the "previous" slots, then evaluates.
 * getRegularTimePeriod maps a date to a period of a TimeHelper unit, and addValueToTimeSeries
 * merges a value into that period with an Aggregation rule.
 */
package com.renretec.aggregate.common.widget.chart.util;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.util.Aggregation;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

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
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

public class ChartHelper
{
    /**
     * Field names of the input format below; each constant is used both to build the format and to
     * address a field by name.
     */
    public static final String FIF_CHART_DATA_SERIES = "series";
    public static final String FIF_CHART_DATA_CONTEXT = "context";
    public static final String FIF_CHART_DATA_ENTITY = "entity";
    public static final String FIF_CHART_DATA_TYPE = "type";
    public static final String FIF_CHART_DATA_EXPRESSION = "expression";
    public static final String FIF_CHART_DATA_DATE_EXPRESSION = "dateExpression";
    public static final String FIF_CHART_DATA_PROPAGATE = "propagate";
    public static final String FIF_CHART_DATA_FROM_DATE = "fromDate";
    public static final String FIF_CHART_DATA_TO_DATE = "toDate";
    public static final String FIF_CHART_DATA_GROUPING = "grouping";
    public static final String FIF_CHART_DATA_AGGREGATION = "aggregation";
    public static final String FIF_CHART_DATA_CHANGE_TYPE = "changeType";
    public static final String FIF_CHART_DATA_INCLUDE_HISTORY = "includeHistory";

    public static final TableFormat FIFT_CHART_DATA = new TableFormat();
    
    /**
     * Each spec is "<name><type>" plus optional flags, and the order of the addField calls fixes
     * the field order of the format.
     */
    static
    {
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_SERIES + "><S>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_CONTEXT + "><S>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_ENTITY + "><S>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_TYPE + "><I>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_EXPRESSION + "><S>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_DATE_EXPRESSION + "><S><F=N>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_PROPAGATE + "><B>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_FROM_DATE + "><D><F=N>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_TO_DATE + "><D><F=N>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_GROUPING + "><I>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_AGGREGATION + "><I>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_CHANGE_TYPE + "><I>");
        FIFT_CHART_DATA.addField("<" + FIF_CHART_DATA_INCLUDE_HISTORY + "><B><A=1>");
    }
    
    /**
     * Field names of the output format; some share text with the input names but are separate
     * constants.
     */
    public static final String FOF_CHART_DATA_SERIES = "series";
    public static final String FOF_CHART_DATA_SUBSERIES = "subseries";
    public static final String FOF_CHART_DATA_EXPRESSION = "expression";
    public static final String FOF_CHART_DATA_USE_KEY = "useKey";
    public static final String FOF_CHART_DATA_KEY = "key";
    public static final String FOF_CHART_DATA_KEY_FIELD = "keyField";
    public static final String FOF_CHART_DATA_DATA = "data";
    public static final String FOF_CHART_DATA_VALUE_EXPRESSION = "valueExpression";
    
    public static final TableFormat FOFT_CHART_DATA = new TableFormat(); 
    
    static
    {
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_SERIES + "><S>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_SUBSERIES + "><S>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_EXPRESSION + "><S>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_USE_KEY + "><B>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_KEY + "><S><F=N>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_KEY_FIELD + "><S><F=N>");
        // The "data" field is the only one here of type T, so each output row carries a whole
        // nested table.
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_DATA + "><T>");
        FOFT_CHART_DATA.addField("<" + FOF_CHART_DATA_VALUE_EXPRESSION + "><S><F=N>");
    }

    public static final String FOF_CHART_DATA_DATA_TIME = "time";
    public static final String FOF_CHART_DATA_DATA_COUNT = "count";
    public static final String FOF_CHART_DATA_DATA_LONG = "long";
    public static final String FOF_CHART_DATA_DATA_FLOAT = "float";
    
    /**
     * Row format with a time, a count and optional long and float values, going by its field
     * names.
     */
    public static final TableFormat FOFFT_CHART_DATA_DATA_ELEMENT = new TableFormat(); 
    
    static
    {
        FOFFT_CHART_DATA_DATA_ELEMENT.addField("<" + FOF_CHART_DATA_DATA_TIME + "><D>");
        FOFFT_CHART_DATA_DATA_ELEMENT.addField("<" + FOF_CHART_DATA_DATA_COUNT + "><I>");
        FOFFT_CHART_DATA_DATA_ELEMENT.addField("<" + FOF_CHART_DATA_DATA_LONG + "><L><F=N>");
        FOFFT_CHART_DATA_DATA_ELEMENT.addField("<" + FOF_CHART_DATA_DATA_FLOAT + "><F><F=N>");
    }

    /**
     * Environment variable names that getTimeSeriesValue rewrites before each evaluation, so
     * expressions can read the current and the preceding sample time.
     */
    public static final String ENV_VARIABLE_TIME = "time";
    public static final String ENV_VARIABLE_PREVIOUS_TIME = "previousTime";
    
    /**
     * Schema name under which createTimeSeriesEvaluator registers the second resolver and
     * getTimeSeriesValue looks it up.
     */
    public static final String SCHEMA_PREVIOUS = "previous";

    /**
     * Maps a TimeHelper unit constant to the JFreeChart period class of the same granularity; any
     * other value throws IllegalStateException.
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
     * Builds the period of the given unit that contains eventDate, by calling the Date constructor
     * of the class chosen by getTimeUnitClass. For example, a date at 14:37:05 with HOUR yields
     * the Hour period covering 14:00 to 14:59:59.999. Reflection failures surface as the declared
     * checked exceptions.
     */
    public static RegularTimePeriod getRegularTimePeriod(Date eventDate, int timeUnit) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException, InstantiationException, SecurityException, NoSuchMethodException
    {
        Class tuc = ChartHelper.getTimeUnitClass(timeUnit);
        Constructor constr = tuc.getConstructor(new Class[]
            {
                Date.class
            });
        
        return (RegularTimePeriod) constr.newInstance(new Object[]
            {
                eventDate
            });
    }

    /**
     * Evaluates exp for one sample and advances the evaluator's shared state, so calls on one
     * evaluator should follow sample order. Example: after a call with table A at t1, a call with
     * table B at t2 resolves "previous" against A, the default against B, previousTime as t1 and
     * time as t2.
     */
    public static Number getTimeSeriesValue(Evaluator evaluator, Expression exp, Date time, final DataTable data)
            throws SyntaxErrorException, EvaluationException
    {
        // Read before the default table is replaced below, so this picks up the table from the
        // preceding call; on the first call it is still null and "previous" falls back to the
        // current table.
        DataTable previous = evaluator.getDefaultResolver().getDefaultTable() != null ? evaluator.getDefaultResolver().getDefaultTable() : data;
        
        evaluator.getResolver(SCHEMA_PREVIOUS).setDefaultTable(previous);
        evaluator.getDefaultResolver().setDefaultTable(data);
        // previousTime copies the old time before time is overwritten; reversing these two lines
        // would make both variables equal.
        evaluator.getEnvironmentResolver().set(ENV_VARIABLE_PREVIOUS_TIME, evaluator.getEnvironmentResolver().get(ENV_VARIABLE_TIME));
        evaluator.getEnvironmentResolver().set(ENV_VARIABLE_TIME, time);
        
        Object value = evaluator.evaluate(exp);
        
        // The result is turned into a Number so it can be stored as a series value.
        return Util.convertToNumber(value, false, true);
    }

    /**
     * Creates an evaluator whose default resolver and SCHEMA_PREVIOUS resolver have the same
     * manager, context, caller and row, as separate objects. Keeping them separate lets
     * getTimeSeriesValue give them different default tables.
     */
    public static Evaluator createTimeSeriesEvaluator(ContextManager cm, Context context, CallerController caller, Integer defaultRow)
    {
        ReferenceResolver rr = new DefaultReferenceResolver();
        rr.setContextManager(cm);
        rr.setDefaultContext(context);
        rr.setCallerController(caller);
        rr.setDefaultRow(defaultRow);
        
        ReferenceResolver prev = new DefaultReferenceResolver();
        prev.setContextManager(cm);
        prev.setDefaultContext(context);
        prev.setCallerController(caller);
        prev.setDefaultRow(defaultRow);
        
        Evaluator evaluator = new Evaluator(rr);
        evaluator.setResolver(SCHEMA_PREVIOUS, prev);
        
        return evaluator;
    }


    /**
     * Merges value into the item for period, creating it if absent, then notifies the series'
     * listeners. With useSwingTask the work is queued on the Swing event thread and this method
     * returns before the series changes; otherwise it runs on the caller's thread.
     */
    public static void addValueToTimeSeries(final TimeSeries timeSeries, final RegularTimePeriod period, final Number value, final int aggregation, boolean useSwingTask)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // The cast requires every item in this series to be a ChartDataItem, as the items
                // this method adds are.
                ChartDataItem item = (ChartDataItem) timeSeries.getDataItem(period);
                
                if (item == null)
                {
                    timeSeries.add(new ChartDataItem(period, value));
                } else
                {
                    switch (aggregation)
                    {
                        case Aggregation.AVERAGE:
                            // Running mean weighted by the item's count: a stored 10 with count 2
                            // and a new value of 4 gives (10 * 2 + 4) / 3 = 8.
                            item.setValue((item.getValue().doubleValue() * item.getCount() + value.doubleValue()) / (item.getCount() + 1));
                            break;
                        case Aggregation.MINIMUM:
                            item.setValue(Math.min(item.getValue().doubleValue(), value.doubleValue()));
                            break;
                        case Aggregation.MAXIMUM:
                            item.setValue(Math.max(item.getValue().doubleValue(), value.doubleValue()));
                            break;
                        case Aggregation.SUM:
                            item.setValue(item.getValue().doubleValue() + value.doubleValue());
                            break;
                        case Aggregation.FIRST: // value kept, only the count grows
                            break;
                        case Aggregation.LAST:
                            item.setValue(value.doubleValue());
                            break;
                        default:
                            // An unknown aggregation leaves the value unchanged, but the count
                            // below still grows.
                            Logger.getLogger("ag.widgets").warn("Unknown aggregation type: " + aggregation);
                            break;
                    }
                    
                    // The count grows after every merge and feeds the AVERAGE weighting of later
                    // merges.
                    item.setCount(item.getCount() + 1);
                }
                
                // Fired on every run, so listeners also see the in-place setValue changes made to
                // an existing item.
                timeSeries.fireSeriesChanged();
            }
        };
        
        if (useSwingTask)
        {
            SwingUtilities.invokeLater(task);
        } else
        {
            task.run();
        }
    }
    
}
