/*
 * Builds a cron expression string from a data record holding a time, tables of day-of-month,
 * day-of-week and month options, and a year string. Each table is first checked against its
 * required format. Its rows are then read in order, and a row's position gives the field value,
 * counting from the field's minimum. The results are set on an Expression, whose toString produces
 * the seven-field string. The time becomes single-value hour, minute and second fields. main
 * round-trips a sample string through Cron2DataTable.parse and back.
 */
package com.renretec.linkserver.scheduler.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Converts data table cron expression representation in the cron expression
 * string according to cron syntax.<br>
 * <br>
 * <code>seconds minutes hours day_of_month month day_of_week year</code>
 */
public abstract class DataTable2Cron {
    
    /**
     * Throws IllegalArgumentException for a null record, a record whose format does not extend the
     * cron expression format, a sub-table with the wrong format, or an unsupported option value.
     */
    public static String parse(DataRecord rec) {
        
        if (rec == null) {
            throw new IllegalArgumentException("rec is null");
        }
        if (!rec.getFormat().extend(Constants.getCronExpressionFormat())) {
            throw new IllegalArgumentException("rec format isn't valid: " + rec.getFormat());
        }
        // Each setter replaces exactly one field list, so the order in which the fields are filled
        // does not affect the result.
        Expression expr = new Expression();
        
        DataTable daysOfMonthTable = rec.getDataTable("dayOfMonth");
        List<DayOfMonthListEntry> daysOfMonthist = createDaysOfMonthExpr(daysOfMonthTable);
        expr.setDaysOfMonths(daysOfMonthist);
        
        DataTable daysOfWeekTable = rec.getDataTable("dayOfWeek");
        List<DayOfWeekListEntry> daysOfWeek = createDaysOfWeekExpr(daysOfWeekTable);
        expr.setDaysOfWeek(daysOfWeek);
        
        DataTable monthsTable = rec.getDataTable("month");
        List<ExpressionListEntry> months = createMonthsExpr(monthsTable);
        expr.setMonths(months);
        
        String yearsField = rec.getString("year");
        // The year is plain text parsed by Parser's rules, so it may be a list, range or increment
        // such as "2005,2009". An empty string gives an empty list, which Expression prints as
        // "*".
        List<ExpressionListEntry> years = Parser.parseExpressionList(yearsField, CronField.YEAR);
        expr.setYears(years);
        
        Date time = rec.getDate("time");
        // Only the time of day is taken from the date; its calendar date is not used.
        setTime(expr, time);
        
        return expr.toString();
    }
    
    private static void setTime(Expression expr, Date time) {
        // Calendar.getInstance uses the default time zone, so the hour written depends on the
        // JVM's zone setting.
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        
        setField(expr, CronField.HOUR, c.get(Calendar.HOUR_OF_DAY));
        setField(expr, CronField.MINUTE, c.get(Calendar.MINUTE));
        setField(expr, CronField.SECOND, c.get(Calendar.SECOND));
    }
    
    /**
     * Wraps one fixed value in an immutable single-element list; for example, hour 10 is printed
     * as "10".
     */
    private static void setField(Expression expr, CronField field, int value) {
        ExpressionListEntry entry = new ExpressionListEntry();
        entry.setValue(value);
        List<ExpressionListEntry> list = Collections.singletonList(entry);
        expr.setExpressionField(field, list);
    }
    
