/*
 * Defines the record layout that a cron schedule is edited in, and builds its default contents.
 * The layout has three nested tables, for months, days of month and days of week, plus a year
 * string, a time of day and nullable start and end times. Each nested table is sized from its
 * CronField range, and row i stands for that field's minimum value plus i. Cron2DataTable and
 * DataTable2Cron both walk the rows in that order.
 */
package com.renretec.linkserver.plugin.context.jobs.cronparser;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Constants for Cron expression.
 */
public abstract class Constants {
	/**
	 * Column names inside the nested tables; FIELD_MONTH and FIELD_ENABLED also serve as resource
	 * keys for their column descriptions.
	 */
	static final String FIELD_DAY = "day";
	static final String FIELD_ENABLED = "enabled";
	static final String FIELD_MONTH = "month";
	
	/**
	 * Column holding each day row's option code; both converters read and write it by this name.
	 */
	public static final String FIELD_OPTION = "option";
	/**
	 * Field names of the top-level record, shared by the format below and both converters, so
	 * renaming one changes the stored layout.
	 */
	public static final String CRON_DAY_OF_MONTH_FIELD = "dayOfMonth";
	public static final String CRON_MONTH_FIELD = "month";
	public static final String CRON_DAY_OF_WEEK_FIELD = "dayOfWeek";
	public static final String CRON_YEAR_FIELD = "year";
	public static final String CRON_TIME_FIELD = "time";
	public static final String CRON_START_DATE_FIELD = "startTime"; 
	public static final String CRON_END_DATE_FIELD = "endTime";

	/**
	 * Builds a new format on every call, and its three nested-table fields default to freshly
	 * built default tables. DataTable2Cron.parse requires an incoming record's format to extend
	 * this one.
	 */
	public static TableFormat getCronExpressionFormat()
	{
		TableFormat rf = new TableFormat();

		FieldFormat ff = FieldFormat.create(CRON_MONTH_FIELD, 'T');
		ff.setDescription(Cres.get().getString(Constants.FIELD_MONTH));
		ff.setDefault(getDefaultMonths());
		rf.addField(ff);
		
		ff = FieldFormat.create(CRON_DAY_OF_MONTH_FIELD, 'T');
		ff.setDescription(Lsres.get().getString("schedDayOfMonth"));
		ff.setDefault(getDefaultDaysOfMonth());
		rf.addField(ff);

		ff = FieldFormat.create(CRON_DAY_OF_WEEK_FIELD, 'T');
		ff.setDescription(Lsres.get().getString("schedDayOfWeek"));
		ff.setDefault(getDefaultDaysOfWeek());
		rf.addField(ff);


		ff = FieldFormat.create(CRON_YEAR_FIELD, 'S');
		ff.setDescription(Cres.get().getString("year"));
		rf.addField(ff);
		
		ff = FieldFormat.create(CRON_TIME_FIELD, 'D');
		ff.setDescription(Cres.get().getString("time"));
		ff.setEditor("time");
		rf.addField(ff);

		ff = FieldFormat.create(CRON_START_DATE_FIELD, 'D');
		ff.setDescription(Lsres.get().getString("schedStartTime"));
		// Start and end times may be null, and neither converter reads or writes them.
		ff.setNullable(true);
		rf.addField(ff);

		ff = FieldFormat.create(CRON_END_DATE_FIELD, 'D');
		ff.setDescription(Lsres.get().getString("schedEndTime"));
		ff.setNullable(true);
		rf.addField(ff);

		return rf;
	}

	public static TableFormat getFormatMonths()
	{
		// One row per month: 12 - 1 + 1 = 12.
		int count = ((CronField.MONTH.getMaxValue() - CronField.MONTH.getMinValue()) + 1);

		TableFormat rf = new TableFormat(count, count);

		rf.addField("<" + Constants.FIELD_MONTH  + "><S><F=R><D=" + Cres.get().getString(Constants.FIELD_MONTH) + ">");
		rf.addField("<" + Constants.FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString(Constants.FIELD_ENABLED) + ">");
		
		// Rows whose enabled value equals "0" add nothing to the name; every other row adds its
		// month name.
		rf.setNamingExpression(createNamingExpression(count, Constants.FIELD_ENABLED, Constants.FIELD_MONTH, "0"));
	
		return rf;
	}

