/*
 * Schedules periodic mailing of the defining report. execute collects parameters for the report's
 * sendByMail action and lets the user edit them. It then creates a ScheduledJob that calls
 * sendByMail on the report's path with those parameters, and redirects to the job's configure
 * action. Cancelling the dialog returns null and creates no job.
 */
package com.renretec.linkserver.report;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;

import java.util.Collections;

public class ScheduleReportAction extends ServerAction
{
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext reportContext = getDefiningContext();
    
    // Gathers the parameters that the report context's sendByMail action accepts. These become the
    // job's stored input.
    DataTable jobParameters =
        ActionInputHelper.findMatchingParameters(Collections.singletonList(reportContext), "sendByMail", false, getCallerController());
    
    jobParameters = getProcessor().editData(Lsres.get().getString("rptScheduleReport"), jobParameters, "st_job", "ls_conref_report_a_schedule", null);
    // A null result means the user cancelled, so no job is created.
    if (jobParameters == null)
      return null;
    
    // The job name is "report" plus the report name, cut to 50 characters. For example, report
    // sales gives reportsales. The description is cut to 100 characters.
    String name = StringUtils.truncate("report" + reportContext.getName(), 50);
    String description = StringUtils.truncate(Cres.get().getString("report") + ": " + reportContext.toString(), 100);
    ScheduledJob job = new ScheduledJob(name, description, reportContext.getPath(), "sendByMail", jobParameters);
    // The job is owned by the calling user.
    JobContext jobContext = JobManager.get().create(getCallerController().getUsername(), job);
    
    // Opening configure lets the user set the schedule on the new job.
    return redirect(jobContext, "configure", parameters);
  }
  
}
