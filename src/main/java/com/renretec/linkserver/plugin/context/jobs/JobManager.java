/*
 * Provides a single shared entry point to find, create and delete job contexts by user name and
 * job name, with every call made through the server caller controller. Creation goes through the
 * user's jobs context "create" function with the ScheduledJob converted to a table, and the new
 * child is then fetched by name. Simple triggers are added by appending a row to the job's
 * triggersView variable.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

import java.util.Date;

public class JobManager
{
  /**
   * Created eagerly when the class loads; get always returns this one instance.
   */
  private static JobManager INSTANCE = new JobManager();

  private JobManager()
  {
  }

  public static JobManager get()
  {
    return INSTANCE;
  }

  public boolean exists(String user, String job)
  {
    // True when the context manager returns a context at the user's job path for the server
    // caller.
    return Server.getContextManager().get(ContextUtils.jobContextPath(user, job), Server.getCallerController()) != null;
  }

  public JobContext create(String username, ScheduledJob job) throws ContextException
  {
    JobsContext jobsContext = getJobsContext(username);

    // Fails with the "not available" text followed by the jobs path when the user has no jobs
    // context.
    if (jobsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.jobsContextPath(username));
    }

    // The bean is converted with ScheduledJob.FORMAT, and the child is then looked up under the
    // job's own name.
    jobsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(job, ScheduledJob.FORMAT, true, true));
    return (JobContext) jobsContext.getChild(job.getName(), Server.getCallerController());
  }

  public JobsContext getJobsContext(String username) {
    return (JobsContext) Server.getContextManager().get(ContextUtils.jobsContextPath(username), Server.getCallerController());
  }

  public JobContext getJobContext(String username, String name) {
    return (JobContext) Server.getContextManager().get(ContextUtils.jobContextPath(username, name), Server.getCallerController());
  }

  public void addSimpleTrigger(JobContext jobContext, Date startTime, Date endTime, int repeatCount, long repeatInterval) throws DataTableException, ContextException {
    DataRecord rec = new DataRecord(jobContext.getVariableDefinition("triggersView").getFormat());
    rec.setValue("startTime", startTime);
    rec.setValue("endTime", endTime);
    // In the triggersView row layout, this is the total number of fires, since
    // JobContext.setVtriggersView passes repeatCount - 1 to Quartz. Pass 1 for a single run and 0
    // to repeat without end.
    rec.setValue("repeatCount", repeatCount); // repeats
    rec.setValue("repeatInterval", repeatInterval);

    jobContext.addVariableRecord("triggersView", Server.getCallerController(), rec);
  }

  public void delete(String username, String job) throws ContextException {
    JobsContext con = getJobsContext(username);
    // Passes the job name as the only argument of the jobs context's delete function.
    con.callFunction("delete", Server.getCallerController(), new Object[]{job});
  }
}
