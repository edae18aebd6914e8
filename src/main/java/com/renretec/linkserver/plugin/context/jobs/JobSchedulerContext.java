/*
 * Defines the table formats for a job scheduler's stored state and a server context that publishes
 * most of them as variables. The static initializer builds seven formats once, when the class
 * loads. These cover scheduler instances, fired triggers, job listeners, trigger details, paused
 * trigger groups, calendars and trigger listeners. The context is created under the name
 * "scheduler" and receives null permissions. When it is set up, it binds six of the formats to
 * variable definitions. The trigger-details format is not registered as a variable here.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;

public class JobSchedulerContext extends BaseServerContext
{
  /**
   * Only this format is created in its declaration; the others are assigned in the static block.
   * All the fields are public and non-final, so reassigning one changes the format that
   * setupMyself registers from then on.
   */
  public static TableFormat VFT_SCHEDULER_STATE = new TableFormat();
  public static TableFormat VFT_FIRED_TRIGGERS;
  public static TableFormat VFT_JOB_LISTENERS;
  public static TableFormat VFT_TRIGGERS_INFO;
  public static TableFormat VFT_PAUSED_TRIGGER_GROUPS;
  public static TableFormat VFT_CALENDAR;
  public static TableFormat VFT_TRIGGERS_LISTENER;

  /**
   * Runs once at class load, before any constructor or setupMyself call. The Lsres lookups below
   * therefore also run at load time, and the localized descriptions they produce stay fixed for
   * the life of the class.
   */
  static
  {
    // The instance name gets the shared name length and syntax validators. The same pair is
    // attached to the fired-trigger name, the paused trigger group and the calendar name fields
    // below.
    FieldFormat schedulerInstanceField = FieldFormat.create("<instanceName><S><F=CR><D=Scheduler Instance>");
    schedulerInstanceField.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    schedulerInstanceField.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_SCHEDULER_STATE.addField(schedulerInstanceField);
    VFT_SCHEDULER_STATE.addField(FieldFormat.create("<lastCheckinTime><D><D=Last Checkin Time>"));
    VFT_SCHEDULER_STATE.addField(FieldFormat.create("<checkinInterval><D><E=time><D=Checkin Interval>"));

    VFT_FIRED_TRIGGERS = new TableFormat();
    FieldFormat firedTriggerNameField = FieldFormat.create("<triggerName><S><F=C><D=Trigger Name>");
    firedTriggerNameField.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    firedTriggerNameField.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_FIRED_TRIGGERS.addField(firedTriggerNameField);
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<entryId><S><F=CH><D=Entry Id>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<triggerGroup><S><F=C><D=Trigger Group>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<isVolatile><B><D=Volatile>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<instanceName><S><F=CRN><D=Instance Name>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<firedTime><D><F=NR><D=Time Fired>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<priority><I><F=N><D=Priority>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<state><S><F=H><D=Trigger State>"));
    // The job name description comes from the "schedJobName" resource key. That key is reused for
    // the job listener format so both tables show the same label.
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<name><S><F=R><D=" + Lsres.get().getString("schedJobName") + ">"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<jobGroup><S><F=R><D=Job Group>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<isStateful><B><D=Stateful>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<requestsRecovery><B><D=Requests Recovery>"));

    VFT_JOB_LISTENERS = new TableFormat();
    // The job listener format adds no name validators, unlike the scheduler, fired-trigger,
    // paused-group and calendar key fields.
    FieldFormat jobListenerField = FieldFormat.create("<name><S><F=C><D=" + Lsres.get().getString("schedJobName") + ">");
    VFT_JOB_LISTENERS.addField(jobListenerField);
    jobListenerField = FieldFormat.create("<jobGroup><S><F=C><D=Job Group>");
    VFT_JOB_LISTENERS.addField(jobListenerField);
    VFT_JOB_LISTENERS.addField(FieldFormat.create("<jobListener><S><D=Job Listener>"));

    VFT_TRIGGERS_INFO = new TableFormat();
    // Only the trigger-details format gets a table-level TableKeyFieldsValidator, in addition to
    // any per-field validators.
    VFT_TRIGGERS_INFO.addTableValidator(new TableKeyFieldsValidator());
    FieldFormat triggerInfoField = FieldFormat.create("<triggerName><S><F=CH><D=Trigger Name>");
    VFT_TRIGGERS_INFO.addField(triggerInfoField);
    triggerInfoField = FieldFormat.create("<triggerGroup><S><F=CH><D=Trigger Group>");
    VFT_TRIGGERS_INFO.addField(triggerInfoField);
    triggerInfoField = FieldFormat.create("<description><S><F=CNH><D=Trigger Description>");
    VFT_TRIGGERS_INFO.addField(triggerInfoField);
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<isVolatile><B><F=H><D=Volatile>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<nextFireTime><D><F=NRH><D=Next Fire Time>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<prevFireTime><D><F=NRH><D=Previous Fire Time>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<priority><I><F=NH><D=Priority>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<triggerState><S><F=NH><D=Trigger State>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<triggerType><S><F=HH><D=Trigger Type>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<startTime><D><F=N><D=" + Lsres.get().getString("schedStartTime") + ">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<endTime><D><F=N><D=" + Lsres.get().getString("schedEndTime") + ">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<calendarName><S><F=HN><D=Calendar Name>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<misfireInstr><I><F=NH><D=Misfire Instruction>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<jobData><S><F=NH><D=Job Data>"));
    // The repeat count and repeat interval take their descriptions from Lsres keys and set an
    // editor through the E tag.
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<repeatCount><I><D=" + Lsres.get().getString("schedRepeatCount") + "><E=" + "spinner" + ">"));
    // The editor options string is produced by LongFieldFormat.encodePeriodEditorOptions(0, 4) and
    // embedded directly in the field specification.
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<repeatInterval><L><A=300000><D=" + Lsres.get().getString("schedRepeatInterval") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<timesTriggered><I><F=RH><D=Times Triggered>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<cronExpression><S><F=NH><D=CRON Expression>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<timeZoneId><S><F=NH><D=Timezone ID>"));

    VFT_PAUSED_TRIGGER_GROUPS = new TableFormat();
    FieldFormat triggerGroupField = FieldFormat.create("<triggerGroup><S><F=C><D=Trigger Group>");
    triggerGroupField.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    triggerGroupField.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_PAUSED_TRIGGER_GROUPS.addField(triggerGroupField);

    VFT_CALENDAR = new TableFormat();
    FieldFormat calendarNameField = FieldFormat.create("<calendarName><S><F=CK><D=Calendar Name>");
    calendarNameField.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    calendarNameField.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_CALENDAR.addField(calendarNameField);
    // The calendar data field is the only field of A type in these formats; it sits beside the
    // validated calendar name.
    VFT_CALENDAR.addField(FieldFormat.create("<calendar><A><F=NH><D=Calendar Serialized Data>"));

    VFT_TRIGGERS_LISTENER = new TableFormat();
    // All three trigger listener fields use the same flag set as each other, and none of them gets
    // name validators.
    FieldFormat triggerListenerNameField = FieldFormat.create("<triggerName><S><F=CK><D=Trigger Name>");
    VFT_TRIGGERS_LISTENER.addField(triggerListenerNameField);
    VFT_TRIGGERS_LISTENER.addField(FieldFormat.create("<triggerGroup><S><F=CK><D=Trigger Group>"));
    VFT_TRIGGERS_LISTENER.addField(FieldFormat.create("<triggerListener><S><F=CK><D=Trigger Listener>"));
  }

  public JobSchedulerContext()
  {
    super("scheduler");
    // The index is set right after the base constructor has received the context name.
    setIndex(-300);
  }

  @Override
  public void setupPermissions()
  {
    super.setupPermissions();
    // Called after the base setup, so these null permissions replace whatever permissions the base
    // class assigned.
    setPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    // Clearing the group after super.setupMyself overrides any group the base setup set.
    setGroup(null);
    setDescription("Job Schedule");
    // Each definition pairs a variable name with one of the static formats and uses the same two
    // true flags and the "default" group; the scheduler state variable is registered first.
    VariableDefinition vd = new VariableDefinition("schedulerState", VFT_SCHEDULER_STATE, true, true, "Scheduler State", "default");
    addVariableDefinition(vd);
    vd = new VariableDefinition("firedTriggers", VFT_FIRED_TRIGGERS, true, true, "Fired Triggers", "default");
    addVariableDefinition(vd);
    vd = new VariableDefinition("pausedTriggerGroups", VFT_PAUSED_TRIGGER_GROUPS, true, true, "Paused Triggers", "default");
    addVariableDefinition(vd);
    vd = new VariableDefinition("calendars", VFT_CALENDAR, true, true, "Calendars Serialized Data", "default");
    addVariableDefinition(vd);
    vd = new VariableDefinition("triggerListeners", VFT_TRIGGERS_LISTENER, true, true, "Trigger Listeners", "default");
    addVariableDefinition(vd);
    vd = new VariableDefinition("jobListeners", VFT_JOB_LISTENERS, true, true, "Job Listeners", "default");
    addVariableDefinition(vd);
  }
}
