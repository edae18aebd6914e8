/*
 * Turns a cron expression into the one-record table of the cron expression format. Parser.parse
 * produces an Expression, and its day-of-month, day-of-week and month lists are each mapped onto a
 * fresh default table from Constants. The years are joined into a string, and the hours, minutes
 * and seconds into a time-of-day Date. The start and end date fields are not set here. Rows are
 * matched by position from the field's minimum value upward, so the mapping relies on Constants
 * keeping one row per value in ascending order.
 */
package com.renretec.linkserver.scheduler.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Convert expression to DataTable.
 *
 * @see Converter
 *
 */

public abstract class Cron2DataTable

    {

    /**
     * Parse string and obtain DataTable.
     * @param cronExpr cron expression
     * @return DataTable representation of <code>cronExpr</code>
     */

    public static DataTable parse(String cronExpr)

        {

        // Parsing comes first; every later step reads only the resulting Expression.
        Expression expr = Parser.parse(cronExpr);

        // The table gets exactly one record, which holds every part of the expression.
        DataTable dt = new DataTable(Constants.getCronExpressionFormat());

        DataRecord dr = dt.addRecord();

        List<DayOfMonthListEntry> daysOfMonth = expr.getDaysOfMonths();

        DataTable daysOfMonthTable = createDaysOfMonthTable(daysOfMonth);

        dr.setValue(Constants.CRON_DAY_OF_MONTH_FIELD, daysOfMonthTable);

        List<DayOfWeekListEntry> daysOfWeek = expr.getDaysOfWeek();

        DataTable daysOfWeekTable = createDaysOfWeekTable(daysOfWeek);

        dr.setValue(Constants.CRON_DAY_OF_WEEK_FIELD, daysOfWeekTable);

        List<ExpressionListEntry> months = expr.getMonths();

        DataTable monthsTable = createMonthTable(months);

        dr.setValue(Constants.CRON_MONTH_FIELD, monthsTable);

        String years = createYearsString(expr);

        dr.setValue(Constants.CRON_YEAR_FIELD, years);

        Date time = createTime(expr);

        dr.setValue(Constants.CRON_TIME_FIELD, time);

        return dt;

        }

    private static String createYearsString(Expression expr)

        {

        // Entries are joined with ',' with no trailing comma, and an empty list gives an empty
        // string; e.g. three entries give their three texts separated by two commas.
        StringBuffer years = new StringBuffer();

        for (Iterator i = expr.getYears().iterator(); i.hasNext(); )

            {

            ExpressionListEntry entry = (ExpressionListEntry)i.next();

            years.append(entry.toString());

            if (i.hasNext())

                {

                years.append(',');

                }

            }

        return years.toString();

        }

    /**
     * Only the first entry of each list is used. For example, hours "10,14" yield 10. An empty
     * list, or a first entry that is a wildcard, yields 0.
     */
    private static Date createTime(Expression expr)

        {

        int hour = 0;

        List<ExpressionListEntry> hourList = expr.getHours();

        if (!hourList.isEmpty() && hourList.get(0).getValue() != null)

            {

            ExpressionListEntry hours = hourList.get(0);

            hour = hours.getValue();

            }

        int minute = 0;

        List<ExpressionListEntry> minuteList = expr.getMinutes();

        if (!minuteList.isEmpty() && minuteList.get(0).getValue() != null)

            {

            ExpressionListEntry minutes = minuteList.get(0);

            minute = minutes.getValue();

            }

        int second = 0;

        List<ExpressionListEntry> secondList = expr.getSeconds();

        if (!secondList.isEmpty() && secondList.get(0).getValue() != null)

            {

            ExpressionListEntry seconds = secondList.get(0);

            second = seconds.getValue();

            }

        Calendar c = Calendar.getInstance();

        // Year 0, month 0 and day 0 only fill the date part; the result is meant for its time of
        // day in the default time zone. A lenient Calendar rolls day 0 back to the last day of the
        // previous month, so the date part is not literally zero.
        c.set(0, 0, 0, hour, minute, second);

        return c.getTime();

        }

    private static DataTable createDaysOfMonthTable(List<DayOfMonthListEntry> daysOfMonth)

        {

        // The default table has one row per day from the minimum to the maximum, so the running
        // index below lines up with each row's day number.
        DataTable daysOfMonthTable = Constants.getDefaultDaysOfMonth();

        int index = CronField.DAY_OF_MONTH.getMinValue();

        for (DataRecord rec : daysOfMonthTable)

            {

            // Cleared first because the default option is "*" for every day; without this, days
            // absent from the expression would stay enabled.
            rec.setValue(Constants.FIELD_OPTION, "?");

            for (DayOfMonthListEntry entry : daysOfMonth)

                {

                // An unspecified entry contributes nothing, so a list holding only such entries
                // leaves every day at "?".
                if (entry.isNotSpecified())

                    {

                    continue;

                    }

                // A null value is treated as a wildcard and sets this row to "*", unless a later
                // entry in the list covers the row and overwrites it.
                if (entry.getValue() == null)

                    {

                    rec.setValue(Constants.FIELD_OPTION, "*");

                    continue;

                    }

                Integer startIndex = entry.getValue();

                Integer endIndex = entry.getEndValue();

                // A single value is a range of one; e.g. value 7 with no end matches only index 7,
                // while 3 to 5 matches 3, 4 and 5.
                if (endIndex == null)

                    {

                    endIndex = startIndex;

                    }

                // Entries are applied in list order, so when two of them cover the same day, the
                // later one decides between "W" and "*".
                if (index >= startIndex && index <= endIndex)

                    {

                    if (entry.isWeekDay())

                        {

                        rec.setValue(Constants.FIELD_OPTION, "W");

                        }

                    else

                        {

                        rec.setValue(Constants.FIELD_OPTION, "*");

                        }

                    }

                }

            index++;

            }

        return daysOfMonthTable;

        }

    private static DataTable createDaysOfWeekTable(List<DayOfWeekListEntry> daysOfWeek)

        {

        // Same scheme as the days of month, with rows running from the minimum weekday value
        // upward.
        DataTable daysOfWeekTable = Constants.getDefaultDaysOfWeek();

        int index = CronField.DAY_OF_WEEK.getMinValue();

        for (DataRecord rec : daysOfWeekTable)

            {

            // Also reset to "?", so only the days named by the expression get an option.
            rec.setValue(Constants.FIELD_OPTION, "?");

            for (DayOfWeekListEntry entry : daysOfWeek)

                {

                if (entry.isNotSpecified())

                    {

                    continue;

                    }

                if (entry.getValue() == null)

                    {

                    rec.setValue(Constants.FIELD_OPTION, "*");

                    continue;

                    }

                Integer startIndex = entry.getValue();

                Integer endIndex = entry.getEndValue();

                if (endIndex == null)

                    {

                    endIndex = startIndex;

                    }

                if (index >= startIndex && index <= endIndex)

                    {

                    // An occurrence count wins over the last flag; e.g. an entry with count 2
                    // covering this day yields "#2".
                    if (entry.getCount() != null)

                        {

                        rec.setValue(Constants.FIELD_OPTION, "#" + entry.getCount());

                        }

                    else if (entry.isLast())

                        {

                        rec.setValue(Constants.FIELD_OPTION, "L");

                        }

                    else

                        {

                        rec.setValue(Constants.FIELD_OPTION, "*");

                        }

                    }

                }

            index++;

            }

        return daysOfWeekTable;

        }

    private static DataTable createMonthTable(List<ExpressionListEntry> month)

        {

        // Months use the enabled flag instead of an option string, and each flag is cleared first
        // because the default format enables every month.
        DataTable monthTable = Constants.getDefaultMonths();

        int index = CronField.MONTH.getMinValue();

        for (DataRecord rec : monthTable)

            {

            rec.setValue(Constants.FIELD_ENABLED, false);

            for (ExpressionListEntry entry : month)

                {

                // Unlike the day lists, month entries have no unspecified case: a null value
                // enables every month.
                if (entry.getValue() == null)

                    {

                    rec.setValue(Constants.FIELD_ENABLED, true);

                    continue;

                    }

                Integer startIndex = entry.getValue();

                Integer endIndex = entry.getEndValue();

                if (endIndex == null)

                    {

                    endIndex = startIndex;

                    }

                if (index >= startIndex && index <= endIndex)

                    {

                    rec.setValue(Constants.FIELD_ENABLED, true);

                    }

                }

            index++;

            }

        return monthTable;

        }

    /**
     * Prints the month table built from a sample expression, as a manual check of the conversion.
     */
    public static void main(String ... args)

        {

        DataTable dt = parse("0 15 10 * * 1,3,5 2005-2009");

        System.out.println(dt.rec().getDataTable("month").dataAsString());

        }

    }
