/*
 * Builds one widget template per call with no shared state: an 800 by 600 root panel holds a split
 * panel whose first frame has the alerts bar chart and whose second frame has a date label above a
 * read-only table. The chart's source data comes from a query grouping alerts by calendar day. A
 * bar click passes the clicked item index as cell({env/value}, "item"), and the label and table
 * bindings use it to read that row's year, month and day back from the chart's source data.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WSplitPanel;
import com.renretec.aggregate.common.widget.component.WSplitPanelFrame;
import com.renretec.linkserver.Lsres;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;

/**
 * Builds a fixed template: a bar chart of alert counts per day above a table of alerts for the
 * clicked day.
 */
public class DailyAlertsWidgetBuilder
{
    public static final String CHART_ALERTS = "alerts";
    /**
     * The label and table keys also appear as literals in the binding targets form/alertsDate:text
     * and form/dailyAlerts:dataTable, so renaming one means editing those strings too.
     */
    public static final String LABEL_ALERTS = "alertsDate";
    public static final String TABLE_EDITOR_DAILY_ALERTS = "dailyAlerts";
    /**
     * Bindings keyed to this reference run when a chart bar is clicked.
     */
    public static final String CHART_ITEM_CLICK = "form/alerts:xyItemClick@";
    /**
     * The alerts part of this reference is the chart key, and the same reference is written out
     * literally inside the table's query string.
     */
    public static final String CHART_SOURCE_DATA = "form/alerts:sourceData";

    public static WidgetTemplate build()
    {
        WidgetTemplate template = new WidgetTemplate();
        template.getRootPanel().setWidth(800);
        template.getRootPanel().setHeight(600);
        WSplitPanel splitPanel = new WSplitPanel("splitPanel");
        template.getRootPanel().add(splitPanel, WidgetUtils.getComponentDefaultConstraints(splitPanel.getKey(), template.getRootPanel().getLayout()));
        WSplitPanelFrame topFrame = new WSplitPanelFrame("topFrame");
        WSplitPanelFrame bottomFrame = new WSplitPanelFrame("bottomFrame");
        splitPanel.setLeftFrame(topFrame);
        splitPanel.setRightFrame(bottomFrame);
        topFrame.add(createAlertsChart(), new WGridConstraints(0, 0, true, true));

        // Zero weights keep the label at its own size, so the table added next fills the rest of
        // the frame.
        WGridConstraints cs = new WGridConstraints(0, 0);
        cs.setWeightx(0.0);
        cs.setWeighty(0.0);

        bottomFrame.add(createDailyAlertsLabel(), cs);
        bottomFrame.add(createTableEditor(), new WGridConstraints(0, 1, true, true));
        splitPanel.setDividerLocation(200);

        // Sums eCount per year, month and day of creation over the alert events of every user; the
        // chart and click bindings read the count column as alertscount, in lower case.
        String alertsGroupedByDay = "{:executeQuery(\"SELECT sum(e.get$eCount) as alertsCount, year(e.get$eCreationTime) as year, month(e.get$eCreationTime) as month, dayofmonth(e.get$eCreationTime) as day FROM events:get(\\\"users.*.alerts.*\\\", \\\"alert\\\") as e GROUP BY year(e.get$eCreationTime), month(e.get$eCreationTime), dayofmonth(e.get$eCreationTime)\")}";

        // date() takes the month from one, as the grouped query returns it.
        String alertsForSelectedDay = "{events:get(\"users.*.alerts.*\", \"alert\", null, 'date(  cell({form/alerts:sourceData}, \\\"year\\\", cell({env/value}, \\\"item\\\")),   cell({form/alerts:sourceData}, \\\"month\\\", cell({env/value}, \\\"item\\\")),   cell({form/alerts:sourceData}, \\\"day\\\", cell({env/value}, \\\"item\\\")), 0, 0, 0)', false, null, true, 'cell({form/alerts:sourceData}, \\\"alertscount\\\", cell({env/value}, \\\"item\\\"))')}";

        // Builds an expression, not text: the localized prefix plus the clicked day formatted as
        // day, full month name and four-digit year.
        String labelText = "\"" + Lsres.get().getString("widAlertsFor") + " \" + " + "format(" +
                "  date(" +
                "    cell({" + CHART_SOURCE_DATA + "}, \"year\", cell({env/value}, \"item\")), " +
                "    cell({" + CHART_SOURCE_DATA + "}, \"month\", cell({env/value}, \"item\")), " +
                "    cell({" + CHART_SOURCE_DATA + "}, \"day\", cell({env/value}, \"item\")), 0, 0, 0), " +
                "\"" + "dd MMMM yyyy" + "\")";

        // The grouped-by-day query feeds the chart's source data; the table and label bindings
        // instead run on bar clicks.
        template.addBinding(CHART_SOURCE_DATA, alertsGroupedByDay, true, false);
        // The table shows only the alerts whose creation date matches the year, month and day in
        // the clicked item's source data row.
        template.addBinding("form/dailyAlerts:dataTable", alertsForSelectedDay, false, CHART_ITEM_CLICK);
        template.addBinding("form/alertsDate:text", labelText, false, CHART_ITEM_CLICK);

        return template;
    }

    private static WDataTableEditor createTableEditor()
    {
        WDataTableEditor tableEditor = new WDataTableEditor(TABLE_EDITOR_DAILY_ALERTS);
        // Disabled, so the alerts are shown but cannot be edited.
        tableEditor.setEnabled(false);

        return tableEditor;
    }

    private static WLabel createDailyAlertsLabel()
    {
        WLabel label = new WLabel(LABEL_ALERTS);
        label.setFont(new Font("Arial", Font.BOLD, 15));
        // Shows only the prefix until the first bar click replaces the text through its binding.
        label.setText(Lsres.get().getString("widAlertsFor"));

        return label;
    }

    private static WXYBarChart createAlertsChart()
    {
        WXYBarChart alertsChart = new WXYBarChart(CHART_ALERTS);
        alertsChart.setUseXInterval(false);
        alertsChart.setAutoXInterval(true);
        // Zero weight and height leave sizing to the enclosing grid constraints.
        alertsChart.setWeight(0);
        alertsChart.setHeight(0);
        alertsChart.getTitle().setText(Lsres.get().getString("widDailyAlerts"));

        DateAxis axis = new DateAxis();
        // A fixed one-day tick unit gives one tick per day so each bar matches a day.
        axis.setAutoTickUnitSelection(false);
        // A SimpleDateFormat with no pattern formats tick labels in the default locale's style.
        axis.setTickUnit(new DateTickUnit(DateTickUnitType.DAY, 1, new SimpleDateFormat()));
        alertsChart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axis,
                AxisLocation.BOTTOM_OR_LEFT)));

        ((NumberAxis) alertsChart.getRangeAxis()).setAutoRangeIncludesZero(true);

        // The record takes the chart's own bindings format, so series, x and yHigh must be fields
        // of that format.
        DataRecord chartBindings = new DataRecord(alertsChart.getChartBindingsFormat());
        // Quoted so the series name is read as a string literal, not as a reference.
        chartBindings.setValue("series", "\"" + Lsres.get().getString("widAlertsCount") + "\"");
        // Chart x values are built from the year, month and day columns of the source data.
        chartBindings.setValue("x", "date({year}, {month}, {day}, 0, 0, 0)");
        // Bar height is the day's summed alert count from the grouped query.
        chartBindings.setValue("yHigh", "{alertscount}");
        alertsChart.setChartBindings(chartBindings.wrap());

        return alertsChart;
    }

}
