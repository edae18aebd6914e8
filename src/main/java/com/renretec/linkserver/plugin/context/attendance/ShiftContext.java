/*
 * Defines an editable server context for a work shift, along with the data table formats that
 * describe it. A static block builds four formats in order: a per-day schedule row; an exceptions
 * row that adds a date range to copies of the schedule fields and bindings; an attendance row
 * cloned from the exceptions format, plus category and comment; and the shift settings row.
 * setupMyself registers the settings, schedule and exceptions variables. Schedule writes are
 * checked against the overtime limits, and exception writes are checked for date order and
 * overlapping days. getBean reads all three variables back and builds a Shift, converting times
 * and overtime to minutes.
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
import java.util.Iterator;
import java.util.Set;

/**
 * Subclasses supply the schedule variable definition and may override addDayEntry. The shift type
 * and the settings format come from the constructor.
 */
public abstract class ShiftContext extends EditableChildContext {

    public static final String V_SCHEDULE = "schedule";
    /**
     * Shift settings format built at the end of the static block: name, description, type, start
     * date, and the auto-out and overtime flags that getBean reads back.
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
    /**
     * The field is private, but getBean fetches the same variable by the literal "exceptions", so
     * the two strings must stay equal.
     */
    private static final String V_EXCEPTIONS = "exceptions";
    /**
     * These names are shared by VFT_EXCEPTIONS, the exceptions setter and the attendance readers.
     * VFT_SHIFT uses the same "startDate" string in its own format.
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
     * These codes become the selection values of the integer category field in VFT_ATTENDANCE and
     * are read back unchanged by readAttendanceEntryFromRecord.
     */
    public static final int CATEGORY_SICK = 0;
    public static final int CATEGORY_DAY_OFF = 1;
    public static final int CATEGORY_VACATION = 2;
    public static final int CATEGORY_WORK_DAY = 100;
    public static final int CATEGORY_OTHER = 1000;
    public static TableFormat VFT_SCHEDULE = new TableFormat();
    public static TableFormat VFT_EXCEPTIONS = new TableFormat();
    /**
     * Assigned in the static block by cloning VFT_EXCEPTIONS, and only after that format has all
     * its fields and bindings.
     */
    public static TableFormat VFT_ATTENDANCE;

