/*
 * Adds scheduled-job support: every user context gets a jobs child, and each non-distributed
 * report context gets a schedule action. When installed on the context manager, it creates default
 * jobs and the jobs aggregation contexts, and adds a scheduler context under the root. It also
 * replaces the root restart and stop implementations with versions that can defer the operation,
 * and then starts the Quartz scheduler. The scheduler sits in one static field shared by all
 * instances. startScheduler shuts down any existing scheduler before building a new one, and
 * deinstall stops it.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.TimeUnitsManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ServerUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class JobsContextPlugin extends AbstractContextPlugin implements ContextPlugin {

  public static final String ID = "com.renretec.linkserver.plugin.context.jobs";

  public static final String A_SCHEDULE = "schedule";

  /**
   * Null until startScheduler gets a scheduler from the factory, and set back to null by every
   * stopScheduler call, even when shutdown throws.
   */
  private static Scheduler scheduler;

  public JobsContextPlugin() {
    super(Lsres.get().getString("schedScheduledJobs"));
  }

  @Override
  public void initialize() throws PluginException {
    super.initialize();

    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.jobsContextPath("%"),
        Lsres.get().getString("schedScheduledJobs"), true, true));

  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    // Only user contexts get the builder, which adds the per-user jobs context when the user's
    // resources are built and removes it when they are dismantled.
    if (context instanceof UserContext) {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.jobsContextPath("%")) {

        @Override
        public void buildImpl(UserContext context) throws ContextException {
          context.addChild(new JobsContext(context));
          context.addVisibleChild(ContextUtils.jobsContextPath(context.getName()));
        }

        @Override
        public void dismantleImpl(UserContext context) throws ContextException {
          // Undoes buildImpl in reverse order: the visible link is removed first, then the child
          // itself.
          context.removeVisibleChild("jobs", false);
          context.removeChild("jobs");
        }
      });
    }

    // Both conditions must hold, so distributed copies of a report and other context types get no
    // schedule action; running it needs manager permissions.
    if (!context.isDistributed() && Util.equals(context.getType(), "report")) {
      ServerActionDefinition scheduleAction = new ServerActionDefinition(JobsContextPlugin.A_SCHEDULE, ScheduleReportAction.class);
      scheduleAction.setDescription(Lsres.get().getString("rptScheduleReport"));
      scheduleAction.setIconId("st_job");
      scheduleAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
      context.addActionDefinition(scheduleAction);
    }

	super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Default jobs are set up before the aggregation contexts and the scheduler context are added;
    // the scheduler starts only after all of these exist.
    JobsContext.setupDefaultJobs();
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "jobs", Lsres.get().getString("schedScheduledJobs"), 0, "st_jobs", "ls_jobs", Lsres.get().getString("schedJobGroups"), true);
    
    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild("jobs");
    root.addChild(new JobSchedulerContext());

    // The root must already define restart and stop functions, because their definitions are
    // fetched here and their implementations swapped.
    root.getFunctionDefinition("restart").setImplementation(scheduledRestartImplementation);
    root.getFunctionDefinition("stop").setImplementation(scheduledStopImplementation);
    
    startScheduler();
    super.install(cm);
  }

  @Override
  public void deinstall(ContextManager cm) throws ContextException, PluginException {
    // The scheduler is shut down before the base deinstall runs.
    stopScheduler();
    super.deinstall(cm);
  }

  /**
   * The delay parameter is added to the current epoch time, so it is in milliseconds. For example,
   * delay 60000 and instantly false schedule a single trigger on the admin user's serverRestart
   * job one minute from now. All caller controllers are notified of the delay and reason first.
   */
  private final FunctionImplementation scheduledRestartImplementation = new FunctionImplementation() {

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
        throws ContextException {
      // Runs before any parameter is read, so a disallowed restart fails even when it is only
      // scheduled.
      ServerUtils.checkRestartAllowed();

      boolean instantly = parameters.rec().getBoolean("instantly");
      long delay = parameters.rec().getLong("delay");
      String reason = parameters.rec().getString("reason");

      if (instantly) {
        Server.restart();
      } else {
        TimeUnitsManager tum = new TimeUnitsManager(TimeHelper.SECOND, TimeHelper.HOUR);
        for (CallerController cc : DefaultCallerController.getControllers()) {
          cc.sendFeedback(3,
              MessageFormat.format(Lsres.get().getString("srvRestartScheduled"), tum.createTimeString(delay)) + reason);
        }

        JobContext jobContext = JobManager.get().getJobContext("admin", "serverRestart");
        if (jobContext == null) {
          // Without the admin serverRestart job context the deferred restart cannot be scheduled,
          // so the call fails with the missing context's path.
          throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.jobContextPath("admin", "serverRestart"));
        }
        JobManager.get().addSimpleTrigger(jobContext, new Date((new Date()).getTime() + delay), null, 1,
             86400000L);
      }

      // Neither branch produces an output table.
      return null;
    }
  };

  /**
   * Works like the restart implementation, but skips the restart-allowed check and targets the
   * admin user's serverShutdown job with a shutdown message.
   */
  private final FunctionImplementation scheduledStopImplementation = new FunctionImplementation() {

    @Override
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
        throws ContextException {
      boolean instantly = parameters.rec().getBoolean("instantly");
      long delay = parameters.rec().getLong("delay");
      String reason = parameters.rec().getString("reason");

      if (instantly) {
        Server.stop();
      } else {
        TimeUnitsManager tum = new TimeUnitsManager(TimeHelper.SECOND, TimeHelper.HOUR);
        for (CallerController cc : DefaultCallerController.getControllers()) {
          cc.sendFeedback(3,
              MessageFormat.format(Lsres.get().getString("srvShutdownScheduled"), tum.createTimeString(delay)) + reason);
        }

        JobContext jobContext = JobManager.get().getJobContext("admin", "serverShutdown");
        if (jobContext == null) {
          throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.jobContextPath("admin", "serverShutdown"));
        }
        JobManager.get().addSimpleTrigger(jobContext, new Date((new Date()).getTime() + delay), null, 1,
            86400000L);
      }

      return null;
    }
  };
  // Methods --------------------------------------------------

  public void startScheduler() throws PluginException {
    Log.SCHEDULER.info(Lsres.get().getString("srvStStartingScheduler"));
    Server.setStartupStatus(Lsres.get().getString("srvStStartingScheduler"));

    // Locking on the runtime class serializes concurrent starts. Calling stopScheduler inside the
    // lock means an existing scheduler is shut down before the static field is replaced.
    synchronized (getClass()) {
      stopScheduler();

      Properties props = new Properties();
      // Quartz is configured with a job store class from this package and a pool of 3 worker
      // threads at priority 5.
      props.put("org.quartz.jobStore.class", "com.renretec.linkserver.plugin.context.jobs.JobStoreSupport");
      props.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
      props.put("org.quartz.threadPool.threadCount", "3");
      props.put("org.quartz.threadPool.threadPriority", "5");
      props.put("org.quartz.threadPool.threadsInheritContextClassLoaderOfInitializingThread", "true");

      // The thread context class loader is switched to the plugin's loader so Quartz builds its
      // components through it, and worker threads inherit it because of the property above; the
      // finally block restores the caller's loader on every path.
      ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(getManager().getPluginClassLoader(getDescriptor()));

        SchedulerFactory schedulerFactory = new StdSchedulerFactory(props);
        scheduler = schedulerFactory.getScheduler();

        // In safe mode the scheduler is created but not started, so getScheduler returns a
        // non-null scheduler that fires nothing.
        if (!Server.getRuntimeConfig().isSafeMode()) {
          scheduler.start();
        }
      } catch (SchedulerException ex) {
        // Start failures are only logged; if the factory itself threw, the field stays null. A
        // PluginException from stopScheduler still propagates.
        Log.SCHEDULER.fatal("Can't start scheduler: " + ex.getMessage(), ex);
      } finally {
        Thread.currentThread().setContextClassLoader(oldLoader);
      }
    }
  }

  private void stopScheduler() throws PluginException {
    try {
      if (scheduler != null) {
        // Passing true makes Quartz wait for running jobs to finish before shutdown returns.
        scheduler.shutdown(true);
      }
    } catch (SchedulerException ex) {
      throw new PluginException("Error stopping scheduler: " + ex.getMessage(), ex);
    } finally {
      scheduler = null;
    }
  }

  /**
   * May return null before the first start, after a failed start or after deinstall.
   */
  public static Scheduler getScheduler() {
    return scheduler;
  }

}
