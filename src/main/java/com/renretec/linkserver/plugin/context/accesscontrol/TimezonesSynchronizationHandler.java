/*
 * Builds the timezone table synchronized to a device. It gathers timezones referenced by the
 * device's access policies and, if defined, by its own "policy" variable. It then writes one row
 * per time-table entry with the timezone name, time window, year range and three bit masks of
 * enabled indexes. FORMAT's field order must match the order in which values are appended to each
 * record.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.device.sync.CustomServerDataSynchronizationHandler;

import java.util.Collection;
import java.util.Set;

public class TimezonesSynchronizationHandler extends CustomServerDataSynchronizationHandler
{
  public static String FIELD_NAME = "name";
  public static String FIELD_FROM_TIME = "fromTime";
  public static String FIELD_TO_TIME = "toTime";
  public static String FIELD_FROM_YEAR = "fromYear";
  public static String FIELD_TO_YEAR = "toYear";
  public static String FIELD_MONTHS = "months";
  public static String FIELD_MONTH_DAYS = "monthDays";
  public static String FIELD_WEEK_DAYS = "weekDays";

  /**
   * A flat counterpart of TimeTableEntry.FORMAT, where each nested month, month-day and week-day
   * table becomes one integer.
   */
  public static TableFormat FORMAT = new TableFormat();

  static
  {
    FORMAT.addField("<" + FIELD_NAME + "><S><F=K>");
    FORMAT.addField("<" + FIELD_FROM_TIME + "><D><F=N>");
    FORMAT.addField("<" + FIELD_TO_TIME + "><D><F=N>");
    FORMAT.addField("<" + FIELD_FROM_YEAR + "><I><F=N>");
    FORMAT.addField("<" + FIELD_TO_YEAR + "><I><F=N>");
    FORMAT.addField("<" + FIELD_MONTHS + "><I>");
    FORMAT.addField("<" + FIELD_MONTH_DAYS + "><I>");
    FORMAT.addField("<" + FIELD_WEEK_DAYS + "><I>");
  }

  @Override
  public DataTable constructTable() throws ContextException
  {
    CallerController caller = getDeviceContext().getCallerController();
    
    Collection<AccessPolicyContext> policies = AccessControl.findAccessPolicies(getDeviceContext(), caller);
    Set<TimezoneContext> timezones = AccessControl.findTimezones(policies, caller);
    
    // The "policy" variable is optional; each row names a timezone under the "timezones" context,
    // and names that resolve to no context are skipped.
    if (getDeviceContext().getVariableDefinition("policy", caller) != null)
    {
      DataTable table = getDeviceContext().getVariable("policy", caller);
    
      for (DataRecord rec : table)
      {
        String timezoneContextPath = ContextUtils.createName(TimezonesContext.CTX_TIMEZONES, rec.getString("timezone"));
        TimezoneContext timezone = (TimezoneContext)getDeviceContext().getRoot().get(timezoneContextPath, caller);
        if (timezone != null)
          timezones.add(timezone);
      }
    }
    
    // Each time-table entry becomes one row, so a timezone with an empty table, such as "never",
    // contributes no rows.
    DataTable res = new DataTable(FORMAT);
    
    for (TimezoneContext timezone : timezones)
    {
      for (TimeTableEntry entry : timezone.getTimeTable())
      {
        DataRecord rec = res.addRecord();
        rec.addString(timezone.getName());
        rec.addDate(entry.getFromTime());
        rec.addDate(entry.getToTime());
        rec.addInt(entry.getFromYear());
        rec.addInt(entry.getToYear());
        rec.addInt(convertSetToInt(entry.getMonthsSet()));
        rec.addInt(convertSetToInt(entry.getMonthDaysSet()));
        rec.addInt(convertSetToInt(entry.getWeekDaysSet()));
      }
    }
    
    return (res);
  }

  // Packs the set's indexes into a bit mask
  private static int convertSetToInt(final Set<Integer> set)
  {
    int res = 0;
    for (Integer cur : set)
    {
      // Index n sets bit n: week days {1, 5} give 2 | 32 = 34, and month-day index 30, the highest
      // fillSet(30) produces, sets bit 30, still a positive int.
      res = res | (1 << cur);
    }
    return (res);
  }
}
