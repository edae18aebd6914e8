/*
 * Builds a time-series chart widget in steps. getBaseOptions asks for the chart type, toolbar flag
 * and validity expression. buildChart creates the chosen chart class, and initDataSeries lets the
 * user pick fields and attaches variable or event series. buildTemplate lays out the chart and the
 * optional toolbar, and buildWidget wraps the exported template in a Widget. The steps share state
 * through the fields type, toolbar, validityExpression, chart and template, so they must run in
 * that order: initDataSeries and buildTemplate use the chart built earlier, and buildToolbar and
 * buildWidget use the template. getBaseOptions reads the context and so needs the constructor that
 * takes one.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.TimeUnit;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WSpinner;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.EventSeries;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.beanutils.ConstructorUtils;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class TimeSeriesChartBuilder
{
    /**
     * Component names used by the binding paths in buildToolbar, such as form/realtime, form/chart
     * and form/update, so renaming a constant breaks the bindings that refer to it.
     */
    private static final String C_AGGREGATION = "aggregation";
    private static final String C_BY = "by";
    private static final String C_UPDATE = "update";
    private static final String C_UNITS = "units";
    private static final String C_PERIOD = "period";
    private static final String C_HISTORY = "history";
    private static final String C_REALTIME = "realtime";
    private static final String C_BUTTON_PANEL = "buttonPanel";
    private static final String C_CHART = "chart";
    
    /**
     * Field names shared by the two table formats and by the code that reads back the edited
     * records.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TOOLBAR = "toolbar";
    private static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_EXPRESSION = "expression";
    
    /**
     * Options form edited in getBaseOptions; it is cloned there before context-specific choices
     * are added, so this shared instance keeps only the static ones.
     */
    private static final TableFormat BASE_OPTIONS_FORMAT = new TableFormat(1, 1);
    /**
     * One row per candidate field in the trends dialog, with columns for name, description,
     * enabled flag and series expression, in the order addGraphedField fills them.
     */
    private static final TableFormat FIELDS_FORMAT;
    
    private Context context;
    private final int defaultTimeUnit;
    private final int[] timeUnits;
    /**
     * Fully qualified class name of the chart to create; buildChart loads it by reflection, so a
     * value given through setType must name a class with a one-String constructor that yields a
     * WXYItemRendererChart.
     */
    private String type = WXYLineChart.class.getName();
    private boolean toolbar = true;
    private String validityExpression = null;
    private WidgetTemplate template;
    private WXYItemRendererChart chart;
    private final int defaultUnitCount;
    private final int defaultAggregationUnit;
    /**
     * Initial state for the chart's realtime and history flags and for the matching toolbar check
     * boxes.
     */
    private boolean realtime = true;
    private boolean history = true;
    
    static
    {
        // Chart type choices store class names as their values, which is what buildChart
        // instantiates; the line chart is the default.
        FieldFormat<String> ff = FieldFormat.create(
                "<" + FIELD_TYPE + "><S><D=" + Cres.get().getString("type") + ">");
        ff.setDefault(WXYLineChart.class.getName());
        ff.addSelectionValue(WXYLineChart.class.getName(), Cres.get().getString("wLineChart"));
        ff.addSelectionValue(WXYAreaChart.class.getName(), Cres.get().getString("wAreaChart"));
        ff.addSelectionValue(WXYBarChart.class.getName(), Cres.get().getString("wBarChart"));
        BASE_OPTIONS_FORMAT.addField(ff);
        
        ff = FieldFormat.create(
                "<" + FIELD_TOOLBAR + "><B><A=1><D=" + Cres.get().getString("toolbar") + ">");
        BASE_OPTIONS_FORMAT.addField(ff);
        
        ff = FieldFormat.create(
                "<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidity") + ">");
        BASE_OPTIONS_FORMAT.addField(ff);
        
        FIELDS_FORMAT = new TableFormat();
        FIELDS_FORMAT.addField("<" + FIELD_NAME + "><S><F=RH>");
        FIELDS_FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("field") + ">");
        FIELDS_FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
        FIELDS_FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=" +
                               "expression" + ">");
        // The expression column's enabled property follows the row's enabled flag.
        FIELDS_FORMAT.addBinding("expression#enabled", "{enabled}");
    }
    
    public TimeSeriesChartBuilder(int defaultUnitCount, int defaultTimeUnit,
                                  int defaultAggregationUnit, int[] timeUnits)
    {
        this.defaultUnitCount = defaultUnitCount;
        this.defaultTimeUnit = defaultTimeUnit;
        this.defaultAggregationUnit = defaultAggregationUnit;
        this.timeUnits = timeUnits;
    }
    
    /**
     * Only this constructor sets context, which getBaseOptions dereferences and buildWidget uses
     * for the default context.
     */
    public TimeSeriesChartBuilder(Context context, int defaultUnitCount, int defaultTimeUnit,
                                  int defaultAggregationUnit, int[] timeUnits)
    {
        this(defaultUnitCount, defaultTimeUnit, defaultAggregationUnit, timeUnits);
        this.context = context;
    }
    
    public boolean getBaseOptions(ServerActionCommandProcessor processor, String title)
    {
        // Cloned so the context-specific default and choices below are not added to the shared
        // static format.
        TableFormat format = BASE_OPTIONS_FORMAT.clone();
        FieldFormat<String> validityFormat = format.getField(FIELD_VALIDITY_EXPRESSION);
        // Two validity choices are offered: any context of the same type, or only this exact path.
        // For a context of type device the default becomes {.:#type} == 'device'.
        String validityType = "{.:#type} == '" + context.getType() + "'";
        validityFormat.setDefault(validityType);
        validityFormat.addSelectionValue(validityType, MessageFormat.format(Lsres.get().getString("conValidityType"), context.getType()));
        String validityPath = "{.:} == '" + context.getPath() + "'";
        validityFormat.addSelectionValue(validityPath, MessageFormat.format(Lsres.get().getString("conValidityPath"), context.getPath()));
        DataTable options = new DataTable(format, true);
        // A null result leaves type, toolbar and validityExpression as they were and reports
        // false.
        options = processor.editData(title, options, "cm_chart", null, null);
        if (options == null)
        {
            return false;
        }
        type = options.rec().getString(FIELD_TYPE);
        toolbar = options.rec().getBoolean(FIELD_TOOLBAR);
        validityExpression = options.rec().getString(FIELD_VALIDITY_EXPRESSION);
        return true;
    }
    
    public WXYItemRendererChart buildChart() 
    {
        try 
        {
            // Creates the selected chart class with its component name as the single constructor
            // argument; any failure, such as an unknown class name, is rethrown unchecked.
            chart = (WXYItemRendererChart)ConstructorUtils.invokeConstructor(Class.forName(type), C_CHART);
        }
        catch (Exception ex) 
        {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
        chart.setIncludeHistory(history);
        chart.setIncludeRealtime(realtime);
        chart.setEnableTimeRange(1);
        // Aggregation uses the unit code itself, while the range below uses the unit's length; the
        // two toolbar combo boxes keep the same split.
        chart.setTimeUnit(defaultAggregationUnit);
        // Default visible range is the unit count times the unit length, so a count of 10 with a
        // unit length of 60000 gives 600000.
        chart.setTimeRange(defaultUnitCount * TimeHelper.getTimeUnit(defaultTimeUnit).getLength());
        // A date axis on the domain makes x values display as times, and the tooltip generator
        // below formats them the same way.
        DateAxis axis = new DateAxis();
        chart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axis,
                                                                                                   AxisLocation.BOTTOM_OR_LEFT)));
        chart.getRenderer().setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance()); 
        return chart;
    }
    
    public boolean initDataSeries(ServerActionCommandProcessor processor, int entityType, String entityName, TableFormat format) throws ContextException
    {
        // Cloned so the records added here do not touch the static format.
        DataTable fields = new DataTable(FIELDS_FORMAT.clone());
        // Numeric fields only: integer, long, float, double
        for (FieldFormat ff : format)
        {
            // Hidden fields are skipped in this pass.
            if (!ff.isHidden() && (ff.getType() == 'I' || 
                ff.getType() == 'L' || ff.getType() == 'F' 
                    || ff.getType() == 'E'))
            {
                addGraphedField(fields, ff);
            }
        }
        
        // If the format has no visible numeric field, every field is offered, hidden ones
        // included. The dialog is then empty only when the format itself has no fields.
        if (fields.getRecordCount() == 0)
        {
            for (FieldFormat ff : format)
            {
                addGraphedField(fields, ff);
            }
        }
        
        fields.fixRecords();
        
        // The user chooses which rows stay enabled and edits their expressions; a null result
        // returns false before anything is set on the chart.
        fields = processor.editData(Cres.get().getString("trends"), fields, "cm_chart", null, null);
        if (fields == null)
        {
            return false;
        }
        // Both branches write the source and series onto the chart field, so buildChart must have
        // run first; any entity type other than 1 or 4 throws.
        switch (entityType)
        {
        case 1:
            return initVariableSeries(entityName, format, fields);
        case 4:
            return initEventSeries(entityName, format, fields);
        default:
            throw new ContextException("Unsupported entity type: " + entityType);
        }
    }
    
    /**
     * Appends one trends row in FIELDS_FORMAT column order: field name, its format text, enabled,
     * and an expression that reads the field itself, so a field named temp gets {temp}.
     */
    public void addGraphedField(DataTable fields, FieldFormat ff)
    {
        DataRecord rec = fields.addRecord();
        rec.addString(ff.getName());
        rec.addString(ff.toString());
        rec.addBoolean(true);
        rec.addString("{" + ff.getName() + "}");
    }
    
    @SuppressWarnings("deprecation")
    private boolean initVariableSeries(String variableName, TableFormat format, DataTable fields)
    {
        // The source is set before the rows are checked, so it changes even when false is
        // returned.
        chart.setSource(1);
        List<VariableSeries> series = new LinkedList<VariableSeries>();
        // Only enabled rows become series; each one is titled with the field's format text and
        // evaluates the edited expression against the named variable.
        for (DataRecord rec : fields)
        {
            if (!rec.getBoolean(FIELD_ENABLED))
            {
                continue;
            }
            String field = rec.getString(FIELD_NAME);
            VariableSeries vs = new VariableSeries(format.getField(field).toString(), 
                                                   ".", variableName, rec.getString(FIELD_EXPRESSION), 0);
            series.add(vs);
        }
        // With every row disabled the chart keeps its earlier series and the caller gets false.
        if (series.size() == 0)
        {
            return false;
        }
        chart.setVariableSeries(series);
        return true;
    }
    
    @SuppressWarnings("deprecation")
    private boolean initEventSeries(String eventName, TableFormat format, DataTable fields)
    {
        // Same flow as initVariableSeries, but it uses source 0 and builds event series for the
        // named event.
        chart.setSource(0);
        List<EventSeries> series = new LinkedList<EventSeries>();
        for (DataRecord rec : fields)
        {
            if (!rec.getBoolean(FIELD_ENABLED))
            {
                continue;
            }
            String field = rec.getString(FIELD_NAME);
            EventSeries es = new EventSeries(format.getField(field).toString(), ".", eventName, rec.getString(FIELD_EXPRESSION), 
                                             0);
            series.add(es);
        }
        if (series.size() == 0)
        {
            return false;
        }
        chart.setEventSeries(series);
        return true;
    }
    
    /**
     * Builds the toolbar and registers one template binding per chart property, each applied when
     * the update button is clicked. The template must already exist; buildTemplate creates it
     * before calling this.
     */
    public WPanel buildToolbar()
    {
        WPanel toolbarPanel = new WPanel(C_BUTTON_PANEL);
        
        WCheckBox realtimeEnabled = new WCheckBox(C_REALTIME);
        realtimeEnabled.setText(Cres.get().getString(C_REALTIME));
        realtimeEnabled.setSelected(realtime);
        toolbarPanel.add(realtimeEnabled, new WGridConstraints(0, 0));
        
        // On update, the chart's includeRealtime takes the check box state; the history binding
        // below works the same way.
        template.addBinding("form/chart:includeRealtime", 
                            "{form/realtime:selected}", true, "form/update:click@");
        
        WCheckBox historyEnabled = new WCheckBox(C_HISTORY);
        historyEnabled.setText(Cres.get().getString(C_HISTORY));
        historyEnabled.setSelected(history);
        toolbarPanel.add(historyEnabled, new WGridConstraints(1, 0));
        
        template.addBinding("form/chart:includeHistory", 
                "{form/history:selected}", true, "form/update:click@");
        
        WSpinner period = new WSpinner(C_PERIOD);
        period.setValue(defaultUnitCount);
        period.setWidth(50);
        WGridConstraints wc = new WGridConstraints(2, 0);
        wc.setInsetsRight(5);
        toolbarPanel.add(period, wc);
        
        WComboBox units = new WComboBox(C_UNITS);
        for (int timeUnit : timeUnits)
        {
            TimeUnit unit = TimeHelper.getTimeUnit(timeUnit);
            // Options are keyed by unit length, so the selected item can be multiplied by the
            // spinner value to give a time range.
            units.addOption(unit.getLength(), TimeHelper.getUnitDescriptionPlural(timeUnit));
        }
        units.setSelectedItem(TimeHelper.getTimeUnit(defaultTimeUnit).getLength());
        wc = new WGridConstraints(3, 0);
        toolbarPanel.add(units, wc);
        
        // Time range is the spinner value times the selected unit length, so 5 with a unit length
        // of 3600000 gives 18000000. This matches how buildChart computes the default.
        template.addBinding("form/chart:timeRange", 
                            "{form/period:value} * {form/units:selectedItem}", true, 
                            "form/update:click@");
        
        WLabel byLabel = new WLabel(C_BY);
        byLabel.setText(Lsres.get().getString("widBy"));
        wc = new WGridConstraints(4, 0);
        wc.setInsetsRight(5);
        wc.setInsetsLeft(5);
        toolbarPanel.add(byLabel, wc);
        
        WComboBox aggregation = new WComboBox(C_AGGREGATION);
        for (int timeUnit : timeUnits)
        {
            // Aggregation options are keyed by the unit code, matching the code passed to
            // chart.setTimeUnit in buildChart.
            aggregation.addOption(timeUnit, TimeHelper.getUnitDescriptionPlural(timeUnit));
        }
        aggregation.setSelectedItem(defaultAggregationUnit);
        wc = new WGridConstraints(5, 0);
        wc.setInsetsRight(5);
        toolbarPanel.add(aggregation, wc);
        
        template.addBinding("form/chart:timeUnit", 
                            "{form/aggregation:selectedItem}", true, 
                            "form/update:click@");
        
        // Its name must stay update, since every binding above fires on form/update:click.
        WButton update = new WButton(C_UPDATE);
        update.setText(Cres.get().getString(C_UPDATE));
        toolbarPanel.add(update, new WGridConstraints(6, 0));
        
        return toolbarPanel;
    }
    
    public WidgetTemplate buildTemplate()
    {
        // Creates a fresh template on each call, so bindings from an earlier call are not carried
        // over; the chart must already exist because it is added below.
        template = new WidgetTemplate();
        WRootPanel root = new WRootPanel();
        template.setRootPanel(root);

        // The chart fills its cell. When enabled, the toolbar goes in the cell at (0, 1) with zero
        // vertical weight, so extra height goes to the chart.
        WGridConstraints wc = new WGridConstraints(0, 0);
        wc.setFill(1);
        root.add(chart, wc);
        if (toolbar)
        {
            WPanel toolbarPanel = buildToolbar();
            wc = new WGridConstraints(0, 1);
            wc.setFill(0);
            wc.setWeighty(0.0);
            template.getRootPanel().add(toolbarPanel, wc);
        }
        return template;
    }
    
    /**
     * Packages the builder's state: the validity expression from getBaseOptions or
     * setValidityExpression, the context path as default context when a context was given, and the
     * template exported to XML, which needs buildTemplate to have run.
     */
    public Widget buildWidget(String name, String description)
    {
        Widget widget = new Widget(name, description);
        widget.setValidityExpression(validityExpression);
        if (context != null)
        {
            widget.setDefaultContext(context.getPath());
        }
        widget.setTemplate(WidgetExport.exportToXML(template));
        return widget;
    }

    public WXYItemRendererChart getChart()
    {
        return chart;
    }

    /**
     * These setters let callers skip the getBaseOptions dialog and supply the same three values
     * directly.
     */
    public void setType(String value)
    {
        type = value;
    }
    
    public void setToolbar(boolean value)
    {
        toolbar = value;
    }
    
    public void setValidityExpression(String value)
    {
        validityExpression = value;
    }

    public boolean isRealtime()
    {
        return realtime;
    }

    /**
     * Read by buildChart and buildToolbar, so a change affects only charts and toolbars built
     * after it.
     */
    public void setRealtime(boolean realtime)
    {
        this.realtime = realtime;
    }

    public boolean isHistory()
    {
        return history;
    }

    public void setHistory(boolean history)
    {
        this.history = history;
    }

}