	/**
	 * Adds the twelve month names in calendar order, so row i matches month value i + 1; only the
	 * name column is filled here.
	 */
	public static DataTable getDefaultMonths()
	{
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

	public static TableFormat getFormatDaysOfWeek()
	{
		// 7 - 1 + 1 = 7 rows, Sunday to Saturday.
		int count = ((CronField.DAY_OF_WEEK.getMaxValue() - CronField.DAY_OF_WEEK.getMinValue()) + 1);

		TableFormat rf = new TableFormat(count, count, "<" + Constants.FIELD_DAY  + "><S><F=R><D=" + Lsres.get().getString("schedDayOfWeek") + ">");

		FieldFormat ff = FieldFormat.create(Constants.FIELD_OPTION, 'S');
		ff.setDescription(Lsres.get().getString("schedExecution"));
		Map<Object, String> selectionValues = new LinkedHashMap<Object, String>();
		selectionValues.put("*", Lsres.get().getString("schedWeeklyEveryDay"));
		// The "#n" codes carry the occurrence number after the '#', which
		// DataTable2Cron.createDaysOfWeekExpr parses back into a count.
		selectionValues.put("#1", Lsres.get().getString("schedWeeklyFirstDay"));
		selectionValues.put("#2", Lsres.get().getString("schedWeeklySecondDay"));
		selectionValues.put("#3", Lsres.get().getString("schedWeeklyThirdDay"));
		selectionValues.put("L", Lsres.get().getString("schedWeeklyLastDay"));
		selectionValues.put("?", Lsres.get().getString("schedWeeklyNever"));
		ff.setSelectionValues(selectionValues);
		rf.addField(ff);

		// Rows set to "?" are left out of the name.
		rf.setNamingExpression(createNamingExpression(count, Constants.FIELD_OPTION, Constants.FIELD_DAY, "?"));

		return rf;
	}

	/**
	 * Builds one conditional term per row, joins the terms with +, and ends with a quoted space.
	 * For count 2, field option, valueField day and "?", the result is
	 * ({option[0]}=='?'?'':({day[0]} + ' ')) + ({option[1]}=='?'?'':({day[1]} + ' ')) + ' '. A row
	 * therefore adds its value and a space unless its field equals enabledValue.
	 */
	private static String createNamingExpression(int count, String field, String valueField, String enabledValue)
	{
		StringBuffer namingExpr = new StringBuffer();

		for (int i = 0; i < count; i++)
		{
			namingExpr.append("({" + field + "[" + i + "]}=='" + enabledValue + "'?'':({" + valueField + "[" + i + "]} + ' ')) + ");
		}

		namingExpr.append("' '");

		return namingExpr.toString();
	}

	/**
	 * Seven rows, Sunday first as in the DAY_OF_WEEK aliases, each set to "?", so by default no
	 * weekday is chosen.
	 */
	public static DataTable getDefaultDaysOfWeek()
	{
		DataTable t = new DataTable(getFormatDaysOfWeek());

		t.addRecord().addString(Cres.get().getString("daySunday")).addString("?");
		t.addRecord().addString(Cres.get().getString("dayMonday")).addString("?");
		t.addRecord().addString(Cres.get().getString("dayTuesday")).addString("?");
		t.addRecord().addString(Cres.get().getString("dayWednesday")).addString("?");
		t.addRecord().addString(Cres.get().getString("dayThursday")).addString("?");
		t.addRecord().addString(Cres.get().getString("dayFriday")).addString("?");
		t.addRecord().addString(Cres.get().getString("daySaturday")).addString("?");

		return t;
	}

	public static TableFormat getFormatDaysOfMonth()
	{
		// 31 - 1 + 1 = 31 rows.
		int count = ((CronField.DAY_OF_MONTH.getMaxValue() - CronField.DAY_OF_MONTH.getMinValue()) + 1);

		TableFormat rf = new TableFormat(count, count, "<" + Constants.FIELD_DAY  + "><S><F=R><D=" + Lsres.get().getString("schedDayOfMonth") + ">");

		FieldFormat ff = FieldFormat.create(Constants.FIELD_OPTION, 'S');
		ff.setDescription(Lsres.get().getString("schedExecution"));
		// These three codes are the only ones DataTable2Cron.createDaysOfMonthExpr accepts; any
		// other value there throws.
		Map<Object, String> selectionValues = new LinkedHashMap<Object, String>();
		selectionValues.put("*", Lsres.get().getString("schedDailyAlways"));
		selectionValues.put("W", Lsres.get().getString("schedDailyWeekday"));
		selectionValues.put("?", Lsres.get().getString("schedDailyNever"));
		ff.setSelectionValues(selectionValues);
		rf.addField(ff);

		rf.setNamingExpression(createNamingExpression(count, Constants.FIELD_OPTION, Constants.FIELD_DAY, "?"));

		return rf;
	}

	/**
	 * Rows "1" to "31", each set to "*", so by default every day of the month is chosen.
	 */
	public static DataTable getDefaultDaysOfMonth()
	{
		DataTable t = new DataTable(getFormatDaysOfMonth());

		for (int i = CronField.DAY_OF_MONTH.getMinValue(); i <= CronField.DAY_OF_MONTH.getMaxValue(); i++)
		{
		t.addRecord().addString("" + i).addString("*");
		}

		return t;
	}
}
