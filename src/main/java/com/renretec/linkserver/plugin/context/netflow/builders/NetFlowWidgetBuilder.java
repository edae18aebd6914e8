/*
 * Assembles the parts that Netflow widget templates share: a combined speed-and-traffic chart over
 * one date axis, a top filter panel whose visibility and values are driven by bindings, a hidden
 * sub-top aggregation panel, and expression strings that call data functions on the Netflow
 * configuration context. Components are created under the NAME_ constants, and bindings address
 * them as "form/<name>:<property>", so both sides must use the same names. Fields "0" to "13" of
 * the widget's dt() table feed this flow: fields 0, 1 and 2 preset the period and direction, and
 * fields 3 to 13 are passed through to the called functions.
 */
package com.renretec.linkserver.plugin.context.netflow.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WSpinner;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.interfaces.WidgetIdentificator;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.RangeType;

/**
 * Base class for builders for widgets for one of the widgets in "Netflow" context
 *
 */
public abstract class NetFlowWidgetBuilder extends NetFlowDefaultResourceBuilder implements WidgetIdentificator {
    
    /**
     * Every widget builder shares this path pattern and localized type description; subclasses
     * choose only the version, name, description and group.
     */
    private static final String contextPattern = ContextUtils.widgetsContextPath("%");
    private static final String typeDescription = Cres.get().getString("widget");

    
    /**
     * Each name is given to a component below and is also embedded in binding references. Renaming
     * a component without changing its bindings leaves those bindings referring to a name that no
     * component carries.
     */
    protected static final String NAME_BUTTON_PANEL = "buttonPanel";
    protected static final String NAME_CHECK_BOX_CUSTOM_PERIOD = "checkBoxCustomPeriod";
    protected static final String NAME_DATE_PANEL = "datePanel";
    protected static final String NAME_DATE_TIME_LABEL1 = "dateTimeLabel1";
    protected static final String NAME_DATE_TIME_PICKER_START = "dateTimePickerStart";
    protected static final String NAME_DATE_TIME_LABEL2 = "dateTimeLabel2";
    protected static final String NAME_DATE_TIME_PICKER_STOP = "dateTimePickerStop";
    protected static final String NAME_SPINNER = "spinner";
    protected static final String NAME_COMBOBOX_INTERVAL = "comboBoxInterval";
    protected static final String NAME_DIRECTION_LABEL = "directionLabel";
    protected static final String NAME_COMBOBOX_DIRECTION = "comboBoxDirection";
    protected static final String NAME_BUTTON_UPDATE = "buttonUpdate";
    protected static final String NAME_AGGREGATION_LABEL = "aggregationLabel";
    protected static final String NAME_COMBO_BOX_AGGREGATION = "comboBoxAggregation";
    protected static final String NAME_PANEL = "panel";


    public NetFlowWidgetBuilder(
            int version,
            String name,
            String description,
            Group group) {
        super(version, contextPattern, name, typeDescription, description, group);
    }

    /**
     * Creates a combined chart holding a speed chart and a traffic chart with a shared date axis
     * 
     * @param combinedChartName name of chart that holds speed and traffic charts
     * @param speedChartName name of chart displaying speed
     * @param trafficChartName name of chart displaying traffic
     * @param bindingName name for substituting in binding expression
     * 
     * @return Created chart
     */
    protected WCombinedDomainXYChart createCombinedChart(
            String combinedChartName,
            String speedChartName,
            String trafficChartName,
            String bindingName){

        // The speed and traffic subcharts are bound to the same data row and differ only in
        // renderer, tooltip unit and Y-axis label. The combined chart owns the single date axis
        // that both of them share.
        WCombinedDomainXYChart combinedChart = new WCombinedDomainXYChart(combinedChartName);
        
        WXYLineChart speedChart = new WXYLineChart(speedChartName);
        WXYAreaChart trafficChart = new WXYAreaChart(trafficChartName);

        // A 3x3 ellipse offset by -1.5 on each axis is centred on its data point, which gives
        // small round markers on the speed line.
        Shape baseShape = new Ellipse2D.Float(-1.5f, -1.5f, 3f,3f);

        speedChart.setBaseShape(baseShape);

        TableFormat format = speedChart.getChartBindingsFormat();
        DataTable dt = new DataTable(format);        
        
        // Series key, X and Y come from the bound data. For bindingName "stats" the series is
        // "{stats#svdesc}", X is {date} and Y is {bytes}/1024, so 2048 bytes plot as 2.
        dt.addRecord("{"+bindingName+"#"+"svdesc"+"}","{date}","{bytes}/1024");        
        speedChart.setChartBindings(dt);


        // The tooltip shows the series name, the formatted date and the value. The pattern
        // "#,##0.#" keeps one optional decimal with grouping, so 1234.56 reads "1,234.6 Kb/s".
        StandardXYToolTipGenerator ttg =
                new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                new SimpleDateFormat("d/M/yy HH:mm:ss"),
                new DecimalFormat("#,##0.# Kb/s"));
        speedChart.setBaseToolTipGenerator(ttg);
        speedChart.setRendererType(2);

