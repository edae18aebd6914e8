package com.renretec.linkserver.scheduler.cronparser;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * DataTable format used by <code>Converter</code>
 *
 */

public abstract class Constants

    {
    
    /**
     * Column names of the sub-tables, used only inside this package. FIELD_MONTH and
     * CRON_MONTH_FIELD are both "month": one names the column in the months table, the other names
     * the field in the expression record.
     */
    static final String FIELD_DAY = "day";
    static final String FIELD_ENABLED = "enabled";
    static final String FIELD_MONTH = "month";

    public static final String FIELD_OPTION = "option";
    public static final String CRON_DAY_OF_MONTH_FIELD = "dayOfMonth";
    public static final String CRON_MONTH_FIELD = "month";
    public static final String CRON_DAY_OF_WEEK_FIELD = "dayOfWeek";
    public static final String CRON_YEAR_FIELD = "year";
    public static final String CRON_TIME_FIELD = "time";
    public static final String CRON_START_DATE_FIELD = "startTime";
    public static final String CRON_END_DATE_FIELD = "endTime";
    

    /**
     * Get format of table with following fields:
     * <ul>
     * <li>month - table, {@link #getFormatMonths()}. </li>
     * <li> dayOfMonth - table, {@link #getFormatDaysOfMonth()}.</li>
     * <li> dayOfWeek - table, {@link #getFormatDaysOfWeek()}.</li>
     * <li> year - string. </li>
     * <li> time - date. </li>
     * <li> startTime - date, nullable. </li>
     * <li> endTime - date, nullable. </li>
     * </ul>
     * @return format
     */

    public static TableFormat getCronExpressionFormat()

        {

        TableFormat rf = new TableFormat();

        FieldFormat ff = FieldFormat.create(CRON_MONTH_FIELD, FieldFormat.TABLE_FIELD);
        ff.setDescription(Cres.get().getString("month"));
        ff.setDefault(getDefaultMonths());
        rf.addField(ff);

        ff = FieldFormat.create(CRON_DAY_OF_MONTH_FIELD, FieldFormat.TABLE_FIELD);
        ff.setDescription(Lsres.get().getString("schedDayOfMonth"));
        ff.setDefault(getDefaultDaysOfMonth());
        rf.addField(ff);

        ff = FieldFormat.create(CRON_DAY_OF_WEEK_FIELD, FieldFormat.TABLE_FIELD);
        ff.setDescription(Lsres.get().getString("schedDayOfWeek"));
        ff.setDefault(getDefaultDaysOfWeek());
        rf.addField(ff);

        ff = FieldFormat.create(CRON_YEAR_FIELD, FieldFormat.STRING_FIELD);
        ff.setDescription(Cres.get().getString("year"));
        rf.addField(ff);

        ff = FieldFormat.create(CRON_TIME_FIELD, FieldFormat.DATE_FIELD);
        ff.setDescription(Cres.get().getString("time"));
        // Uses the "time" editor. Cron2DataTable fills this value with a placeholder date, so only
        // its time of day is meant to be read.
        ff.setEditor("time");
        rf.addField(ff);

        ff = FieldFormat.create(CRON_START_DATE_FIELD, FieldFormat.DATE_FIELD);
        ff.setDescription(Lsres.get().getString("schedStartTime"));
        ff.setNullable(true);
        rf.addField(ff);

        ff = FieldFormat.create(CRON_END_DATE_FIELD, FieldFormat.DATE_FIELD);
        ff.setDescription(Lsres.get().getString("schedEndTime"));
        ff.setNullable(true);
        rf.addField(ff);

        return rf;

        }

    /**
     * Get table format that contains format to define which month is enabled.
     * The format consists of following fields:
     * <ul>
     * <li>month - string, read only, not null. </li>
     * <li>enabled - boolean, default = true</li>
     * </ul>
     * @return format
     */

    public static TableFormat getFormatMonths()

        {

        // Number of rows equals the span of the CronField range. For example, a range of 1..12
        // gives 12.
        int count = CronField.MONTH.getMaxValue() - CronField.MONTH.getMinValue() + 1;

        // The minimum and maximum record counts are both count, so the table always has exactly
        // one row per month value. getDefaultMonths must therefore add exactly count rows.
        TableFormat rf = new TableFormat(count, count);

        rf.addField("<" + FIELD_MONTH + "><S><F=R><D=" + Cres.get().getString("month") + ">");

        rf.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");

        // Rows whose "enabled" field equals "0" are left out of the name. Every other row adds its
        // month label.
        rf.setNamingExpression(createNamingExpression(count, FIELD_ENABLED, FIELD_MONTH, "0"));

        return rf;

        }

    /**
     * Default set of months: january, february, march, april, may, june, july, august, september, october, november, december.
     * @return table of month names
     */

    public static DataTable getDefaultMonths()

        {

        // Rows must follow the MONTH values in ascending order. Cron2DataTable maps row i to value
        // min + i.
        DataTable t = new DataTable(getFormatMonths());

        t.addRecord().addString(Cres.get().getString("monthJanuary"));

        t.addRecord().addString(Cres.get().getString("monthFebruary"));
        
        t.addRecord().addString(Cres.get().getString("monthMarch"));
        
        t.addRecord().addString(Cres.get().getString("monthApril"));
        
        t.addRecord().addString(Cres.get().getString("monthMay"));
        
        t.addRecord().addString(Cres.get().getString("monthJune"));
        
        t.addRecord().addString(Cres.get().getString("monthJuly"));
        
        t.addRecord().addString(Cres.get().getString("monthAugust"));
        
        t.addRecord().addString(Cres.get().getString("monthSeptember"));
        
        t.addRecord().addString(Cres.get().getString("monthOctober"));
        
        t.addRecord().addString(Cres.get().getString("monthNovember"));
        
        t.addRecord().addString(Cres.get().getString("monthDecember"));
        
        return t;

        }

    /**
     * Get default format of table:
     * <ul>
     * <li> day - string, read only, not null.</li>
     * <li> option - string, selection values:
     *  <ul>
     *  <li>* (asterisk) - execute every such day of week</li>
     *  <li>#x - execute only at the x-th occurrence of the day within local month, possible values: 1..3</li>
     *  <li>L - execute only at the last occurrence of the day within local month</li>
     *  <li>? - not execute this day of week</li>
     *  </ul>
     * </li>
     * </ul>
     * @return DayOfWeek table's format
     */

    public static TableFormat getFormatDaysOfWeek()

        {

        int count = CronField.DAY_OF_WEEK.getMaxValue() - CronField.DAY_OF_WEEK.getMinValue() + 1;

        TableFormat rf = new TableFormat(count, count, "<" + FIELD_DAY + "><S><F=R><D=" + Lsres.get().getString("schedDayOfWeek") + ">");

        FieldFormat ff = FieldFormat.create(FIELD_OPTION, FieldFormat.STRING_FIELD);

        ff.setDescription(Lsres.get().getString("schedExecution"));

        // LinkedHashMap keeps insertion order, so the options are offered in the order they are
        // put here.
        Map<Object, String> selectionValues = new LinkedHashMap<Object, String>();

        selectionValues.put("*", Lsres.get().getString("schedWeeklyEveryDay"));

        selectionValues.put("#1", Lsres.get().getString("schedWeeklyFirstDay"));

        selectionValues.put("#2", Lsres.get().getString("schedWeeklySecondDay"));

        selectionValues.put("#3", Lsres.get().getString("schedWeeklyThirdDay"));

        selectionValues.put("L", Lsres.get().getString("schedWeeklyLastDay"));

        selectionValues.put("?", Lsres.get().getString("schedWeeklyNever"));

        ff.setSelectionValues(selectionValues);

        rf.addField(ff);

        // The name lists only days whose option is not "?".
        rf.setNamingExpression(createNamingExpression(count, FIELD_OPTION, FIELD_DAY, "?"));

        return rf;

        }

    /**
     * Builds one term per row i. Each term adds valueField[i] plus a space, unless field[i] equals
     * enabledValue, in which case it adds ''. For count = 2, field "option", valueField "day" and
     * "?", the result is "({option[0]}=='?'?'':({day[0]} + ' ')) + ({option[1]}=='?'?'':({day[1]}
     * + ' ')) + ' '". For count = 0 it is just "' '".
     */
    private static String createNamingExpression(int count, String field, String valueField, String enabledValue)

        {

        StringBuffer namingExpr = new StringBuffer();

        for (int i = 0; i < count; i++)

            {

            namingExpr.append("({").append(field).append("[").append(i).append("]}=='").append(enabledValue).append("'?'':({").append(valueField).append("[").append(i).append("]} + ' ')) + ");

            }

        // The final term completes the trailing " + " left by the last loop iteration.
        namingExpr.append("' '");

        return namingExpr.toString();

        }

    /**
     * Get default DataTable based on format, returned by getFormatDaysOfWeek()
     * @return DataTable that contains all the days of week with default action performed - "not specified", or "?"
     */

    public static DataTable getDefaultDaysOfWeek()

        {

        DataTable t = new DataTable(getFormatDaysOfWeek());

        // Sunday must come first. Row order maps to DAY_OF_WEEK values from its minimum, and
        // TestScheduler matches rows to Calendar.DAY_OF_WEEK starting at 1.
        t.addRecord().addString(Cres.get().getString("daySunday")).addString("?");

        t.addRecord().addString(Cres.get().getString("dayMonday")).addString("?");

        t.addRecord().addString(Cres.get().getString("dayTuesday")).addString("?");

        t.addRecord().addString(Cres.get().getString("dayWednesday")).addString("?");

        t.addRecord().addString(Cres.get().getString("dayThursday")).addString("?");

        t.addRecord().addString(Cres.get().getString("dayFriday")).addString("?");

        t.addRecord().addString(Cres.get().getString("daySaturday")).addString("?");

        return t;

        }

    /**
     * Get format DataTable:
     * <table border="1" cellspacing="0" cellpadding="1" width="80%">
     * <tr><td colspan="2">Field format
     * </td></tr>
     * <tr><td>day</td><td>string, read only, not null.</td></tr>
     * <tr><td rowspan="3">option</td><td>string, selection values:</td></tr>
     * <tr><td>* - "Always", execute on this day of month</td></tr>
     * <tr><td>W - if the given day falls on saturday, it executes on friday, if it falls
     * <br/>  on sunday, then action will be executed on monday, otherwise will be executed
     * <br/> within given day of month.</td></tr>
     * <tr><td>? - not execute this day of month</td></tr>
     * </table>
     * @return DayOfMonth table's format
     */

    public static TableFormat getFormatDaysOfMonth()

        {

        int count = CronField.DAY_OF_MONTH.getMaxValue() - CronField.DAY_OF_MONTH.getMinValue() + 1;

        // The table holds one row per DAY_OF_MONTH value, from minimum to maximum.
        TableFormat rf = new TableFormat(count, count, "<" + FIELD_DAY + "><S><F=R><D=" + Lsres.get().getString("schedDayOfMonth") + ">");

        FieldFormat ff = FieldFormat.create(FIELD_OPTION, FieldFormat.STRING_FIELD);

        ff.setDescription(Lsres.get().getString("schedExecution"));

        Map<Object, String> selectionValues = new LinkedHashMap<Object, String>();

        selectionValues.put("*", Lsres.get().getString("schedDailyAlways"));

        selectionValues.put("W", Lsres.get().getString("schedDailyWeekday"));

        selectionValues.put("?", Lsres.get().getString("schedDailyNever"));

        ff.setSelectionValues(selectionValues);

        rf.addField(ff);

        rf.setNamingExpression(createNamingExpression(count, FIELD_OPTION, FIELD_DAY, "?"));

        return rf;

        }

    /**
     * Get default DataTable based on format, returned by {@link #getFormatDaysOfMonth()}
     * @return DataTable with all the possible days of month and "default" action = "execute always"
     */

    public static DataTable getDefaultDaysOfMonth()

        {

        DataTable t = new DataTable(getFormatDaysOfMonth());

        for (int i = CronField.DAY_OF_MONTH.getMinValue(); i <= CronField.DAY_OF_MONTH.getMaxValue(); i++)

            {

            // Each day is labelled with its own number, and every day starts as "*".
            t.addRecord().addString(i + "").addString("*");

            }

        return t;

        }

    }
