/*
 * Represents one IP SLA test as a server context. It declares variables for the test's parameters,
 * schedule, reactions, statistics, history and alert thresholds, along with delete, synchronize,
 * configure, replicate and help actions. getIpSlaTest rebuilds an IpSlaTest bean from the
 * childInfo variable plus five of those section variables. A listener bound to
 * rttMonLatestRttOperTable is subscribed to "updated" events of the device context named by the
 * test's source, and it feeds this test's sense value into setStatus. The subscription follows the
 * source when childInfo changes and is dropped on destroy unless the context is being moved.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.ipsla.actions.DeleteTestAction;
import com.renretec.linkserver.plugin.context.ipsla.actions.SynchronizeTestsAction;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;

public class IpSlaTestContext extends EditableChildContext
{
  public static final String V_PARAMETERS = "parameters";
  public static final String V_SCHEDULE = "schedule";
  public static final String V_REACTION = "reaction";
  public static final String V_STATISTIC = "statistic";
  public static final String V_HISTORY = "history";
  public static final String V_ALERT_THRESHOLDS = "alertThresholds";
  
  /**
   * Clone of the shared channel statistics format; the static block below retargets its defaults
   * to the name "status", the variable contextStatus and an expression referring to status.
   */
  public static final TableFormat CHANNEL_STATISTICS_PROPERTIES = ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES.clone();
  
  private static final String A_DELETE_TEST = "deleteTest";
  private static final String A_SYNCHRONIZE_TEST = "synchronizeTest";
  /**
   * One listener instance per context, so the object added to a device context is the same one
   * later passed to removeEventListener.
   */
  private final TableUpdateListener listener = new TableUpdateListener();
  
  static
  {
    CHANNEL_STATISTICS_PROPERTIES.getField("name").setDefault("status");
    CHANNEL_STATISTICS_PROPERTIES.getField("variable").setDefault("contextStatus");
    
    // The default of the "parameters" field is itself a table, and its record receives the status
    // reference expression.
    DataTable properties = (DataTable)CHANNEL_STATISTICS_PROPERTIES.getField("parameters").getDefaultValue();
    properties.rec().setValue("expression", new Expression(new Reference("status")));
  }

  
  public IpSlaTestContext(String name)
  {
    super(name, true);
    
    // A ContextException from enableStatus is swallowed, so the context is still constructed
    // without an enabled status.
    try
    {
      enableStatus();
    }
    catch (ContextException ignored)
    {
    }
  }
  
  @Override
  public void setStatus(int status, String comment)
  {
    // The raw status is translated through the generalized status map, so the caller's comment is
    // discarded and replaced by the text for the generalized value.
    int generalizeStatus = IpSlaHelper.getGeneralizedResponseStatusesMap().get(status);
    String commentGeneralizedStatus = IpSlaHelper.getCommentGeneralizedStatus(generalizeStatus);
    super.setStatus(generalizeStatus, commentGeneralizedStatus);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setIconId("st_ipsla");
    
    // childInfo carries the IpSlaTest bean, which getIpSlaTest casts and then fills with the
    // section objects.
    addChildInfoVariable(IpSlaTest.FORMAT, false, IpSlaTest.class);
    
    VariableDefinition vd = new VariableDefinition(V_PARAMETERS, IpSlaParameters.FORMAT, true, true, Lres.get().getString("testParameters"), "default");
    vd.setHelpId("nm_ip_sla_test_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaParameters.class);
    // Only the parameters variable has a custom setter, so only parameter writes trigger the
    // synchronisation option update in ParametersSetter.
    vd.setSetter(new ParametersSetter());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_SCHEDULE, IpSlaSchedule.FORMAT, true, true, Lres.get().getString("testSchedule"), "default");
    vd.setHelpId("nm_ip_sla_test_schedule");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaSchedule.class);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_REACTION, IpSlaReactions.FORMAT, true, true, Lres.get().getString("testReaction"), "default");
    vd.setHelpId("nm_ip_sla_test_reactions");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaReactions.class);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_STATISTIC, IpSlaStatistic.FORMAT, true, true, Lres.get().getString("testStatistic"), "default");
    vd.setHelpId("nm_ip_sla_test_statistics");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaStatistic.class);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_HISTORY, IpSlaHistory.FORMAT, true, true, Lres.get().getString("testHistory"), "default");
    vd.setHelpId("nm_ip_sla_test_history");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaHistory.class);
    addVariableDefinition(vd);
    
    // Alert thresholds have no help id and are not attached to the bean by getIpSlaTest.
    vd = new VariableDefinition(V_ALERT_THRESHOLDS, IpSlaAlertThresholds.FORMAT, true, true, Lres.get().getString("testAlertThresholds"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(IpSlaAlertThresholds.class);
    addVariableDefinition(vd);
    
    // Statistics use the retargeted format, so channels default to the status expression on
    // contextStatus.
    enableContextStatistics("default", CHANNEL_STATISTICS_PROPERTIES);
    
    addConfigureAction(false);
    
    ServerActionDefinition deleteAction = new ServerActionDefinition(A_DELETE_TEST, Cres.get().getString("delete"), DeleteTestAction.class);
    deleteAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    deleteAction.setIconId("cm_delete");
    // 127 is the Delete key code
    deleteAction.setAccelerator(KeyStroke.getKeyStroke(127, 0));
    
    addActionDefinition(deleteAction);

    ServerActionDefinition synchronizeAction = new ServerActionDefinition(A_SYNCHRONIZE_TEST, Lres.get().getString("synchronize"), SynchronizeTestsAction.class);
    synchronizeAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    synchronizeAction.setIconId("cm_sync");
    addActionDefinition(synchronizeAction);

    // Replication is offered only for contexts of this same type.
    addReplicateAction(false, new String[] {getType()});
    
    // With an empty source, no device is watched. If the device context is not found, no listener
    // is added and nothing here retries later.
    if (!getIpSlaTest().getSource().isEmpty()) {
      Context deviceContext = Server.getContextManager().get(getIpSlaTest().getSource(), Server.getCallerController());
      if (deviceContext != null)
        deviceContext.addEventListener("updated", listener);
    } 
    addHelpAction("nm_ip_sla");
  }
  
  /**
   * Adds one channel per status value 0 through 5 (six channels). IpSlaTestManager.create calls
   * this once the new child's variables are written.
   */
  public void createNacessaryStatisticsChannels()
  {
    for (int ch = 0; ch <= 5; ch++)
    {
      addStatusStatisticChannel(ch);
    }
  }
  
  private void addStatusStatisticChannel(int channel)
  {
    // For channel 3 the expression is "{status}==3", stored as channel "status3" on contextStatus,
    // and only its average is kept.
    ChannelProperties properties = new ChannelProperties("{status}==" + channel);
    properties.setAverage(true);
    properties.setMinimum(false);
    properties.setMaximum(false);
    properties.setTotal(false);
    properties.setFirst(false);
    properties.setLast(false);
    getContextStatistics().addStatisticsChannel("status" + channel, "contextStatus", properties);
  }
  
  /**
   * Every call rereads childInfo and five section variables with the context manager's caller
   * controller, then attaches the sections to the childInfo bean.
   */
  public IpSlaTest getIpSlaTest() 
  {
    IpSlaTest test = (IpSlaTest)getVariableObject("childInfo", getContextManager().getCallerController());
    IpSlaParameters parameters = (IpSlaParameters) getVariableObject("parameters", getContextManager().getCallerController());
    IpSlaSchedule schedule = (IpSlaSchedule) getVariableObject("schedule", getContextManager().getCallerController());
    IpSlaReactions reactions = (IpSlaReactions) getVariableObject("reaction", getContextManager().getCallerController());
    IpSlaStatistic statistics = (IpSlaStatistic) getVariableObject("statistic", getContextManager().getCallerController());
    IpSlaHistory history = (IpSlaHistory) getVariableObject("history", getContextManager().getCallerController());
    test.setParameters(parameters);
    test.setSchedule(schedule);
    test.setReactions(reactions);
    test.setStatistic(statistics);
    test.setHistory(history);
    return test;
  }
  
  /**
   * Each added action, including those added in setupMyself, is compared by name with the admin
   * "dashboardTest" launch action, and a match becomes the default action.
   */
  @Override
  public void addActionDefinition(ActionDefinition def)
  {
    super.addActionDefinition(def);
    
    String testDashboardLaunchActionName = DashboardContext.getLaunchActionName("admin", "dashboardTest");
    
    if (testDashboardLaunchActionName.equals(def.getName())){
      def.setDefault(true);
    }    
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    IpSlaContextPlugin.LOGGER.debug("Start setVchildInfo");
    
    // The stored record is read with the server caller so the old source can be compared and
    // unsubscribed.
    DataRecord oldRec = getVariable("childInfo", Server.getCallerController()).rec();
    DataRecord newRec = value.rec();
    
    // An unchanged record returns early, so listeners stay put and super.setVchildInfo is not
    // called.
    if (oldRec != null && oldRec.equals(newRec)) {
      return;
    }

    // The listener is detached from the old source device first and attached to the new one, and
    // only then is the value stored through super.
    if (oldRec != null)
    {
      Context deviceContext = Server.getContextManager().get(oldRec.getString("source"), Server.getCallerController());
      if (deviceContext != null)
        deviceContext.removeEventListener("updated", listener);
    }

    if (newRec != null)
    {
      Context deviceContext = Server.getContextManager().get(newRec.getString("source"), Server.getCallerController());
      if (deviceContext != null)
        deviceContext.addEventListener("updated", listener);
    }
    super.setVchildInfo(def, caller, request, value);
  }
  
  @Override
  public void destroy(boolean moving)
  {
    // A moved test keeps its listener; a destroyed one is detached from its source device.
    if (!moving && !getIpSlaTest().getSource().isEmpty())
    {
      // The source is read from this context's own variables before super.destroy runs.
      Context deviceContext = Server.getContextManager().get(getIpSlaTest().getSource(), Server.getCallerController());
      if (deviceContext != null)
        deviceContext.removeEventListener("updated", listener);
    }
    super.destroy(moving);
  }
  
  /**
   * Inner class, so handleUpdate reads the enclosing test's number and sets that context's status.
   */
  private class TableUpdateListener extends ServerVariableUpdateListener
  {
    TableUpdateListener()
    {
      super("rttMonLatestRttOperTable");
    }
    
    @Override
    public void handleUpdate(Event event, DataTable variableValue) throws EventHandlingException
    {
      int status;
      try {
        // The row matching this test number is located in the updated table, and its
        // rttMonLatestRttOperSense column is taken as the raw status.
        int testNumber = getIpSlaTest().getTestNumber();
        DataRecord rec = IpSlaUtils.findRecordIn(variableValue, testNumber);
        status = rec.getInt("rttMonLatestRttOperSense");
      } catch (ContextException ex) {
        // If reading the test or the row fails with a ContextException, raw status 0 is reported
        // instead.
        status = 0;
      }
      setStatus(status, null);
    }
  }
  
  /**
   * Stores the value through the default setter first, then updates synchronisation options for
   * the tables under the caller's username.
   */
  private final class ParametersSetter implements VariableSetter {
    
    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
      
      IpSlaContextPlugin.LOGGER.debug("Change " + def.getName());

      executeDefaultSetter(def, caller, value);
      IpSlaUtils.setSynchronisationOptionsForNecessaryTables((IpSlaTestContext) con, caller.getUsername());
      return true;
    }
  }
  
}
