/*
 * Static helpers for chart rendering: mapping a numeric time unit to a JFreeChart period class,
 * creating periods for dates through reflection, and filling a TimeSeries from a history table
 * whose records hold a time, a count and a long or float value. Also builds the centred labels a
 * chart panel shows while loading or after a failed render.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.chart.ChartDataItem;

import java.awt.BorderLayout;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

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

public class ChartRendererHelper {
    /**
     * Codes run from the finest unit to the coarsest, 0 for Millisecond up to 8 for Year, so 4
     * gives Day; any other code throws IllegalStateException.
     */
    protected static Class getTimeUnitClass(int timeUnit) {
        switch (timeUnit) {
            case 0:
                return Millisecond.class;
            case 1:
                return Second.class;
            case 2:
                return Minute.class;
            case 3:
                return Hour.class;
            case 4:
                return Day.class;
            case 5:
                return Week.class;
            case 6:
                return Month.class;
            case 7:
                return Quarter.class;
            case 8:
                return Year.class;
            default:
                throw new IllegalStateException("Unknown time unit: " + timeUnit);
        }
    }
    
    public static void processHistory(String seriesName, DataTable seriesHistory, TimeSeries ts, int timeUnit) throws NoSuchMethodException, SecurityException, InstantiationException,
            IllegalAccessException, IllegalArgumentException, InvocationTargetException, SyntaxErrorException, EvaluationException, ContextException {
        // An empty table is only logged; the loop below then adds nothing and the series is
        // unchanged.
        if (seriesHistory.getRecordCount() == 0) {
            Logger.getLogger("ag.widgets").warn("No history found for series: " + seriesName);
        }
        
        for (DataRecord rec : seriesHistory) {
            Date time = rec.getDate("time");
            // Each date is turned into the period that contains it, so with unit 4 records at
            // 09:00 and 17:00 on the same date both map to the same Day.
            RegularTimePeriod rtp = getRegularTimePeriodForDate(time, timeUnit);
            
            int count = rec.getInt("count");
            
            // The "long" column wins when present and is turned into a Float, so values above 2^24
            // come out rounded; otherwise "float" is used, and a record with neither is skipped.
            Number value = rec.getLong("long") != null ? Float.valueOf(rec.getLong("long").longValue()) : rec.getFloat("float");
            
            if (value == null) {
                continue;
            }
            
            // The item keeps the period and value along with the record's "count".
            ChartDataItem item = new ChartDataItem(rtp, value);
            item.setCount(count);
            
            try {
                ts.add(item);
            } catch (Exception ex) {
                // Items rejected by the series are skipped
            }
        }
    }
    
    /**
     * Every class that getTimeUnitClass returns has a public constructor taking a Date; reflection
     * errors and an unknown unit propagate to the caller.
     */
    public static RegularTimePeriod getRegularTimePeriodForDate(Date eventDate, int timeUnit) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException, InstantiationException,
            SecurityException, NoSuchMethodException {
        Class tuc = getTimeUnitClass(timeUnit);
        Constructor constr = tuc.getConstructor(new Class[] { java.util.Date.class });
        return (RegularTimePeriod) constr.newInstance(new Object[] { eventDate });
    }
    
    /**
     * The loading label stays in the centre until the render replaces the panel's content.
     */
    public static JPanel createChartRender() {
        JPanel panel = new JPanel();
        
        panel.setLayout(new BorderLayout());
        panel.add(createLoadingLabel(), BorderLayout.CENTER);
        
        return panel;
    }
    
    public static JLabel createLoadingLabel() {
        String label = Cres.get().getString("wLoadingChartData");
        return createLabel(label);
    }
    
    /**
     * A null exception gives the bare failure text with nothing logged; otherwise the exception is
     * logged and its message is appended, as in "<failure text>: timeout" for a message of
     * "timeout".
     */
    public static JLabel createChartRenderingFailedLabelAndLog(Exception exception) {
        String message = null;
        if (exception != null) {
            message = exception.getMessage();
            Logger.getLogger("ag.widgets").error(message, exception);
        }
        String label = Cres.get().getString("wChartRenderingFailed") + (message != null ? ": " + message : "");
        return createLabel(label);
    }
    
    /**
     * Centred horizontally so the text sits in the middle of the BorderLayout centre.
     */
    private static JLabel createLabel(String label) {
        JLabel loading = new JLabel(label);
        loading.setHorizontalAlignment(SwingConstants.CENTER);
        return loading;
    }
}
