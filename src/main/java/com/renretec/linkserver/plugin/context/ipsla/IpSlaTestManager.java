/*
 * Singleton that creates, updates, deletes and looks up IP SLA test contexts under a user's tests
 * container, acting through the server caller controller. create calls the container's "create"
 * function with the test bean converted to a table, fetches the new child by the test's name,
 * writes the parameters, schedule, reaction, statistic and history variables, then adds the status
 * statistics channels. update rewrites the description and the same five variables on an existing
 * child. Neither method writes alert thresholds.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class IpSlaTestManager
{
  /**
   * Eagerly built single instance returned by get.
   */
  private static IpSlaTestManager INSTANCE = new IpSlaTestManager();
  
  public static IpSlaTestManager get()
  {
    return INSTANCE;
  }
  
  /**
   * True when any context exists at the path built from the user and test names.
   */
  public boolean exists(String user, String test)
  {
    return Server.getContextManager().get(IpSlaHelper.testContextPath(user, test), Server.getCallerController()) !=  null;
  }
  
  public IpSlaTestContext create(IpSlaTestsContext testsContext, IpSlaTest test) throws ContextException
  {
    CallerController callerController = Server.getCallerController();
    // The bean is converted in IpSlaTest format, the same format the container uses for its
    // children.
    testsContext.callFunction("create", callerController, DataTableConversion.beanToTable(test, IpSlaTest.FORMAT, true));
    
    // The child is fetched by test.getName(), so the create function must have named it that way
    // for the cast and the following writes to work.
    IpSlaTestContext context = (IpSlaTestContext)testsContext.getChild(test.getName(), callerController);
    IpSlaParameters parameters = test.getParameters();
    parameters = test.getParameters();
    // Writing parameters goes through the ParametersSetter registered on that variable, which also
    // updates synchronisation options.
    context.setVariable(IpSlaTestContext.V_PARAMETERS, callerController, DataTableConversion.beanToTable(parameters, IpSlaParameters.FORMAT, true));
    IpSlaSchedule schedule = test.getSchedule();
    schedule = test.getSchedule();
    context.setVariable(IpSlaTestContext.V_SCHEDULE, callerController, DataTableConversion.beanToTable(schedule, IpSlaSchedule.FORMAT, true));
    IpSlaReactions reactions = test.getReactions();
    reactions = test.getReactions();
    context.setVariable(IpSlaTestContext.V_REACTION, callerController, DataTableConversion.beanToTable(reactions, IpSlaReactions.FORMAT, true));
    IpSlaStatistic statistic = test.getStatistic();
    statistic = test.getStatistic();
    context.setVariable(IpSlaTestContext.V_STATISTIC, callerController, DataTableConversion.beanToTable(statistic, IpSlaStatistic.FORMAT, true));
    IpSlaHistory history = test.getHistory();
    history = test.getHistory();
    context.setVariable(IpSlaTestContext.V_HISTORY, callerController, DataTableConversion.beanToTable(history, IpSlaHistory.FORMAT, true));
    // Statistics channels are added last, once the child and its variables exist.
    context.createNacessaryStatisticsChannels();
    return context;
  }
  
  public void delete(String username, IpSlaTest test) throws ContextException
  {
    IpSlaTestsContext con = getIpSlaTestsContext(username);
    // The bean itself, not a converted table, is the argument to the container's "delete"
    // function.
    con.callFunction("delete", Server.getCallerController(), new Object[]{test});
  }
  
  public void update(IpSlaTestsContext testsContext, IpSlaTest test) throws ContextException
  {
    IpSlaTestContext exist = (IpSlaTestContext)testsContext.getChild(test.getName(), Server.getCallerController());
    // A test with no matching child is ignored: update never creates a context.
    if (exist != null)
    {
      exist.setDescription(test.getDescription());
      
      CallerController callerController = Server.getCallerController();
      IpSlaParameters parameters = test.getParameters();
      parameters = test.getParameters();
      // Each section is converted with its own format. The parameters write again passes through
      // ParametersSetter.
      exist.setVariable(IpSlaTestContext.V_PARAMETERS, callerController, DataTableConversion.beanToTable(parameters, IpSlaParameters.FORMAT, true));
      CallerController callerForSchedule = Server.getCallerController();
      IpSlaSchedule schedule = test.getSchedule();
      schedule = test.getSchedule();
      exist.setVariable(IpSlaTestContext.V_SCHEDULE, callerForSchedule, DataTableConversion.beanToTable(schedule, IpSlaSchedule.FORMAT, true));
      CallerController callerForReaction = Server.getCallerController();
      IpSlaReactions reactions = test.getReactions();
      reactions = test.getReactions();
      exist.setVariable(IpSlaTestContext.V_REACTION, callerForReaction, DataTableConversion.beanToTable(reactions, IpSlaReactions.FORMAT, true));
      CallerController callerForStatistic = Server.getCallerController();
      IpSlaStatistic statistic = test.getStatistic();
      statistic = test.getStatistic();
      exist.setVariable(IpSlaTestContext.V_STATISTIC, callerForStatistic, DataTableConversion.beanToTable(statistic, IpSlaStatistic.FORMAT, true));
      CallerController callerForHistory = Server.getCallerController();
      IpSlaHistory history = test.getHistory();
      history = test.getHistory();
      exist.setVariable(IpSlaTestContext.V_HISTORY, callerForHistory, DataTableConversion.beanToTable(history, IpSlaHistory.FORMAT, true));
    }
  }
  
  public IpSlaTestsContext getIpSlaTestsContext(String username)
  {
    // Resolves the container from the username's tests path and casts it; the lookup result is
    // returned unchecked.
    return (IpSlaTestsContext)Server.getContextManager().get(IpSlaHelper.testsContextPath(username), Server.getCallerController());
  }
}
