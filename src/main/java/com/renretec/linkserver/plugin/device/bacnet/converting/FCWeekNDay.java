/*
 * Converts a BACnet WeekNDay value (month, week of month, day of week) to and from a one-record
 * data table and back. The static block builds one shared format: the month and day-of-week fields
 * come from the date converter, and the week-of-month field is defined here with its selection
 * list. toTable writes the three values as integers. toBean reads the first record and rebuilds
 * the value by narrowing each integer to a byte.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCWeekNDay extends BacnetFormatConverter<WeekNDay>
{
    public static final String V_WEEK_OF_MONTH = "weekOfMonth";

    public static final TableFormat FORMAT = new TableFormat(1, 1);
    static
    {
        // The "month" and "dayOfWeek" names used in toTable, toBean and the naming expression must
        // match the names of these two fields taken from FCDate.
        FORMAT.addField(FCDate.FORMAT_MONTH);
        FORMAT.addField(FieldFormat.create(V_WEEK_OF_MONTH, 'I', desc(V_WEEK_OF_MONTH)).
            addSelectionValue(WeekNDay.WeekOfMonth.days1to7.intValue(),   "Days 1 To 7").
            addSelectionValue(WeekNDay.WeekOfMonth.days8to14.intValue(),  "Days 8 To 14").
            addSelectionValue(WeekNDay.WeekOfMonth.days15to21.intValue(), "Days 15 To 21").
            addSelectionValue(WeekNDay.WeekOfMonth.days22to28.intValue(), "Days 22 To 28").
            addSelectionValue(WeekNDay.WeekOfMonth.days29to31.intValue(), "Days 29 To 31").
            addSelectionValue(WeekNDay.WeekOfMonth.last7Days.intValue(),  "Last 7 Days").
            addSelectionValue(WeekNDay.WeekOfMonth.any.intValue(),        "Any"));
        FORMAT.addField(FCDate.FORMAT_DAY_OF_WEEK);

        // Joins the selection descriptions with spaces, so a record in the second week shows its
        // month description, then "Days 8 To 14", then its day description.
        FORMAT.setNamingExpression("{month#svdesc} + ' ' + {"+V_WEEK_OF_MONTH+"#svdesc} + ' ' + {dayOfWeek#svdesc}");
    }

    /**
     * Declared after the static block, so FORMAT is complete before the instance exists.
     */
    public static final FCWeekNDay INSTANCE = new FCWeekNDay();

    public FCWeekNDay()
    {
        super(WeekNDay.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends WeekNDay> encodableClass, String name, String description)
    {
        return FORMAT;
    }

    @Override
    public DataTable toTable(WeekNDay value, TableFormat format)
    {
        DataRecord rec = new DataRecord(format);
        rec.setValue("month", Integer.valueOf(value.getMonth().getId()));
        rec.setValue(V_WEEK_OF_MONTH, value.getWeekOfMonth().intValue());
        rec.setValue("dayOfWeek", Integer.valueOf(value.getDayOfWeek().getId()));

        return rec.wrap();
    }

    @Override
    public WeekNDay toBean(DataTable table)
    {
        DataRecord rec = table.rec();
        // byteValue keeps only the low eight bits, so a stored 300 would be read as 44; values
        // written by toTable fit in a byte and survive the round trip.
        return new WeekNDay(Month.valueOf(rec.getInt("month").byteValue()),
                WeekNDay.WeekOfMonth.valueOf(rec.getInt(V_WEEK_OF_MONTH).byteValue()),
                DayOfWeek.valueOf(rec.getInt("dayOfWeek").byteValue()));
    }
}
