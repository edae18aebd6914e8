/*
 * Registers the VOIP context plugin. When it is installed into a ContextManager, VoipHelper
 * creates the queries, widgets, dashboards, statistics channels and models of the shared VOIP
 * group in a fixed order, and then the base plugin install runs. The public string constants give
 * those objects names that helpers, dashboards and widgets all refer to. The static path methods
 * build per-owner context names under the owner's user context, beneath either "voip" or
 * "voip_groups", with an optional device name appended.
 */
package com.renretec.linkserver.plugin.context.voip;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.group.Group;

import org.apache.log4j.Logger;

public class VoipContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  private static final String LOG = "ag.context.voip";

  public static final Logger LOGGER = Logger.getLogger(LOG);

  public static final String CTX_VOIP = "voip";

  public static final String ID = "com.renretec.linkserver.plugin.context.voip";

  /**
   * Built once when the class loads. It is passed to every VoipHelper create step except the
   * statistics channels, and its title uses the same "voip" resource key as the plugin's display
   * name.
   */
  public static final Group GROUP_VOIP =
      new Group(CTX_VOIP, Lres.get().getString("voip"), true);

  public static final String DASHBOARD_SUMMARY = "voipSummary";

  public static final String DASHBOARD_PHONE = "voipPhone";
  
  public static final String DASHBOARD_CALL_MANAGER_OVERVIEW = "voipCallManagerOverview";

  public static final String QUERY_INCOMING_TESTS = "voipIncomingTests";

  public static final String QUERY_OUTGOING_TESTS = "voipOutgoingTests";
  
  public static final String QUERY_OVERVIEW = "voipOverview";
  
  public static final String QUERY_CALL_MANAGERS = "voipCallManagers";

  public static final String QUERY_CALL_MANAGER_STATISTICS = "voipCallManagerStats";

  public static final String QUERY_CALL_MANAGER_CONNECTED_PHONES = "voipCallManagerConnectedPhones";
  
  public static final String QUERY_PHONE_DETAILS = "voipPhoneDetails";

  public static final String QUERY_AVG_PARAMETERS = "voipAvgParameters";

  public static final String QUERY_CCM_CLUSTER_TABLE = "voipCcmClusterTable";

  public static final String QUERY_CCM_PHONES = "voipCcmPhones";

  public static final String QUERY_CCM_GATEWAYS = "voipCcmGateways";

  public static final String QUERY_CCM_CTI_DEVICES = "voipCcmCtiDevices";

  public static final String QUERY_CCM_MEDIA_DEVICES = "voipCcmMediaDevices";

  public static final String QUERY_CCM_SIP_TRUNKS = "voipCcmSipTrunks";

  public static final String MODEL_CALL_MANAGER_STATISTICS = "voipCallManagerStatistics";

  public static final String VD_CALL_MANAGER_STATISTICS_PHONES = "voipCallManagerStatisticsPhones";

  public static final String VD_CALL_MANAGER_UNREGISTERED_PHONES_PERCENT = "voipUnregisteredPhonesPercent";

  public static final String VD_CALL_MANAGER_DECEASED_PHONES_PERCENT = "voipDeceasedPhonesPercent";

  public static final String MODEL_AVERAGE_PARAMETERS = "voipAverageParameters";

  public static final String VD_AVERAGE_MOS = "voipAverageMos";

  public static final String VD_AVERAGE_JITTER = "voipAverageJitter";

  public static final String VD_AVERAGE_LATENCY = "voipAverageLatency";

  public static final String WIDGET_CALL_MANAGER_STATISTICS = "voipCallManagerStatistics";
  
  public static final String WIDGET_CALL_MANAGER_JITTER = "voipCallManagerJitter";
  
  public static final String WIDGET_CALL_MANAGER_LATENCY = "voipCallManagerLatency";
  
  public static final String WIDGET_CALL_MANAGER_MOS = "voipCallManagerMos";
  
  public static final String WIDGET_CALL_MANAGER_PACKET_LOSS = "voipCallManagerPacketLoss";
  
  public static final String WIDGET_CCM_PHONES_COUNT = "ccmPhonesCount";

  public VoipContextPlugin()
  {
    super(Lres.get().getString("voip"));
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // Passed to createQueries as the owner name used to build the incoming and outgoing test query
    // formats.
    String username = "admin";
    // Any failure from the five create steps is wrapped in a ContextException. A failing step
    // therefore skips the steps after it and also skips super.install(cm) below.
    try
    {
      VoipHelper.createQueries(GROUP_VOIP, username);
      VoipHelper.createWidgets(GROUP_VOIP);
      VoipHelper.createDashboards(GROUP_VOIP);
      VoipHelper.createDefaultStatisticsChannels();
      VoipHelper.createModels(GROUP_VOIP);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex);
    }

    // Reached only after all five create steps have returned normally.
    super.install(cm);
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Adds nothing to the base behaviour; the VOIP objects are created only by
    // install(ContextManager).
    super.install(context);

  }

  /**
   * For owner o the result is createName(userContextPath(o), "voip"). The two-argument overload
   * below appends the device name under that path.
   */
  public static String contextPath(String owner)
  {
    return ContextUtils.createName(ContextUtils.userContextPath(owner), CTX_VOIP);
  }

  public static String contextPath(String owner, String device)
  {
    return ContextUtils.createName(contextPath(owner), device);
  }

  public static String groupsContextPath(String owner)
  {
    // Mirrors contextPath but uses "voip_groups", so one owner's group contexts and device
    // contexts are named under different parent names.
    return ContextUtils.createName(ContextUtils.userContextPath(owner), "voip_groups");
  }

  public static String groupContextPath(String owner, String device)
  {
    return ContextUtils.createName(groupsContextPath(owner), device);
  }
}
