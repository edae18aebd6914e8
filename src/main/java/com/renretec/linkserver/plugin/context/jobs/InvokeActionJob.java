/*
 * Runs a scheduled job by reading the "childInfo" record of its job context, which names a context
 * mask, an action and an input table. The Quartz entry point looks up the JobContext for the fired
 * JobDetail and passes it to the static execute. Any exception thrown while running becomes an
 * error event and a log entry. The static method expands the mask to the matching contexts and
 * runs the action non-interactively in each one, so a missing action or a failure in one context
 * does not stop the others.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;

import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InvokeActionJob implements Job
{
  @Override
  public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException
  {
    JobDetail jd = jobExecutionContext.getJobDetail();
    // This lookup sits outside the try block, so anything it throws is not turned into a job
    // event.
    JobContext jobContext = (JobContext) JobHelper.getExistingJobContext(jd, Server.getCallerController());
    try
    {
      execute(jobContext);
    } catch (Exception ex)
    {
      // The code falls back to toString when the exception has no message, for example a
      // NullPointerException thrown without one.
      String msg = Lsres.get().getString("schedJobExecutionFailed") + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
      EventHelper.fireInfoEvent(jobContext, EventLevel.ERROR, msg);
      Log.SCHEDULER.error(msg, ex);
    }
  }

  /**
   * Errors raised while reading childInfo or expanding the mask propagate to the caller; errors
   * inside the per-context loop are reported and skipped.
   */
  static void execute(JobContext jobContext) throws ContextException
  {
    DataRecord childInfo = jobContext.getVariable("childInfo", jobContext.getCallerController()).rec();

    String contextName = childInfo.getString("context");
    String actionName = childInfo.getString("action");
    DataTable inputData = childInfo.getDataTable("input");

    Log.SCHEDULER.debug("Starting job '" + jobContext.toDetailedString() + "': mask=" + contextName + ", action=" + actionName);

    List contexts = ContextUtils.expandMaskToContexts(contextName, Server.getContextManager(), jobContext.getCallerController());
    // An empty match raises a warning, and the loop below then runs zero times.
    if (contexts.isEmpty())
    {
      EventHelper.fireInfoEvent(jobContext.getPath(), EventLevel.WARNING, Lsres.get().getString("schedJobExecutionFailed") + Lsres.get().getString("conMaskDoesntMatchContexts") + contextName);
      Log.SCHEDULER.info("Job '" + jobContext.toDetailedString() + "' execution failed: mask '" + contextName + "' does not match to any context");
    }

    for (BaseServerContext context : (List<BaseServerContext>) contexts)
    {
      try
      {
        Log.SCHEDULER.debug("Starting job '" + jobContext.getPath() + "' in context '" + context.getPath() + "'");
        EventHelper.fireInfoEvent(jobContext, EventLevel.INFO, Lsres.get().getString("schedJobStartedForContext") + context.toDetailedString());

        ActionDefinition aDef = context.getActionDefinition(actionName, jobContext.getCallerController());
        if (aDef == null)
        {
          // The level is WARNING only when the mask matched exactly one context; with three
          // matches, a context that lacks the action is reported at INFO.
          EventHelper.fireInfoEvent(jobContext, contexts.size() == 1 ? EventLevel.WARNING : EventLevel.INFO, Lsres.get().getString("schedJobExecutionFailed") + Cres.get().getString("conActNotAvail") + actionName);
          Log.SCHEDULER.info("No action '" + actionName + "' in context '" + context.getPath() + "'. Skipping.");
          continue;
        }

        ActionExecutionMode mode = new ActionExecutionMode(101);
        // Each entry in the returned map raises a WARNING event that reports only its key; the
        // values are not used.
        Map<String, String> errors = ServerActionHelper.executeNonInteractively(context, actionName, null, inputData, null, mode, jobContext.getCallerController());
        for (Map.Entry e : errors.entrySet())
        {
          EventHelper.fireInfoEvent(jobContext, EventLevel.WARNING, Lsres.get().getString("schedActionError") + e.getKey());
        }
      } catch (Exception ex)
      {
        // A failure here is reported for this context only, and the loop continues with the next
        // one.
        EventHelper.fireInfoEvent(jobContext, EventLevel.ERROR, Lsres.get().getString("schedJobExecutionFailed") + ex.getMessage());
        Log.SCHEDULER.warn("Error executing scheduled job for context " + context.getPath() + ": " + actionName, ex);
      }
    }
  }
}
