/*
 * Provides a user's container of scheduled jobs: a context named "jobs" whose children are
 * JobContext objects built for the user context given at construction. setupMyself adds a create
 * action, a drag-and-drop create action and a help action. The static setupDefaultJobs registers
 * two resource builders; each, when later built for a user, creates a job through JobManager and
 * attaches a periodic simple trigger.
 */
package com.renretec.linkserver.scheduler;

import com.renretec.linkserver.plugin.context.jobs.JobHelper;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

public class JobsContext extends EditableChildrenContext
{
  private static final String A_CREATE_BY_DND = "createByDnD";

  /**
   * 120 * 1000 gives 120000 and 60 * 60 * 1000 gives 3600000; both are computed as int, well
   * inside its range, then widened to long.
   */
  private static final long MAIL_CHECK_PERIOD = 120 * 1000;
  public static final long REMOVE_EXPIRED_EVENTS_PERIOD = 60 * 60 * 1000;

	private static final String JOB_REMOVE_EXPIRED_EVENTS = "removeExpiredEvents";
	private static final String JOB_CHECK_MAIL = "checkMail";
  private final UserContext userContext;

  public JobsContext(UserContext userContext)
  {
    super("jobs", Lsres.get().getString("schedScheduledJob"), JobContext.class, JobHelper.createJobInfoFormat(false));
    
    this.userContext = userContext;
    setDescription(Lsres.get().getString("schedScheduledJobs"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    addCreateAction(true, null, "ls_jobs_properties");

    final AddScheduledJobAction addByDnDOp =
        new AddScheduledJobAction(A_CREATE_BY_DND,
            Lsres.get().getString("schedCreateJob"));
    // The "*" accepts a drop from any context type, while the manager permissions below limit who
    // can run it.
    addByDnDOp.setAcceptedContextTypes("*");
    addByDnDOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(addByDnDOp);

    setIconId("st_jobs");

    addHelpAction("ls_conref_jobs");
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // cname becomes the job name; readOnly and type are ignored, so every child is a JobContext
    // sharing this container's user context.
    return new JobContext(userContext, cname);
  }

	public static void setupDefaultJobs() throws ContextException
  {
		final JobManager jobManager = JobManager.get();

		// Called for "admin" before any builder is registered; the returned context is not kept.
		jobManager.getJobsContext("admin");
		String pattern = ContextUtils.jobsContextName("%");
		// The builder only captures jobManager and the strings; the job is created when build runs
		// for a given user, not now.
		RepositoryManager.get().add(
				new DefaultResourceBuilder(pattern, JOB_REMOVE_EXPIRED_EVENTS, 
						Lsres.get().getString("schedScheduledJob"), Lsres.get().getString("evtRemoveExpiredEvents")) 
				{ 
			@Override
			public void build(String username) throws ContextException {
  			DataTable input = ActionInputHelper.getActionInput("events", "removeExpired", false, null, Server.getCallerController());
  			ScheduledJob job = new ScheduledJob(getName(), getDescription(), "events", "removeExpired", input);
  			JobContext jc = jobManager.create(username, job);
  			// Attaches a trigger repeating every REMOVE_EXPIRED_EVENTS_PERIOD, that is 3600000, to
  			// the newly created job context.
  			jobManager.addSimpleTrigger(jc, null, null, 0, REMOVE_EXPIRED_EVENTS_PERIOD);
				} });

		pattern = ContextUtils.jobsContextName("%");
		RepositoryManager.get().add(
				new DefaultResourceBuilder(pattern, JOB_CHECK_MAIL, 
						Lsres.get().getString("schedScheduledJob"), Lsres.get().getString("mailCheckMail")) 
				{ 
			@Override
			public void build(String username) throws ContextException {
  			DataTable input = ActionInputHelper.getActionInput("", "checkMail", false, null, Server.getCallerController());
  			ScheduledJob job = new ScheduledJob(getName(), getDescription(), "", "checkMail", input);
  			// Disabled before create, so the job is stored switched off even though its trigger is
  			// still attached.
  			job.setJobEnabled(false);
  			JobContext jc = jobManager.create(username, job);
  			jobManager.addSimpleTrigger(jc, null, null, 0, MAIL_CHECK_PERIOD);
				} });
	}
}
