/*
 * Static helpers for job contexts. They find the context behind a Quartz job by name and group,
 * and they build the table formats of a job's info and details variables. JobContext uses both
 * formats in setupMyself and requests the info format with the context reference turned on.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import org.quartz.JobDetail;

public class JobHelper
{
  public static Context getExistingJobContext(JobDetail job, CallerController caller)
  {
    // Uses the JobDetail's name and group as the lookup key.
    return getExistingJobContext(job.getName(), job.getGroup(), caller);
  }

  public static Context getExistingJobContext(String jobName, String groupName, CallerController caller)
  {
    // The context name comes from ContextDelegate.getJobContextName, and the result is whatever
    // the context manager returns for that caller.
    return Server.getContextManager().get(ContextDelegate.getJobContextName(jobName, groupName),
        caller);
  }

  public static TableFormat createJobInfoFormat(boolean useJobContextReference)
  {
    // One-record format with the fields and defaults of a ScheduledJob.
    TableFormat rf = new TableFormat(1, 1);

    FieldFormat ff = FieldFormat.create("<name><S><F=C><D=" + Lsres.get().getString("schedJobName") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    rf.addField(ff);

    // Hidden; JobContext.setVchildInfo overwrites it with the parent's path.
    ff = FieldFormat.create("<jobGroup><S><F=H>");
    rf.addField(ff);

    ff = FieldFormat.create("<description><S><F=C><D=" + Lsres.get().getString("schedJobDescription") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    rf.addField(ff);

    // Defaults: jobEnabled is true, context is empty and action is "execute".
    rf.addField(FieldFormat.create("<jobEnabled><B><A=1><D=" + Cres.get().getString("enabled") + "><H=" + Lsres.get().getString("schedJobEnabledHelp") + ">"));
    rf.addField(FieldFormat.create("<context><S><A=><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    rf.addField(FieldFormat.create("<action><S><A=execute><D=" + Cres.get().getString("action") + ">"));
    rf.addField(FieldFormat.create("<input><T><F=N><D=" + Cres.get().getString("parameters") + ">"));

    String ref = "action#choices";
    // The action choices are recomputed from the actions that match the current context mask.
    String exp = "{utilities:actionsByMask('{context}')}";
    rf.addBinding(ref, exp);

    ref = "input";
    // The input parameters follow the chosen context and action. With the reference flag set, the
    // current input is passed in as well; otherwise null is passed.
    exp = "{utilities:actionExecutionParameters('{context}', '{action}', " + (useJobContextReference ? "'{input}'" : "null") + ")}";
    rf.addBinding(ref, exp);

    return rf;
  }

  public static TableFormat createJobDetailsFormat()
  {
    // Every field is hidden; the fields match the properties of a Quartz JobDetail.
    TableFormat rf = new TableFormat(1, 1);

    rf.addField(FieldFormat.create("<jobClassName><S><F=CH>"));
    rf.addField(FieldFormat.create("<isDurable><B><F=H>"));
    rf.addField(FieldFormat.create("<isVolatile><B><F=H>"));
    rf.addField(FieldFormat.create("<isStateful><B><F=H>"));
    rf.addField(FieldFormat.create("<requestsRecovery><B><F=H>"));
    rf.addField(FieldFormat.create("<jobData><S><F=H>"));

    return rf;
  }
}
