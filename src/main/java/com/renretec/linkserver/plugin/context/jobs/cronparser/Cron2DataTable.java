/*
 * Turns a cron string into the one-record table laid out by Constants. Parser.parse yields an
 * Expression, and each day or month list in it is mapped onto a copy of the matching default
 * table. The year list is joined back into a string, and the first hour, minute and second become
 * a Date. Each table is walked row by row with a counter starting at the field's minimum value;
 * every row is reset first, then each entry that covers it sets it, so a later entry overrides an
 * earlier one.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Cron to DataTable parser.
 */
public abstract class Cron2DataTable {
	/**
	 * Any exception from Parser.parse reaches the caller, and the start and end time fields are
	 * left unset.
	 */
	public static DataTable parse(String cronExpr)
	{
		Expression expr = Parser.parse(cronExpr);
		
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

	/**
	 * Joins the string form of each year entry with commas, with none after the last; an empty
	 * list gives an empty string.
	 */
	private static String createYearsString(Expression expr)
	{
		StringBuffer years = new StringBuffer();
		
		Iterator i = expr.getYears().iterator();
		while (i.hasNext()) 
		{
			ExpressionListEntry entry = (ExpressionListEntry)i.next();
			years.append(entry.toString());
			
			if (i.hasNext()) years.append(',');
		}
		
		return years.toString();
	}
	
	/**
	 * Only the first entry of the hour, minute and second lists is used, so a list or range such
	 * as "0,30" keeps just its first value; an empty list, or a first entry that is a wildcard,
	 * gives 0.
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
		// Only hour, minute and second matter here. DataTable2Cron.setTime reads back just those
		// three fields in the same default time zone, and the date part carries no meaning.
		c.set(0,0,0,hour,minute,second);
		
		return c.getTime();
	}
	
	/**
	 * An entry with no value marks every row "*". Otherwise the rows from its value to its end
	 * value (or to its value alone when there is no end) become "W" for a weekday entry and "*"
	 * for any other. Entries flagged not specified are skipped, so a "?" field leaves all rows at
	 * "?". For entries 1-5 and 15 with the weekday flag, rows 1 to 5 become "*", row 15 becomes
	 * "W" and the rest stay "?".
	 */
	private static DataTable createDaysOfMonthTable(List<DayOfMonthListEntry> daysOfMonth)
	{
		DataTable daysOfMonthTable = Constants.getDefaultDaysOfMonth();

		int index = CronField.DAY_OF_MONTH.getMinValue();
		for (DataRecord rec : daysOfMonthTable) {
			// Needed because the default rows start at "*".
			rec.setValue(Constants.FIELD_OPTION, "?");
			for (DayOfMonthListEntry entry : daysOfMonth) {
				if (entry.isNotSpecified()) continue;

				if (entry.getValue() == null) {
					rec.setValue(Constants.FIELD_OPTION, "*");
					continue;
				}

				Integer startIndex = entry.getValue();
				Integer endIndex = entry.getEndValue();

				if (endIndex == null) {
					endIndex = startIndex;
				}

				if (index >= startIndex && index <= endIndex) {
					if (entry.isWeekDay()) {
						rec.setValue(Constants.FIELD_OPTION, "W");
					} else {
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
		DataTable daysOfWeekTable = Constants.getDefaultDaysOfWeek();

		int index = CronField.DAY_OF_WEEK.getMinValue();
		for (DataRecord rec : daysOfWeekTable) {
			rec.setValue(Constants.FIELD_OPTION, "?");
			for (DayOfWeekListEntry entry : daysOfWeek) {
				if (entry.isNotSpecified()) continue;

				if (entry.getValue() == null) {
					rec.setValue(Constants.FIELD_OPTION, "*");
					continue;
				}

				Integer startIndex = entry.getValue();
				Integer endIndex = entry.getEndValue();

				if (endIndex == null) {
					endIndex = startIndex;
				}

				if (index >= startIndex && index <= endIndex) {
					// The occurrence count takes precedence over the last flag: an entry with
					// value 2 and count 1 makes row 2, Monday, "#1".
					if (entry.getCount() != null) {
						rec.setValue(Constants.FIELD_OPTION, "#" + entry.getCount());
					} else if (entry.isLast()) {
						rec.setValue(Constants.FIELD_OPTION, "L");
					} else {
						rec.setValue(Constants.FIELD_OPTION, "*");
					}
				}
			}
			index++;
		}
		return daysOfWeekTable;
	}

	/**
	 * Same walk with a boolean: rows start disabled and a wildcard entry enables them all. For an
	 * entry 3-5, rows 3 to 5 (March to May) are enabled.
	 */
	private static DataTable createMonthTable(List<ExpressionListEntry> month)
	{
		DataTable monthTable = Constants.getDefaultMonths();

		int index = CronField.MONTH.getMinValue();
		for (DataRecord rec : monthTable) {
			rec.setValue(Constants.FIELD_ENABLED, false);
			for (ExpressionListEntry entry : month) {
				if (entry.getValue() == null) {
					rec.setValue(Constants.FIELD_ENABLED, true);
					continue;
				}

				Integer startIndex = entry.getValue();
				Integer endIndex = entry.getEndValue();

				if (endIndex == null) {
					endIndex = startIndex;
				}

				if (index >= startIndex && index <= endIndex) {
					rec.setValue(Constants.FIELD_ENABLED, true);
				}
			}
			index++;
		}
		return monthTable;
	}
	
	@SuppressWarnings("deprecation")
	public static void main(String...args)
	{
		// Sample run that prints the month table of a parsed expression.
		DataTable dt = parse("0 15 10 * * 1,3,5 2005-2009");
		
		System.out.println(dt.rec().getDataTable(Constants.CRON_MONTH_FIELD).dataAsString());
	}
}
