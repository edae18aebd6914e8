/*
 * Builds the VOIP content and registers it: queries through IpSlaHelper, chart widgets, dashboards
 * and a model in RepositoryManager, and statistics channels in the server's statistics manager.
 * Each channel is a gauge computed from an expression string assembled here. Three channels select
 * phones by registration state in ccmeEphoneActTable, and four average jitter, latency, MOS and
 * packet loss over rows filtered by RTT type. Widgets and channels are linked only through the
 * shared names in VoipStatisticsConstants, so a channel name changed in one place must be changed
 * in the other. The two test widget builders and the validity expression are returned for callers
 * to use.
 */
package com.renretec.linkserver.plugin.context.voip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;
import com.renretec.linkserver.plugin.context.voip.dashboards.DashboardCallManagerOverview;
import com.renretec.linkserver.plugin.context.voip.dashboards.DashboardSummary;
import com.renretec.linkserver.plugin.context.voip.models.ModelVoipCallManagerStats;
import com.renretec.linkserver.plugin.context.voip.queries.Queries;
import com.renretec.linkserver.plugin.context.voip.widgets.WidgetMaximumStatisticChartBuilder;
import com.renretec.linkserver.plugin.context.voip.widgets.WidgetMinMaxAvgStatisticChartBuilder;
import com.renretec.linkserver.statistics.ChannelProperties;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.rrd4j.DsType;

public class VoipHelper 
{
  public static final String VOIP_CATEGORY = Cres.get().getString("rcNM");

  public static final String VOIP_DESCRIPTION = Lres.get().getString("voip");
  
  /**
   * These values are compared against ccmeEphoneRegState in getPhoneRegStateExpression and are
   * also the keys of getPhonesStatsValues.
   */
  public static final int PHONE_REG_STATE_REGISTERED = 1;

  public static final int PHONE_REG_STATE_UNREGISTERED = 2;
  
  public static final int PHONE_REG_STATE_DECEASED = 3;

