/*
 * Builds a time-series chart widget that plots fields of one variable or event, with an optional
 * toolbar for choosing the shown period and the aggregation unit. Callers go through
 * getBaseOptions (which needs the constructor that takes a context), buildChart, initDataSeries,
 * buildTemplate and then buildWidget, in that order, because each step reads state an earlier one
 * stores. The chart field created by buildChart is filled with series by initDataSeries and placed
 * by buildTemplate. The template field is created in buildTemplate before buildToolbar runs, since
 * the toolbar builders add bindings to it. Toolbar controls reach the chart only through these
 * bindings, most of them applied when the update button is clicked.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.chart.EventSeries;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.TimeUnit;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYLineChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WSpinner;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.beanutils.ConstructorUtils;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class TimeSeriesChartBuilder
{
  /**
   * Column names of the transition table: the unit column holds a unit length as a string and the
   * aggregation column holds a time unit code as a string.
   */
  private static final String UNIT_VALUE = "unit";
  private static final String AGGREGATION_VALUE = "aggregation";
  private static final String TRANSITION_TABLE = "transitionTable";
  
  /**
   * Component names serve both as widget names and inside binding paths of the form
   * "form/<name>:<property>", so renaming one breaks the bindings that refer to it.
   */
  private static final String C_AGGREGATION = "aggregation";
  private static final String C_BY = "by";
  private static final String C_START_DATE = "startDate";
  private static final String C_END_DATE = "endDate";
  private static final String C_UPDATE = "update";
  private static final String C_UNITS = "units";
  private static final String C_PERIOD = "period";
  private static final String C_HISTORY = "history";
  private static final String C_REALTIME = "realtime";
  private static final String C_BUTTON_PANEL = "buttonPanel";
  private static final String C_CHART = "chart";
  
  /**
   * Field names of the base options and field selection tables, used to read values back after the
   * user edits them.
   */
  private static final String FIELD_TYPE = "type";
  private static final String FIELD_TOOLBAR = "toolbar";
  private static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  private static final String FIELD_NAME = "name";
  private static final String FIELD_DESCRIPTION = "description";
  private static final String FIELD_ENABLED = "enabled";
  private static final String FIELD_EXPRESSION = "expression";
  
  private static final TableFormat BASE_OPTIONS_FORMAT = new TableFormat(1, 1);
  private static final TableFormat FIELDS_FORMAT;
  private static final TableFormat TRANSITION_TABLE_FORMAT;
  
  static {
    // The chart type is stored as a fully qualified class name, which buildChart instantiates by
    // reflection, so the selection values limit it to the three chart classes offered.
    final FieldFormat<String> ff = FieldFormat.create("<type><S><D=" + Cres.get().getString("type") + ">");
    ff.setDefault(WXYLineChart.class.getName());
    ff.addSelectionValue(WXYLineChart.class.getName(), Cres.get().getString("wLineChart"));
    ff.addSelectionValue(WXYAreaChart.class.getName(), Cres.get().getString("wAreaChart"));
    ff.addSelectionValue(WXYBarChart.class.getName(), Cres.get().getString("wBarChart"));
    BASE_OPTIONS_FORMAT.addField(ff);
    BASE_OPTIONS_FORMAT.addField(FieldFormat.create("<toolbar><B><A=1><D=" + Cres.get().getString("toolbar") + ">"));
    
    // The validity field gets its default and selection values per context in getBaseOptions,
    // because they depend on that context's type and path.
    BASE_OPTIONS_FORMAT.addField(FieldFormat.create("<validityExpression><S><D=" + Lsres.get().getString("conValidity") + ">"));
    
    // One row per candidate field: the hidden name used to look the field up again, a read-only
    // description, an enabled flag and the value expression.
    FIELDS_FORMAT = new TableFormat();
    FIELDS_FORMAT.addField("<name><S><F=RH>");
    FIELDS_FORMAT.addField("<description><S><F=R><D=" + Cres.get().getString("field") + ">");
    FIELDS_FORMAT.addField("<enabled><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    FIELDS_FORMAT.addField("<expression><S><D=" + Cres.get().getString("expression") + "><E=" + FIELD_EXPRESSION + ">");
    // Binds the enabled state of the expression cell to the row's enabled flag, so an expression
    // can only be edited for a ticked field.
    FIELDS_FORMAT.addBinding(FIELD_EXPRESSION + "#" + FIELD_ENABLED, "{" + FIELD_ENABLED + "}");
    
    // Both columns are strings; rows are added in buildToolbarUnitsAndUpdateButton.
    TRANSITION_TABLE_FORMAT = new TableFormat();
    TRANSITION_TABLE_FORMAT.addField('S', UNIT_VALUE, null);
    TRANSITION_TABLE_FORMAT.addField('S', AGGREGATION_VALUE, null);
  }
  
  /**
   * Only the second constructor sets the context; without it buildWidget sets no default context.
   */
  private Context context;
  private String type = WXYLineChart.class.getName();
  private boolean toolbar = true;
  private String validityExpression = null;
  private WidgetTemplate template;
  /**
   * Created by buildChart; initDataSeries, the toolbar builders and buildTemplate all use it
   * afterwards.
   */
  private WXYItemRendererChart chart;
  /**
   * Time unit codes offered by both the units and the aggregation combo boxes; their order decides
   * the transition table rows.
   */
  private final int[] timeUnits;
  /**
   * The initial time range is defaultUnitCount times the length of defaultTimeUnit, e.g. 24 with
   * an hour unit gives 24 hour lengths.
   */
  private final int defaultUnitCount;
  private final int defaultTimeUnit;
  private final int defaultAggregationUnit;
  /**
   * Both flags are copied onto the chart in buildChart and also give the initial state of the
   * toolbar check boxes.
   */
  private boolean realtime = true;
  private boolean history = true;
  /**
   * Chooses which toolbar buildToolbar creates; NONE gives no toolbar.
   */
  private TimeRange timeRange = TimeRange.LAST_VALUES;
  
  public TimeSeriesChartBuilder(int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit, int[] timeUnits)
  {
    this.defaultUnitCount = defaultUnitCount;
    this.defaultTimeUnit = defaultTimeUnit;
    this.defaultAggregationUnit = defaultAggregationUnit;
    this.timeUnits = timeUnits;
  }
  
  public TimeSeriesChartBuilder(Context context, int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit, int[] timeUnits)
  {
    this(defaultUnitCount, defaultTimeUnit, defaultAggregationUnit, timeUnits);
    
    this.context = context;
  }
  
  /**
   * Clones the static format so the context-specific selection values are not added to the shared
   * one on every call. The dialog result replaces type, toolbar and validityExpression; a null
   * result means the user cancelled, and false is returned with those fields left as they were.
   */
  public boolean getBaseOptions(ServerActionCommandProcessor processor, String title)
  {
    TableFormat format = BASE_OPTIONS_FORMAT.clone();
    
    FieldFormat<String> validityFormat = format.getField(FIELD_VALIDITY_EXPRESSION);
    // For a context of type "device" this default reads {.:#type} == 'device', which matches every
    // context of that type, while the path choice matches only this one context.
    String validityType = "{.:#type} == '" + context.getType() + "'";
    validityFormat.setDefault(validityType);
    validityFormat.addSelectionValue(validityType, MessageFormat.format(Lsres.get().getString("conValidityType"), context.getType()));
    String validityPath = "{.:} == '" + context.getPath() + "'";
    validityFormat.addSelectionValue(validityPath, MessageFormat.format(Lsres.get().getString("conValidityPath"), context.getPath()));
    
    DataTable options = new DataTable(format, true);
    options = processor.editData(title, options, "cm_chart", null, null);
    if(options == null)
    {
      return false;
    }
    
    type = options.rec().getString(FIELD_TYPE);
    toolbar = options.rec().getBoolean(FIELD_TOOLBAR);
    validityExpression = options.rec().getString(FIELD_VALIDITY_EXPRESSION);
    
    return true;
  }
  
  /**
   * The class named by type is constructed with the single argument "chart", which matches the
   * C_CHART name that every toolbar binding targets. A missing class, a failing constructor or a
   * class that is not a WXYItemRendererChart all end up wrapped in ContextRuntimeException.
   */
  public WXYItemRendererChart buildChart()
  {
    try
    {
      chart = (WXYItemRendererChart) ConstructorUtils.invokeConstructor(Class.forName(type), "chart");
    }
    catch(Exception ex)
    {
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
    
    chart.setIncludeHistory(history);
    chart.setIncludeRealtime(realtime);
    // The date range toolbar later changes this setting to 2.
    chart.setEnableTimeRange(1);
    chart.setTimeUnit(defaultAggregationUnit);
    // Uses the same length scale as the units combo box options, so the toolbar binding of period
    // times selected unit length yields a value in matching units.
    chart.setTimeRange(defaultUnitCount * TimeHelper.getTimeUnit(defaultTimeUnit).getLength());
    
    DateAxis axis = new DateAxis();
    chart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axis, AxisLocation.BOTTOM_OR_LEFT)));
    // The cast assumes the chart classes offered all use a NumberAxis for the range axis.
    NumberAxis rangeAxis = (NumberAxis) chart.getRangeAxis();
    rangeAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
    rangeAxis.setAutoRangeIncludesZero(true);
    // Keeps a minimum visible span of 0.1 so a constant series still gets a usable vertical scale
    // instead of collapsing to a single value.
    rangeAxis.setAutoRangeMinimumSize(0.1);
    chart.getRenderer().setBaseToolTipGenerator(StandardXYToolTipGenerator.getTimeSeriesInstance());
    
    return chart;
  }
  
  /**
   * Requires buildChart to have run, since the chosen series go straight onto the chart. Returns
   * false when the user cancels the dialog or leaves every field disabled; entity types other than
   * 1 and 4 throw only after the dialog has been shown.
   */
  public boolean initDataSeries(ServerActionCommandProcessor processor, int entityType, String entityName, TableFormat format) throws ContextException
  {
    DataTable fields = new DataTable(FIELDS_FORMAT.clone());
    
    // By default, offer only visible fields of the I, L, F and E types
    for(FieldFormat ff : format)
    {
      // Hidden fields are skipped here but are included in the fallback pass below.
      if(ff.isHidden())
      {
        continue;
      }
      
      if(ff.getType() == 'I' || ff.getType() == 'L' || ff.getType() == 'F' || ff.getType() == 'E')
      {
        addGraphedField(fields, ff);
      }
    }
    
    // If there are no fields of such type, let the user choose any field
    if(fields.getRecordCount() == 0)
    {
      for(FieldFormat ff : format)
      {
        addGraphedField(fields, ff);
      }
    }
    fields.fixRecords();
    
    fields = processor.editData(Cres.get().getString("trends"), fields, "cm_chart", null, null);
    if(fields == null)
    {
      return false;
    }
    
    switch(entityType)
    {
      case 1:
        return initVariableSeries(entityName, format, fields);
      case 4:
        return initEventSeries(entityName, format, fields);
    }
    
    throw new ContextException("Unsupported entity type: " + entityType);
  }
  
  /**
   * Values are added in the column order of the field selection table: name, description from the
   * field's string form, enabled set to true and an expression that references the field itself,
   * e.g. "{temp}" for a field named temp.
   */
  public void addGraphedField(DataTable fields, FieldFormat ff)
  {
    DataRecord rec = fields.addRecord();
    rec.addString(ff.getName());
    rec.addString(ff.toString());
    rec.addBoolean(true);
    rec.addString("{" + ff.getName() + "}");
  }
  
  /**
   * Sets the chart source before checking for enabled rows, so the source is changed even when
   * false is returned and no series are set. Each enabled row becomes a series titled from the
   * field format and reading the row's expression from the named variable; the lookup by name
   * succeeds because the rows came from this same format.
   */
  private boolean initVariableSeries(String variableName, TableFormat format, DataTable fields)
  {
    chart.setSource(1);
    
    List<VariableSeries> series = new LinkedList<VariableSeries>();
    for(DataRecord rec : fields)
    {
      if(!rec.getBoolean(FIELD_ENABLED))
      {
        continue;
      }
      
      String field = rec.getString(FIELD_NAME);
      VariableSeries vs = new VariableSeries(format.getField(field).toString(), ".", variableName, rec.getString(FIELD_EXPRESSION), 0);
      series.add(vs);
    }
    if(series.size() == 0)
    {
      return false;
    }
    
    chart.setVariableSeries(series);
    
    return true;
  }
  
  /**
   * Mirrors initVariableSeries for events, using source 0 and event series; the same rule holds
   * that the source changes even when no row is enabled.
   */
  private boolean initEventSeries(String eventName, TableFormat format, DataTable fields)
  {
    chart.setSource(0);
    
    List<EventSeries> series = new LinkedList<EventSeries>();
    for(DataRecord rec : fields)
    {
      if(!rec.getBoolean(FIELD_ENABLED))
      {
        continue;
      }
      
      String field = rec.getString(FIELD_NAME);
      EventSeries es = new EventSeries(format.getField(field).toString(), ".", eventName, rec.getString(FIELD_EXPRESSION), 0);
      series.add(es);
    }
    if(series.size() == 0)
    {
      return false;
    }
    
    chart.setEventSeries(series);
    
    return true;
  }
  
  /**
   * A null result makes buildTemplate leave out the button panel, both when the toolbar is
   * disabled and when the time range is NONE.
   */
  public WPanel buildToolbar()
  {
    if(toolbar == false)
    {
      return null;
    }
    
    if(TimeRange.LAST_VALUES.equals(timeRange))
    {
      return buildLastValuesToolbar();
    }
    else if(TimeRange.DATE_RANGE.equals(timeRange))
    {
      return buildDateRangeToolbar();
    }
    else
    {
      return null;
    }
    
  }
  
  /**
   * Uses the template field, so it only works when called through buildTemplate, after which the
   * template exists. Controls occupy grid columns 0 to 3, and the shared aggregation controls and
   * update button continue from column 4.
   */
  public WPanel buildLastValuesToolbar()
  {
    // units selected item change -> template: aggregation selected item is looked up in the transition table
    String target = "form/" + C_AGGREGATION + ":selectedItem";
    
    String curUnit = "{form/" + C_UNITS + ":selectedItem}";
    // When the units selection changes, the aggregation selection becomes the aggregation value of
    // the transition row whose unit matches; with units minute, hour and day, choosing the hour
    // length selects minute as the aggregation.
    String expression = "select({form/" + C_AGGREGATION + ":" + TRANSITION_TABLE + "}, \"" + AGGREGATION_VALUE + "\", \"" + UNIT_VALUE + "\", " + curUnit + ")";
    // Unlike the bindings below, this one has no activator, so it fires on the selection change
    // rather than waiting for the update button.
    template.addBinding(target, expression, true, true);
    
    WPanel buttonPanel = new WPanel(C_BUTTON_PANEL);
    
    // realtime enablement
    WCheckBox realtime = new WCheckBox(C_REALTIME);
    realtime.setText(Cres.get().getString(C_REALTIME));
    realtime.setSelected(this.realtime);
    buttonPanel.add(realtime, new WGridConstraints(0, 0));
    
    // realtime checkbox selected -> button update click -> template: chart realtime enablement property change
    target = "form/" + C_CHART + ":includeRealtime";
    expression = "{form/" + C_REALTIME + ":selected}";
    // The activator delays the binding until the update button is clicked, so toggling the check
    // box alone does not change the chart.
    String activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    // history enablement
    WCheckBox history = new WCheckBox(C_HISTORY);
    history.setText(Cres.get().getString(C_HISTORY));
    history.setSelected(this.history);
    buttonPanel.add(history, new WGridConstraints(1, 0));
    
    // history checkbox selected -> button update click -> template: chart history enablement property change
    target = "form/" + C_CHART + ":includeHistory";
    expression = "{form/" + C_HISTORY + ":selected}";
    activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    // period
    WSpinner period = new WSpinner(C_PERIOD);
    period.setValue(defaultUnitCount);
    period.setWidth(50);
    WGridConstraints wc = new WGridConstraints(2, 0);
    wc.setInsetsRight(5);
    buttonPanel.add(period, wc);
    
    // units
    WComboBox units = new WComboBox(C_UNITS);
    units.setWidth(80);
    for(int timeUnit : timeUnits)
    {
      TimeUnit unit = TimeHelper.getTimeUnit(timeUnit);
      // Option values are unit lengths, not unit codes, so the time range binding can multiply
      // them directly by the period.
      units.addOption(unit.getLength(), TimeHelper.getUnitDescriptionPlural(timeUnit));
    }
    units.setSelectedItem(TimeHelper.getTimeUnit(defaultTimeUnit).getLength());
    wc = new WGridConstraints(3, 0);
    buttonPanel.add(units, wc);
    
    // period + units selectedItem link -> button update click -> template: chart.timeRange
    target = "form/" + C_CHART + ":timeRange";
    // For a period of 3 with the day option selected, the chart time range becomes 3 times the day
    // length once update is clicked.
    expression = "{form/" + C_PERIOD + ":value} * {form/" + C_UNITS + ":selectedItem}";
    activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    buildToolbarUnitsAndUpdateButton(buttonPanel, 4);
    
    return buttonPanel;
  }
  
  /**
   * Switches the chart from live data to a fixed window, turning off realtime and changing the
   * time range setting from 1 to 2. The column counter places the labels and pickers in columns 0
   * to 3 and hands the next free column to the shared tail.
   */
  public WPanel buildDateRangeToolbar()
  {
    chart.setIncludeRealtime(false);
    chart.setEnableTimeRange(2);
    WPanel buttonPanel = new WPanel(C_BUTTON_PANEL);
    
    int column = 0;
    Calendar calendar = GregorianCalendar.getInstance();
    Date endDate = calendar.getTime();
    // The initial window is the hour ending at the moment the toolbar is built.
    calendar.add(Calendar.HOUR, -1);
    Date startDate = calendar.getTime();

    WLabel label = new WLabel("startDateLabel");
    label.setText(Res.get().getString("wFrom") + ":");
    WGridConstraints wc = new WGridConstraints(column++, 0);
    wc.setInsetsRight(5);
    wc.setInsetsLeft(5);
    buttonPanel.add(label, wc);

    WDateTimePicker picker = new WDateTimePicker(C_START_DATE);
    picker.setDate(startDate);
    picker.setTimeDisplayed(true);
    buttonPanel.add(picker, new WGridConstraints(column++, 0));
    
    label = new WLabel("endDateLabel");
    label.setText(Res.get().getString("wTo") + ":");
    wc = new WGridConstraints(column++, 0);
    wc.setInsetsRight(5);
    wc.setInsetsLeft(5);
    buttonPanel.add(label, wc);
    
    picker = new WDateTimePicker(C_END_DATE);
    picker.setDate(endDate);
    picker.setTimeDisplayed(true);
    buttonPanel.add(picker, new WGridConstraints(column++, 0));
    
    // startDate date link -> button update click -> template: chart.startDate
    String target = "form/" + C_CHART + ":startDate";
    String expression = "{form/" + C_START_DATE + ":date}";
    String activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    // endDate date link -> button update click -> template: chart.endDate
    target = "form/" + C_CHART + ":endDate";
    expression = "{form/" + C_END_DATE + ":date}";
    activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    buildToolbarUnitsAndUpdateButton(buttonPanel, column);
    return buttonPanel;
  }

  /**
   * Appends the aggregation controls, the update button and the transition table starting at the
   * given column, which must follow the caller's own controls to avoid overlap.
   */
  private void buildToolbarUnitsAndUpdateButton(WPanel buttonPanel, int column)
  {
    WLabel by = new WLabel(C_BY);
    by.setText(Lsres.get().getString("widBy"));
    WGridConstraints wc = new WGridConstraints(column++, 0);
    wc.setInsetsRight(5);
    wc.setInsetsLeft(5);
    buttonPanel.add(by, wc);

    WComboBox aggregation = new WComboBox(C_AGGREGATION);
    aggregation.setWidth(80);
    for(int timeUnit : timeUnits)
    {
      // Unlike the units combo box, option values here are unit codes, because the chart time unit
      // takes a code.
      aggregation.addOption(timeUnit, TimeHelper.getUnitDescriptionPlural(timeUnit));
    }
    aggregation.setSelectedItem(defaultAggregationUnit);
    wc = new WGridConstraints(column++, 0);
    wc.setInsetsRight(5);
    buttonPanel.add(aggregation, wc);
    
    // aggregation selectedItem -> button update click -> template: chart.timeUnit
    String target = "form/" + C_CHART + ":timeUnit";
    String expression = "{form/" + C_AGGREGATION + ":selectedItem}";
    String activator = "form/" + C_UPDATE + ":click@";
    template.addBinding(target, expression, true, activator);
    
    WButton update = new WButton(C_UPDATE);
    update.setText(Cres.get().getString(C_UPDATE));
    buttonPanel.add(update, new WGridConstraints(column++, 0));
    
    // Each row maps a unit's length to the code of the unit before it in timeUnits, and the first
    // unit maps to itself; for units A, B, C the rows are (length A, A), (length B, A), (length C,
    // B). The result is that choosing a period unit picks the next finer aggregation.
    DataTable transitionDataTable = new DataTable(TRANSITION_TABLE_FORMAT);

    int i = 0;
    for(int timeUnit : timeUnits)
    {
      TimeUnit unit = TimeHelper.getTimeUnit(timeUnit);
      long unitLength = unit.getLength();

      int previousTimeUnit = 0;
      if(i == 0)
      {
        previousTimeUnit = timeUnits[i];
      }
      else
      {
        previousTimeUnit = timeUnits[i - 1];
      }
      i++;
      
      transitionDataTable.addRecord(new Object[] {String.valueOf(unitLength), String.valueOf(previousTimeUnit)});
    }
    // Stored on the aggregation combo box under the name that the select expression in
    // buildLastValuesToolbar reads; the date range toolbar adds no binding that reads it.
    aggregation.setOrCreateCustomProperty(TRANSITION_TABLE, transitionDataTable, TRANSITION_TABLE, null);
  }
  
  /**
   * The template must be assigned before buildToolbar, because the toolbar builders add their
   * bindings to it. The chart fills cell (0, 0), and the toolbar sits below it in (0, 1) with a
   * vertical weight of 0 so the extra height goes to the chart.
   */
  public WidgetTemplate buildTemplate()
  {
    template = new WidgetTemplate();
    WRootPanel root = new WRootPanel();
    template.setRootPanel(root);
    root.setBackground(Color.WHITE);
    
    WGridConstraints wc = new WGridConstraints(0, 0);
    wc.setFill(1);
    root.add(chart, wc);
    
    WPanel buttonPanel = buildToolbar();
    if(buttonPanel != null)
    {
      wc = new WGridConstraints(0, 1);
      wc.setFill(0);
      wc.setWeighty(0.0);
      template.getRootPanel().add(buttonPanel, wc);
    }
    
    return template;
  }
  
  /**
   * Exports the template built by buildTemplate to XML, so the template must exist first; a null
   * validityExpression is passed on as it stands.
   */
  public Widget buildWidget(String name, String description)
  {
    Widget widget = new Widget(name, description);
    widget.setValidityExpression(validityExpression);
    if(context != null)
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
  
  public void setTimeRange(TimeRange timeRange)
  {
    this.timeRange = timeRange;
  }

  /**
   * Selects the toolbar kind in buildToolbar; NONE produces no toolbar even when the toolbar flag
   * is set.
   */
  public static enum TimeRange
  {
    NONE, LAST_VALUES, DATE_RANGE;
  }
  
}