    static {
        // Display names are looked up by key from Lres or Cres. Workday and lunch flags default to
        // true.
        FieldFormat<Boolean> isWorkday = FieldFormat.create("<" + VF_SCHEDULE_IS_WORKDAY + "><B><D=" + Lres.get().getString("workDay") + ">");
        isWorkday.setDefault(true);
        VFT_SCHEDULE.addField(isWorkday);
        FieldFormat<Date> workBeginHour = FieldFormat.create("<" + VF_SCHEDULE_REPORTING_TIME + "><D><D=" + Lres.get().getString("reportTime") + ">");
        // Calendar months are zero-based, so month 1 is February. The field uses the time editor
        // with 9:00 as its default; below, knock-off defaults to 18:00 and lunch to 13:00 through
        // 14:00.
        workBeginHour.setDefault(new GregorianCalendar(2000, 1, 1, 9, 0, 0).getTime());
        workBeginHour.setEditor("time");
        VFT_SCHEDULE.addField(workBeginHour);
        FieldFormat<Date> workFinishHour = FieldFormat.create("<" + VF_SCHEDULE_KNOCK_OFF_TIME + "><D><D=" + Lres.get().getString("knockOffTime") + ">");
        workFinishHour.setDefault(new GregorianCalendar(2000, 1, 1, 18, 0, 0).getTime());
        workFinishHour.setEditor("time");
        VFT_SCHEDULE.addField(workFinishHour);
        FieldFormat<Boolean> hasLunch = FieldFormat.create("<" + VF_SCHEDULE_HAS_LUNCH + "><B><D=" + Lres.get().getString("hasLunch") + ">");
        hasLunch.setDefault(true);
        VFT_SCHEDULE.addField(hasLunch);
        FieldFormat<Date> lunchBeginHour = FieldFormat.create("<" + VF_SCHEDULE_LUNCH_BEGIN_HOUR + "><D><F=N><D=" + Lres.get().getString("lunchBeginHour") + ">");
        lunchBeginHour.setEditor("time");
        lunchBeginHour.setDefault(new GregorianCalendar(2000, 1, 1, 13, 0, 0).getTime());
        VFT_SCHEDULE.addField(lunchBeginHour);
        FieldFormat<Date> lunchFinishHour = FieldFormat.create("<" + VF_SCHEDULE_LUNCH_FINISH_HOUR + "><D><F=N><D=" + Lres.get().getString("lunchFinishHour") + ">");
        lunchFinishHour.setEditor("time");
        lunchFinishHour.setDefault(new GregorianCalendar(2000, 1, 1, 14, 0, 0).getTime());
        VFT_SCHEDULE.addField(lunchFinishHour);
        // Overtime is stored in milliseconds. The A= value 14400000 is 4 hours, and the validator
        // range runs from 0 to 24 * 3600 * 1000 = 86400000, one day.
        // readDayEntryPropertiesFromRecord divides by 60000, so 14400000 becomes 240 minutes.
        FieldFormat maximumOTHours = FieldFormat.create("<" + VF_SCHEDULE_MAXIMUM_OT + "><L><A=14400000><D=" + Lres.get().getString("maximumOvertimeExtent") + "><V=<L=0 " + Long.valueOf(24 * 3600 * 1000) + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(2, 3) + ">");
        VFT_SCHEDULE.addField(maximumOTHours);
        // Minimum overtime uses the same range with an A= value of 0. setVariableImpl rejects
        // schedule rows where it exceeds the maximum.
        FieldFormat minimumOTHours = FieldFormat.create("<" + VF_SCHEDULE_MINIMUM_OT + "><L><A=0" + "><D=" + Lres.get().getString("minimumOvertimeExtent") + "><V=<L=0 " + Long.valueOf(24 * 3600 * 1000) + ">><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(2, 3) + ">");
        VFT_SCHEDULE.addField(minimumOTHours);
        // Reporting time, knock-off time and the lunch flag are enabled only while the row's
        // workday flag is true.
        VFT_SCHEDULE.addBinding(VF_SCHEDULE_REPORTING_TIME + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY + "}");
        VFT_SCHEDULE.addBinding(VF_SCHEDULE_KNOCK_OFF_TIME + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY + "}");
        VFT_SCHEDULE.addBinding(VF_SCHEDULE_HAS_LUNCH + "#enabled", "{" + VF_SCHEDULE_IS_WORKDAY + "}");
        // Lunch hours are enabled only when both the workday and lunch flags are true. exp1 and
        // exp2 hold the same expression.
        String exp1 = "{" + VF_SCHEDULE_IS_WORKDAY + "}&&{" + VF_SCHEDULE_HAS_LUNCH + "}";
        VFT_SCHEDULE.addBinding(VF_SCHEDULE_LUNCH_BEGIN_HOUR + "#enabled", exp1);
        String exp2 = "{" + VF_SCHEDULE_IS_WORKDAY + "}&&{" + VF_SCHEDULE_HAS_LUNCH + "}";

        VFT_SCHEDULE.addBinding(VF_SCHEDULE_LUNCH_FINISH_HOUR + "#enabled", exp2);

        FieldFormat startDateF = FieldFormat.create("<" + VF_EXCEPTIONS_START_DATE + "><D><D=" + Lres.get().getString("startDate") + ">");
        startDateF.setEditor("date");
        VFT_EXCEPTIONS.addField(startDateF);
        FieldFormat endDateF = FieldFormat.create("<" + VF_EXCEPTIONS_END_DATE + "><D><D=" + Lres.get().getString("endDate") + "><F=N><E=" + "date" + ">");
        VFT_EXCEPTIONS.addField(endDateF);
        // Runs after every schedule field and binding exists. Each exception row therefore repeats
        // the full day schedule after its date range, with cloned field formats and bindings
        // rebuilt from reference image and expression text.
        for (FieldFormat ff : VFT_SCHEDULE.getFields()) {
            VFT_EXCEPTIONS.addField(ff.clone());
        }
        for (Binding bg : VFT_SCHEDULE.getBindings()) {
            VFT_EXCEPTIONS.addBinding(bg.getReference().getImage(), bg.getExpression().getText());
        }

        // Cloning happens after the copies above, so attendance rows carry the dates, schedule
        // fields and bindings. Category and comment are then added to attendance only.
        VFT_ATTENDANCE = VFT_EXCEPTIONS.clone();
        FieldFormat<Integer> categoryF = FieldFormat.create("<" + VF_ATTENDANCE_CATEGORY + "><I><D=" + Lres.get().getString("category") + ">");
        categoryF.addSelectionValue(CATEGORY_SICK, Lres.get().getString("sick"));
        categoryF.addSelectionValue(CATEGORY_DAY_OFF, Lres.get().getString("dayOff"));
        categoryF.addSelectionValue(CATEGORY_VACATION, Lres.get().getString("vacation"));
        categoryF.addSelectionValue(CATEGORY_WORK_DAY, Lres.get().getString("workDay"));
        categoryF.addSelectionValue(CATEGORY_OTHER, Lres.get().getString("other"));
        VFT_ATTENDANCE.addField(categoryF);
        FieldFormat commentF = FieldFormat.create("<" + VF_ATTENDANCE_COMMENT + "><S><D=" + Cres.get().getString("comment") + ">");
        VFT_ATTENDANCE.addField(commentF);

        FieldFormat name = FieldFormat.create("<" + VF_SHIFT_NAME + "><S><F=C><D=" + Cres.get().getString("name") + ">");
        name.setHelp(Cres.get().getString("conNameChangeWarning"));
        name.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        name.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        VFT_SHIFT.addField(name);
        FieldFormat description = FieldFormat.create("<" + VF_SHIFT_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
        description.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
        description.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
        VFT_SHIFT.addField(description);
        // Type choices come from ShiftsContext.SHIFT_TYPES.
        FieldFormat<Integer> type = FieldFormat.create("<" + VF_SHIFT_TYPE + "><I><A=0><D=" + Cres.get().getString("type") + ">");
        type.setDefault(0);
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
        // The start date is shown only when the type is 1. When it is empty, its binding supplies
        // now().
        VFT_SHIFT.addBinding("startDate#" + "hidden", "{" + VF_SHIFT_TYPE + "}!=1");
        VFT_SHIFT.addBinding("startDate", "{" + VF_SHIFT_START_DATE + "} != null ? {" + VF_SHIFT_START_DATE + "} : now()");
    }

    /**
     * Format of the childInfo variable registered in setupMyself.
     */
    private final TableFormat shiftFormat;
    /**
     * Set once by the constructor; returned by getShiftType and copied into every bean getBean
     * builds.
     */
    private final int type;

    public ShiftContext(String name, int type, TableFormat shiftFormat) {
        super(name, true);
        this.type = type;
        this.shiftFormat = shiftFormat;
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();
        // childInfo holds the settings row in shiftFormat. getBean later reads the auto-out and
        // overtime flags from its first record.
        addChildInfoVariable(shiftFormat, false);
        // The subclass decides the schedule format, and createScheduleVariableDefinition is
        // available for building it. Write access is then narrowed to manager permissions.
        VariableDefinition vd = getScheduleVariableDefinition();
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);
        VariableDefinition exceptionsVD = new VariableDefinition(V_EXCEPTIONS, VFT_EXCEPTIONS, true, true, Lres.get().getString("exceptions"), "default");
        exceptionsVD.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        // Writes to exceptions go through the setter from getAttendanceVariableSetter, which
        // rejects reversed ranges and overlapping days before storing anything.
        exceptionsVD.setSetter(getAttendanceVariableSetter());
        addVariableDefinition(exceptionsVD);
        addConfigureAction(true);
        addDeleteAction();
        setIconId("st_shift");
    }

    /**
     * Returns definition of the schedule variable.
     *
     * @return variable definition of the schedule variable
     */
    protected abstract VariableDefinition getScheduleVariableDefinition();

    /**
     * Checks schedule for silly errors. Minimum overtime should not be bigger than maximum overtime.
     *
     * @param def variable definition
     * @param caller variable caller information
     * @param request variable request information
     * @param value table that is going to become the new value of variable
     */
    @Override
    protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // Only the schedule variable is checked here, and every row must pass. For example, a
        // maximum of 3600000 ms against a minimum of 7200000 ms throws, while equal values
        // continue to the base implementation.
        if (def.getName().equals(V_SCHEDULE)) {
            for (DataRecord dr : value.getRecords()) {
                if (dr.getLong(VF_SCHEDULE_MAXIMUM_OT) < dr.getLong(VF_SCHEDULE_MINIMUM_OT)) {
                    throw new ContextException("Maximum overtime should not be less then minimum overtime");
                }
            }
        }
        return super.setVariableImpl(def, caller, request, value);
    }

