/*
 * Keeps one scheduled job per storage index, owned by the fixed user, that periodically runs the
 * context's aggregateFlows action for that index. createJob reuses an existing job only when check
 * confirms that its trigger and stored index match; otherwise it deletes the job and recreates it
 * through create. create builds the action input, registers a repeating trigger and moves the job
 * into the given group. removeAllNextJobs tears down the chain of jobs from a given index upward.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;

/**
 * scheduler job for aggregation flows into big intervals
 */
public class JobScheduler {

  private final String username = "admin";
  private final JobManager jobManager;
  private final Context context;
  private final Group group;

  JobScheduler(Context context, Group group) {
    jobManager = JobManager.get();
    this.context = context;
    this.group = group;
  }

  public void createJob(int index, long repeatInterval) throws ContextException {
    String jobName = makeJobName(index);
    JobContext jobContext = jobManager.getJobContext(username, jobName);
    if (jobContext == null)
      create(index, repeatInterval);
    else
      if (!check(jobContext, index, repeatInterval))
        try {
          remove(jobName);
        } catch (ContextException ex) {
          NetFlowContextPlugin.LOGGER.warn(ex.getMessage());
        } finally {
          create(index, repeatInterval);
        } 
  }

  private boolean check(Context jobJontext, int index, long repeatInterval) {
    try {
      DataTable triggersView = jobJontext.getVariable("triggersView", Server.getCallerController());
      DataRecord rec = triggersView.rec();
      Data endTime = rec.getData("endTime");
      Integer count = rec.getInt("repeatCount");
      Long interval = rec.getLong("repeatInterval");
      DataTable parameters = jobJontext.getVariable("childInfo", Server.getCallerController());
      Integer ind = parameters.rec().getDataTable("input").rec().getDataTable(0).rec().getInt(0);
      // A match requires no end time, a repeat count of 0, the same interval and the same index.
      // Any exception while reading these values, such as a missing field, counts as a mismatch,
      // so the job gets recreated.
      return endTime == null && count.equals(0) && interval.equals(repeatInterval) && ind.equals(index);
    } catch (Throwable ex) {
      return false;
    }
  }

  private void create(int index, long repeatInterval) throws ContextException {
    String jobName = makeJobName(index);
    String description = makeJobDescription(index);
    NetFlowContextPlugin.LOGGER.debug("Create job '" + jobName + "' with repeat interval: " + repeatInterval);
    DataTable input = ActionInputHelper.getActionInput(context.getPath(), "aggregateFlows", false, null, Server.getCallerController());
    // The third field of the action input holds the nested table whose storageIndex field receives
    // the index.
    int inputIndex = 2;
    DataTable dt = input.rec().getDataTable(inputIndex);
    dt.rec().setValue("storageIndex", index);
    input.rec().setValue(inputIndex, dt);
    ScheduledJob job = new ScheduledJob(jobName, description, context.getPath(), "aggregateFlows", input);
    job.setJobEnabled(true);
    JobContext jobContext = jobManager.create(username, job);
    jobManager.addSimpleTrigger(jobContext, null, null, 0, repeatInterval);
    NetFlowHelper.moveContextToGroup(jobManager.getJobsContext(username), jobContext.getPath(), group);
  }

  private void remove(String jobName) throws ContextException {
    NetFlowContextPlugin.LOGGER.debug("Job '" + jobName + "' changed. Start removing.");
    jobManager.delete(username, jobName);
  }

  public String makeJobName(int index) {
    // Concatenates the index and index + 1; for example, 1 gives flowAggregation12.
    return "flowAggregation" + index + "" + (index + 1);
  }

  public String makeJobDescription(int index) {
    return String.format(Lres.get().getString("formatAggregateStorageDescription"), index, index + 1);
  }

  /**
   * Recurses before deleting, so higher indexes are removed first. It stops at the first index
   * with no job, and a failed delete is logged without stopping deletion of the lower ones.
   */
  public void removeAllNextJobs(int i) {
    String jobName = makeJobName(i);
    if (!jobManager.exists(username, jobName))
      return;
    removeAllNextJobs(i + 1);
    try {
      jobManager.delete(username, jobName);
    } catch (ContextException ex) {
      NetFlowContextPlugin.LOGGER.error(ex.getMessage());
    }
  }

}
