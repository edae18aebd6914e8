/*
 * Runs a stored action as a Quartz job on every context that matches a context mask. The Quartz
 * entry point looks up the JobContext for the job detail and hands it to the static execute. That
 * method reads the mask, action name and input table from the job's "childInfo" variable, expands
 * the mask into contexts, and runs the action non-interactively in each one. Results are reported
 * as events on the job context and as log entries. Exceptions are logged at each level and never
 * rethrown to Quartz.
 */
package com.renretec.linkserver.scheduler;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.event.EventHelper;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InvokeActionJob implements Job
{

	/**
	 * Quartz creates job instances reflectively, so this public no-argument constructor is
	 * required.
	 */
	public InvokeActionJob()
	{
	}

	@Override
	public void execute(final JobExecutionContext jobExecutionContext) throws JobExecutionException
	{
		try
		{
			final JobDetail jd = jobExecutionContext.getJobDetail();
			jd.getJobDataMap();
			// The stored context must be a JobContext; a ClassCastException here falls into the
			// catch below and is only logged.
			final JobContext jobContext = (JobContext) JobHelper.getExistingJobContext(jd, LinkServer.getCallerController());

			InvokeActionJob.execute(jobContext);
		} catch (final Exception ex)
		{
			Logger.getLogger("ag.scheduler").error("Job execution failed", ex);
		}
	}

	  static void execute(final JobContext jobContext) throws ContextException {
		    final DataRecord childInfo = jobContext.getVariable("childInfo",
		                                                        jobContext.getCallerController()).rec();
		    final String contextName = childInfo.getString("context");
		    final String actionName = childInfo.getString("action");
		    final DataTable inputData = childInfo.getDataTable("input");

		    Logger.getLogger("ag.scheduler").debug(
		      "Starting job '" + jobContext.toDetailedString() + "': mask=" + contextName + ", action=" + actionName);

		    List contexts;
		    contexts = ContextUtils.expandMaskToContexts(contextName, LinkServer.getContextManager(),
		                                                 jobContext.getCallerController());
		    // An empty match produces one event and one log entry, and the loop below then does
		    // nothing.
		    if (contexts.isEmpty()) {
		      EventHelper.fireInfoEvent(jobContext.getPath(), 3,
		                                Lsres.get().getString("schedJobExecutionFailed") +
		                                Lsres.get().getString("conMaskDoesntMatchContexts") + contextName);
		      Logger.getLogger("ag.scheduler").info(
		        "Job '" + jobContext.toDetailedString() + "' execution failed: mask '" + contextName +
		        "' does not match to any context");
		    }

		    // Each context runs inside its own try, so a failure in one context is reported and
		    // the loop moves on to the next.
		    for (final Object element : contexts) {
		      final BaseServerContext context = (BaseServerContext) element;

		      try {
		        Logger.getLogger("ag.scheduler").debug(
		          "Starting job '" + jobContext.getPath() + "' in context '" + context.getPath() + "'");
		        EventHelper.fireInfoEvent(jobContext, 2,
		                                  Lsres.get().getString("schedJobStartedForContext") + context.getPath());

		        ActionDefinition aDef = context.getActionDefinition(actionName);
		        if (aDef == null) {
		          // A missing action is reported at level 3 only when the mask matched a single
		          // context, and at level 2 when it matched several. For example, a mask matching
		          // 4 contexts, one of which lacks the action, gives one level-2 event and 3 runs.
		          EventHelper.fireInfoEvent(jobContext, contexts.size() == 1 ? 3
		            : 2,
		                                    Lsres.get().getString("schedJobExecutionFailed") +
		                                    Lsres.get().getString("conActionNA") +
		                                    actionName);
		          Logger.getLogger("ag.scheduler").info(
		            "No action '" + actionName + "' in context '" + context.getPath() + "'. Skipping.");
		          continue;
		        }

		        // Runs the action with null as the third argument and the stored input table. Only
		        // the keys of the returned map are reported, one event each; the values are not
		        // used.
		        Map<String, String> errors = ServerActionHelper
		          .executeNonInteractively(context, actionName, null, inputData, jobContext.getCallerController());

		        // report each action error as a job event
		        for (Map.Entry<String, String> e : errors.entrySet()) {
		          EventHelper.fireInfoEvent(jobContext, 3,
		                                    Lsres.get().getString("schedActionError") + e.getKey());
		        }
		      } catch (final Exception ex) {
		        // Any exception raised for this context, including one from the action run, gives
		        // one level-4 event and a warning that names the context path.
		        EventHelper.fireInfoEvent(jobContext, 4,
		                                  Lsres.get().getString("schedJobExecutionFailed") + ex.getMessage());
		        Logger.getLogger("ag.scheduler")
		          .warn("Error executing scheduled job for context " + context.getPath() + ": " + actionName, ex);
		      }
		    }
		  }
}