    /**
     * Builds the schedule variable under V_SCHEDULE with whatever format a subclass passes.
     * setupMyself applies the manager write permission to the definition afterwards.
     */
    protected VariableDefinition createScheduleVariableDefinition(TableFormat scheduleFormat) {
        return new VariableDefinition(V_SCHEDULE, scheduleFormat, true, true, Lres.get().getString("schedule"), "default");
    }

    public int getShiftType() {
        return type;
    }

    /**
     * Reads settings, schedule and exceptions with the caller's rights and assembles a Shift. A
     * ContextException from any getVariable call propagates to the caller.
     */
    public Shift getBean(CallerController caller) throws ContextException {
        Shift bean = new Shift(getName(), getDescription());
        // Only the first record of childInfo is read; name and description come from the context
        // itself.
        DataTable dt = getVariable("childInfo", caller);
        bean.setType(type);
        bean.setAutoOut(dt.rec().getBoolean(VF_SHIFT_AUTO_OUT));
        bean.setOtAfterEnd(dt.rec().getBoolean(VF_SHIFT_OVERTIME_AFTER_END));
        bean.setOtBeforeBegin(dt.rec().getBoolean(VF_SHIFT_OVERTIME_BEFORE_BEGIN));
        bean.setOtDayOff(dt.rec().getBoolean(VF_SHIFT_OVERTIME_DAY_OFF));
        bean.setOtDuringLunch(dt.rec().getBoolean(VF_SHIFT_OVERTIME_DURING_LUNCH));
        DataTable schedule = getVariable(ShiftContext.V_SCHEDULE, caller);

        // Schedule records are numbered from 0 in table order and passed to addDayEntry, so the
        // first row becomes entry 0 and the third becomes entry 2.
        int index = 0;
        for (DataRecord dr : schedule.getRecords()) {
            DayShiftEntry entry = new DayShiftEntry();
            readDayEntryPropertiesFromRecord(entry, dr);
            addDayEntry(bean, entry, dr, index);
            index++;
        }
        
        // Exception rows share the schedule fields, so the same reader fills them before the start
        // and end dates are copied.
        DataTable exceptions = getVariable("exceptions", caller);
        for (DataRecord dr : exceptions) {
            ShiftException excep = new ShiftException();
            readDayEntryPropertiesFromRecord(excep, dr);
            excep.setStartDate(dr.getDate(VF_EXCEPTIONS_START_DATE));
            excep.setEndDate(dr.getDate(VF_EXCEPTIONS_END_DATE));
            bean.addException(excep);
        }

        return bean;
    }