    private static List<DayOfMonthListEntry> createDaysOfMonthExpr(DataTable daysOfMonthTable)
            throws IllegalArgumentException {
        List<DayOfMonthListEntry> list = new LinkedList<DayOfMonthListEntry>();
        TableFormat requiredFormat = Constants.getFormatDaysOfMonth();
        
        if (!daysOfMonthTable.getFormat().extend(requiredFormat)) {
            throw new IllegalArgumentException("daysOfMonthTable format isn't valid: " + daysOfMonthTable.getFormat());
        }
        // Row position gives the day: the first row is day 1, the second is day 2, and so on, so
        // rows must come in calendar order.
        int dayCount = CronField.DAY_OF_MONTH.getMinValue();
        for (DataRecord rec : daysOfMonthTable) {
            String value = rec.getString("option");
            
            DayOfMonthListEntry entry;
            // "*" selects the day and "W" selects it with the weekday flag, printed as, for
            // example, "15W". "?" leaves the day out, but dayCount still advances. If no row is
            // selected, the list is empty and Expression prints "?" for this field.
            if ("*".equals(value)) {
                entry = new DayOfMonthListEntry();
                entry.setValue(dayCount);
            } else if ("W".equals(value)) {
                entry = new DayOfMonthListEntry();
                entry.setValue(dayCount);
                entry.setWeekDay(true);
            } else if ("?".equals(value)) {
                entry = null;
            } else {
                throw new IllegalArgumentException("Unsupported DayOfMonth value: " + value);
            }
            if (entry != null) {
                list.add(entry);
            }
            dayCount++;
        }
        
        return list;
    }
    
    private static List<DayOfWeekListEntry> createDaysOfWeekExpr(DataTable daysOfWeekTable)
            throws IllegalArgumentException {
        List<DayOfWeekListEntry> list = new LinkedList<DayOfWeekListEntry>();
        TableFormat requiredFormat = Constants.getFormatDaysOfWeek();
        
        if (!daysOfWeekTable.getFormat().extend(requiredFormat)) {
            throw new IllegalArgumentException("daysOfWeekTable format isn't valid: " + daysOfWeekTable.getFormat());
        }
        // Rows map to day-of-week values starting at 1, in row order.
        int dayCount = CronField.DAY_OF_WEEK.getMinValue();
        for (DataRecord rec : daysOfWeekTable) {
            String value = rec.getString("option");
            
            DayOfWeekListEntry entry;
            // "*" selects the day and "L" adds the last flag. A value starting with "#" carries an
            // occurrence number, so row 2 with "#3" prints as "2#3". "?" skips the row.
            if ("*".equals(value)) {
                entry = new DayOfWeekListEntry();
                entry.setValue(dayCount);
            } else if ("L".equals(value)) {
                entry = new DayOfWeekListEntry();
                entry.setValue(dayCount);
                entry.setLast(true);
            } else if (value.startsWith("#")) {
                entry = new DayOfWeekListEntry();
                entry.setValue(dayCount);
                int count = Integer.parseInt(value.substring("L".length()));
                entry.setCount(count);
            } else if ("?".equals(value)) {
                entry = null;
            } else {
                throw new IllegalArgumentException("Unsupported DayOfWeek value: " + value);
            }
            if (entry != null) {
                list.add(entry);
            }
            dayCount++;
        }
        
        return list;
    }
    
    private static List<ExpressionListEntry> createMonthsExpr(DataTable monthTable) throws IllegalArgumentException {
        List<ExpressionListEntry> list = new LinkedList<ExpressionListEntry>();
        TableFormat requiredFormat = Constants.getFormatMonths();
        
        if (!monthTable.getFormat().extend(requiredFormat)) {
            throw new IllegalArgumentException("monthTable format isn't valid: " + monthTable.getFormat());
        }
        // Each enabled row adds its month number, starting at 1 for the first row; disabled rows
        // only advance the counter. For example, rows 1 and 3 enabled give "1,3".
        int monthCount = CronField.MONTH.getMinValue();
        for (DataRecord rec : monthTable) {
            Boolean value = rec.getBoolean("enabled");
            
            if (value) {
                DayOfMonthListEntry entry = new DayOfMonthListEntry();
                entry.setValue(monthCount);
                list.add(entry);
            }
            monthCount++;
        }
        
        return list;
    }
    
    /**
     * Converts a sample expression to a data table and back, printing both strings so they can be
     * compared.
     */
    public static void main(String... args) throws Exception {
        String source = "0 15 10 * * ? 2005,2009";
        
        DataTable dt = Cron2DataTable.parse(source);
        
        String result = DataTable2Cron.parse(dt.rec());
        
        System.out.println(source);
        System.out.println(result);
    }
}
