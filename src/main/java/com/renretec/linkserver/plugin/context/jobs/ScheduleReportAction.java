/*
 * Schedules a report to be sent by mail. It finds the report's sendByMail parameters for the
 * caller and lets the user edit them, then creates a scheduled job from them under the caller's
 * username. The result redirects to that job's configure action.
 */
package com.renretec.linkserver.plugin.context.jobs;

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

import java.util.Collections;

public class ScheduleReportAction extends ServerAction {

  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    ServerContext reportContext = getDefiningContext();

    DataTable jobParameters = ActionInputHelper.findMatchingParameters(Collections.singletonList(reportContext), "sendByMail", false, getCallerController()); 
    jobParameters = getProcessor().editData(Lsres.get().getString("rptScheduleReport"), jobParameters, "st_job", "ls_conref_report_a_schedule", null);
    
    // A null result from the edit step ends the action without creating any job.
    if (jobParameters == null) {
      return null;
    }
    
    // Names are capped at 50 characters and descriptions at 100; a report named sales yields the
    // job name reportsales.
    String name = StringUtils.truncate("report" + reportContext.getName(), 50);
    String description = StringUtils.truncate(Cres.get().getString("report") + ": " + reportContext.toString(), 100);
    
    ScheduledJob job = new ScheduledJob(name, description, reportContext.getPath(), "sendByMail", jobParameters);
    JobContext jobContext = JobManager.get().create(getCallerController().getUsername(), job);
    
    return redirect(jobContext, "configure", parameters);
  }

}