    /**
     * Hook for subclasses to place or filter an entry differently; this default stores it at the
     * record index.
     */
    protected void addDayEntry(Shift bean, DayShiftEntry entry, DataRecord dr, int index) {
        bean.addDayEntry(index, entry);
    }

    /**
     * All four times become minutes through AttendanceEventHelper, reusing one calendar for each
     * conversion. Lunch hours are read only when the lunch flag is set; otherwise the entry is
     * just marked as having no lunch.
     */
    private static void readDayEntryPropertiesFromRecord(DayShiftEntry entry, DataRecord dr) {
        entry.setWorkDay(dr.getBoolean(ShiftContext.VF_SCHEDULE_IS_WORKDAY));
        Date d = dr.getDate(ShiftContext.VF_SCHEDULE_REPORTING_TIME);
        Calendar tempCalendar = new GregorianCalendar();
        entry.setWorkBeginHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
        d = dr.getDate(ShiftContext.VF_SCHEDULE_KNOCK_OFF_TIME);
        entry.setWorkFinishHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
        if (dr.getBoolean(ShiftContext.VF_SCHEDULE_HAS_LUNCH)) {
            entry.setHasLunch(true);
            d = dr.getDate(ShiftContext.VF_SCHEDULE_LUNCH_BEGIN_HOUR);
            entry.setLunchBeginHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
            d = dr.getDate(ShiftContext.VF_SCHEDULE_LUNCH_FINISH_HOUR);
            entry.setLunchFinishHour(AttendanceEventHelper.getDateTimeInMinutes(d, tempCalendar));
        } else {
            entry.setHasLunch(false);
        }
        // Overtime goes from milliseconds to whole minutes by truncating integer division:
        // 14400000 gives 240, and 90000 gives 1.
        entry.setMaximumOT((int) (dr.getLong(ShiftContext.VF_SCHEDULE_MAXIMUM_OT) / (60 * 1000)));
        entry.setMinimumOT((int) (dr.getLong(ShiftContext.VF_SCHEDULE_MINIMUM_OT) / (60 * 1000)));
    }

