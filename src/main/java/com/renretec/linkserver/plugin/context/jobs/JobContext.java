/*
 * Represents one scheduled job as an editable server context and keeps a Quartz job with the same
 * name in step with it. setupMyself declares the variables, the execute function and the actions.
 * start registers a durable JobDetail in a group equal to the parent context's path, then pauses
 * or resumes it from the jobEnabled flag of the ScheduledJob held in the childInfo variable. The
 * trigger setters replace every simple or every cron trigger of that job with triggers built from
 * the edited rows, and the getters read them back. getVstatus reports elapsed and remaining time,
 * and destroy removes the Quartz job unless the context is being moved.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.JobContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.jobs.cronparser.Converter;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;

public class JobContext extends EditableChildContext implements JobContextConstants
{
  /**
   * Each trigger setter numbers its triggers from zero with these prefixes (ct0, ct1, ... and st0,
   * st1, ...). The trigger group is this context's path, so the names only need to be unique
   * within one job.
   */
  private static final String CRON_TRIGGER_PREFIX = "ct";
  private static final String SIMPLE_TRIGGER_PREFIX = "st";
  
  /**
   * Owning user's context; its caller controller is what getCallerController returns.
   */
  private final UserContext userContext;
  
  /**
   * Single-record format with two nullable long fields shown in a period editor. getVstatus fills
   * them by position with addLong, so the field order here must match that order: previous fire
   * first, next fire second.
   */
  private static final TableFormat VFT_STATUS = new TableFormat(1, 1);

  static
  {
    /*
     * Status VFT.
     */
    VFT_STATUS.addField(FieldFormat.create("<previousFireTime><L><F=N><D=" + Lsres.get().getString("schedPrevFireTime") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">"));
    VFT_STATUS.addField(FieldFormat.create("<nextFireTime><L><F=N><D=" + Lsres.get().getString("schedNextFireTime") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">"));

    String type = ContextUtils.getTypeForClass(JobContext.class);

    // Registers two masks for the job context type: one built with "%" as the user part and one
    // with "*".
    Server.getMaskRepository().registerMask(type, ContextUtils.jobContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.jobContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }

  public JobContext(UserContext userContext, String name) throws ContextException
  {
    super(name, true);
    this.userContext = userContext;
  }

  public void setupMyself() throws ContextException
  {
    VariableDefinition vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("schedJobStatus"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);

    super.setupMyself();

    // The childInfo variable holds the ScheduledJob bean that getJob reads. It uses the info
    // format with the context reference turned on, and writing it needs manager permissions.
    vd = addChildInfoVariable(JobHelper.createJobInfoFormat(true), false, ScheduledJob.class, "ls_jobs_properties");
    
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    vd = new VariableDefinition("details", JobHelper.createJobDetailsFormat(), true, true);
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    addVariableDefinition(vd);

    // Hidden variable with the same trigger format as triggersView.
    vd = new VariableDefinition("triggers", JobSchedulerContext.VFT_TRIGGERS_INFO, true, true);
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    
    addVariableDefinition(vd);

    vd = new VariableDefinition("triggersView", JobSchedulerContext.VFT_TRIGGERS_INFO, true, true, Lsres.get().getString("schedSimpleJobSchedule"), "default");
    vd.setIconId("var_simple_schedule");
    vd.setHelpId("ls_jobs_simple_schedule");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);

    vd = new VariableDefinition("cronTriggersView", Converter.getFormat(), true, true, Lsres.get().getString("schedAdvancedJobSchedule"), "default");
    vd.setIconId("var_advanced_schedule");
    vd.setHelpId("ls_jobs_advanced_schedule");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);

    // Takes and returns the empty format; it is run by callFexecute and is also exposed through
    // the execute action below.
    FunctionDefinition executeFunction = new FunctionDefinition("execute", TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("schedExecuteJob"), "system");
    executeFunction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addFunctionDefinition(executeFunction);
    
    addConfigureAction(true);

    CallFunctionAction executeAction = new CallFunctionAction("execute", Lsres.get().getString("schedExecuteJob"), this, "execute");
    executeAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(executeAction);

    addDeleteAction();
    addReplicateAction(false, new String[] { getType() });

    setIconId("st_job");
    addHelpAction("ls_jobs");
    
    enableStatus();

    // Sets the initial status from the stored flag, before start has touched the scheduler.
    updateStatus(getJob().isJobEnabled());
  }

  public void start()
  {
    super.start();

    try
    {
      // The job is keyed by context name and parent path. Durable keeps it in the scheduler even
      // when it has no triggers, and addJob with true replaces an existing job with the same key.
      JobDetail jd = new JobDetail(getName(), getJobGroup(), InvokeActionJob.class);
      jd.setDescription(getDescription());
      jd.setDurability(true);
      jd.setVolatility(false);
      JobsContextPlugin.getScheduler().addJob(jd, true);

      if (getJob().isJobEnabled())
      {
        resumeJob(JobsContextPlugin.getScheduler(), jd);
      }
      else 
      {
        pauseJob(JobsContextPlugin.getScheduler(), jd);
      }
    }
    catch (Exception ex)
    {
      // start declares no checked exceptions, so any scheduler failure is rethrown unchecked.
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
  }

  public void destroy(boolean moving)
  {
    // A moved context keeps its Quartz job. Otherwise the job is deleted, and Quartz deletes its
    // triggers with it. A scheduler failure is rethrown before super.destroy runs.
    if (!moving)
    {
      try
      {
        JobsContextPlugin.getScheduler().deleteJob(getName(), getJobGroup());
      }
      catch (SchedulerException ex)
      {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
    }

    super.destroy(moving);
  }

  private void updateStatus(boolean enabled)
  {
    // Status code 0 with the "enabled" text, or code 1 with "disabled".
    setStatus(enabled ? 0 : 1, enabled ? Cres.get().getString("enabled") : Cres.get().getString("disabled"));
  }

  /**
   * Keeps the deprecation warning of the name-and-group scheduler call confined to this wrapper;
   * pauseJob below does the same.
   */
  @SuppressWarnings("deprecation")
  private void resumeJob(Scheduler sched, JobDetail jd) throws SchedulerException
  {
    sched.resumeJob(jd.getName(), jd.getGroup());
  }

  @SuppressWarnings("deprecation")
  private void pauseJob(Scheduler sched, JobDetail jd) throws SchedulerException
  {
    sched.pauseJob(jd.getName(), jd.getGroup());
  }

  /**
   * jobGroup is overwritten with the parent's path before the row is stored, so the stored value
   * always equals getJobGroup whatever the caller sent.
   */
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    value.rec().setValue("jobGroup", getJobGroup());
    
    super.setVchildInfo(def, caller, request, value);

    boolean enabled = value.rec().getBoolean("jobEnabled");
    
    // The scheduler is only updated after start; before that, only the status changes.
    if (isStarted())
    {
      VariableData vd = getVariableData(def.getName());
      // Assumes the current thread holds this variable's write lock. The lock is released so the
      // scheduler calls run without it, and the finally block re-takes it so the caller's own
      // unlock still matches.
      vd.getReadWriteLock().writeLock().unlock();

      try
      {
        Scheduler sched = JobsContextPlugin.getScheduler();

        // Re-reads the stored JobDetail, copies in the possibly edited description, and re-adds it
        // with replace before pausing or resuming.
        JobDetail jd = sched.getJobDetail(getName(), getJobGroup());
        jd.setDescription(getDescription());
        
        sched.addJob(jd, true);

        if (enabled)
        {
          resumeJob(sched, jd);
        }
        else
        {
          pauseJob(sched, jd);
        }
      }
      catch (SchedulerException ex)
      {
        throw new ContextException(ex);
      }
      finally
      {
        vd.getReadWriteLock().writeLock().lock();
      }
    }
    
    // Runs whether or not the context is started, so the status always follows the last written
    // flag.
    updateStatus(enabled);
  }

  public DataTable getVtriggersView(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    Scheduler sched = JobsContextPlugin.getScheduler();

    DataTable val = new DataTable(def.getFormat());

    try
    {
      // Only simple triggers are listed; cron triggers are shown by getVcronTriggersView.
      Trigger[] triggers = sched.getTriggersOfJob(getName(), getJobGroup());

      for (int i = 0; i < triggers.length; i++)
      {
        if (triggers[i] instanceof SimpleTrigger)
        {
          SimpleTrigger st = (SimpleTrigger) triggers[i];

          DataRecord rec = val.addRecord();
          rec.setValue("triggerName", st.getName());
          rec.setValue("triggerGroup", st.getGroup());
          rec.setValue("description", st.getDescription());
          rec.setValue("isVolatile", st.isVolatile());
          rec.setValue("nextFireTime", st.getNextFireTime());
          rec.setValue("prevFireTime", st.getPreviousFireTime());
          rec.setValue("priority", st.getPriority());

          rec.setValue("startTime", st.getStartTime());
          rec.setValue("endTime", st.getEndTime());
          // Quartz counts repeats after the first fire, and the row shows total fires. For
          // example, a Quartz count of 0 shows as 1, and an endless count of -1 shows as 0.
          // setVtriggersView subtracts the one again.
          rec.setValue("repeatCount", st.getRepeatCount() + 1);
          rec.setValue("repeatInterval", st.getRepeatInterval());
          rec.setValue("timesTriggered", st.getTimesTriggered());
        }
      }

      return val;
    }
    catch (SchedulerException ex)
    {
      throw new ContextException(ex);
    }
  }

  public void setVtriggersView(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    Scheduler sched = JobsContextPlugin.getScheduler();

    try
    {
      // Every existing simple trigger of this job is removed first, so the submitted table
      // replaces the whole set. Cron triggers are left as they are.
      Trigger[] triggers = sched.getTriggersOfJob(getName(), getJobGroup());
      
      for (int i = 0; i < triggers.length; i++)
      {
        if (triggers[i] instanceof SimpleTrigger)
        {
          sched.unscheduleJob(triggers[i].getName(), triggers[i].getGroup());
        }
      }

      int count = 0;
      
      for (DataRecord rec : value)
      {
        Date startTime = rec.getDate("startTime");
        
        if (startTime == null)
        {
          // A row without a start time starts now.
          startTime = new Date(); 
        }
        
        Date endTime = rec.getDate("endTime");
        long repeatInterval = rec.getLong("repeatInterval");
        int repeatCount = rec.getInt("repeatCount");

        // Row count 1 becomes Quartz repeat count 0, a single fire; row count 0 becomes -1,
        // repeating without end.
        SimpleTrigger st = new SimpleTrigger(SIMPLE_TRIGGER_PREFIX + (count++), getPath(), startTime, endTime, repeatCount - 1, repeatInterval);
        st.setVolatility(false);
        st.setJobName(getName());
        st.setJobGroup(getJobGroup());
        
        // With no calendar, this returns null when the trigger can never fire, for example when
        // the end is before the start. count was already incremented, so the message names the
        // 1-based row: the first row reports 1. Old triggers are already gone, and rows before the
        // failing one stay scheduled.
        Date ft = st.computeFirstFireTime(null);
        
        if (ft == null)
        {
          throw new IllegalArgumentException(MessageFormat.format(Lsres.get().getString("schedTriggerWillNeverFire"), count));
        }
        
        sched.scheduleJob(st);
        
        // Each new trigger is paused or resumed to match the job's current enabled flag.
        if (getJob().isJobEnabled())
        {
          sched.resumeTrigger(st.getName(), st.getGroup());
        }
        else
        {
          sched.pauseTrigger(st.getName(), st.getGroup());
        }
      }
    }
    catch (SchedulerException ex)
    {
      throw new ContextException(ex);
    }
  }

  public DataTable getVcronTriggersView(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    Scheduler sched = JobsContextPlugin.getScheduler();

    DataTable val = new DataTable(Converter.getFormat());

    try
    {
      Trigger[] triggers = sched.getTriggersOfJob(getName(), getJobGroup());

      for (int i = 0; i < triggers.length; i++)
      {
        if (triggers[i] instanceof CronTrigger)
        {
          CronTrigger ct = (CronTrigger) triggers[i];

          DataRecord rec = val.addRecord();
          
          // The Converter turns the stored cron expression back into editor fields, which are
          // copied into the row before the start and end times are added.
          DataTable dt = Converter.fromCronString(ct.getCronExpression());
          DataTableReplication.copyRecord(dt.rec(), rec);

          rec.setValue("startTime", ct.getStartTime());
          rec.setValue("endTime", ct.getEndTime());
        }
      }

      return val;
    }
    catch (SchedulerException ex)
    {
      throw new ContextException(ex);
    }
  }

  public void setVcronTriggersView(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    Scheduler sched = JobsContextPlugin.getScheduler();

    try
    {
      // Replaces all cron triggers of this job the same way the simple setter replaces simple
      // ones; simple triggers are kept.
      Trigger[] triggers = sched.getTriggersOfJob(getName(), getJobGroup());
      
      for (int i = 0; i < triggers.length; i++)
      {
        if (triggers[i] instanceof CronTrigger)
        {
          sched.unscheduleJob(triggers[i].getName(), triggers[i].getGroup());
        }
      }

      int count = 0;
      
      for (DataRecord rec : value)
      {
        Date startTime = rec.getDate("startTime");
        Date endTime = rec.getDate("endTime");

        String cronExpr = Converter.toCronString(rec);
        
        // Unlike the simple setter, a missing start time is passed through as null.
        CronTrigger st = new CronTrigger(CRON_TRIGGER_PREFIX + (count++), getPath(), getName(), getJobGroup(), startTime, endTime, cronExpr);        
        st.setVolatility(false);
        
        Date ft = st.computeFirstFireTime(null);
        
        if (ft == null)
        {
          throw new IllegalArgumentException(MessageFormat.format(Lsres.get().getString("schedTriggerWillNeverFire"), count));
        }
        
        sched.scheduleJob(st);
        
        if (getJob().isJobEnabled())
        {
          sched.resumeTrigger(st.getName(), st.getGroup());
        }
        else
        {
          sched.pauseTrigger(st.getName(), st.getGroup());
        }
      }
    }
    catch (Exception ex)
    {
      throw new ContextException(ex);
    }
  }

  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    try
    {
      Scheduler sched = JobsContextPlugin.getScheduler();

      DataRecord rec = new DataRecord(def.getFormat());

      Date prevFireTime = null;
      Date nextFireTime = null;

      // A disabled job, or one with no triggers, reports null for both fields.
      if (getJob().isJobEnabled())
      {
        Trigger[] triggers = sched.getTriggersOfJob(getName(), getJobGroup());
        
        for (int i = 0; i < triggers.length; i++)
        {
          Trigger trigger = triggers[i];
          
          Date curPrev = trigger.getPreviousFireTime();
          Date curNext = trigger.getNextFireTime();
          
          // Triggers that never fired or will not fire again have no time to compare
          if (curPrev != null && (prevFireTime == null || prevFireTime.compareTo(curPrev) < 0))
          {
            prevFireTime = curPrev;
          }
          
          if (curNext != null && (nextFireTime == null || nextFireTime.compareTo(curNext) > 0))
          {
            nextFireTime = curNext;
          }
        }
      }
      
      Date curTime = new Date();
      
      // Values are milliseconds from now. For example, a last fire at 10:00:00 read at 10:00:05
      // gives 5000, and a next fire at 10:01:00 gives 55000.
      rec.addLong(prevFireTime != null ? Long.valueOf(curTime.getTime() - prevFireTime.getTime()) : null);
      rec.addLong(nextFireTime != null ? Long.valueOf(nextFireTime.getTime() - curTime.getTime()) : null);
      
      return rec.wrap();
    }
    catch (SchedulerException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  public String getJobGroup()
  {
    // Used as the Quartz group both for the JobDetail and for every trigger's job reference, and
    // stored into the jobGroup field.
    return getParent().getPath();
  }
  
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Runs the job directly on the calling thread, without going through the scheduler or its
    // triggers. The function returns null instead of a table.
    InvokeActionJob.execute(this);
    
    return null;
  }

  public ScheduledJob getJob()
  {
    // Reads the childInfo object with the context manager's caller controller and casts it to
    // ScheduledJob.
    return (ScheduledJob) getVariableObject("childInfo", getContextManager().getCallerController());
  }

  /**
   * Package-private access to the owning user's caller controller.
   */
  CallerController<ServerCallerData> getCallerController() {
    return userContext.getCallerController();
  }
}
