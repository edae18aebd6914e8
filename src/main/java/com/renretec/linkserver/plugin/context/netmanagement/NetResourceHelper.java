/*
 * Registers builders for network-management resources: alerts, autorun actions, chart widgets,
 * common tables, dashboards, device-type groups, event filters, favourites, queries, reports,
 * scripts and widgets. Most builders are anonymous DefaultResourceBuilder subclasses added to the
 * RepositoryManager, so the static methods here only register them; each resource is made later,
 * when the builder's build method is called with a username. Query and script text comes from
 * "<name>.txt" files read through getResourceFileText. Queries, reports and scripts given a group
 * are added to a group of that name, which is created if the owning context lacks it. The reports
 * read data from the query of the same name, so createQueryAndReport registers the query first.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.plugin.context.autorun.AutorunAction;
import com.renretec.linkserver.plugin.context.autorun.AutorunManager;
import com.renretec.linkserver.plugin.context.cdata.CommonDataManager;
import com.renretec.linkserver.plugin.context.cdata.CommonTable;
import com.renretec.linkserver.plugin.context.cdata.CommonTableContext;
import com.renretec.linkserver.plugin.context.cdata.CommonTableField;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.favourites.Favourite;
import com.renretec.linkserver.plugin.context.favourites.FavouriteManager;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.filters.FilterParameterizer;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkDashboardBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkDeviceDashboardBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.Top10DashboardBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.helpers.ChartHelper;
import com.renretec.linkserver.plugin.context.netmanagement.helpers.DeviceTypeHelper;
import com.renretec.linkserver.plugin.context.netmanagement.helpers.InterfaceTypeHelper;
import com.renretec.linkserver.plugin.context.netmanagement.queries.Queries;
import com.renretec.linkserver.plugin.context.netmanagement.scripts.Scripts;
import com.renretec.linkserver.plugin.context.netmanagement.tools.DefaultNetChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.availability.PingPacketLossAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.availability.PingResponseTimeAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.availability.Top10ResponseTimeChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.network.InterfaceByTypesChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.snmp.SnmpDevicesByTypeChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.snmp.SnmpTrapAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.syslog.SyslogAlertBuilder;
import com.renretec.linkserver.plugin.context.queries.QueriesContext;
import com.renretec.linkserver.plugin.context.queries.Query;
import com.renretec.linkserver.plugin.context.queries.QueryContext;
import com.renretec.linkserver.plugin.context.queries.QueryManager;
import com.renretec.linkserver.plugin.context.reports.Report;
import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.linkserver.plugin.context.reports.ReportHelper;
import com.renretec.linkserver.plugin.context.reports.ReportManager;
import com.renretec.linkserver.plugin.context.reports.ReportsContext;
import com.renretec.linkserver.plugin.context.scripts.ScriptContext;
import com.renretec.linkserver.plugin.context.scripts.ScriptManager;
import com.renretec.linkserver.plugin.context.scripts.ScriptsContext;
import com.renretec.linkserver.util.ValidityListenerInfo;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import org.apache.log4j.Logger;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.RangeType;

/**
 * Builder of most resource utilized in plugin.
 */
public class NetResourceHelper {
    /**
     * Mixes two styles: the two ping builders are only registered with the repository, while the
     * syslog and SNMP trap builders run createItems right away, during this call.
     */
    static void createAlerts() throws ContextException {
      RepositoryManager.get().add(new PingPacketLossAlertBuilder());
      RepositoryManager.get().add(new PingResponseTimeAlertBuilder());

      // Any ContextException thrown by createItems propagates to the caller, so the SNMP trap
      // alerts are skipped if the syslog step fails.
      new SyslogAlertBuilder().createItems();
      new SnmpTrapAlertBuilder().createItems();
    }