    /**
     * When executing setter for "exceptions" variable we should perform following:
     * <br>end date should not be less then the start date;
     * <br>period of time from start to end date has no intersections with other exceptions for this shift.
     *
     * @return Variable Setter that checks things listed above.
     */
    public static VariableSetter getAttendanceVariableSetter() {
        // Each record is checked against the ranges of the records before it, and only then is its
        // own range added to the set. recordCounter counts from 1 for the error messages. The
        // default setter stores the table only when every record passes, and it needs con to be an
        // AbstractContext.
        return new VariableSetter() {
            @Override
            public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
                Set<ShiftException> exceptions = new HashSet<>();

                int recordCounter = 0;
                for (DataRecord rec : value) {
                    recordCounter++;
                    Date startDate = rec.getDate(ShiftContext.VF_EXCEPTIONS_START_DATE);
                    Date endDate = rec.getDate(ShiftContext.VF_EXCEPTIONS_END_DATE);
                    checkDay(recordCounter, startDate, endDate, exceptions);
                    exceptions.add(new ShiftException(startDate, endDate));
                }
                ((AbstractContext)con).executeDefaultSetter(def.getName(), caller, value);
                return true;
            }
        };
    }

    public static void checkDay(int recordCounter, Date startDate, Date endDate, Set<ShiftException> exceptions) throws ContextException {
        // End before start is rejected. Equal dates pass. A null end date means the start day
        // alone; a null start date throws NullPointerException here, not a ContextException.
        if (endDate == null) {
            endDate = startDate;
        }
        if (endDate.compareTo(startDate) < 0) {
            throw new ContextException(MessageFormat.format(Lres.get().getString("startDateGreaterThenEnd"), startDate, endDate));
        }
        // One day as 86400000 ms fits in an int, so this constant expression does not overflow.
        final long MILLISECONDS_IN_DAY = 24*60*60*1000;
        // Each step adds exactly one day of milliseconds, keeping the start's time of day. With a
        // start of day D at 10:00 and an end of day D+1 at 09:00, the second step lands at D+1
        // 10:00, which is past the end, so only day D is checked.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(startDate);

        // Walks forward one day at a time from the start date up to and including the end date. A
        // record is compared only against records earlier in the table, so the first record that
        // overlaps another gets reported.
        while (endDate.compareTo(calendar.getTime()) >= 0) {
            for (ShiftException existingException : exceptions) {
                // ShiftHelper decides whether the current day falls in an earlier record's range.
                // The first match throws with the 1-based record number and that day.
                if (ShiftHelper.dayCorrespondsToException(calendar.getTime(), existingException)) {
                    throw new ContextException(MessageFormat.format(Lres.get().getString("recordContainsDayFromAnotherException"), recordCounter, calendar.getTime()));
                }
            }
            calendar.setTimeInMillis(calendar.getTimeInMillis() + MILLISECONDS_IN_DAY);
        }
    }

    /**
     * Fills an attendance entry from a VFT_ATTENDANCE row: schedule fields and dates first, then
     * category and comment. AttendanceEntry must therefore be a ShiftException.
     */
    public static void readAttendanceEntryFromRecord(final AttendanceEntry entry, final DataRecord dr) {
        readShiftExceptionFromRecord(entry, dr);
        entry.setCategory(dr.getInt(ShiftContext.VF_ATTENDANCE_CATEGORY));
        entry.setComment(dr.getString(ShiftContext.VF_ATTENDANCE_COMMENT));
    }
    
    /**
     * Reads the same fields as the exceptions loop in getBean; ShiftException is passed as a
     * DayShiftEntry for the schedule part.
     */
    private static void readShiftExceptionFromRecord(final ShiftException entry, final DataRecord dr) {
        readDayEntryPropertiesFromRecord(entry, dr);
        entry.setStartDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_START_DATE));
        entry.setEndDate(dr.getDate(ShiftContext.VF_EXCEPTIONS_END_DATE));
    }
}
