/*
 * Rebuilds a cron string from a record in the Constants layout, the reverse of Cron2DataTable.
 * Each nested table is checked against its required format, then read row by row with a counter
 * starting at the field's minimum value, giving one list entry per chosen row. The year string
 * goes through Parser.parseExpressionList, the time becomes single hour, minute and second
 * entries, and Expression.toString renders the result. The start and end time fields are never
 * read.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * DataRecord to Cron expression parser.
 */
public abstract class DataTable2Cron {
	/**
	 * A null record, or a format that does not extend the full cron format, throws
	 * IllegalArgumentException before anything is read.
	 */
	public static String parse(DataRecord rec) {
		if (rec == null) {
			throw new IllegalArgumentException("rec is null");
		}

		if (!rec.getFormat().extend(Constants.getCronExpressionFormat())) {
			throw new IllegalArgumentException("rec format isn't valid: " + rec.getFormat());
		}

		Expression expr = new Expression();

		DataTable daysOfMonthTable = rec.getDataTable(Constants.CRON_DAY_OF_MONTH_FIELD);
		List<DayOfMonthListEntry> daysOfMonthist = createDaysOfMonthExpr(daysOfMonthTable);
		expr.setDaysOfMonths(daysOfMonthist);

		DataTable daysOfWeekTable = rec.getDataTable(Constants.CRON_DAY_OF_WEEK_FIELD);
		List<DayOfWeekListEntry> daysOfWeek = createDaysOfWeekExpr(daysOfWeekTable);
		expr.setDaysOfWeek(daysOfWeek);

		// Quartz takes days of week only with "?" for days of month; every day of the month, the
		// default, restricts nothing, so it gives way to the chosen weekdays.
		if (!daysOfWeek.isEmpty() && daysOfMonthist.size() == daysOfMonthTable.getRecordCount() && !hasWeekDay(daysOfMonthist)) {
			expr.setDaysOfMonths(new LinkedList<DayOfMonthListEntry>());
		}

		DataTable monthsTable = rec.getDataTable(Constants.CRON_MONTH_FIELD);
		List<ExpressionListEntry> months = createMonthsExpr(monthsTable);
		expr.setMonths(months);
		
		String yearsField = rec.getString(Constants.CRON_YEAR_FIELD);
		List<ExpressionListEntry> years = Parser.parseExpressionList(yearsField, CronField.YEAR);
		expr.setYears(years);
		
		Date time = rec.getDate(Constants.CRON_TIME_FIELD);
		setTime(expr, time);
		
		return expr.toString();
	}
	
	private static void setTime(Expression expr, Date time)
	{
		// Reads the hour as 0 to 23 through HOUR_OF_DAY in the default time zone, matching how
		// Cron2DataTable.createTime built the Date; the date part is ignored.
		Calendar c = Calendar.getInstance();
		c.setTime(time);

		setField(expr, CronField.HOUR, c.get(Calendar.HOUR_OF_DAY));
		setField(expr, CronField.MINUTE, c.get(Calendar.MINUTE));
		setField(expr, CronField.SECOND, c.get(Calendar.SECOND));
	}
	
	/**
	 * Replaces the field's list with one entry, in a list that Collections.singletonList makes
	 * fixed-size and immutable.
	 */
	private static void setField(Expression expr, CronField field, int value)
	{
		ExpressionListEntry entry = new ExpressionListEntry();
		entry.setValue(value);
		List<ExpressionListEntry> list = Collections.singletonList(entry);
		expr.setExpressionField(field, list);
	}
	
	/**
	 * Each chosen day becomes its own entry and no ranges are merged: rows 1 "*" and 2 "W" with
	 * the rest "?" give entry 1 and entry 2 with the weekday flag. A null or any other code throws
	 * IllegalArgumentException.
	 */
	private static List<DayOfMonthListEntry> createDaysOfMonthExpr(DataTable daysOfMonthTable) throws IllegalArgumentException {
		List<DayOfMonthListEntry> list = new LinkedList<DayOfMonthListEntry>();

		TableFormat requiredFormat = Constants.getFormatDaysOfMonth();
		if (!daysOfMonthTable.getFormat().extend(requiredFormat)) {
			throw new IllegalArgumentException("daysOfMonthTable format isn't valid: " + daysOfMonthTable.getFormat());
		}

		int dayCount = CronField.DAY_OF_MONTH.getMinValue();
		for (DataRecord rec : daysOfMonthTable) {
			String value = rec.getString(Constants.FIELD_OPTION);
			DayOfMonthListEntry entry;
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

	/**
	 * True as soon as one entry carries the weekday flag; an empty list gives false.
	 */
	private static boolean hasWeekDay(List<DayOfMonthListEntry> list) {
		for (DayOfMonthListEntry entry : list) {
			if (entry.isWeekDay()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "L" is tested before the '#' prefix. For "#3" the text after '#' parses to count 3, and
	 * non-digits there throw NumberFormatException, which is itself an IllegalArgumentException.
	 */
	private static List<DayOfWeekListEntry> createDaysOfWeekExpr(DataTable daysOfWeekTable) throws IllegalArgumentException {
		List<DayOfWeekListEntry> list = new LinkedList<DayOfWeekListEntry>();

		TableFormat requiredFormat = Constants.getFormatDaysOfWeek();
		if (!daysOfWeekTable.getFormat().extend(requiredFormat)) {
			throw new IllegalArgumentException("daysOfWeekTable format isn't valid: " + daysOfWeekTable.getFormat());
		}

		int dayCount = CronField.DAY_OF_WEEK.getMinValue();
		for (DataRecord rec : daysOfWeekTable) {
			String value = rec.getString(Constants.FIELD_OPTION);
			DayOfWeekListEntry entry;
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

				int count = Integer.parseInt(value.substring("#".length()));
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

	/**
	 * Each enabled month gives one entry holding its number, so rows 3 and 4 set give entries 3
	 * and 4. Disabled months give none, and an all-disabled table gives an empty list.
	 */
	private static List<ExpressionListEntry> createMonthsExpr(DataTable monthTable) throws IllegalArgumentException {
		List<ExpressionListEntry> list = new LinkedList<ExpressionListEntry>();

		TableFormat requiredFormat = Constants.getFormatMonths();
		if (!monthTable.getFormat().extend(requiredFormat)) {
			throw new IllegalArgumentException("monthTable format isn't valid: " + monthTable.getFormat());
		}

		int monthCount = CronField.MONTH.getMinValue();
		for (DataRecord rec : monthTable) {
			Boolean value = rec.getBoolean(Constants.FIELD_ENABLED);
			if (value) {
				ExpressionListEntry entry = new DayOfMonthListEntry();
				entry.setValue(monthCount);
				list.add(entry);
			}

			monthCount++;
		}

		return list;
	}

	/**
	 * Round-trip demo: parses a sample string into a record, rebuilds the string and prints both.
	 */
	public static void main(String...args) throws Exception {
		String source = "0 15 10 * * ? 2005,2009";
		DataTable dt = Cron2DataTable.parse(source);
		String result = DataTable2Cron.parse(dt.rec());
		System.out.println(source);
		System.out.println(result);
	}
}