    /**
     * Registers one autorun action per user that opens that user's "networkManagerQuickStart"
     * widget.
     */
    static void createAutorunActions() {
      // "%" takes the user's place in the context name, giving a pattern that matches the autorun
      // actions context of every user.
      String pattern = ContextUtils.autorunActionsContextName("%");

      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "networkManagerQuickStart",
              Lsres.get().getString("autorunAutorunAction"), Cres.get().getString("rcNM"), Lres.get().getString("nmQuickStart"), true) {
        @Override
        public void build(String username) throws ContextException {
          AutorunManager autorunManager = AutorunManager.get();

          // The action points at the widget context named "networkManagerQuickStart" under the
          // same user, so it depends on that widget being created for the user as well; "launch"
          // is the action invoked on it.
          AutorunAction autorunAction = new AutorunAction(getName(), getDescription(), ContextUtils.widgetContextName(username, "networkManagerQuickStart"), "launch");
          // The launch location is passed as a data table built from a WindowLocation at
          // coordinates (0, 0).
          autorunAction.addExecutionParameter("location", new WindowLocation(0, 0).toDataTable());

          autorunManager.create(username, autorunAction);
        }
      });

    }
    
    
    
    /**
     * Registers five top-10 charts that share one group, a ping response chart, two chart builders
     * with no group, five per-device widgets, and then the device availability widget.
     */
    static void createCharts() throws ContextException {
      // One Group instance is shared by all six top-10 chart builders below, so they land in the
      // same "top10" group.
      Group top10ChartsGroup = new Group("top10", Lres.get().getString("top10Charts"), true);

      // Each chart name matches a query registered in createQueriesAndReports, and
      // createForSameNameQuery is called with that shared name. The value expressions, the label
      // expression and the axis labels are paired by position, so each array needs one entry per
      // plotted series.
      DefaultNetChartBuilder.createForSameNameQuery("cpuTop10", Lres.get().getString("chartSnmpCpuLoadTop10Devices"), 
              new String[] {"{processor_utilization_percentage}"}, "{device}",
              new String[] {Lres.get().getString("cpuLoad") + ", %"}, top10ChartsGroup);
      DefaultNetChartBuilder.createForSameNameQuery("memoryUsageTop10", Lres.get().getString("chartSnmpMemoryUsageTop10Devices"),
              new String[] {"{memory_utilization_percentage}"}, "{device}",
              new String[] {Lres.get().getString("memoryUsage") +  ", %"}, top10ChartsGroup);
      // Both traffic values are divided by 1024 to match the Kbps label, for example 2048 becomes
      // 2, and each bar is labelled by joining device and interface with " - ".
      DefaultNetChartBuilder.createForSameNameQuery("trafficTop10", Lres.get().getString("chartSnmpInterfaceTrafficTop10"),
              new String[] {"{incoming_traffic} / 1024", "{outgoing_traffic} / 1024"}, "{device} + ' - ' + {interface}",
              new String[] {Lres.get().getString("qIncomingTraffic") + ", " + Cres.get().getString("buKbps"), Lres.get().getString("qOutgoingTraffic") + ", " + Cres.get().getString("buKbps")}, top10ChartsGroup);
      DefaultNetChartBuilder.createForSameNameQuery("volumesUtilizationTop10", Lres.get().getString("chartSnmpDiskVolumesUtilizationTop10"), 
              new String[] {"{usage}"}, "{device} + ' - ' + {volume}",
              new String[] {Lres.get().getString("diskVolumesUtilization") + ", %"}, top10ChartsGroup);
      // Free space is divided by 1024 three times to get gigabytes: 5368709120 / 1024 / 1024 /
      // 1024 = 5.
      DefaultNetChartBuilder.createForSameNameQuery("volumesFreeSpaceTop10", Lres.get().getString("chartSnmpDiskVolumesFreeSpace10"), 
              new String[] {"{free_space} / 1024 / 1024 / 1024"}, "{device} + ' - ' + {volume}",
              new String[] {Lres.get().getString("diskVolumeFreeSpace") + ", " + Cres.get().getString("buGbytes")}, top10ChartsGroup);

      // Unlike the five charts above, this builder is given the shared group through its
      // constructor.
      RepositoryManager.get().add(new Top10ResponseTimeChartBuilder(top10ChartsGroup));

      RepositoryManager.get().add(new InterfaceByTypesChartBuilder());
      RepositoryManager.get().add(new SnmpDevicesByTypeChartBuilder());
      
      
      // The same every-user widgets pattern is recomputed before each builder below; each widget
      // is created in the widgets context of the username passed to build.
      String pattern = ContextUtils.widgetsContextName("%");
      
      // CPU load widget: a line chart of hrProcessorLoad from the device's hrProcessorTable, on a
      // range axis fixed at 0 to 100.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "cpuLoad", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("cpuLoad"), true) {
        @Override
        public void build(String username) throws ContextException {
          int[] units = new int[] {1, 2, 3, 4, 6};
          // The null first argument and the numeric arguments are passed exactly as the ping and
          // traffic widgets pass them, except that those widgets use ChartHelper instead.
          TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(null, 1, 3, 2, units);
          WXYItemRendererChart chart = builder.buildChart();
          chart.setSource(1);
          
          // The cast assumes the built chart uses a NumberAxis; auto-range is turned off so the
          // axis stays at 0 to 100 and does not rescale to the values.
          NumberAxis axis = (NumberAxis) chart.getRangeAxis();
          axis.setAutoRange(false);
          axis.setRangeType(RangeType.POSITIVE);
          axis.setRange(new Range(0.0, 100.0));
          
          String expression = "{hrProcessorLoad}";
          // The series reads hrProcessorLoad from the "hrProcessorTable" variable of the current
          // context ("."); propagation is switched on for it.
          VariableSeries vs = new VariableSeries(Lres.get().getString("cpuLoadPercentsExpr"), ".", "hrProcessorTable", expression, 0);
          vs.setPropagate(true);
          chart.setVariableSeries(Collections.<VariableSeries>singletonList(vs));
          
          // The cast assumes an XYLineAndShapeRenderer; hiding shapes draws plain lines with no
          // point markers.
          XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) chart.getRenderer();
          renderer.setBaseShapesVisible(false);

          // The template is built only after the chart is configured, so all of the chart settings
          // above are included in it.
          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          // Each widget in this method is typed TYPE_RELATIVE and is created in the user's widgets
          // context under the builder's name.
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });

      pattern = ContextUtils.widgetsContextName("%");
      
      // Ping time widget: three series read the "ping" variable through the same {lastTime}
      // expression and differ only in their label and final index, 0, 1 or 2.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "pingTime", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("pingTime"), true) {
        @Override
        public void build(String username) throws ContextException {
          // A LinkedList keeps series order, so the series index matches the position the label
          // describes.
          List<VariableSeries> series = new LinkedList<VariableSeries>();
          String expression = "{lastTime}";
          series.add(new VariableSeries(Lres.get().getString("averageRoundTripTimeMs"), ".", "ping", expression, 0));
          expression = "{lastTime}";
          series.add(new VariableSeries(Lres.get().getString("minimumRoundTripTimeMs"), ".", "ping", expression, 1));
          expression = "{lastTime}";
          series.add(new VariableSeries(Lres.get().getString("maximumRoundTripTimeMs"), ".", "ping", expression, 2));

          int[] units = new int[] {1, 2, 3, 4, 6};
          // ChartHelper builds the chart and applies the series; only the resulting template is
          // used here.
          TimeSeriesChartBuilder builder = ChartHelper.buildChart(series, 1, 4, 3, units);

          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });

      pattern = ContextUtils.widgetsContextName("%");
      
      // Packet loss widget: one series of {packetLoss} from the "ping" variable, on a range axis
      // fixed at 0 to 100 like the CPU widget.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "pingPacketLoss", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("pingPacketLossRate"), true) {
        @Override
        public void build(String username) throws ContextException {
          String expression = "{packetLoss}";
          // The series label is a message pattern with the percent unit text substituted, so the
          // localized string must hold a {0} placeholder for the unit to appear.
          VariableSeries vs = new VariableSeries(MessageFormat.format(Lres.get().getString("averagePacketLossRate"), Lres.get().getString("unitsPercents")), ".", "ping", expression, 0);
          int[] units = new int[] {1, 2, 3, 4, 6};
          TimeSeriesChartBuilder builder = ChartHelper.buildChart(Collections.<VariableSeries>singletonList(vs), 1, 4, 3, units);

          // The axis is fetched through builder.getChart() because ChartHelper returns the builder
          // and not the chart.
          NumberAxis axis = (NumberAxis) builder.getChart().getRangeAxis();
          axis.setAutoRange(false);
          axis.setRangeType(RangeType.POSITIVE);
          axis.setRange(new Range(0.0, 100.0));

          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });
      
      pattern = ContextUtils.widgetsContextName("%");
      
      // Interface traffic widget: incoming and outgoing octets from "ifTable", each divided by
      // 1024 so the values match the Kbps axis label.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "interfaceTraffic", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("interfaceTraffic"), true) {
        @Override
        public void build(String username) throws ContextException {
          List<VariableSeries> series = new LinkedList<VariableSeries>();
          
          String exp1 = "{statistics/ifInOctets} / 1024";
          // The series are built from string literals equal to exp1 and exp2, so editing one of
          // those locals alone does not change the chart.
          series.add(new VariableSeries(Lres.get().getString("interfaceIncomingTrafficExpr"), ".", "ifTable", "{statistics/ifInOctets} / 1024", 0, true, 1));

          String exp2 = "{statistics/ifOutOctets} / 1024";
          series.add(new VariableSeries(Lres.get().getString("interfaceOutgoingTrafficExpr"), ".", "ifTable", "{statistics/ifOutOctets} / 1024", 0, true, 1));

          // This widget and the volumes widget pass a units array with six entries, while the
          // other widgets pass five.
          int[] units = new int[] {2, 3, 4, 5, 6, 8};
          TimeSeriesChartBuilder builder = ChartHelper.buildChart(series, 1, 3, 2, units);
          // A 3.0 stroke thickens every line, and the axis label font is re-derived at size 12
          // from its own font so that only its size changes.
          builder.getChart().setBaseStroke(new BasicStroke(3.0f));
          builder.getChart().getRangeAxis().setLabel(Lres.get().getString("trafficKbps"));
          builder.getChart().getRangeAxis().setLabelFont(builder.getChart().getRangeAxis().getLabelFont().deriveFont(12.0f));
          
          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });
      
      pattern = ContextUtils.widgetsContextName("%");
      
      // Disk space widget: percent of each storage entry used, read from "hrStorageTable".
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "volumes", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("diskSpaceUsage"), true) {
        @Override
        public void build(String username) throws ContextException {
          List<VariableSeries> series = new LinkedList<VariableSeries>();
          
          // The guard avoids dividing by zero: with size 200 and used 50 the value is 50 * 100 /
          // 200 = 25, while size 0 yields null.
          String exp = "{hrStorageSize} > 0 ? {statistics/hrStorageUsed} * 100 / {hrStorageSize} : null";
          series.add(new VariableSeries(Lres.get().getString("usagePercentsExpr"), ".", "hrStorageTable", exp, 0, true, 0));
          
          int[] units = new int[] {2, 3, 4, 5, 6, 8};
          // Same chart arguments as the ping widgets, but with the six-entry units array.
          TimeSeriesChartBuilder builder = ChartHelper.buildChart(series, 1, 4, 3, units);
          
          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });
      
      // The availability widget is registered last through a public method that can also be called
      // separately.
      addDeviceAvailabilityChart();
    }

    /**
     * Registers the device availability widget: a bar chart of available and unavailable
     * percentages taken from the "ping" variable.
     */
    public static void addDeviceAvailabilityChart() {
      String pattern = ContextUtils.widgetsContextName("%");      
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "deviceAvailability", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("chartDeviceAvailability"), true) {
        @Override
        public void build(String username) throws ContextException {
          List<VariableSeries> series = new LinkedList<VariableSeries>();

          // For example a successful value of 0.95 gives 95 for the available series.
          String expression = "100 * {statistics/successful}";
          series.add(new VariableSeries(MessageFormat.format(Lres.get().getString("chartDeviceAvailabilitySeriesAvailable"), Lres.get().getString("unitsPercentageOfTime")), ".", "ping", expression, 0));

          // The unavailable expression wraps the available one, giving "100 - (100 *
          // {statistics/successful})", so the two series always add up to 100; with 0.95 it gives
          // 5.
          expression = "100 - (" + expression + ")";
          series.add(new VariableSeries(MessageFormat.format(Lres.get().getString("chartDeviceAvailabilitySeriesUnavailable"), Lres.get().getString("unitsPercentageOfTime")), ".", "ping", expression, 0));

          int[] units = new int[] {1, 2, 3, 4, 6};
          // Built directly, not through ChartHelper, because the chart type and the realtime flag
          // must be set before buildChart runs.
          TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(null, 1, 3, 2, units);
          // The type is given as a class name, which is what makes the cast to WXYBarChart below
          // valid.
          builder.setType(WXYBarChart.class.getName());
          builder.setRealtime(false);

          // Renderer type, source and series are set on the chart itself, after it is built.
          WXYBarChart chart = (WXYBarChart) builder.buildChart();
          chart.setRendererType(1);
          chart.setSource(1);
          chart.setVariableSeries(series);
          // Series paints are keyed by series index: index 0 (available) is drawn in green and
          // index 1 (unavailable) in red, in the order the series list was filled.
          chart.setSeriesPaints(new HashMap<Integer, Paint>() {{
            put(0, new Color(0, 150, 0));
            put(1, new Color(150, 0, 0));
          }});
          chart.setShadowXOffset(1.0);
          chart.setShadowYOffset(1.0);
          chart.getRangeAxis().setLabel(MessageFormat.format(Lres.get().getString("chartDeviceAvailabilityLabelAvailability"), Lres.get().getString("unitsPercents")));
          // An empty list of legend subtitles is set, so the chart gets no legend entries.
          chart.setLegendSubtitles(new LinkedList<>());

          WidgetTemplate template = builder.buildTemplate();

          Widget widget = new Widget(getName(), getDescription());
          widget.setTemplate(template);
          widget.setType(Widget.TYPE_RELATIVE);
          WidgetManager.get().create(username, widget);
        }
      });
    }
    
    /**
     * Registers two common data tables, device types and interface types, each filled with
     * type-to-description pairs from a helper.
     */
    public static void createCommonTables() {
      String pattern = "common";
      // The pattern here is the literal "common" and not a per-user name, and build passes null
      // instead of the username when creating the table.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "deviceTypes", Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcNM"), Lres.get().getString("deviceTypes"), true) {
        @Override
        public void build(String username) throws ContextException {
          CommonDataManager commonDataManager = CommonDataManager.get();

          CommonTable table = new CommonTable(getName(), getDescription());
          // Fields are added in order, type first and description second, and each record below
          // writes its values in that same order.
          CommonTableContext tableContext = commonDataManager.create(null, table);
          commonDataManager.addField(tableContext, new CommonTableField("type", 'S', Cres.get().getString("type")));
          commonDataManager.addField(tableContext, new CommonTableField("description", 'S', Cres.get().getString("description")));

          // The table's current data is read back so that rows can be appended to it, then written
          // back with setData; rows added without that call are not saved.
          DataTable data = commonDataManager.getData(tableContext);

          // Rows follow the iteration order of the map the helper returns; an empty map leaves the
          // table with its fields but no rows.
          for (Map.Entry<Object, String> e : DeviceTypeHelper.getDeviceTypes().entrySet()) {
            data.addRecord()
                    .addValue(e.getKey())
                    .addValue(e.getValue());
          }

          commonDataManager.setData(tableContext, data);
        }
      });

      pattern = "common";
      // Same as device types, except the type column is declared with 'I' where the device table
      // uses 'S', and rows come from InterfaceTypeHelper.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "interfaceTypes", Lsres.get().getString("cdataCommonTable"), Cres.get().getString("rcNM"), Lres.get().getString("interfaceTypes"), true) {
        @Override
        public void build(String username) throws ContextException {
          CommonDataManager commonDataManager = CommonDataManager.get();

          CommonTable table = new CommonTable(getName(), getDescription());
          CommonTableContext tableContext = commonDataManager.create(null, table);
          commonDataManager.addField(tableContext, new CommonTableField("type", 'I', Cres.get().getString("type")));
          commonDataManager.addField(tableContext, new CommonTableField("description", 'S', Cres.get().getString("description")));

          DataTable data = commonDataManager.getData(tableContext);

          for (Map.Entry<Object, String> e : InterfaceTypeHelper.getInterfaceTypes().entrySet()) {
            data.addRecord()
                    .addValue(e.getKey())
                    .addValue(e.getValue());
          }

          commonDataManager.setData(tableContext, data);
        }
      });
    }

    /**
     * Registers the top-10, network device and network dashboard builders; nothing is built here.
     */
    static void createDashboards() throws ContextException {
      RepositoryManager.get().add(new Top10DashboardBuilder());
      RepositoryManager.get().add(new NetworkDeviceDashboardBuilder());
      RepositoryManager.get().add(new NetworkDashboardBuilder());
    }

    /**
     * Registers one device group builder for each server device controller whose type has a
     * localized description; controllers of any other type are logged and skipped.
     */
    static void createDeviceTypeGroups() throws ContextException {
      // Double-brace initialization: an anonymous HashMap subclass fills the seven controller
      // types with localized group descriptions when it is constructed.
      final Map<String, String> groupNamesByControllerTypes = new HashMap<String, String>() {{
        put("generic", Lres.get().getString("genericDeviceGroup"));
        put("timerecorder", Lres.get().getString("timerecorderDeviceGroup"));        
        put("router", Lres.get().getString("routerDeviceGroup"));
        put("switch", Lres.get().getString("switchDeviceGroup"));
        put("printer", Lres.get().getString("printerDeviceGroup"));
        put("workstation", Lres.get().getString("workstationDeviceGroup"));
        put("server", Lres.get().getString("serverDeviceGroup"));
      }};

      // The loop variable is final because each anonymous builder captures dc and reads
      // dc.getType() later, at build time.
      for (final ServerDeviceController dc : Server.getDeviceManager().getControllers()) {
        final String type = dc.getType();
        final String groupName = dc.getGroupName();
        
        // The description doubles as the filter: a type missing from the map gets null here, and
        // no group builder is registered for it.
        final String groupDescription = groupNamesByControllerTypes.get(type);
        if (groupDescription == null) {
          Logger.getLogger("ag.netmanagement").warn("No group description found for " + type + " device controller");
          continue;
        }

        // The pattern is the same for each controller; only the group name and description vary.
        String pattern = ContextUtils.devGroupsContextName("%");        
        
        // The builder's name is the controller's group name, so two controllers returning the same
        // group name register builders with the same name.
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, groupName, Cres.get().getString("group"), Cres.get().getString("rcNM"), groupDescription, true) {
          @Override
          public void build(String username) throws ContextException {
            GroupManager groupManager = GroupManager.get();

            // The third Group argument is false here, while the top-10 chart group passes true.
            Group group = new Group(getName(), groupDescription, false);
            // For a controller of type "router" this builds: startsWith({.:#type}, '<device
            // type>.') && {.:genericProperties$type} == 'router', so members are device contexts
            // whose generic type property equals the controller type.
            group.setValidityExpression("startsWith({.:#type}, '" + ContextUtils.getTypeForClass(DeviceContext.class) + ".') && {.:" + "genericProperties" + "$" + "type" + "} == '" + dc.getType() + "'");
            // The validity listener watches infoChanged on every device of every user ("*", "*"),
            // so group membership is checked again when device info changes.
            group.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "infoChanged"));

            // The user's device groups context is looked up through the context manager using the
            // caller controller, and the cast requires it to be a GroupsContext.
            GroupsContext groups = (GroupsContext) Server.getContextManager().get(ContextUtils.devGroupsContextName(username), Server.getCallerController());
            groupManager.create(groups, group);
          }
        });
      }
    }
 
    /**
     * Registers three event filters: SNMP traps, service outages and WMI events.
     */
    public static void createEventFilters() {
      String pattern = ContextUtils.eventFiltersContextName("%");
      
      // SNMP trap filter: one rule matching the "trap" event of the "administration" context.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "snmpTraps", Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"), Lres.get().getString("snmpTraps"), true) {
        @Override
        public void build(String username) throws ContextException {
          EventFilterManager eventFilterManager = EventFilterManager.get();

          EventFilter filter = new EventFilter(getName(), getDescription());
          EventFilterContext fc = eventFilterManager.create(username, filter);
          // The rule takes the filter's description as its name, followed by the context mask and
          // the event name.
          EventFilterRule rule = new EventFilterRule(getDescription(), "administration", "trap");
          eventFilterManager.addRule(fc, rule);

          // All five primary columns are hidden, so only the trap fields listed below are shown.
          PrimaryVisibleFields pf = new PrimaryVisibleFields();
          pf.setContext(false);
          pf.setEvent(false);
          pf.setData(false);
          pf.setLevel(false);
          pf.setAck(false);
          eventFilterManager.setPrimaryVisibleFields(fc, pf);
          
          // A LinkedHashMap keeps insertion order, so the extra columns keep the order in which
          // they are put here.
          Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
          fields.put("agentAddress", true);
          fields.put("enterprise", true);
          fields.put("genericTrap", true);
          fields.put("specificTrap", true);
          fields.put("timestamp", true);
          fields.put("variableBindings", true);
          fields.put("oid", true);              
          eventFilterManager.setAdditionalVisibleFields(fc, fields);
          // Parameterizing runs after the rules and visible fields are set, since it works on the
          // filter context as configured at that point.
          FilterParameterizer.parameterize(fc, Server.getCallerController());
        }
      });

      pattern = ContextUtils.eventFiltersContextName("%");
      
      // Service outage filter: "outage" events from any device of any user, showing context and
      // level columns plus the outage details.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "serviceOutages", Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"), Lres.get().getString("serviceOutages"), true) {
        @Override
        public void build(String username) throws ContextException {
          EventFilterManager eventFilterManager = EventFilterManager.get();

          EventFilter filter = new EventFilter(getName(), getDescription());
          EventFilterContext fc = eventFilterManager.create(username, filter);
          String mask = ContextUtils.createName(new String[] {"users", "*", "devices", "*"});
          EventFilterRule rule = new EventFilterRule(getDescription(), mask, "outage");
          eventFilterManager.addRule(fc, rule);

          // Only the context and level columns stay visible among the primary fields.
          PrimaryVisibleFields pf = new PrimaryVisibleFields();
          pf.setContext(true);
          pf.setEvent(false);
          pf.setData(false);
          pf.setLevel(true);
          pf.setAck(false);
          eventFilterManager.setPrimaryVisibleFields(fc, pf);
          
          Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
          fields.put("service", true);
          fields.put("start", true);
          fields.put("duration", true);
          fields.put("reason", true);
          eventFilterManager.setAdditionalVisibleFields(fc, fields);          
        }
      });

      pattern = ContextUtils.eventFiltersContextName("%");
      
      // WMI event filter: "wmiEvent" events from any user's devices, with the context column and
      // two extra fields, and it is parameterized afterwards like the trap filter.
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "wmiEvents", Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"), Lres.get().getString("wmiEvents"), true) {
        @Override
        public void build(String username) throws ContextException {
          EventFilterManager eventFilterManager = EventFilterManager.get();

          EventFilter filter = new EventFilter(getName(), getDescription());
          EventFilterContext fc = eventFilterManager.create(username, filter);
          EventFilterRule rule = new EventFilterRule(getDescription(), ContextUtils.createName(new String[] {"users", "*", "devices", "*"}), "wmiEvent");
          eventFilterManager.addRule(fc, rule);

          PrimaryVisibleFields pf = new PrimaryVisibleFields();
          pf.setContext(true);
          pf.setEvent(false);
          pf.setData(false);
          pf.setLevel(false);
          pf.setAck(false);
          eventFilterManager.setPrimaryVisibleFields(fc, pf);
          
          Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
          fields.put("sourceRequest", true);
          fields.put("eventObject", true);
          eventFilterManager.setAdditionalVisibleFields(fc, fields);          
          FilterParameterizer.parameterize(fc, Server.getCallerController());
        }
      });
    }
    
    /**
     * Registers two favourites per user: network discovery on the user's devices and map creation
     * on the user's widgets.
     */
    static void createFavourites() throws ContextException {
      // The manager is fetched once when the builders are registered and is captured by both, so
      // build does not fetch it again.
      final FavouriteManager favouriteManager = FavouriteManager.get();
      
      String pattern = ContextUtils.favouritesContextName("%");
      
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "discovery", Lsres.get().getString("favFavourite"), Cres.get().getString("rcNM"), Lres.get().getString("networkDiscovery"), true) {
        @Override
        public void build(String username) throws ContextException {
          // The mask is the caller's own devices context, so the favourite runs the "discovery"
          // action there.
          String mask = ContextUtils.devicesContextName(username);
          Favourite fav = new Favourite(getName(), getDescription(), mask, "discovery");
          favouriteManager.create(username, fav);
        }
      });

      pattern = ContextUtils.favouritesContextName("%");
      
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "map", Lsres.get().getString("favFavourite"), Cres.get().getString("rcNM"), Lres.get().getString("createNetworkMap"), true) {
        @Override
        public void build(String username) throws ContextException {
          // Runs "createMap" on the user's widgets context.
          String mask = ContextUtils.widgetsContextName(username);
          Favourite fav = new Favourite(getName(), getDescription(), mask, "createMap");
          favouriteManager.create(username, fav);
        }
      });
    }
    
    /**
     * Registers the query and report pairs, sorted by topic into plugin groups; a null group
     * leaves the query and report ungrouped.
     */
    static void createQueriesAndReports() throws ContextException, IOException, EvaluationException, SyntaxErrorException, JRException {
      // Threshold and top-N variants reuse one output format per topic; what sets them apart is
      // their query text, loaded from the file named after each entry.
      createQueryAndReport("cpuLoad", Lres.get().getString("cpuLoadSummary"), NetworkManagementContextPlugin.GROUP_CPU_UTILIZATION, Queries.createCpuLoadFormat());
      createQueryAndReport("cpuOver50", Lres.get().getString("cpuLoadOver50"), NetworkManagementContextPlugin.GROUP_CPU_UTILIZATION, Queries.createCpuLoadFormat());
      createQueryAndReport("cpuOver90", Lres.get().getString("cpuLoadOver90"), NetworkManagementContextPlugin.GROUP_CPU_UTILIZATION, Queries.createCpuLoadFormat());
      createQueryAndReport("cpuTop10", Lres.get().getString("cpuLoadTop10"), NetworkManagementContextPlugin.GROUP_CPU_UTILIZATION, Queries.createCpuLoadFormat());
      createQueryAndReport("cpuTop50", Lres.get().getString("cpuLoadTop50"), NetworkManagementContextPlugin.GROUP_CPU_UTILIZATION, Queries.createCpuLoadFormat());

      // Interface summary, down interfaces and interfaces by type pass a null group, like the two
      // SNMP device entries below.
      createQueryAndReport("interfaces", Lres.get().getString("interfaceSummary"), null, Queries.createInterfaceSummaryFormat());
      createQueryAndReport("downInterfaces", Lres.get().getString("downInterfaces"), null, Queries.createDownInterfacesFormat());
      createQueryAndReport("interfaceBandwidth", Lres.get().getString("interfaceBandwidthSummary"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceBandwidthSummaryFormat());
      createQueryAndReport("interfacesByType", Lres.get().getString("interfacesByType"), null, Queries.createInterfacesByTypeFormat());
      createQueryAndReport("interfaceTraffic", Lres.get().getString("interfaceTrafficSummary"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createTrafficSummaryFormat());
      createQueryAndReport("trafficTop10", Lres.get().getString("interfaceTrafficTop10"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceTrafficFormat());
      createQueryAndReport("trafficTop50", Lres.get().getString("interfaceTrafficTop50"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceTrafficFormat());
      createQueryAndReport("bandwidthOver50", Lres.get().getString("interfaceBandwidthUtilizationOver50"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceBandwidthFormat());
      createQueryAndReport("bandwidthOver90", Lres.get().getString("interfaceBandwidthUtilizationOver90"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceBandwidthFormat());
      createQueryAndReport("bandwidthTop10", Lres.get().getString("interfaceBandwidthUtilizationTop10"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceBandwidthFormat());
      createQueryAndReport("bandwidthTop50", Lres.get().getString("interfaceBandwidthUtilizationTop50"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceBandwidthFormat());
      createQueryAndReport("interfaceErrorsTop10", Lres.get().getString("interfaceErrorsTop10Hour"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceErrorsFormat());
      createQueryAndReport("interfaceErrorsTop50", Lres.get().getString("interfaceErrorsTop50Hour"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceErrorsFormat());
      createQueryAndReport("interfaceDiscardsTop10", Lres.get().getString("interfaceDiscardsTop10Hour"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceDiscardsFormat());
      createQueryAndReport("interfaceDiscardsTop50", Lres.get().getString("interfaceDiscardsTop50Hour"), NetworkManagementContextPlugin.GROUP_TRAFFIC_AND_BANDWIDTH, Queries.createInterfaceDiscardsFormat());

      createQueryAndReport("volumes", Lres.get().getString("diskVolumesSummary"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeUtilizationFormat());
      createQueryAndReport("volumesOver75", Lres.get().getString("diskVolumesUtilizationOver75"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeUtilizationFormat());
      createQueryAndReport("volumesOver90", Lres.get().getString("diskVolumesUtilizationOver90"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeUtilizationFormat());
      createQueryAndReport("volumesUtilizationTop10", Lres.get().getString("diskVolumesUtilizationTop10"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeUtilizationFormat());
      createQueryAndReport("volumesUtilizationTop50", Lres.get().getString("diskVolumesUtilizationTop50"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeUtilizationFormat());
      createQueryAndReport("volumesFreeSpaceTop10", Lres.get().getString("diskVolumesFreeSpace10"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeFreeSpaceFormat());
      createQueryAndReport("volumesFreeSpaceTop50", Lres.get().getString("diskVolumesFreeSpace50"), NetworkManagementContextPlugin.GROUP_DISK_SPACE_UTILIZATION, Queries.createVolumeFreeSpaceFormat());

      createQueryAndReport("memoryUsage", Lres.get().getString("memoryUsageSummary"), NetworkManagementContextPlugin.GROUP_MEMORY_USAGE, Queries.createMemoryUsageFormat());
      createQueryAndReport("memoryOver75", Lres.get().getString("memoryUsageOver75"), NetworkManagementContextPlugin.GROUP_MEMORY_USAGE, Queries.createMemoryUsageFormat());
      createQueryAndReport("memoryOver90", Lres.get().getString("memoryUsageOver90"), NetworkManagementContextPlugin.GROUP_MEMORY_USAGE, Queries.createMemoryUsageFormat());
      createQueryAndReport("memoryUsageTop10", Lres.get().getString("memoryUsageTop10"), NetworkManagementContextPlugin.GROUP_MEMORY_USAGE, Queries.createMemoryUsageFormat());
      createQueryAndReport("memoryUsageTop50", Lres.get().getString("memoryUsageTop50"), NetworkManagementContextPlugin.GROUP_MEMORY_USAGE, Queries.createMemoryUsageFormat());

      createQueryAndReport("pingTime", Lres.get().getString("responseTimeSummary"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPingTimeFormat());
      createQueryAndReport("pingTimeOver100", Lres.get().getString("responseTimeOver100"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPingTimeFormat());
      createQueryAndReport("pingTimeOver500", Lres.get().getString("responseTimeOver500"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPingTimeFormat());
      createQueryAndReport("pingTimeTop10", Lres.get().getString("responseTimeTop10"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPingTimeFormat());
      createQueryAndReport("pingTimeTop50", Lres.get().getString("responseTimeTop50"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPingTimeFormat());
      createQueryAndReport("pingPacketLoss", Lres.get().getString("packetLossRateSummary"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPacketLossRateFormat());
      createQueryAndReport("pingPacketLossOver10", Lres.get().getString("packetLossRateOver10"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPacketLossRateFormat());
      createQueryAndReport("pingPacketLossOver50", Lres.get().getString("packetLossRateOver50"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPacketLossRateFormat());
      createQueryAndReport("pingAvailabilityNot100", Lres.get().getString("availabilityNot100"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createAvailabilityNot100Format());
      createQueryAndReport("pingPacketLossTop10", Lres.get().getString("packetLossRateTop10"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPacketLossRateFormat());
      createQueryAndReport("pingPacketLossTop50", Lres.get().getString("packetLossRateTop50"), NetworkManagementContextPlugin.GROUP_DEVICE_AVAILABILITY, Queries.createPacketLossRateFormat());

      createQueryAndReport("processTop10Cpu", Lres.get().getString("processCpuLoadTop10"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessCpuLoadFormat());
      createQueryAndReport("processTop50Cpu", Lres.get().getString("processCpuLoadTop50"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessCpuLoadFormat());
      createQueryAndReport("processTop10Memory", Lres.get().getString("processMemoryTop10"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessMemoryUsageFormat());
      createQueryAndReport("processTop50Memory", Lres.get().getString("processMemoryTop50"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessMemoryUsageFormat());
      createQueryAndReport("processTop10MemoryRelative", Lres.get().getString("processMemoryRelativeTop10"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessMemoryUsageFormat());
      createQueryAndReport("processTop50MemoryRelative", Lres.get().getString("processMemoryRelativeTop50"), NetworkManagementContextPlugin.GROUP_PROCESSES_SERVICES, Queries.createProcessMemoryUsageFormat());

      createQueryAndReport("snmpDevicesByType", Lres.get().getString("snmpDevicesByType"), null, Queries.createDevicesByTypeFormat());
      createQueryAndReport("snmpDeviceSummary", Lres.get().getString("snmpDeviceSummary"), null, Queries.createSnmpDeviceSummaryFormat());
      // Current problems is registered as a query only, with no report.
      createQuery("currentProblems", Lres.get().getString("currentProblems"), null, Queries.createCurrentProblemsFormat());
    }

    /**
     * Registers a builder that creates a query from "<name>.txt" beside the Queries class and,
     * when a group is given, adds the query to that group.
     */
    private static void createQuery(final String name, final String description, final Group group, final TableFormat outputFormat) throws IOException, ContextException {
      final GroupManager groupManager = GroupManager.get();

      String pattern = ContextUtils.queriesContextName("%");

      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, name, Lsres.get().getString("sqlQuery"), Cres.get().getString("rcNM"), description, true) {
        @Override
        public void build(String username) throws ContextException {
          QueryManager queryManager = QueryManager.get();
          // The text is read when build runs, not at registration; a missing file raises
          // IllegalArgumentException from getResourceFileText.
          Query query = new Query(getName(), getDescription(), getResourceFileText(getName() + ".txt", Queries.class));
          // The query result is marked as not editable.
          query.setDisableEditableResult(true);

          // With a null format no output format is set on the query.
          if (outputFormat != null) {
            query.setOutFormat(outputFormat.encode(true));
          }

          // The query is created before any grouping, because its path is needed for addMember.
          QueryContext queryContext = queryManager.create(username, query);

          if (group != null) {
            QueriesContext queriesContext = queryManager.getQueriesContext(username);
            GroupsContext queryGroupsContext = groupManager.getGroupsContext(queriesContext);
            // The group is looked up by name in the user's query groups and is created only when
            // absent, so queries that share a Group reuse one group.
            DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(queryGroupsContext, group.getName());
            if (defaultGroupContext == null) {
              defaultGroupContext = groupManager.create(queryGroupsContext, group);
            }
            // Membership is stored as the query context's path.
            groupManager.addMember(defaultGroupContext, queryContext.getPath());
          }
        }
      });
    }

    /**
     * The query is registered before the report because the report's build reads data from the
     * query of the same name.
     */
    public static void createQueryAndReport(final String name, final String description, Group group, final TableFormat outputFormat) throws IOException, ContextException {
      createQuery(name, description, group, outputFormat);
      createReport(name, description, group);
    }

    /**
     * Registers a builder that creates a report over the "data" variable of the same-named query
     * in the user's queries, with a template generated from that data.
     */
    public static void createReport(final String name, final String description, final Group group) {
      String pattern = ContextUtils.reportsContextName("%");
      
      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, name, Cres.get().getString("report"), Cres.get().getString("rcNM"), description, true) {
        @Override
        public void build(String username) throws ContextException {
          try {
            Report report = new Report(getName(), getDescription());
            // The reference points at the "data" variable of the query context named like this
            // report, in the same user's tree.
            Reference ref = new Reference(ContextUtils.queryContextName(username, getName()), "data", Reference.ET_VARIABLE, null);
            Expression exp = new Expression(ref);
            report.setExpression(exp.toString());

            // Source data is fetched as the caller controller, and the generated template depends
            // on the table it returns, so the query has to exist and be evaluable when the report
            // is built.
            DataTable source = ReportHelper.fetchSourceData(Server.getCallerController(), exp, null, null);
            // The template is built from the fetched table and uses the report's name and
            // description.
            String template = ReportHelper.buildTemplate(source, getName(), getDescription(), null);
            report.setTemplate(template);
            
            // The report is created only after its expression and template are set.
            ReportContext context = ReportManager.get().create(username, report);

            // Grouping follows the same find-or-create-then-add steps as createQuery, here on the
            // user's report groups.
            if (group != null) {
              GroupManager groupManager = GroupManager.get();
              ReportsContext reportsContext = ReportManager.get().getReportsContext(username);
              GroupsContext reportGroupsContext = groupManager.getGroupsContext(reportsContext);
              DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(reportGroupsContext, group.getName());
              if (defaultGroupContext == null) {
                defaultGroupContext = groupManager.create(reportGroupsContext, group);
              }
              groupManager.addMember(defaultGroupContext, ((Context) context).getPath());
            }
          } catch (Exception ex) {
            // Any failure in the steps above, checked or unchecked, is rethrown as a
            // ContextException carrying the original message and cause.
            throw new ContextException(ex.getMessage(), ex);
          }
        }
      });
    }

    /**
     * Registers a builder that creates a script from "<scriptName>.txt" beside the Scripts class
     * and optionally adds it to a group, following the query pattern.
     */
    private static void createScript(final String scriptName, final String description, final Group group) {
        final GroupManager groupManager = GroupManager.get();

        String pattern = ContextUtils.scriptsContextName("%");
        
        RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, scriptName, Lsres.get().getString("scrScript"), Cres.get().getString("rcNM"), description, true) {
            @Override
            public void build(String username) throws ContextException {
                ScriptManager scriptManager = ScriptManager.get();
                // The script is created from scriptName and the captured description, while the
                // file name comes from getName().
                ScriptContext scriptContext = scriptManager.create(username, scriptName, description, getResourceFileText(getName() + ".txt", Scripts.class));
                if (group != null) {
                    ScriptsContext scriptsContext = scriptManager.getScriptsContext(username);
                    GroupsContext scriptGroupsContext = groupManager.getGroupsContext(scriptsContext);
                    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(scriptGroupsContext, group.getName());
                    if (defaultGroupContext == null) {
                        defaultGroupContext = groupManager.create(scriptGroupsContext, group);
                    }
                    groupManager.addMember(defaultGroupContext, scriptContext.getPath());
                }
            }
        });
    }
    
    /**
     * Registers only the "deviceInfo" script, with no group.
     */
    static void createScripts() {
        
        createScript("deviceInfo", Lres.get().getString("deviceInfo"), null);
    }
    
    /**
     * Registers the quick start widget builder and a host info widget builder.
     */
    static void createWidgets() throws ContextException {
      RepositoryManager.get().add(new QuickStartWidgetBuilder());
      
      String pattern = ContextUtils.widgetsContextName("%");

      RepositoryManager.get().add(new DefaultResourceBuilder(1, pattern, "hostInfo", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("ipHostInfo"), true) {
        @Override
        public void build(String username) throws ContextException {
          Widget hostInfo = new Widget(getName(), getDescription());
          try {
            // The relative name "hostInfo.xml" resolves in the package of the anonymous class,
            // which is this package; any failure during import becomes a ContextException.
            hostInfo.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream("hostInfo.xml")));
          } catch (Exception ex) {
            throw new ContextException(ex);
          }
          hostInfo.setResourceBundle(Lres.class.getName());
          // The widget applies only to contexts whose type equals the constructed "ip" device
          // type, quoted with double quotes inside the expression.
          hostInfo.setValidityExpression("{.:#type} == \"" + ContextUtils.constructType(DeviceContext.class, "ip") + "\"");
          // Like the device groups, validity is checked again on infoChanged from any device of
          // any user.
          hostInfo.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextName("*", "*"), "infoChanged"));
          WidgetManager.get().create(username, hostInfo);
        }
      });
    }
    
    /**
     * Reads a class-path resource next to resourceClass and returns its whole text.
     */
    public static String getResourceFileText(String resource, Class resourceClass) {
        InputStream is = resourceClass.getResourceAsStream(resource);
        // A missing resource is reported as IllegalArgumentException, not as a null return.
        if (is == null) {
            throw new IllegalArgumentException("Resource not found: " + resource);
        }
        try {
            // The String(byte[]) constructor decodes with the platform default charset, so the
            // bytes of the text files are read in that charset.
            return new String(Util.readStream(is));
        } catch (IOException ex) {
            // Read failures are also rethrown as IllegalArgumentException, keeping the IOException
            // as the cause.
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
