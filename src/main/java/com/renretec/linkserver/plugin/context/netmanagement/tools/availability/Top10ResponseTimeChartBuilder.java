/*
 * Builds a horizontal mixed category chart of per-device ping results: an average round-trip-time
 * bar series plus a packet-loss-rate marker series. buildChart creates the two component charts,
 * each bound with the device as category and one numeric field as value, then adds both to a mixed
 * chart and configures the shared plot's axes. buildTemplate adds to the base template a binding
 * for each component, keyed by the names "rt" and "pl", which must match the names given to the
 * components in buildChart. Both bindings read the same "data" variable of the user's
 * pingTimeTop10 context.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WBarChart;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.category.WLineChart;
import com.renretec.aggregate.common.widget.chart.mixed.WMixedCategoryChart;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.NetChartBuilder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Ellipse2D;

import org.jfree.chart.plot.PlotOrientation;

public final class Top10ResponseTimeChartBuilder extends NetChartBuilder
{

    public Top10ResponseTimeChartBuilder(Group aGroup)
    {
        // The id "pingTimeTop10" is the same context name that buildTemplate resolves per user, so
        // the two must stay in step.
        super("pingTimeTop10", Lres.get().getString("responseTimeTop10"), aGroup);
    }

    @Override
    protected WComponent buildChart()
    {

        WBarChart roundTripTimeChart = new WBarChart("rt");
        roundTripTimeChart.setBasePaint(Color.green.darker().darker());
        // Turning off automatic series colors keeps every bar in the dark green base paint set
        // above.
        roundTripTimeChart.setAutoPopulateSeriesPaints(false);
        roundTripTimeChart.setRendererType(0);

        // One binding row: a series title wrapped in single quotes, unlike the brace-enclosed
        // field references, then the device as category and average_round_trip_time as value.
        DataTable roundTripTimeBindings = new DataTable(roundTripTimeChart.getChartBindingsFormat(), "'" + Lres.get().getString("averageRoundTripTimeMs") + "'", "{device}", "{average_round_trip_time}");
        roundTripTimeChart.setChartBindings(roundTripTimeBindings);

        roundTripTimeChart.getRenderer().setShadowXOffset(1D);
        roundTripTimeChart.getRenderer().setShadowYOffset(1D);

        adjustAxisIn(roundTripTimeChart);

        WLineChart packetLossChart = new WLineChart("pl");
        packetLossChart.setRendererType(0);
        packetLossChart.setBaseLinesVisible(false);
        packetLossChart.setBaseStroke(new BasicStroke(4));
        // The shape spans x from -4 to 4 and y from -5 to 5, so each 8 by 10 marker is centred on
        // its data point; lines are hidden, so only these markers show.
        packetLossChart.setBaseShape(new Ellipse2D.Float(-4, -5, 8, 10));
        packetLossChart.setBasePaint(Color.red.darker());
        packetLossChart.setAutoPopulateSeriesPaints(false);


        DataTable packetLostBindings = new DataTable(packetLossChart.getChartBindingsFormat(), "'" + Lres.get().getString("pingPacketLossRate") + ", %" + "'", "{device}", "{packet_loss_rate}");
        packetLossChart.setChartBindings(packetLostBindings);


        adjustAxisIn(packetLossChart);

        WMixedCategoryChart packetLossAndPingTimeChart = new WMixedCategoryChart("chart");
        packetLossAndPingTimeChart.add(packetLossChart);
        // The labels below treat range axis 0 as the packet-loss axis (0 to 100 percent) and axis
        // 1 as the round-trip axis, so they depend on this add order.
        packetLossAndPingTimeChart.add(roundTripTimeChart);

        WCategoryItemRendererChart cat = packetLossAndPingTimeChart.getCompositeChartComponent();

        // Horizontal orientation puts devices down the side and values across.
        cat.getPlot().setOrientation(PlotOrientation.HORIZONTAL);
        cat.getPlot().getRangeAxis(0).setRange(0, 100);
        cat.getPlot().getRangeAxis(0).setLabel(Lres.get().getString("pingPacketLossRate") + ", %");
        // deriveFont with a float argument changes only the size, to 12 points, and keeps the
        // font's style.
        cat.getPlot().getRangeAxis(0).setLabelFont(cat.getPlot().getRangeAxis(0).getLabelFont().deriveFont((float)12));
        cat.getPlot().getRangeAxis(1).setLabel(Lres.get().getString("averageRoundTripTimeMs"));        
        cat.getPlot().getRangeAxis(1).setLabelFont(cat.getPlot().getRangeAxis(1).getLabelFont().deriveFont((float)12));
        // Mapping the bars to domain axis 1 and then removing that axis leaves a single visible
        // device axis for both series.
        roundTripTimeChart.setDomainAxisIndex(1);
        cat.getPlot().setDomainAxis(1, null);

        return packetLossAndPingTimeChart;

    }

    @Override
    protected WidgetTemplate buildTemplate(String username)
    {
        WidgetTemplate template = super.buildTemplate(username);

        // Both components read the same table, so one row per device feeds both the bar and the
        // marker.
        addBinding(template, "{" + ContextUtils.queryContextName(username, "pingTimeTop10") + ":" + "data" + "}", "rt");
        addBinding(template, "{" + ContextUtils.queryContextName(username, "pingTimeTop10") + ":" + "data" + "}", "pl");

        return template;
    }

}
