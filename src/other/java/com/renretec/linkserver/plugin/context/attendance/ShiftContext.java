/*
 * Abstract base for one shift node, holding the table formats the attendance code shares: per-day
 * schedule rows, dated exceptions that reuse the schedule fields and add a start and end date,
 * attendance entries that extend exceptions with a category and a comment, and the shift's own
 * settings. setupMyself registers the settings (childInfo), the schedule (its format given by the
 * subclass) and the exceptions variables. Schedule writes are rejected when maximum overtime is
 * below minimum overtime, and exception writes are rejected when two records share a day. getBean
 * gathers all three variables into a Shift, with times converted to minutes, which ShiftHelper
 * uses to choose the entry for a given day.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.EditableChildContext;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

public abstract class ShiftContext extends EditableChildContext
{
  public static final String V_SCHEDULE = "schedule";
  
  /**
   * Format of the childInfo variable; ShiftsContext.getChildTypeByChildInfo reads its type field
   * from the first record, and getBean reads its flags the same way.
   */
  public static TableFormat VFT_SHIFT = new TableFormat(1, 1);
  
  public static final String VF_SHIFT_NAME = "name";
  public static final String VF_SHIFT_DESCRIPTION = "description";
  public static final String VF_SHIFT_AUTO_OUT = "autoOut";
  public static final String VF_SHIFT_OVERTIME_AFTER_END = "otAfterEnd";
  public static final String VF_SHIFT_OVERTIME_BEFORE_BEGIN = "otBeforeBegin";
  public static final String VF_SHIFT_OVERTIME_DAY_OFF = "otDayOff";
  public static final String VF_SHIFT_OVERTIME_DURING_LUNCH = "otDuringLunch";
  public static final String VF_SHIFT_TYPE = "type";
  public static final String VF_SHIFT_START_DATE = "startDate";
  
  private static final String V_EXCEPTIONS = "exceptions";
  
  /**
   * Same text as VF_SHIFT_START_DATE, but used in the exception and attendance tables rather than
   * the shift table.
   */
  static final String VF_EXCEPTIONS_START_DATE = "startDate";
  static final String VF_EXCEPTIONS_END_DATE = "endDate";
  
  public static final String VF_ATTENDANCE_CATEGORY = "category";
  public static final String VF_ATTENDANCE_COMMENT = "comment";
  
  public static final String VF_SCHEDULE_KNOCK_OFF_TIME = "knockOffTime";
  public static final String VF_SCHEDULE_HAS_LUNCH = "hasLunch";
  public static final String VF_SCHEDULE_REPORTING_TIME = "reportingTime";
  public static final String VF_SCHEDULE_IS_WORKDAY = "isWorkday";
  public static final String VF_SCHEDULE_LUNCH_BEGIN_HOUR = "lunchBeginHour";
  public static final String VF_SCHEDULE_LUNCH_FINISH_HOUR = "lunchFinishHour";

  public static final String VF_SCHEDULE_MAXIMUM_OT = "maximumOT";
  public static final String VF_SCHEDULE_MINIMUM_OT = "minimumOT";
  
  /**
   * Codes stored in the attendance category field and offered as its selection values.
   */
  public static final int CATEGORY_SICK = 0;
  public static final int CATEGORY_DAY_OFF = 1;
  public static final int CATEGORY_VACATION = 2;
  public static final int CATEGORY_WORK_DAY = 100;
  public static final int CATEGORY_OTHER = 1000;
  
  public static TableFormat VFT_SCHEDULE = new TableFormat();
  public static TableFormat VFT_EXCEPTIONS = new TableFormat();
  public static TableFormat VFT_ATTENDANCE = new TableFormat();
  
  static
  {
    FieldFormat isWorkday = FieldFormat.create("<" + VF_SCHEDULE_IS_WORKDAY + "><B><D=" + Lres.get().getString("workDay") + ">");
    // Every schedule field gets a default so that a new row is complete: a work day from 9:00 to
    // 18:00 with lunch from 13:00 to 14:00.
    isWorkday.setDefault(true);
    VFT_SCHEDULE.addField(isWorkday);
    FieldFormat workBeginHour = FieldFormat.create("<" + VF_SCHEDULE_REPORTING_TIME + "><D><D=" + Lres.get().getString("reportTime") + ">");
    workBeginHour.setDefault(new GregorianCalendar(2000, Calendar.FEBRUARY, 1, 9, 0, 0).getTime());
    workBeginHour.setEditor("time");
    VFT_SCHEDULE.addField(workBeginHour);
    FieldFormat workFinishHour = FieldFormat.create("<" + VF_SCHEDULE_KNOCK_OFF_TIME + "><D><D=" + Lres.get().getString("knockOffTime") + ">");
    workFinishHour.setDefault(new GregorianCalendar(2000, Calendar.FEBRUARY, 1, 18, 0, 0).getTime());
    workFinishHour.setEditor("time");
    VFT_SCHEDULE.addField(workFinishHour);
    FieldFormat hasLunch = FieldFormat.create("<" + VF_SCHEDULE_HAS_LUNCH + "><B><D=" + Lres.get().getString("hasLunch") + ">");
    hasLunch.setDefault(true);
    VFT_SCHEDULE.addField(hasLunch);
    FieldFormat lunchBeginHour = FieldFormat.create("<" + VF_SCHEDULE_LUNCH_BEGIN_HOUR + "><D><F=N><D=" + Lres.get().getString("lunchBeginHour") + ">");
    lunchBeginHour.setEditor("time");
    lunchBeginHour.setDefault(new GregorianCalendar(2000, Calendar.FEBRUARY, 1, 13, 0, 0).getTime());
    VFT_SCHEDULE.addField(lunchBeginHour);
    FieldFormat lunchFinishHour = FieldFormat.create("<" + VF_SCHEDULE_LUNCH_FINISH_HOUR + "><D><F=N><D=" + Lres.get().getString("lunchFinishHour") + ">");
    lunchFinishHour.setEditor("time");
    lunchFinishHour.setDefault(new GregorianCalendar(2000, Calendar.FEBRUARY, 1, 14, 0, 0).getTime());
    VFT_SCHEDULE.addField(lunchFinishHour);
    // Overtime limits are durations in milliseconds; 1000*60*60*4 is 14,400,000 (four hours) and
    // 1000*60*60*24 is 86,400,000 (one day). readDayEntryPropertiesFromRecord divides them by
    // 60000, so four hours becomes 240 minutes.
    FieldFormat maximumOTHours = FieldFormat.create("<" + VF_SCHEDULE_MAXIMUM_OT + "><L>" +"<A=" + (1000l*60*60*4) + ">" + "<D=" + Lres.get().getString("maximumOvertimeExtent") + "><V=<L=0 " + (1000l*60*60*24) + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(2, 3) + ">");
    VFT_SCHEDULE.addField(maximumOTHours);    
    FieldFormat minimumOTHours = FieldFormat.create("<" + VF_SCHEDULE_MINIMUM_OT + "><L>" +"<A=" + 0	+ ">" + "<D=" + Lres.get().getString("minimumOvertimeExtent") + "><V=<L=0 " + (1000l*60*60*24) + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(2, 3) + ">");
    VFT_SCHEDULE.addField(minimumOTHours);        
    
    // Reporting time, knock-off time and the lunch flag can be edited only on a work day, and both
    // lunch times need both the work day and the lunch flags to be true.
    VFT_SCHEDULE.addBinding(VF_SCHEDULE_REPORTING_TIME + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY +"}"); 
    VFT_SCHEDULE.addBinding(VF_SCHEDULE_KNOCK_OFF_TIME + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY +"}"); 
    VFT_SCHEDULE.addBinding(VF_SCHEDULE_HAS_LUNCH + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY +"}"); 
    String exp = "{" + VF_SCHEDULE_IS_WORKDAY +"}" + "&&" + "{" + VF_SCHEDULE_HAS_LUNCH + "}";
    VFT_SCHEDULE.addBinding(VF_SCHEDULE_LUNCH_BEGIN_HOUR + "#enabled", exp);    
    exp = "{" + VF_SCHEDULE_IS_WORKDAY +"}" + "&&" + "{" + VF_SCHEDULE_HAS_LUNCH + "}";    
    VFT_SCHEDULE.addBinding(VF_SCHEDULE_LUNCH_FINISH_HOUR + "#enabled", exp);
    
    FieldFormat startDateF = FieldFormat.create("<" + VF_EXCEPTIONS_START_DATE + "><D><D=" + Lres.get().getString("startDate") + ">");
    startDateF.setEditor("date");
    VFT_EXCEPTIONS.addField(startDateF);
    FieldFormat endDateF = FieldFormat.create("<" + VF_EXCEPTIONS_END_DATE + "><D><D=" + Lres.get().getString("endDate") + "><F=N><E=" + "date" + ">");
    VFT_EXCEPTIONS.addField(endDateF);
    // Each schedule field is cloned rather than shared, so the exception table and the schedule
    // table each hold their own field objects; bindings are copied by their reference and
    // expression text.
    for (FieldFormat ff : VFT_SCHEDULE.getFields())
    {
      VFT_EXCEPTIONS.addField(ff.clone());
    }
    for (Binding bg : VFT_SCHEDULE.getBindings())
    {
      VFT_EXCEPTIONS.addBinding(bg.getReference().getImage(), bg.getExpression().getText());
    }
    
    // The attendance format is cloned only after every exception field and binding has been added,
    // so it takes all of them and then gets the category and comment fields.
    VFT_ATTENDANCE = VFT_EXCEPTIONS.clone();
    FieldFormat categoryF = FieldFormat.create("<" + VF_ATTENDANCE_CATEGORY + "><I><D=" + Lres.get().getString("category") + ">");
    categoryF.addSelectionValue(CATEGORY_SICK, Lres.get().getString("sick"));
    categoryF.addSelectionValue(CATEGORY_DAY_OFF, Lres.get().getString("dayOff"));
    categoryF.addSelectionValue(CATEGORY_VACATION, Lres.get().getString("vacation"));
    categoryF.addSelectionValue(CATEGORY_WORK_DAY, Lres.get().getString("workDay"));
    categoryF.addSelectionValue(CATEGORY_OTHER, Lres.get().getString("other"));
    VFT_ATTENDANCE.addField(categoryF);
    FieldFormat commentF = FieldFormat.create("<" + VF_ATTENDANCE_COMMENT + "><S><D=" + Cres.get().getString("comment") + ">");
    VFT_ATTENDANCE.addField(commentF);    
    
    FieldFormat name = FieldFormat.create("<" + VF_SHIFT_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
    name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_SHIFT.addField(name);    
    FieldFormat description = FieldFormat.create("<" + VF_SHIFT_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    description.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    VFT_SHIFT.addField(description);
    FieldFormat type = FieldFormat.create("<" + VF_SHIFT_TYPE + "><I><A=" + ShiftsContext.WEEK_SHIFT_TYPE + ">" + "<D=" + Cres.get().getString("type") + ">");
    type.setDefault(ShiftsContext.WEEK_SHIFT_TYPE);
    // SHIFT_TYPES is a non-final static field, so reading it initializes ShiftsContext, whose
    // static block fills the map before it is handed over here.
    type.setSelectionValues(ShiftsContext.SHIFT_TYPES);
    VFT_SHIFT.addField(type);
    
    FieldFormat startDF = FieldFormat.create("<" + VF_SHIFT_START_DATE + "><D><D=" + Lres.get().getString("startDate") + "><F=N><E=" + "date" + ">");
    VFT_SHIFT.addField(startDF);
    
    FieldFormat autoOut = FieldFormat.create("<" + VF_SHIFT_AUTO_OUT + "><B><A=0><D=" + Lres.get().getString("autoOut") + ">");
    VFT_SHIFT.addField(autoOut);
    FieldFormat otAfterEnd = FieldFormat.create("<" + VF_SHIFT_OVERTIME_AFTER_END + "><B><A=0><D=" + Lres.get().getString("overtimeAfterEnd") + ">");
    VFT_SHIFT.addField(otAfterEnd);
    FieldFormat otBeforeBegin = FieldFormat.create("<" + VF_SHIFT_OVERTIME_BEFORE_BEGIN + "><B><A=0><D=" + Lres.get().getString("overtimeBeforeBegin") + ">");
    VFT_SHIFT.addField(otBeforeBegin);
    FieldFormat otDayOff = FieldFormat.create("<" + VF_SHIFT_OVERTIME_DAY_OFF + "><B><A=0><D=" + Lres.get().getString("overtimeDayOff") + ">");
    VFT_SHIFT.addField(otDayOff);
    FieldFormat otDuringLunch = FieldFormat.create("<" + VF_SHIFT_OVERTIME_DURING_LUNCH + "><B><A=0><D=" + Lres.get().getString("overtimeDuringLunch") + ">");
    VFT_SHIFT.addField(otDuringLunch);
    
    // The start date is hidden unless the type is the regular shift type, and an empty start date
    // is filled with now(); ShiftHelper counts regular-shift days from this date.
    VFT_SHIFT.addBinding(VF_SHIFT_START_DATE + "#hidden", "{" + VF_SHIFT_TYPE +"}!=" + ShiftsContext.REGULAR_SHIFT_TYPE);
    VFT_SHIFT.addBinding(VF_SHIFT_START_DATE, "{" + VF_SHIFT_START_DATE + "} != null ? {" + VF_SHIFT_START_DATE + "} : now()");
  }
  
  /**
   * Both values come from the subclass constructor: the format defines the childInfo variable and
   * the type is copied into every bean.
   */
  private final TableFormat shiftFormat;
  private final int type;
  
  public ShiftContext(String cname, int type, TableFormat shiftFormat)
  {
    super(cname, true);
    this.type = type;
    this.shiftFormat = shiftFormat;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    
    super.setupMyself();
    
    addChildInfoVariable(shiftFormat, false);
    VariableDefinition vd = getScheduleVariableDefinition();
    // Only callers with manager permissions may write the schedule; the exceptions variable below
    // gets the same rule.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    VariableDefinition exceptionsVD = new VariableDefinition(V_EXCEPTIONS, VFT_EXCEPTIONS, true, true, Lres.get().getString("exceptions"), "default");
    exceptionsVD.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    // Every write to the exceptions variable goes through the overlap check in
    // getAttendanceVariableSetter before it is stored.
    exceptionsVD.setSetter(getAttendanceVariableSetter());
    addVariableDefinition(exceptionsVD);
    
    addConfigureAction(true);
    addDeleteAction();
    setIconId("st_shift");
    
  }
  
  /**
   * Each subclass supplies its own schedule variable, usually built with
   * createScheduleVariableDefinition and a format of its own.
   */
  protected abstract VariableDefinition getScheduleVariableDefinition();

  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Applies only to the schedule variable, row by row: a maximum of 3,600,000 with a minimum of
    // 7,200,000 throws, while equal values pass. Exception rows are not checked here.
    if (def.getName().equals(V_SCHEDULE))
    {
      for (DataRecord dr : value.getRecords())
      {
        if (dr.getLong(VF_SCHEDULE_MAXIMUM_OT) < dr.getLong(VF_SCHEDULE_MINIMUM_OT))
          throw new ContextException("Maximum overtime should not be less then minimum overtime");
      }
    }
    return super.setVariableImpl(def, caller, request, value);
  }

  protected VariableDefinition createScheduleVariableDefinition(TableFormat scheduleFormat)
  {
    return new VariableDefinition(V_SCHEDULE, scheduleFormat, true, true, Lres.get().getString("schedule"), "default");
  }

  public int getShiftType()
  {
    return type;
  }

  public Shift getBean(CallerController caller) throws ContextException
  {
    Shift bean = new Shift(getName(), getDescription());
    DataTable dt = getVariable("childInfo", caller);
    bean.setType(type);
    bean.setAutoOut(dt.rec().getBoolean(VF_SHIFT_AUTO_OUT));
    bean.setOtAfterEnd(dt.rec().getBoolean(VF_SHIFT_OVERTIME_AFTER_END));
    bean.setOtBeforeBegin(dt.rec().getBoolean(VF_SHIFT_OVERTIME_BEFORE_BEGIN));
    bean.setOtDayOff(dt.rec().getBoolean(VF_SHIFT_OVERTIME_DAY_OFF));
    bean.setOtDuringLunch(dt.rec().getBoolean(VF_SHIFT_OVERTIME_DURING_LUNCH));
    DataTable schedule = getVariable(V_SCHEDULE, caller);
    // The default addDayEntry uses this zero-based row position as the key. ShiftHelper looks
    // regular-shift rows up by the day count modulo the number of rows, and matches week-shift
    // keys against Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7. Overriding addDayEntry
    // is how a subclass keys rows differently.
    int index = 0;
    for (DataRecord dr : schedule.getRecords())
    {
      DayShiftEntry entry = new DayShiftEntry();
      readDayEntryPropertiesFromRecord(entry, dr);
      addDayEntry(bean, entry, dr, index);
      index++;
    }
    DataTable exceptions = getVariable(V_EXCEPTIONS, caller);
    // Exception rows carry the schedule fields, so the same reader fills them before the dates are
    // added; a null end date is later treated as a single day by
    // ShiftHelper.dayCorrespondsToException.
    for (DataRecord dr : exceptions)
    {
      ShiftException excep = new ShiftException();
      readDayEntryPropertiesFromRecord(excep, dr);
      excep.setStartDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_START_DATE));
      excep.setEndDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_END_DATE));
      bean.addException(excep);
    }
    return bean;
  }
  
  /**
   * Hook for subclasses that need a different key per row; this version keeps the row position.
   */
  protected void addDayEntry(Shift bean, DayShiftEntry entry, DataRecord dr, int index)
  {
    bean.addDayEntry(index, entry);
  }
  
  private static void readDayEntryPropertiesFromRecord(DayShiftEntry entry, DataRecord dr)
  {
    entry.setWorkDay(dr.getBoolean(VF_SCHEDULE_IS_WORKDAY));
    Date d = dr.getDate(VF_SCHEDULE_REPORTING_TIME);
    Calendar tempCalendar = new GregorianCalendar();
    entry.setWorkBeginHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
    d = dr.getDate(VF_SCHEDULE_KNOCK_OFF_TIME);
    entry.setWorkFinishHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
    // Lunch times are read only when the lunch flag is set, so when it is cleared any lunch times
    // stored in the row are ignored.
    if (dr.getBoolean(VF_SCHEDULE_HAS_LUNCH))
    {
      entry.setHasLunch(true);
      d = dr.getDate(VF_SCHEDULE_LUNCH_BEGIN_HOUR);
      entry.setLunchBeginHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
      d = dr.getDate(VF_SCHEDULE_LUNCH_FINISH_HOUR);
      entry.setLunchFinishHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
    }
    else
    {
      entry.setHasLunch(false);
    }
    // Milliseconds become whole minutes with the remainder dropped, so 90,000 ms gives 1 minute.
    entry.setMaximumOT ((int)(dr.getLong(VF_SCHEDULE_MAXIMUM_OT) / 60000l));  
    entry.setMinimumOT ((int)(dr.getLong(VF_SCHEDULE_MINIMUM_OT) / 60000l));        
      
  }
  
  public static VariableSetter getAttendanceVariableSetter()
  {
    // Records are checked in order against a set that grows only after each check passes, so each
    // record is compared only with the records before it. The default setter stores the table only
    // after every record has passed, and any error stops the whole write.
    return new VariableSetter()
    {
      
      public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
      {
        Set<ShiftException> exceptions = new HashSet<ShiftException>();
        int recordCounter = 0;
        for (DataRecord rec : value)
        {
          recordCounter++;
          Date startDate = rec.getDate(ShiftContext.VF_EXCEPTIONS_START_DATE);
          Date endDate = rec.getDate(ShiftContext.VF_EXCEPTIONS_END_DATE);
          checkDay(recordCounter, startDate, endDate, exceptions);
          exceptions.add(new ShiftException(startDate, endDate));
        }
        ((AbstractContext) con).executeDefaultSetter(def.getName(), caller, value);
        return true;
      }
    };
  }

  /**
   * recordCounter is 1-based and appears in the error message. The loop steps through the range in
   * fixed 24-hour steps up to and including endDate, so when the dates are equal the loop
   * body runs once.
   */
  public static void checkDay(int recordCounter, Date startDate, Date endDate, Set<ShiftException> exceptions)
  throws ContextException
  {
    // A missing end date means the exception covers a single day
    if (endDate == null)
      endDate = startDate;
    // An end date earlier than the start date is rejected before any day is checked against other
    // exceptions.
    if (endDate.compareTo(startDate) < 0)
      throw new ContextException(MessageFormat.format(Lres.get().getString("startDateGreaterThenEnd"), startDate, endDate));
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(startDate);
    // Each step tests one point in time against every earlier exception; for example, an end date
    // 48 hours after the start date gives three iterations.
    while (endDate.compareTo(calendar.getTime()) >= 0)
    {
      for (ShiftException existingException : exceptions)
      {
        if (ShiftHelper.dayCorrespondsToException(calendar.getTime(), existingException))
        {
          throw new ContextException(MessageFormat.format(Lres.get().getString("recordContainsDayFromAnotherException"), recordCounter, calendar.getTime()));
        }
      }

      // 24 * 60 * 60 * 1000 is 86,400,000, which fits in int before it is widened to long for the
      // addition.
      calendar.setTimeInMillis(calendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
    }
  }
  
  
  /**
   * Reads an attendance record, the personal entry that ShiftHelper.getShiftEntryForDay checks
   * before any shift exception, by reading it as an exception first and then adding its category
   * and comment.
   */
  public static void readAttendanceEntryFromRecord(AttendanceEntry entry, DataRecord dr)
  {
    readShiftExceptionFromRecord(entry, dr);
    entry.setCategory(dr.getInt(VF_ATTENDANCE_CATEGORY));
    entry.setComment(dr.getString(VF_ATTENDANCE_COMMENT));
  }
  
  /**
   * Fills the schedule properties shared by all entries, then the date range that
   * ShiftHelper.dayCorrespondsToException compares against.
   */
  private static void readShiftExceptionFromRecord(ShiftException entry, DataRecord dr)
  {
    readDayEntryPropertiesFromRecord(entry, dr);
    entry.setStartDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_START_DATE));
    entry.setEndDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_END_DATE));
  }    
  
}
