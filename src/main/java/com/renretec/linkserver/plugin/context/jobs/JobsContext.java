/*
 * Serves as the container context "jobs", whose children are JobContext instances built for one
 * UserContext. It also registers default job resources. setupMyself adds the create action, a
 * drag-and-drop create action, grouping, an icon and a help action. setupDefaultJobs adds four
 * resource builders to the RepositoryManager. When a builder is invoked with a username, it
 * fetches action input and wraps it in a ScheduledJob. It then creates the job through the
 * JobManager captured at registration, and two of the four builders also attach a simple repeating
 * trigger.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.JobsContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

public class JobsContext extends EditableChildrenContext implements JobsContextConstants
{
  /**
   * The period passed to addSimpleTrigger for the mail-check job; it is private, unlike the public
   * expired-events period below.
   */
  private static final long MAIL_CHECK_PERIOD = 120000L;
  public static final long REMOVE_EXPIRED_EVENTS_PERIOD = 3600000L;

  public static final String JOB_SERVER_RESTART = "serverRestart";
  public static final String JOB_SERVER_SHUTDOWN = "serverShutdown";
  public static final String JOB_REMOVE_EXPIRED_EVENTS = "removeExpiredEvents";
  public static final String JOB_CHECK_MAIL = "checkMail";

  /**
   * Captured at construction and handed to every child that buildChild creates.
   */
  private final UserContext userContext;

  public JobsContext(UserContext userContext)
  {
    // The child format comes from JobHelper.createJobInfoFormat(false), and JobContext is given as
    // the child class.
    super("jobs", Lsres.get().getString("schedScheduledJob"), JobContext.class, JobHelper.createJobInfoFormat(false));
    this.userContext = userContext;
    setDescription(Lsres.get().getString("schedScheduledJobs"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    addCreateAction(true, null, "ls_jobs_properties");
    AddScheduledJobAction addByDnDOp = new AddScheduledJobAction("createByDnD", Lsres.get().getString("schedCreateJob"));
    // The "*" entry makes the drag-and-drop action accept any context type, while manager
    // permissions restrict who may run it.
    addByDnDOp.setAcceptedContextTypes(new String[]{"*"});
    addByDnDOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(addByDnDOp);
    allowGrouping(Lsres.get().getString("schedJobGroups"));
    setIconId("st_jobs");
    addHelpAction("ls_jobs");
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // Only the child name is used; the readOnly and type arguments are ignored, so every child is
    // a JobContext tied to the same userContext.
    return new JobContext(userContext, cname);
  }

  public static void setupDefaultJobs() throws ContextException
  {
    // The manager is fetched once per setupDefaultJobs call and captured by all four anonymous
    // builders, so later builds use this instance.
    final JobManager jobManager = JobManager.get();

    // The pattern is recomputed before each builder with the same "%" argument, so all four
    // builders share one path pattern.
    String pattern = ContextUtils.jobsContextPath("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, JOB_REMOVE_EXPIRED_EVENTS, Lsres.get().getString("schedScheduledJob"),
        Cres.get().getString("rcCore"), Lsres.get().getString("evtRemoveExpiredEvents"), true)
    {
      public void build(String username) throws ContextException
      {
        // Input for the "removeExpired" action of the "events" context is built at build time with
        // the current caller controller, not at registration.
        DataTable input = ActionInputHelper.getActionInput("events", "removeExpired", false, null, Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), "events", "removeExpired", input);
        JobContext jc = jobManager.create(username, job);
        // The job is created first because addSimpleTrigger needs the resulting JobContext; the
        // repeat period is REMOVE_EXPIRED_EVENTS_PERIOD.
        jobManager.addSimpleTrigger(jc, null, null, 0, REMOVE_EXPIRED_EVENTS_PERIOD);
      }
    });

    pattern = ContextUtils.jobsContextPath("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, JOB_CHECK_MAIL, Lsres.get().getString("schedScheduledJob"),
        Cres.get().getString("rcCore"), Lsres.get().getString("mailCheckMail"), true)
    {
      public void build(String username) throws ContextException
      {
        DataTable input = ActionInputHelper.getActionInput("", "checkMail", false, null, Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), "", "checkMail", input);
        // The job is disabled before creation, so it is stored disabled, yet a trigger is still
        // attached below.
        job.setJobEnabled(false);
        JobContext jc = jobManager.create(username, job);
        jobManager.addSimpleTrigger(jc, null, null, 0, MAIL_CHECK_PERIOD);
      }
    });

    pattern = ContextUtils.jobsContextPath("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, JOB_SERVER_RESTART, Lsres.get().getString("schedScheduledJob"),
        Cres.get().getString("rcCore"), Lsres.get().getString("schedServerRestart"), true)
    {
      public void build(String username) throws ContextException
      {
        DataTable input = ActionInputHelper.getActionInput("", "restart", false, null, Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), "", "restart", input);
        // No trigger is added, so the restart job exists only as a created job until someone
        // schedules it.
        jobManager.create(username, job);
      }
    });

    pattern = ContextUtils.jobsContextPath("%");

    RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, JOB_SERVER_SHUTDOWN, Lsres.get().getString("schedScheduledJob"),
        Cres.get().getString("rcCore"), Lsres.get().getString("schedServerShutdown"), true)
    {
      public void build(String username) throws ContextException
      {
        DataTable input = ActionInputHelper.getActionInput("", "stop", false, null, Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), "", "stop", input);
        // Like the restart builder, this shutdown job is created without any trigger.
        jobManager.create(username, job);
      }
    });
  }
}