  /**
   * Returns a new map on every call. LinkedHashMap keeps the order registered, unregistered,
   * deceased, and the int keys are boxed to Integer, so lookups must use Integer 1, 2 or 3.
   */
  public static Map<Object, String> getPhonesStatsValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    map.put(PHONE_REG_STATE_REGISTERED, Lres.get().getString("statRegistered"));
    map.put(PHONE_REG_STATE_UNREGISTERED, Lres.get().getString("statUnregistered"));
    map.put(PHONE_REG_STATE_DECEASED, Lres.get().getString("statDeceased"));
    return map;
  }

  /**
   * Attached to version 2 of the incoming and outgoing test queries through describeVersion.
   */
  private static final String descriptionVersionChangeBinding = 
      "Changed action binding. Now open details test instead configure.";

  /**
   * The first argument to createQuery is a version number. The two test queries are at version 2
   * and carry descriptionVersionChangeBinding, and the other ten queries stay at version 1. Only
   * the two test query formats use username.
   */
  public static void createQueries(final Group group, String username) throws ContextException, IOException
  {
    IpSlaContextPlugin.LOGGER.debug("Start create queries");

    IpSlaHelper.createQuery(2, VoipContextPlugin.QUERY_INCOMING_TESTS, Lres.get().getString("incomingTests"), VOIP_DESCRIPTION, true, 
        group, Queries.createIncomingTestsFormat(username), Queries.class)
        .describeVersion(2, descriptionVersionChangeBinding);

    IpSlaHelper.createQuery(2, VoipContextPlugin.QUERY_OUTGOING_TESTS, Lres.get().getString("outgoingTests"), VOIP_DESCRIPTION, true, 
        group, Queries.createOutgoingTestsFormat(username), Queries.class)
        .describeVersion(2, descriptionVersionChangeBinding);

    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_OVERVIEW, Lres.get().getString("overview"), VOIP_DESCRIPTION, false, group, 
        Queries.createOverviewFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CALL_MANAGERS, Lres.get().getString("callManagers"), VOIP_DESCRIPTION, false, group, 
        Queries.createCallManagersFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CALL_MANAGER_STATISTICS, Lres.get().getString("callManagerStats"), VOIP_DESCRIPTION, true, 
        group, Queries.createCallManagerStatsFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CALL_MANAGER_CONNECTED_PHONES, Lres.get().getString("callManagerConnectedPhones"), VOIP_DESCRIPTION, true, 
        group, Queries.createCallManagerConnectedPhonesFormat(), Queries.class);

    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_CLUSTER_TABLE, Lres.get().getString("ccmClusterTable"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmClusterTableFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_PHONES, Lres.get().getString("ccmPhones"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmPhonesTableFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_GATEWAYS, Lres.get().getString("ccmGateways"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmGatewaysTableFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_CTI_DEVICES, Lres.get().getString("ccmCtiDevices"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmCtiDevicesTableFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_MEDIA_DEVICES, Lres.get().getString("ccmMediaDevices"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmMediaDevicesTableFormat(), Queries.class);
    IpSlaHelper.createQuery(1, VoipContextPlugin.QUERY_CCM_SIP_TRUNKS, Lres.get().getString("ccmSipTrunks"), VOIP_DESCRIPTION, true, 
        group, Queries.createCcmSipTrunksTableFormat(), Queries.class);

  }

  /**
   * Each chart names the table variable it reads and the channel names defined in
   * createDefaultStatisticsChannels. The maximum chart plots the three phone-state channels
   * together, while each min/max/avg chart plots one averaged channel.
   */
  public static void createWidgets(final Group group) 
  {
    VoipContextPlugin.LOGGER.debug("Start create widgets");

    RepositoryManager.get().add(
          new WidgetMaximumStatisticChartBuilder(group, VoipContextPlugin.WIDGET_CALL_MANAGER_STATISTICS, Lres.get().getString("widgetCallManagerStatsChart"),
              "ccmeEphoneActTable", 
              VoipStatisticsConstants.PHONE_STATE_REGISTERED,
              VoipStatisticsConstants.PHONE_STATE_UNREGISTERED,
              VoipStatisticsConstants.PHONE_STATE_DECEASED));
    
    // All four min/max/avg charts read rttMonLatestJitterOperTable, which is the variable their
    // channels are defined on, including the packet loss channel.
    RepositoryManager.get().add(
          new WidgetMinMaxAvgStatisticChartBuilder(group, VoipContextPlugin.WIDGET_CALL_MANAGER_JITTER, Lres.get().getString("widgetCallManagerJitterChart"),
              "rttMonLatestJitterOperTable",
              VoipStatisticsConstants.AVERAGE_JITTER));
    
    RepositoryManager.get().add(
          new WidgetMinMaxAvgStatisticChartBuilder(group, VoipContextPlugin.WIDGET_CALL_MANAGER_LATENCY, Lres.get().getString("widgetCallManagerLatencyChart"),
              "rttMonLatestJitterOperTable",
              VoipStatisticsConstants.AVERAGE_LATENCY));

    RepositoryManager.get().add(
          new WidgetMinMaxAvgStatisticChartBuilder(group, VoipContextPlugin.WIDGET_CALL_MANAGER_MOS, Lres.get().getString("widgetCallManagerMosChart"),
              "rttMonLatestJitterOperTable",
              VoipStatisticsConstants.AVERAGE_MOS));
    
    RepositoryManager.get().add(
          new WidgetMinMaxAvgStatisticChartBuilder(group, VoipContextPlugin.WIDGET_CALL_MANAGER_PACKET_LOSS, Lres.get().getString("widgetCallManagerPacketLossChart"),
              "rttMonLatestJitterOperTable",
              VoipStatisticsConstants.AVERAGE_PACKET_LOSS));

  }

  public static void createDashboards(final Group group) 
  {
    VoipContextPlugin.LOGGER.debug("Start create dashboards");

    RepositoryManager.get().add(new DashboardSummary(group));
    RepositoryManager.get().add(new DashboardCallManagerOverview(group));
  }

  /**
   * The anonymous EditExpressionData builds a separate expression for each user. That expression
   * executes the user's incoming tests query with the current context's
   * connectionProperties$address as its argument. For example, query path p yields
   * "{p:execute({.:connectionProperties$address})}".
   */
  public static DashboardElementBuilder createIncomingTestsWidget()
  {
    DashboardElementBuilder builder= new EditExpressionData(Lres.get().getString("incomingTests"), null)
    {
      @Override
      protected String constructExpression(String username)
      {
        String queryPath = ContextUtils.queryContextPath(username, VoipContextPlugin.QUERY_INCOMING_TESTS);
        return "{" + queryPath + ":" + "execute" + "({.:" + "connectionProperties" + "$" 
            + "address" + "})}";
      }
    };
    // The widget is valid only where the current context has an rttMonApplResponder variable; the
    // outgoing tests widget uses the same check.
    builder.setValidityExpression("hasVariable({.:}, '" + "rttMonApplResponder" + "')");
    return builder;
  }

  public static DashboardElementBuilder createOutgoingTestsWidget()
  {
    DashboardElementBuilder builder= new EditExpressionData(Lres.get().getString("outgoingTests"), null)
    {
      @Override
      protected String constructExpression(String username)
      {
        String queryPath = ContextUtils.queryContextPath(username, VoipContextPlugin.QUERY_OUTGOING_TESTS);
        // Unlike the incoming widget, this passes the current context reference {.:} itself rather
        // than one of its fields.
        return "{" + queryPath + ":" + "execute" + "({.:})}";
      }
    };
    builder.setValidityExpression("hasVariable({.:}, '" + "rttMonApplResponder" + "')");
    return builder;
  }

  /**
   * Channel names here must match the ones createWidgets charts. The three phone-state channels
   * keep only a maximum, while the four averaged channels keep average, minimum and maximum.
   */
  public static void createDefaultStatisticsChannels()
  {
    VoipContextPlugin.LOGGER.debug("Start create statistics channels");

    createMaximumStatisticChannel(VoipStatisticsConstants.PHONE_STATE_REGISTERED, "ccmeEphoneActTable", 
        getPhoneRegStateExpression(PHONE_REG_STATE_REGISTERED));
    createMaximumStatisticChannel(VoipStatisticsConstants.PHONE_STATE_UNREGISTERED, "ccmeEphoneActTable", 
        getPhoneRegStateExpression(PHONE_REG_STATE_UNREGISTERED));
    createMaximumStatisticChannel(VoipStatisticsConstants.PHONE_STATE_DECEASED, "ccmeEphoneActTable", 
        getPhoneRegStateExpression(PHONE_REG_STATE_DECEASED));

    // Jitter and MOS are each the plain running mean of a single field.
    createStatisticChannel(VoipStatisticsConstants.AVERAGE_JITTER, "rttMonLatestJitterOperTable", 
        new Expression(getAvgExprString("rttMonLatestJitterOperTable", 
            "rttMonLatestJitterOperAvgJitter")));
    
    // Latency is the mean of the two one-way averages. For example, averages of 10 and 14 give (10
    // + 14) / 2 = 12.
    createStatisticChannel(VoipStatisticsConstants.AVERAGE_LATENCY, "rttMonLatestJitterOperTable", 
        new Expression(
            "("
                + getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgSD")
                + " + " 
                + getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgDS") + ") / 2"
                ));

    createStatisticChannel(VoipStatisticsConstants.AVERAGE_MOS, "rttMonLatestJitterOperTable", 
        new Expression(getAvgExprString("rttMonLatestJitterOperTable", 
            "rttMonLatestJitterOperMOS")));

    // The divider is itself an averaged field, taken from rttMonEchoAdminTable and filtered by the
    // same RTT type rule as the loss fields.
    String divider = 
        "(" + getAvgExprString("rttMonEchoAdminTable", 
            "rttMonEchoAdminNumPackets") + ")";

        // When the divider is zero or negative the ternary yields null, which avoids dividing by
        // zero. Otherwise the summed loss averages become a percentage: losses of 2 and 1 with a
        // divider of 150 give (2 + 1) * 100 / 150 = 2.
        String expression =
            divider + " > 0 ? (("
                + getAvgExprString("rttMonLatestJitterOperTable", 
                    "rttMonLatestJitterOperPacketLossSD")
                    + "+"
                    + getAvgExprString("rttMonLatestJitterOperTable", 
                        "rttMonLatestJitterOperPacketLossDS")
                        + ") * 100 /" + divider + ") : null";

               // Defined on rttMonLatestJitterOperTable, even though the divider inside the
               // expression reads rttMonEchoAdminTable.
               createStatisticChannel(VoipStatisticsConstants.AVERAGE_PACKET_LOSS,
                   "rttMonLatestJitterOperTable", new Expression(expression));
  }

  // Running average of the field over the table rows whose RTT type is 9
  private static String getAvgExprString(String table, String field)
  {
    // The condition is passed to filter as a quoted string, and filter evaluates
    // {rttMonCtrlAdminRttType} == 9 against each row of {.:table}.
    String filtExpr =
        "filter(" + "{.:" + table + "}"
            + ", \"" + "{" + "rttMonCtrlAdminRttType" + "}" + " == "
            + 9 + "\"" + ")";

    // aggregate starts from 0 and folds each kept row into {env/previous}. If {#row} counts 0, 1
    // and so on, the fold is a running mean: values 4 and 8 give 4, then (4 * 1 + 8) / 2 = 6.
    String res =
        "aggregate(" + filtExpr + ", " + "\"({env/previous} * {#row} + {" + field
        + "}) / ({#row} + 1)\"" + ", 0)";
    return res;
  }

  private static Expression getPhoneRegStateExpression(int state)
  {
    // Reads the ccmeEphoneActTable variable of the data context from dc() and keeps the rows whose
    // ccmeEphoneRegState equals state. The kept rows go through records(), and one such expression
    // is built for each state value 1, 2 and 3.
    String res = "records(filter(getVariable(dc(),\"" + "ccmeEphoneActTable" + "\"), "
        + "\"{" + "ccmeEphoneRegState"
        + "} == " + state + "\"))";

    return new Expression(res);
  }

  public static void createStatisticChannel(String name, String variableName, Expression statisticExpression) 
  {
    ChannelProperties channelStorage = new ChannelProperties(statisticExpression);
    // GAUGE stores each sampled value as it is rather than as a rate of change, which fits
    // averages that are recomputed on each sample.
    channelStorage.setType(DsType.GAUGE.toString());
    channelStorage.setUseKeyField(false);
    channelStorage.setAverage(true);
    channelStorage.setMinimum(true);
    channelStorage.setMaximum(true);

    Server.getStatisticsManager().defineStatisticsChannel(name, variableName, channelStorage, false);
  }

  public static void createMaximumStatisticChannel(String name, String variableName, Expression statisticExpression) 
  {
    // Uses the same setup as createStatisticChannel except that only the maximum is kept; the
    // phone-state channels use it.
    ChannelProperties channelStorage = new ChannelProperties(statisticExpression);
    channelStorage.setType(DsType.GAUGE.toString());
    channelStorage.setUseKeyField(false);
    channelStorage.setAverage(false);
    channelStorage.setMinimum(false);
    channelStorage.setMaximum(true);

    Server.getStatisticsManager().defineStatisticsChannel(name, variableName, channelStorage, false);
  }

  /**
   * Registers the call manager statistics model under the VOIP group; this is the last create step
   * of the plugin install.
   */
  public static void createModels(Group group) {
    RepositoryManager.get().add(new ModelVoipCallManagerStats(group));    
  }

  /**
   * True only for contexts whose type starts with "device.ip" or "device.snmp" and whose data
   * context has a ccmeEnabled variable with a cell() value of 1. The hasVariable test comes before
   * the cell() read in the && chain.
   */
  public static String getValidityExpression()
  {
    return "(startsWith({.:#type}, \"" + "device.ip" + "\") || "
        + "startsWith({.:#type}, \"" + "device.snmp" + "\")) && "
        + "hasVariable(dc(),\"" + "ccmeEnabled" + "\") && "
        + "(cell(getVariable(dc(), \"" + "ccmeEnabled" + "\")) == 1)";
  }
}
