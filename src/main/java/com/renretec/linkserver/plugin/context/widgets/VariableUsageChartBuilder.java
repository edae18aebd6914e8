/*
 * Builds a widget that draws a bar chart of the usage series computed for one variable channel of
 * one context, and wraps it in a Widget that carries the template as XML. Callers may run
 * getBaseOptions to ask the user for a channel name, a toolbar flag and a validity expression, and
 * then call buildChart, buildTemplate and buildWidget in that order. Each step reads fields set by
 * the step before: buildTemplate places the stored chart, and buildWidget exports the stored
 * template. When controls are enabled, buildTemplate calls buildControls. It adds bindings that
 * seed a period selector, copy its period to the chart on Apply, and fetch the chart's data for
 * that period from the usage calculator model.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

import java.awt.Color;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.PeriodAxis;
import org.jfree.chart.axis.PeriodAxisLabelInfo;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Year;

public class VariableUsageChartBuilder
{
  /**
   * Custom property names. The selector sub-widget holds the chosen period under SELECTED_PERIOD,
   * and the chart holds the period it actually plots under EFFECTIVE_PERIOD. The bindings in
   * buildControls move the data from one to the other.
   */
  private static final String SELECTED_PERIOD = "selectedPeriod";
  private static final String EFFECTIVE_PERIOD = "effectivePeriod";
  
  private static final String PERIOD_SELECTOR_SUBWIDGET_PATH = "users.admin.widgets.periodSelector";
  
  private static final String CHANNEL_SUFFIX = "Usage";
  
  /**
   * Component names. buildControls builds binding references such as form/bctWorkTime:sourceData
   * from them, so they must match the names passed to the component constructors.
   */
  private static final String C_CONTROL_PANEL = "pnlControls";
  private static final String C_CHART_PANEL = "pnlChart";
  private static final String C_PERIOD = "swgPeriod";
  private static final String C_APPLY = "btnApply";
  private static final String C_CHART = "bctWorkTime";
  
  private static final String FIELD_CHANNEL_NAME = "channelName";
  private static final String FIELD_TOOLBAR = "toolbar";
  private static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  private static final String FIELD_FROM_DATE = "fromDate";
  private static final String FIELD_TO_DATE = "toDate";
  private static final String FIELD_AGGREGATION = "aggregation";

  private static final String USAGE_CALCULATOR_MODEL = "users.admin.models.usageCalculator";
  
  /**
   * Row layout of both period tables: two dates and an integer aggregation unit. The table()
   * expression in buildControls builds the same three fields, so the two must change together.
   */
  private static final TableFormat EFFECTIVE_PERIOD_TABLE_FORMAT = new TableFormat()
  {
    {
      addField('D', FIELD_FROM_DATE, null);
      addField('D', FIELD_TO_DATE, null);
      addField('I', FIELD_AGGREGATION, null);
    }
  };
  
  /**
   * One-record format for the dialog in getBaseOptions. The toolbar field defaults to true. The
   * validity field gets its default and choices per call, on a clone.
   */
  private static final TableFormat BASE_OPTIONS_FORMAT = new TableFormat(1, 1)
  {
    {
      addField(FieldFormat.create("<" + FIELD_CHANNEL_NAME + "><S><D=" + Cres.get().getString(FIELD_CHANNEL_NAME) + ">"));
      addField(FieldFormat.create("<" + FIELD_TOOLBAR + "><B><A=1><D=" + Cres.get().getString(FIELD_TOOLBAR) + ">"));
      addField(FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidity") + ">"));
    }
  };
  
  /**
   * Stays null with the three-argument constructor. getBaseOptions and buildControls read its type
   * and path, while buildWidget checks it for null.
   */
  private Context context;
  
  private String defaultChannelName;
  /**
   * Null until getBaseOptions succeeds. Until then buildControls uses defaultChannelName.
   */
  private String channelName;
  
  private final int defaultUnitCount;
  private final int defaultTimeUnit;
  private final int defaultAggregationUnit;
  
  /**
   * Decides whether buildTemplate adds the control panel. getBaseOptions overwrites it from the
   * toolbar field.
   */
  private boolean createControls = true;
  private String validityExpression = null;
  
  /**
   * Replaced by each buildTemplate call and then extended by buildControls, which buildTemplate
   * calls only after assigning it.
   */
  private WidgetTemplate template;
  
  /**
   * Set by buildChart and placed into the chart panel by buildTemplate, so buildChart has to run
   * first.
   */
  private WXYBarChart chart;
  
  /**
   * Appends the suffix to the variable name, so a variable named load gives the channel loadUsage.
   */
  public static String buildChannelName(VariableDefinition vd)
  {
    return vd.getName() + CHANNEL_SUFFIX;
  }
  
  public VariableUsageChartBuilder(int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit)
  {
    this.defaultUnitCount = defaultUnitCount;
    this.defaultTimeUnit = defaultTimeUnit;
    this.defaultAggregationUnit = defaultAggregationUnit;
  }
  
  public VariableUsageChartBuilder(Context context, VariableDefinition vd, int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit)
  {
    this(defaultUnitCount, defaultTimeUnit, defaultAggregationUnit);
    
    this.context = context;
    
    this.defaultChannelName = buildChannelName(vd);
  }
  
  public boolean getBaseOptions(ServerActionCommandProcessor processor, String title)
  {
    // Cloned so that the per-context default and selection values below go onto a copy and not
    // onto the shared static format.
    TableFormat format = BASE_OPTIONS_FORMAT.clone();
    
    FieldFormat<String> validityFormat = format.getField(FIELD_VALIDITY_EXPRESSION);
    
    // Offers two validity rules: match by context type, which is the default, or by this context's
    // exact path. For example, type device gives {.:#type} == 'device'.
    String validityType = "{.:#type} == '" + context.getType() + "'";
    validityFormat.setDefault(validityType);
    validityFormat.addSelectionValue(validityType, MessageFormat.format(Lsres.get().getString("conValidityType"), context.getType()));
    
    String validityPath = "{.:} == '" + context.getPath() + "'";
    validityFormat.addSelectionValue(validityPath, MessageFormat.format(Lsres.get().getString("conValidityPath"), context.getPath()));
    
    format.getField(FIELD_CHANNEL_NAME).setDefault(defaultChannelName);
    
    DataTable options = new DataTable(format, true);
    
    // The processor returns the edited table or null. On null the method returns false and the
    // builder keeps its earlier settings.
    options = processor.editData(title, options, "cm_chart", null, null);
    
    if (options == null)
      return false;
    
    channelName = options.rec().getString(FIELD_CHANNEL_NAME);
    createControls = options.rec().getBoolean(FIELD_TOOLBAR);
    validityExpression = options.rec().getString(FIELD_VALIDITY_EXPRESSION);
    
    return true;
  }
  
  public WXYItemRendererChart buildChart()
  {
    try
    {
      // Any failure while constructing the chart is rethrown unchecked, keeping its message and
      // cause.
      chart = new WXYBarChart(C_CHART);
    }
    catch (Exception ex)
    {
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
    
    chart.setRendererType(1);
    chart.setIncludeHistory(true);
    chart.setIncludeRealtime(false);
    chart.setEnableTimeRange(1);
    chart.setTimeUnit(defaultAggregationUnit);
    // The visible time range is the unit count times the unit's length. For example, a count of 3
    // with a unit of length L gives 3·L.
    chart.setTimeRange(defaultUnitCount * TimeHelper.getTimeUnit(defaultTimeUnit).getLength());
    
    // Each data row becomes one bar. Every row uses the constant series name usage, x comes from
    // sampleDate (added in buildControls), and the bar height comes from value.
    DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
    bindingsRecord.setValue("series", "'usage'");
    bindingsRecord.setValue("x", "{sampleDate}");
    bindingsRecord.setValue("yHigh", "{value}");
    
    chart.setChartBindings(bindingsRecord.wrap());
    
    PeriodAxis axis = new PeriodAxis(null);
    
    // Three label rows under the axis: day of month, abbreviated month name, then year.
    axis.setLabelInfo(new PeriodAxisLabelInfo[]
        {
            new PeriodAxisLabelInfo(Day.class, new SimpleDateFormat("d")),
            new PeriodAxisLabelInfo(Month.class, new SimpleDateFormat("MMM")),
            new PeriodAxisLabelInfo(Year.class, new SimpleDateFormat("yyyy"))
        });
    
    chart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axis, AxisLocation.BOTTOM_OR_LEFT)));
    
    NumberAxis rangeAxis = (NumberAxis) chart.getRangeAxis();
    rangeAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
    rangeAxis.setAutoRangeIncludesZero(true);
    // The auto range includes zero and spans at least 0.1, so a series of all zeros still gets a
    // drawable range.
    rangeAxis.setAutoRangeMinimumSize(0.1);
    
    chart.getRenderer().setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
    
    // Only series 0 is configured, which is the single usage series: it is shown, and its legend
    // entry is hidden.
    chart.setSeriesVisibility(new HashMap<Integer, Boolean>() {{
      put(0, true);
    }});
    
    chart.setSeriesLegendVisibility(new HashMap<Integer, Boolean>() {{
      put(0, false);
    }});
    
    // Starts empty. The Apply binding fills it, and the sourceData binding reads its three fields.
    DataTable effectivePeriod = new DataTable(EFFECTIVE_PERIOD_TABLE_FORMAT);
    
    chart.setOrCreateCustomProperty(EFFECTIVE_PERIOD, effectivePeriod, "Effective Period", null);
    
    return chart;
  }
  
  /**
   * Adds the period selector and the Apply button, and registers bindings on the template field.
   * It therefore needs buildTemplate to have set that field, and needs a context for its path.
   */
  public WPanel buildControls()
  {
    WPanel controlPanel = new WPanel(C_CONTROL_PANEL);
    
    WSubWidget periodSubwidget = new WSubWidget(C_PERIOD);
    
    periodSubwidget.setReference(PERIOD_SELECTOR_SUBWIDGET_PATH);
    // the selector's period, which the sub-widget otherwise has only once its widget is shown, after
    // the bindings below first run
    periodSubwidget.setOrCreateCustomProperty(SELECTED_PERIOD, new DataTable(EFFECTIVE_PERIOD_TABLE_FORMAT), SELECTED_PERIOD, null);
    periodSubwidget.setWidth(0);
    periodSubwidget.setHeight(0);
    
    WGridConstraints gridConstraints = new WGridConstraints(0, 0);
    gridConstraints.setFill(2);
    gridConstraints.setWeightx(1);
    gridConstraints.setWeighty(0);
    
    controlPanel.add(periodSubwidget, gridConstraints);
    
    WButton update = new WButton(C_APPLY);
    update.setText(Cres.get().getString("update"));
    
    gridConstraints = new WGridConstraints(3, 0);
    gridConstraints.setWeightx(0);
    gridConstraints.setWeighty(0);
    gridConstraints.setAnchor(15);
    gridConstraints.setInsetsBottom(2);
    
    controlPanel.add(update, gridConstraints);
    
    // Initial selected period: from two days before now until now, grouped by the default
    // aggregation unit.
    String target = "form/" + C_PERIOD + ":" + SELECTED_PERIOD;
    String expression = "table(\"<<" + FIELD_FROM_DATE + "><D>><<" + FIELD_TO_DATE + "><D>><<" + FIELD_AGGREGATION + "><I>>\", dateAdd(now(), -2, \"day\"), now(), " + defaultAggregationUnit + ")";
    
    template.addBinding(target, expression, true, false);
    
    target = "form/" + C_CHART + ":" + EFFECTIVE_PERIOD;
    // Copies the selector's whole period table into the chart's effective period.
    expression = "{form/" + C_PERIOD + ":" + SELECTED_PERIOD + "}";
    
    // Effective period is only updated when the apply button is clicked
    EvaluationOptions options = new EvaluationOptions(true, "form/" + C_APPLY + ":click@", "");
    
    template.addBinding(new ExtendedBinding(new Binding(new Reference(target), new Expression(expression)), options));
    
    // The model is called with the channel (the chosen one, else the default), this context's
    // path, the effective from and to dates, a literal 1, and the aggregation. addColumns then
    // gives each row a sampleDate at the midpoint of its fromDate and toDate, so a row from 10:00
    // to 12:00 gets 11:00.
    target = "form/" + C_CHART + ":sourceData";
    expression = "addColumns(\n" +
                 "  {" + USAGE_CALCULATOR_MODEL + ":callDetailedByInterval(\n" +
                 "    \"" + (channelName != null ? channelName : defaultChannelName) + "\", \"" + context.getPath() + "\", \n" +
                 "    {form/" + C_CHART + ":" + EFFECTIVE_PERIOD + "$" + FIELD_FROM_DATE + "}, \n" +
                 "    {form/" + C_CHART + ":" + EFFECTIVE_PERIOD + "$" + FIELD_TO_DATE + "},\n" +
                 "    1, {form/" + C_CHART + ":" + EFFECTIVE_PERIOD + "$" + FIELD_AGGREGATION + "}\n" +
                 "  )},\n" + 
                 "  \"<sampleDate><D>\",\n" +
                 "  \"timestamp((time({" + FIELD_FROM_DATE + "}) + time({" + FIELD_TO_DATE + "})) / 2)\"\n" +
                 ")";
    
    template.addBinding(target, expression, true, true);
    
    return controlPanel;
  }
  
  /**
   * Creates a fresh template on each call and replaces the stored one. The chart panel takes the
   * first grid cell with all spare space, and the controls get a cell at (0, 1) when
   * createControls is set.
   */
  public WidgetTemplate buildTemplate()
  {
    template = new WidgetTemplate();
    
    WRootPanel root = new WRootPanel();

    template.setRootPanel(root);
    root.setBackground(Color.WHITE);
    
    WGridConstraints wc = new WGridConstraints(0, 0);
    wc.setFill(1);
    wc.setWeightx(1d);
    wc.setWeighty(1d);

    WPanel chartPanel = new WPanel(C_CHART_PANEL);
    
    // Cloned because the same constraints object is reused when the chart is added to the panel.
    root.add(chartPanel, wc.clone());

    chartPanel.add(chart, wc.clone());

    if (createControls)
    {
      WPanel controlsPanel = buildControls();

      wc = new WGridConstraints(0, 1);
      wc.setFill(2);
      wc.setWeightx(0);
      wc.setWeighty(0);
      wc.setGridheight(2);
      
      template.getRootPanel().add(controlsPanel, wc);
    }
    
    return template;
  }
  
  /**
   * Exports the template from the last buildTemplate call to XML. The default context is set only
   * when a context was given.
   */
  public Widget buildWidget(String name, String description)
  {
    Widget widget = new Widget(name, description);
    
    widget.setValidityExpression(validityExpression);
    
    if (context != null)
      widget.setDefaultContext(context.getPath());
    
    widget.setTemplate(WidgetExport.exportToXML(template));
    
    return widget;
  }
  
  public WXYBarChart getChart()
  {
    return chart;
  }
  
  public void setCreateControls(boolean value)
  {
    createControls = value;
  }
  
  public void setValidityExpression(String value)
  {
    validityExpression = value;
  }
  
  public String getChannelName()
  {
    return channelName;
  }
}
