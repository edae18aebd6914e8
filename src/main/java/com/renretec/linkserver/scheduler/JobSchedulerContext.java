/*
 * Defines the table layouts kept for a job scheduler and a server context named "scheduler" that
 * exposes six of them as variables. The layouts cover scheduler check-in state, fired triggers,
 * trigger details, paused trigger groups, calendars, and trigger and job listeners. They are
 * public static fields, built once by a static initializer when the class loads, so every instance
 * shares them. A new instance gets a fixed index in its constructor. setupPermissions then
 * replaces the inherited permissions, and setupMyself registers one variable per registered table
 * after the base setup has run.
 */
package com.renretec.linkserver.scheduler;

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
   * Created at its declaration, which runs before the static block below because static
   * initializers run in source order, so the block can add fields to it directly; every other
   * format is created inside the block.
   */
  public static TableFormat VFT_SCHEDULER_STATE = new TableFormat();
  public static TableFormat VFT_FIRED_TRIGGERS;
  public static TableFormat VFT_JOB_LISTENERS;
  public static TableFormat VFT_TRIGGERS_INFO;
  public static TableFormat VFT_PAUSED_TRIGGER_GROUPS;

  public static TableFormat VFT_CALENDAR;

  public static TableFormat VFT_TRIGGERS_LISTENER;

  
  /**
   * Builds every format once at class load. The labels for job name, start and end time, repeat
   * count and repeat interval are read from the Lsres bundle at this moment and fixed into the
   * format text.
   */
  static
  {
    // The instance name gets the name-length and name-syntax validators. The same pair guards the
    // first fired-trigger name, the paused trigger group and the calendar name, and no other
    // field.
    FieldFormat ff = FieldFormat.create ("<instanceName><S><F=CR><D=Scheduler Instance>");
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_SCHEDULER_STATE.addField (ff);    
    VFT_SCHEDULER_STATE.addField(FieldFormat.create("<lastCheckinTime><D><D=Last Checkin Time>"));
    VFT_SCHEDULER_STATE.addField(FieldFormat.create("<checkinInterval><D><E=time><D=Checkin Interval>"));

    VFT_FIRED_TRIGGERS = new TableFormat();
    FieldFormat ff1 = FieldFormat.create("<triggerName><S><F=C><D=Trigger Name>");
    ff1.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff1.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_FIRED_TRIGGERS.addField(ff1);
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<entryId><S><F=CH><D=Entry Id>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<triggerGroup><S><F=C><D=Trigger Group>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<isVolatile><B><D=Volatile>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<instanceName><S><F=CRN><D=Instance Name>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<firedTime><D><F=NR><D=Time Fired>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<priority><I><F=N><D=Priority>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<state><S><F=H><D=Trigger State>"));
    
    // From here on the row holds job-side attributes (name, group, stateful and recovery flags)
    // next to the trigger fields above, in one table.
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<name><S><F=R><D="+Lsres.get().getString("schedJobName")+">"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<jobGroup><S><F=R><D=Job Group>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<isStateful><B><D=Stateful>"));
    VFT_FIRED_TRIGGERS.addField(FieldFormat.create("<requestsRecovery><B><D=Requests Recovery>"));
    
    
    VFT_JOB_LISTENERS = new TableFormat();
    FieldFormat ff2 = FieldFormat.create("<name><S><F=C><D="+Lsres.get().getString("schedJobName")+">");
    VFT_JOB_LISTENERS.addField(ff2);
    // Rebinding ff2 only changes the local variable; the name format already passed to addField
    // stays in the table.
    ff2 = FieldFormat.create("<jobGroup><S><F=C><D=Job Group>");
    VFT_JOB_LISTENERS.addField(ff2);
    VFT_JOB_LISTENERS.addField(FieldFormat.create("<jobListener><S><D=Job Listener>"));

    VFT_TRIGGERS_INFO = new TableFormat();
    // Rows are checked for uniqueness across the key fields, which here are the trigger name and
    // group flagged with K.
    VFT_TRIGGERS_INFO.addTableValidator(new TableKeyFieldsValidator());
    FieldFormat ff3 = FieldFormat.create("<triggerName><S><F=CHK><D=Trigger Name>");
    VFT_TRIGGERS_INFO.addField(ff3);
    ff3 = FieldFormat.create("<triggerGroup><S><F=CHK><D=Trigger Group>");
    VFT_TRIGGERS_INFO.addField(ff3);
    ff3 = FieldFormat.create("<description><S><F=CNH><D=Trigger Description>");
    VFT_TRIGGERS_INFO.addField(ff3);
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<isVolatile><B><F=H><D=Volatile>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<nextFireTime><D><F=NRH><D=Next Fire Time>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<prevFireTime><D><F=NRH><D=Previous Fire Time>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<priority><I><F=NH><D=Priority>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<triggerState><S><F=NH><D=Trigger State>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<triggerType><S><F=HH><D=Trigger Type>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<startTime><D><F=N>"+"<D="+Lsres.get().getString("schedStartTime")+">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<endTime><D><F=N>"+"<D="+Lsres.get().getString("schedEndTime")+">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<calendarName><S><F=HN><D=Calendar Name>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<misfireInstr><I><F=NH><D=Misfire Instruction>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<jobData><S><F=NH><D=Job Data>"));
    // Repeat count and repeat interval carry editor hints, a spinner and a period editor, and
    // unlike most trigger fields take their labels from the resource bundle.
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<repeatCount><I><D="+Lsres.get().getString("schedRepeatCount")+"><E="+"spinner"+">"));
    // The period-editor options string is computed by LongFieldFormat.encodePeriodEditorOptions at
    // class load and spliced into the format text.
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<repeatInterval><L><A=300000>"+"<D="+Lsres.get().getString("schedRepeatInterval")+"><E="+"period"+"><O="+LongFieldFormat.encodePeriodEditorOptions (0, 4)+">"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<timesTriggered><I><F=RH><D=Times Triggered>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<cronExpression><S><F=NH><D=CRON Expression>"));
    VFT_TRIGGERS_INFO.addField(FieldFormat.create("<timeZoneId><S><F=NH><D=Timezone ID>"));

    // A single-column table holding just the group name, guarded by the same name validators as
    // the scheduler instance name.
    VFT_PAUSED_TRIGGER_GROUPS = new TableFormat();
    FieldFormat ff4 = FieldFormat.create("<triggerGroup><S><F=C><D=Trigger Group>");
    ff4.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff4.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_PAUSED_TRIGGER_GROUPS.addField(ff4);

    VFT_CALENDAR = new TableFormat();
    FieldFormat ff5 = FieldFormat.create("<calendarName><S><F=CK><D=Calendar Name>");
    ff5.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff5.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_CALENDAR.addField(ff5);
    // The calendar body sits in one field next to its name rather than spread over columns.
    VFT_CALENDAR.addField(FieldFormat.create("<calendar><A><F=NH><D=Calendar Serialized Data>"));
    
    // All three columns carry the same C and K flags, so trigger name, group and listener together
    // form the key.
    VFT_TRIGGERS_LISTENER = new TableFormat();
    FieldFormat ff6 = FieldFormat.create("<triggerName><S><F=CK><D=Trigger Name>");
    VFT_TRIGGERS_LISTENER.addField(ff6);
    VFT_TRIGGERS_LISTENER.addField(FieldFormat.create("<triggerGroup><S><F=CK><D=Trigger Group>"));
    VFT_TRIGGERS_LISTENER.addField(FieldFormat.create("<triggerListener><S><F=CK><D=Trigger Listener>"));
  }

  /**
   * A compile-time constant, so its use in the constructor does not depend on where it is
   * declared; every scheduler context gets this same index.
   */
  private static final int DEFAULT_CONTEXT_INDEX = -300;

  /**
   * Only names the context and sets its index; descriptions and variables are added later in
   * setupMyself.
   */
  public JobSchedulerContext()
  {
    super("scheduler");
    setIndex(DEFAULT_CONTEXT_INDEX);
  }

  @Override
  public void setupPermissions()
  {
    // The base setup runs first so the setPermissions call after it replaces whatever the base
    // assigned instead of being overwritten by it.
    super.setupPermissions();
    setPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The group is cleared after the base setup, so any group the base assigned does not remain.
    setGroup(null);
    setDescription("Job Schedule");
    
    // Six variables are registered, each backed by one static format with the same two true flags
    // and the same "default" argument; the trigger info format is not registered here.
    VariableDefinition vd = new VariableDefinition("schedulerState", JobSchedulerContext.VFT_SCHEDULER_STATE, true, true, "Scheduler State", "default");              
    addVariableDefinition(vd);    
    
    vd = new VariableDefinition("firedTriggers", JobSchedulerContext.VFT_FIRED_TRIGGERS, true, true, "Fired Triggers", "default");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("pausedTriggerGroups", JobSchedulerContext.VFT_PAUSED_TRIGGER_GROUPS, true, true, "Paused Triggers", "default");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("calendars", JobSchedulerContext.VFT_CALENDAR, true, true, "Calendars Serialized Data", "default");              
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("triggerListeners", JobSchedulerContext.VFT_TRIGGERS_LISTENER, true, true, "Trigger Listeners", "default");              
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("jobListeners", JobSchedulerContext.VFT_JOB_LISTENERS, true, true, "Job Listeners", "default");
    addVariableDefinition(vd);    
  }
}
