/*
 * Wires device server support into the context tree. Installing on the root adds an aggregation
 * context over every user's deviceservers context, plus the external device servers context.
 * Installing on a user adds that user's dsgroups group context and a DeviceServersContext.
 * Installing on the manager marks the visible children of the existing per-user contexts, listens
 * for contextAdded to do the same for new ones, and starts a listener thread when a device server
 * port is configured. It also registers query and event filter builders, while launch registers
 * the periodic discovery job. deinstall removes the listener and stops the thread.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.context.AggregationContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.queries.Query;
import com.renretec.linkserver.plugin.context.queries.QueryManager;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;
import com.renretec.linkserver.user.UserContext;

public class DeviceServersContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  private static final String                QUERY_BUZZ_ALL_DXTERNAL_DSS           = "buzzAllDxternalDss";
  private static final String                QUERY_ALL_DEVICE_SERVERS              = "allDeviceServers";
  private static final String                QUERY_DS_TRAFFIC_STATS                = "dsTrafficStats";

  private static final String                JOB_DISCOVER_EXTERNAL_DSS             = "discoverAndConnectExternalDeviceServers";

  // Ten minutes
  private static final long                  AUTO_DISCOVERY_PERIOD                 = 600000L;

  private static final String                FILTER_DEVICE_SERVER_EVENTS           = "deviceServerEvents";

  /**
   * Stays null when the configured port is not positive; deinstall checks for that before shutting
   * it down.
   */
  private DeviceServersServerThread          deviceServersServerThread;

  final static String                        V_CONFIG = "config";

  final static String                        VF_CONFIG_AUTO_REGISTRATION                 = "autoRegistration";

  /**
   * Per-user configuration: one record with a single boolean, autoRegistration; userInit uses it
   * as the format of the config variable.
   */
  private static final TableFormat VF_CONFIG                             =
          new TableFormat(
          1,
          1,
          "<" + VF_CONFIG_AUTO_REGISTRATION + "><B><A=1><D=" + Lsres.get().getString("userEnableDssAutoReg") + ">"
  );

  public DeviceServersContextPlugin()
  {
    super(Lsres.get().getString("dsDeviceServers"));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof RootContext)
    {
      // Pattern with a wildcard in the user position, so the aggregation covers the deviceservers
      // context of every user.
      String pattern = ContextUtils.createName(
              new String[]
              {
                "users", "%", "deviceservers"
              });
      context.addChild(new AggregationContext(
              "deviceservers",
              Lsres.get().getString("sqlAllDeviceServers"),
              pattern,
              "st_deviceservers",
              "ls_conref_device_servers"
      ));

      context.addChild(new ExternalDeviceServersContext());
    }

    if (context instanceof UserContext)
    {
      UserContext userContext = (UserContext)context;

      userContext.addChild(new GroupsContext(
              userContext,
              "dsgroups",
              Lsres.get().getString("grpDssGroups"),
              null,
              ContextUtils.getTypeForClass(DeviceServerContext.class))
      );

      userContext.addChild(new DeviceServersContext(userContext));
      // Makes the new per-user container a visible child of the user context.
      userContext.addVisibleChild("deviceservers", false);
    }

    // The base install runs after the children have been added.
    super.install(context);
  }

  @Override
  public void install(ContextManager contextManager) throws ContextException, PluginException
  {
    // The "*" mask matches each user's existing DeviceServersContext; every match is cast to that
    // type in initDeviceServersContext.
    String mask = ContextUtils.deviceServersContextName("*");

    for (Context con : ContextUtils.expandMaskToContexts(mask, contextManager, Server.getCallerController()))
      initDeviceServersContext(con);

    // Contexts created after the loop above are handled by the listener; registering it afterwards
    // covers contexts that already exist as well as new ones.
    contextManager.getRoot().addEventListener("contextAdded", ADD_LISTENER);

    try
    {
      // With a port of zero or less no thread is started. Any failure while starting is rethrown
      // as a PluginException, which ends the install before the builders below are registered.
      if (Server.getConfig().getDeviceServerPort() > 0)
      {
        deviceServersServerThread = new DeviceServersServerThread(this, Server.getConfig().getDeviceServerPort(), false);
        deviceServersServerThread.start();
      }
    }
    catch(Exception ex)
    {
      throw new PluginException(ex.getMessage(), ex);
    }

    String pattern;

    pattern = ContextUtils.queriesContextName("%");
    // Each builder is registered against the queries context pattern with a user wildcard; its
    // build method creates the query for the user name it is given.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_ALL_DEVICE_SERVERS, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlAllDeviceServers"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        QueryManager mgr = QueryManager.get();

        Query query = new Query(getName(), getDescription());

        // Selects the deviceServerInfo variable of every device server of every user.
        query.setQuery("SELECT * FROM " + ContextUtils.deviceServerContextName("*", "*") + ":" + "deviceServerInfo");

        mgr.create(username, query);
      }
    });

    pattern = ContextUtils.queriesContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_BUZZ_ALL_DXTERNAL_DSS, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlBuzzAllExternalDss"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        QueryManager mgr = QueryManager.get();

        Query query = new Query(getName(), getDescription());

        query.setQuery("SELECT * FROM external_device_servers.*:buzz()");

        mgr.create(username, query);
      }
    });

    pattern = ContextUtils.queriesContextName("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, QUERY_DS_TRAFFIC_STATS, Lsres.get().getString("sqlQuery"), Lsres.get().getString("sqlDssTrafficStats"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        QueryManager mgr = QueryManager.get();

        Query query = new Query(getName(), getDescription());

        // Reads status and deviceServerInfo together for each server, returns the owner, the name
        // and both traffic directions, and sorts by owner and then by name.
        query.setQuery(
                "SELECT \n" +
                " info.deviceServerInfo$owner, \n" +
                " info.deviceServerInfo$name, \n" +
                " info.status$servertods, \n" +
                " info.status$dstoserver \n" +
                "FROM \n" +
                " users.*.deviceservers.*:status:deviceServerInfo as info \n" +
                "ORDER BY \n" +
                " info.deviceServerInfo$owner, \n" +
                " info.deviceServerInfo$name"
        );

        mgr.create(username, query);
      }
    });

    pattern = ContextUtils.eventFiltersContextName("%");
    // The filter gets two rules, both matching any event name: one for events of each user's
    // deviceservers container and one for events of every server beneath it.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, FILTER_DEVICE_SERVER_EVENTS, Cres.get().getString("efEventFilter"), Lsres.get().getString("efDeviceServerEvents"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        EventFilterManager mgr = EventFilterManager.get();

        EventFilter filter = new EventFilter(getName(), getDescription());

        EventFilterContext fc = EventFilterManager.get().create(username, filter);

        String mask = ContextUtils.createName(new String[] { "users", "*", "deviceservers" });
        EventFilterRule rule = new EventFilterRule(Lsres.get().getString("efDeviceServersEvents"), mask, "*");

        mgr.addRule(fc, rule);

        mask = ContextUtils.createName(new String[] { "users", "*", "deviceservers", "*" });
        rule = new EventFilterRule(Lsres.get().getString("efDeviceServerEvents"), mask, "*");

        mgr.addRule(fc, rule);
      }
    });

    // The base install runs last, after the listener, the thread and the builders are in place.
    super.install(contextManager);
  }

  @Override
  public void launch() throws PluginException
  {
    super.launch();

    String pattern = ContextUtils.jobsContextName("%");
    // Registered at launch rather than at install. The job calls autoDiscover on
    // external_device_servers with that action's input, on a trigger whose period is
    // AUTO_DISCOVERY_PERIOD.
    RepositoryManager.get().add(new DefaultResourceBuilder(pattern, JOB_DISCOVER_EXTERNAL_DSS, Lsres.get().getString("schedScheduledJob"), Lsres.get().getString("edsDiscoverAndConnect"))
    {
      @Override
      public void build(String username) throws ContextException
      {
        JobManager mgr = JobManager.get();

        DataTable input = ActionInputHelper.getActionInput("external_device_servers", "autoDiscover", false, null,
                Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), "external_device_servers", "autoDiscover", input);

        JobContext jc = mgr.create(username, job);

        mgr.addSimpleTrigger(jc, null, null, 0, AUTO_DISCOVERY_PERIOD);
      }
    });
  }

  /**
   * Creates the user's configuration context holding the config variable in the VF_CONFIG format.
   */
  public void userInit(Context userContext) throws PluginException
  {
    TableFormat configFormat = VF_CONFIG;

    VariableDefinition vd = new VariableDefinition(V_CONFIG, configFormat, true, true, Cres.get().getString("configuration"), "default");

    createUserConfigContext(userContext, vd);
  }

  @Override
  public void deinstall(ContextManager contextManager) throws ContextException, PluginException
  {
    // The base deinstall runs first; the listener removal and the thread shutdown follow it.
    super.deinstall(contextManager);

    contextManager.getRoot().removeEventListener("contextAdded", ADD_LISTENER);

    if (deviceServersServerThread != null)
      deviceServersServerThread.shutdown();
  }

  /**
   * Makes deviceservers and external_device_servers visible children of the given context; a
   * context of any other type makes the cast throw.
   */
  private static void initDeviceServersContext(Context con)
  {
    DeviceServersContext dsc = (DeviceServersContext)con;
    dsc.addVisibleChild("deviceservers");
    dsc.addVisibleChild("external_device_servers");
  }

  /**
   * Shared by install and deinstall so that removeEventListener gets the same instance that was
   * added. It resolves the path in the event's context field and initializes only
   * DeviceServersContext instances, ignoring every other added context.
   */
  private static ServerEventListener ADD_LISTENER = new ServerEventListener()
  {
    @Override
    public void handle(Event ev)
    {
      String path = ev.getData().rec().getString("context");
      Context con = Server.getContextManager().get(path, Server.getCallerController());

      if (con != null && (con instanceof DeviceServersContext))
        initDeviceServersContext(con);
    }
  };
}