        NumberAxis axisY = new NumberAxis();
        axisY.setAutoTickUnitSelection(true);
        axisY.setLabel(Lres.get().getString("axisYLabelTrafficKbps"));
        // The POSITIVE range type keeps the auto-ranged axis at zero or above.
        axisY.setRangeType(RangeType.POSITIVE);
        speedChart.setRangeAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisY, AxisLocation.BOTTOM_OR_LEFT)));

        trafficChart.setRendererType(1);
        TableFormat format1 = trafficChart.getChartBindingsFormat();
        DataTable dt1 = new DataTable(format1);
        
        // This is the same binding as the speed chart, so both subplots plot identical
        // {bytes}/1024 values, labelled Kb here instead of Kb/s.
        dt1.addRecord("{"+bindingName+"#"+"svdesc"+"}","{date}","{bytes}/1024");
        trafficChart.setChartBindings(dt1);

        StandardXYToolTipGenerator ttg1 =
                new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                new SimpleDateFormat("d/M/yy HH:mm:ss"),
                new DecimalFormat("#,##0.# Kb"));
        trafficChart.setBaseToolTipGenerator(ttg1);
        // Alpha 0.6 leaves the filled area partly transparent. Weight 2 gives this subplot twice
        // the height share of a subplot weighted 1 in the combined layout.
        trafficChart.setForegroundAlpha(0.6f);
        trafficChart.setWeight(2);

        NumberAxis axisY1 = new NumberAxis();
        axisY1.setAutoTickUnitSelection(true);
        axisY1.setLabel(Lres.get().getString("axisYLabelTrafficKb"));
        axisY1.setRangeType(RangeType.POSITIVE);
        trafficChart.setRangeAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisY1, AxisLocation.BOTTOM_OR_LEFT)));

        DateAxis axisX = new DateAxis();
        axisX.setAutoTickUnitSelection(true);
        axisX.setDateFormatOverride(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));

        // The date axis is set only on the composite component and not on either subchart, which
        // is what lets both plots share one time scale.
        combinedChart.getCompositeChartComponent().setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisX, AxisLocation.BOTTOM_OR_LEFT)));

        // Subplots are laid out in the order they are added: speed first, then traffic.
        combinedChart.add(speedChart);
        combinedChart.add(trafficChart);

        // Zooming works along the time axis only; the Y axes keep their automatic ranges.
        combinedChart.getCompositeChartComponent().setDomainZoomable(true);
        combinedChart.getCompositeChartComponent().setRangeZoomable(false);
        
        return combinedChart;
    }

    /**
     * Adds to root panel buttonPanel and components to it with bindings to their properties
     * 
     * @param template reference to the template being configured
     * @param wGridConstraints constraints for location of buttonPanel on root panel
     */
    public void addTopButtonsPanelAndBindings(WidgetTemplate template, WGridConstraints wGridConstraints)
    {
        // Builds one row: the custom-period checkbox in column 0, the date panel in 1, the
        // direction label in 2, the direction combo in 3 and the Update button in 4. It then adds
        // bindings that switch between a relative and an absolute period and that preset values
        // from dt().
        WPanel wButtonPanel = new WPanel(NAME_BUTTON_PANEL);

        WCheckBox wCheckBoxDatePeriod = new WCheckBox(NAME_CHECK_BOX_CUSTOM_PERIOD);
        wCheckBoxDatePeriod.setText(Lres.get().getString("customPeriod"));
        WGridConstraints grid = makeGrigConstrains(0, 0);
        // Zero weights keep the fixed-size controls from taking extra row space; the date panel is
        // added without this override.
        grid.setWeightx(0);
        grid.setWeighty(0);
        wButtonPanel.add(wCheckBoxDatePeriod, grid);

        WPanel wDatePanel = new WPanel(NAME_DATE_PANEL);

            WLabel wDateTimeLabel1 = new WLabel(NAME_DATE_TIME_LABEL1);
            wDateTimeLabel1.setText(Lres.get().getString("labelFrom"));
            wDatePanel.add(wDateTimeLabel1,makeGrigConstrains(0, 0));

            WDateTimePicker wDateTimePickerStart = new WDateTimePicker(NAME_DATE_TIME_PICKER_START);
            wDateTimePickerStart.setFormat(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
            wDateTimePickerStart.setWidth(120);
            wDateTimePickerStart.setTimeDisplayed(true);
            wDatePanel.add(wDateTimePickerStart,makeGrigConstrains(1, 0));

            WLabel wDateTimeLabel2 = new WLabel(NAME_DATE_TIME_LABEL2);
            wDateTimeLabel2.setText(Lres.get().getString("labelTo"));
            wDatePanel.add(wDateTimeLabel2,makeGrigConstrains(2, 0));

            WDateTimePicker wDateTimePickerStop = new WDateTimePicker(NAME_DATE_TIME_PICKER_STOP);
            wDateTimePickerStop.setFormat(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
            wDateTimePickerStop.setWidth(120);
            wDateTimePickerStop.setTimeDisplayed(true);
            wDatePanel.add(wDateTimePickerStop,makeGrigConstrains(3, 0));

            WSpinner wSpinner = new WSpinner(NAME_SPINNER);
            // The spinner count times the interval combo's selected seconds gives the length of
            // the relative period. The defaults 1 and 3600 mean the last hour.
            wSpinner.setValue(1);
            wSpinner.setWidth(50);
            wDatePanel.add(wSpinner,makeGrigConstrains(4, 0));

            WComboBox wComboBoxInterval = new WComboBox(NAME_COMBOBOX_INTERVAL);
            // Option keys are seconds (60, 3600 and 24*3600 = 86400), used directly with the "s"
            // unit in the start-date expression below.
            wComboBoxInterval.addOption(60, Lres.get().getString("lastMinutes"));
            wComboBoxInterval.addOption(3600, Lres.get().getString("lastHours"));
            wComboBoxInterval.addOption(24*3600, Lres.get().getString("lastDays"));
            wComboBoxInterval.setSelectedItem(3600);
            wDatePanel.add(wComboBoxInterval,makeGrigConstrains(5, 0));

        wButtonPanel.add(wDatePanel,makeGrigConstrains(1, 0));

        WLabel wLabelDirection = new WLabel(NAME_DIRECTION_LABEL);
        wLabelDirection.setText(Lres.get().getString("labelDirection"));
        grid = makeGrigConstrains(2, 0);
        grid.setWeightx(0);
        grid.setWeighty(0);
        wButtonPanel.add(wLabelDirection, grid);

        WComboBox wComboBoxDirection = new WComboBox(NAME_COMBOBOX_DIRECTION);
        // Keys 0, 1 and 2 are the values set from dt() field "2" and passed to the data functions
        // as the direction; 2 ("both") is preselected.
        wComboBoxDirection.addOption(0, Lres.get().getString("ingress"));
        wComboBoxDirection.addOption(1, Lres.get().getString("egress"));
        wComboBoxDirection.addOption(2, Lres.get().getString("both"));
        wComboBoxDirection.setSelectedItem(2);
        grid = makeGrigConstrains(3, 0);
        grid.setWeightx(0);
        grid.setWeighty(0);
        wButtonPanel.add(wComboBoxDirection, grid);

        WButton wButtonUpdate = new WButton(NAME_BUTTON_UPDATE);
        wButtonUpdate.setText(Cres.get().getString("update"));
        grid = makeGrigConstrains(4, 0);
        grid.setWeightx(0);
        grid.setWeighty(0);
        wButtonPanel.add(wButtonUpdate, grid);

        // The caller's constraints object is modified in place before the panel is added to the
        // root panel.
        wGridConstraints.setWeightx(0);
        wGridConstraints.setWeighty(0);
        template.getRootPanel().add(wButtonPanel, wGridConstraints);

            // References are built by concatenation: "form/" + NAME_CHECK_BOX_CUSTOM_PERIOD +
            // ":selected$selected" gives "form/checkBoxCustomPeriod:selected$selected".
            String form = "form/";

            String visible = ":visible";
            String value = ":value";
            String date = ":date";
            String selected = ":selected$selected";
            String selectedItem = ":selectedItem$selectedItem";

            String expression = form+NAME_CHECK_BOX_CUSTOM_PERIOD+selected;
            // notExpression wraps the reference in braces and negates it, giving
            // "!{form/checkBoxCustomPeriod:selected$selected}".
            String notExpression = "!"+ ("{"+expression+"}");


            // While the checkbox is selected, the From/To labels and both pickers are visible. The
            // spinner and interval combo below use the negated expression, so only one set of
            // period controls shows at a time.
            Binding b = new Binding(form+NAME_DATE_TIME_LABEL1+visible, "{"+expression+"}");
            template.addBinding(b,new EvaluationOptions(true, true));

            b = new Binding(form+NAME_DATE_TIME_PICKER_START+visible, "{"+expression+"}");
            template.addBinding(b,new EvaluationOptions(true, true));

            b = new Binding(form+NAME_DATE_TIME_LABEL2+visible,  "{"+expression+"}");
            template.addBinding(b,new EvaluationOptions(true, true));

            b = new Binding(form+NAME_DATE_TIME_PICKER_STOP+visible,  "{"+expression+"}");
            template.addBinding(b,new EvaluationOptions(true, true));

            b = new Binding(form+NAME_SPINNER+visible, notExpression);
            template.addBinding(b,new EvaluationOptions(true, true));

            b = new Binding(form+NAME_COMBOBOX_INTERVAL+visible, notExpression);
            template.addBinding(b,new EvaluationOptions(true, true));

            // In relative mode (checkbox cleared) the stop date follows now(). The condition
            // blocks this binding while a custom period is chosen, so it does not replace
            // user-picked dates.
            b = new Binding(form+NAME_DATE_TIME_PICKER_STOP+date,  "now()");
            EvaluationOptions evOp = new EvaluationOptions(true, false,60000L);
            evOp.setCondition(new Expression(notExpression));
            template.addBinding(b,evOp);

            // Start equals stop minus spinner times interval seconds. With spinner 2 and interval
            // 3600 it evaluates dateAdd(stop, 0 - 2 * 3600, "s"), two hours before stop. This
            // binding is also suppressed in custom-period mode.
            b = new Binding(form+NAME_DATE_TIME_PICKER_START+date,  String.format("dateAdd({%1$s}, 0 - {%2$s} * {%3$s}, \"s\")", form+NAME_DATE_TIME_PICKER_STOP+date, form+NAME_SPINNER+value, form+NAME_COMBOBOX_INTERVAL+selectedItem));
            evOp = new EvaluationOptions(true, true);
            evOp.setCondition(new Expression(notExpression));
            template.addBinding(b,evOp);


            // Presets from dt(): if field "0" exists, the checkbox is turned on and the start
            // picker takes {0}. Field "1" sets the stop picker and field "2" the direction.
            // Because the checkbox becomes selected, the now()-based bindings above stop applying
            // to these preset dates.
            expression = "0";
            b = new Binding(form+NAME_CHECK_BOX_CUSTOM_PERIOD+selected,  "true");
            evOp = new EvaluationOptions(true, false);
            // makeHasFieldCondition("0") yields dt() != null && hasField(dt(), "0"), so an absent
            // table or field leaves the checkbox as it is.
            evOp.setCondition(new Expression(makeHasFieldCondition(expression)));
            template.addBinding(b,evOp);


            expression = "0";
            b = new Binding(form+NAME_DATE_TIME_PICKER_START+date,  "{"+expression+"}");
            evOp = new EvaluationOptions(true, false);
            evOp.setCondition(new Expression(makeHasFieldCondition(expression)));
            template.addBinding(b,evOp);


            expression = "1";
            b = new Binding(form+NAME_DATE_TIME_PICKER_STOP+date,  "{"+expression+"}");
            evOp = new EvaluationOptions(true, false);
            evOp.setCondition(new Expression(makeHasFieldCondition(expression)));
            template.addBinding(b,evOp);


            expression = "2";
            b = new Binding(form+NAME_COMBOBOX_DIRECTION+selectedItem,  "{"+expression+"}");
            evOp = new EvaluationOptions(true, false);
            evOp.setCondition(new Expression(makeHasFieldCondition(expression)));
            template.addBinding(b,evOp);
    }

    /**
     * Adds to root panel buttonPanel and components to it
     * (For widgets for collecting sub top statistics)
     * 
     * @param template reference to the template being configured
     * @param wGridConstraints constraints for location of buttonPanel on root panel
     */
    public void addSubTopButtonsPanelAndBindings(WidgetTemplate template, WGridConstraints wGridConstraints)
    {
        // Builds a panel with an aggregation label and combo plus an Update button, hidden from
        // the start. The combo is bound to switch to a coarser aggregation when dt() supplies a
        // long enough period.
        WPanel wButtonPanel = new WPanel(NAME_BUTTON_PANEL);

            WPanel wPanel = new WPanel(NAME_PANEL);

            WLabel wAggregationLabel = new WLabel(NAME_AGGREGATION_LABEL);
            wAggregationLabel.setText(Lres.get().getString("labelAggregation"));
            WGridConstraints grid = makeGrigConstrains(0, 0);
            grid.setWeightx(0);
            grid.setWeighty(0);
            wPanel.add(wAggregationLabel, grid);

            WComboBox wComboBoxAggregation = new WComboBox(NAME_COMBO_BOX_AGGREGATION);
            // Keys are milliseconds: 60000 (minute), 3600000 (hour) and 86400000 (day). Minutes
            // are preselected and stay selected unless a binding below applies.
            wComboBoxAggregation.addOption(60000L, Lres.get().getString("aggMinutes"));
            wComboBoxAggregation.addOption(3600000L, Lres.get().getString("aggHours"));
            wComboBoxAggregation.addOption(86400000L, Lres.get().getString("aggDays"));
            wComboBoxAggregation.setSelectedItem(60000L);
            grid = makeGrigConstrains(1, 0);
            grid.setWeightx(0);
            grid.setWeighty(0);
            wPanel.add(wComboBoxAggregation, grid);

        grid = makeGrigConstrains(0, 0);
        // The inner panel takes the row's spare width (weightx 1), while the Update button keeps
        // weight 0.
        grid.setWeightx(1);
        grid.setWeighty(0);
        wButtonPanel.add(wPanel, grid);

        WButton wButtonUpdate = new WButton(NAME_BUTTON_UPDATE);
        wButtonUpdate.setText(Cres.get().getString("update"));
        grid = makeGrigConstrains(1, 0);
        grid.setWeightx(0);
        grid.setWeighty(0);
        wButtonPanel.add(wButtonUpdate, grid);
        
        // The panel is hidden here, and no binding in this method makes it visible.
        wButtonPanel.setVisible(false);

        template.getRootPanel().add(wButtonPanel, wGridConstraints);

            String form = "form/";
            String visible = ":visible";
            String value = ":value";
            String date = ":date";
            String selected = ":selected$selected";
            String selectedItem = ":selectedItem$selectedItem";

            // Hourly aggregation applies when dt() has both fields "0" and "1" and their
            // difference is at least 16 h = 57,600,000 ms. A 20-hour span matches; a 10-hour span
            // keeps minutes.
            String expression = "3600000";
            Binding b = new Binding(form+NAME_COMBO_BOX_AGGREGATION+selectedItem, expression);
            EvaluationOptions evOp = new EvaluationOptions(true, false);
            long hours = 16*3600000L;
            // The resulting condition reads: dt() != null && hasField(dt(), "0") && dt() != null
            // && hasField(dt(), "1") && {1} - {0} >= 57600000.
            String condition = makeHasFieldCondition("0")+ " && " +
                    makeHasFieldCondition("1")+ " && " +
                    ("{1} - {0} >= " + hours);

            // This binding and the daily one are added to the template with their span conditions.
            evOp.setCondition(new Expression(condition));
            template.addBinding(b,evOp);

            expression = "86400000";
            b = new Binding(form+NAME_COMBO_BOX_AGGREGATION+selectedItem, expression);
            evOp = new EvaluationOptions(true, false);
            // The daily threshold is 14 × 24 × 3600000 = 1,209,600,000 ms. A span of 14 days or
            // more also meets the 16-hour condition, so both aggregation bindings have true
            // conditions for such spans.
            long days = 14*24*3600000L;
            condition = makeHasFieldCondition("0")+ " && " +
                    makeHasFieldCondition("1")+ " && " +
                    ("{1} - {0} >= " + days);

            evOp.setCondition(new Expression(condition));
            template.addBinding(b,evOp);
    }

    /**
     * Sets axis, tooltip and transparency properties of the chart
     * 
     * @param chart chart which properties to be set
     */
    protected void setAdditionalProperties(WXYItemRendererChart chart) {
        // Gives a standalone chart the same date-axis format, Kb Y label, Kb tooltip and 0.6
        // transparency as the traffic part of the combined chart. Unlike that chart, the Y axis
        // here is not given a positive range type.
        DateAxis axisX = new DateAxis();
        axisX.setAutoTickUnitSelection(true);
        axisX.setDateFormatOverride(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
        
        chart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisX, AxisLocation.BOTTOM_OR_LEFT)));
        
        NumberAxis axisY = new NumberAxis();
        axisY.setAutoTickUnitSelection(true);
        axisY.setLabel(Lres.get().getString("axisYLabelTrafficKb"));
        
        chart.setRangeAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisY, AxisLocation.BOTTOM_OR_LEFT)));
        StandardXYToolTipGenerator ttg =
                new StandardXYToolTipGenerator("{0}: ({1}, {2})",
                new SimpleDateFormat("d/M/yy HH:mm:ss"),
                new DecimalFormat("#,##0.# Kb"));
        chart.setBaseToolTipGenerator(ttg);
        chart.setForegroundAlpha(0.6f);
    }
    
    /**
     * @param gridX x coordinate in grid on panel
     * @param gridY y coordinate in grid on panel
     * 
     * @return object with grid coordinate settings
     */
    private WGridConstraints makeGrigConstrains(int gridX, int gridY){
        // Every cell gets insets of 3 on the left and right. The grid position comes from the
        // arguments, and callers override the weights afterwards where needed.
        WGridConstraints grid = new WGridConstraints(gridX, gridY,false,false);
        grid.setInsetsLeft(3);
        grid.setInsetsRight(3);
        return grid;
    }
    
    /**
     * @param field field name which existence to be checked
     * 
     * @return expression that checks field existence in dt
     */
    private String makeHasFieldCondition(String field){
        // Positional format arguments yield, for field "5", the text dt() != null &&
        // hasField(dt(), "5"); the table is checked for existence before the field is looked up.
        return String.format("%2$s() != null && %1$s(%2$s(), \"%3$s\")", "hasField", "dt", field);
    }
    
    /**
     * @param field field name which existence and value to be checked
     * 
     * @return expression that checks field existence and returns its value
     */
    protected String makeHasFieldExpression(String field){
        // For field "3" this yields (dt() != null && hasField(dt(), "3")) ? {3} : null, so an
        // absent table or field passes null in place of the field reference.
        return String.format("(%2$s() != null && %1$s(%2$s(), \"%3$s\")) ? {%3$s} : null", "hasField", "dt", field);
    }
    /**
     * 
     * @param topCount optional parameter
     * @param asSpeed optional parameter
     * 
     * @return parameter list string for sub top functions
     */
    protected String getDefault1ParametersForSubTopFunctionsString(Integer topCount, Boolean asSpeed) {
        // A null argument becomes the literal null in the expression. topCount 10 with asSpeed
        // null gives "(10,null,{0},{1},...,{13})", passing references to fields 0 to 13 directly.
        String strTopCount = (topCount == null ? "null" : topCount.toString());
        String strAsSpeed = (asSpeed == null ? "null" : asSpeed.toString());

        return "(" + strTopCount + "," + strAsSpeed + ",{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13})";
    }

    /**
     * 
     * @param topCount optional parameter
     * @param asSpeed optional parameter
     * 
     * @return parameter list string for sub top functions, ending with the selected aggregation
     */
    protected String getDefault2ParametersForSubTopFunctionsString(Integer topCount, Boolean asSpeed) {
        // This is the same list as the first variant with the aggregation combo's selection
        // appended, for example
        // (5,true,{0},...,{13},{form/comboBoxAggregation:selectedItem$selectedItem}), so the
        // chosen minute, hour or day step reaches the function.
        String strTopCount = (topCount == null ? "null" : topCount.toString());
        String strAsSpeed = (asSpeed == null ? "null" : asSpeed.toString());

        return "(" + strTopCount + "," + strAsSpeed + ",{0},{1},{2},{3},{4},{5},{6},{7},{8},{9},{10},{11},{12},{13}," +
                "{"+"form"+"/"+NAME_COMBO_BOX_AGGREGATION+":selectedItem$selectedItem})";
    }

    /**
     * Creates expression to call chart data request function corresponding to provided parameters
     * 
     * @param topCount optional value to pass as topCount function parameter
     * @param functionName name of data request function
     * 
     * @return Created expression to call chart data request function
     */
    protected String makeAndFillCallFunctionString(Integer topCount, String functionName) {
        // Builds a callFunction on the Netflow configuration context's path, read at each call,
        // from sixteen format arguments. These are: the function name, topCount (a null Integer
        // formats as null), then after a literal null the start and stop picker dates, the
        // direction selection, and fields 3 to 13, each wrapped by makeHasFieldExpression. With
        // topCount 10 the result begins callFunction("<path>",
        // "name",10,null,{form/dateTimePickerStart:date$date},...
        return String.format(
            "callFunction(\"" + NetFlowConfigurations.getConfigContext().getPath() + "\", \"%1$s\",%2$s,null,{%3$s},{%4$s},{%5$s},%6$s,%7$s,%8$s,%9$s,%10$s,%11$s,%12$s,%13$s,%14$s,%15$s,%16$s)",
            functionName,topCount,
            "form"+"/"+NAME_DATE_TIME_PICKER_START+":date$date",
            "form"+"/"+NAME_DATE_TIME_PICKER_STOP+":date$date",
            "form"+"/"+NAME_COMBOBOX_DIRECTION+":selectedItem$selectedItem",
            makeHasFieldExpression("3"),
            makeHasFieldExpression("4"),
            makeHasFieldExpression("5"),
            makeHasFieldExpression("6"),
            makeHasFieldExpression("7"),
            makeHasFieldExpression("8"),
            makeHasFieldExpression("9"),
            makeHasFieldExpression("10"),
            makeHasFieldExpression("11"),
            makeHasFieldExpression("12"),
            makeHasFieldExpression("13"));
    }
}
