/*
 * Builds a NetFlow filter form widget whose update button opens the traffic summary dashboard,
 * passing along the values currently chosen in the form. build lays out labelled inputs for time
 * range, direction, sensor, interface, application, country, addresses, protocol, type of service
 * and autonomous system, plus hidden components. It then binds each list's options to plugin
 * queries. The sensor and interface lists follow the chosen time range and direction.
 * addMyBindingForFirstInitialize, getFormat and getParameters all walk the fields of
 * makeInputFormatForOpenDashboards in the same order, so a field's position links the value read
 * at startup to the value sent on click.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.netflow.functions.NetFlowFunctionDefinition;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.awt.GridBagConstraints;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WidgetTop10Filters extends NetFlowWidgetBuilder {
  /**
   * Prefix used by the button activator and by addMyBindingForFirstInitialize, while the other
   * bindings spell "form/" inline, so both spellings must stay identical.
   */
  private final static String FORM = "form/";

  public static String NAME = "top10Filters";
  public static String DESCRIPTION = Lres.get().getString("widgetTop10Filters");
  
  public WidgetTop10Filters(Group g) {
    // Version 2 goes to the builder, and describeVersion attaches its text to that same version
    // number.
    super(2, NAME, DESCRIPTION, g);
    describeVersion(2, "Fix: Does not work selection of the NetFlow sensors and interface at the main page of dashboard through dropdown list, because time period selector has a wrong default value(a widget creation time)");
  }

  @Override
  public String getWidgetName() {
    return NAME;
  }

  @Override
  public String getWidgetDescription() {
    return DESCRIPTION;
  }

  @Override
  public void build(String user) throws ContextException {
    final String editorName = "editor";

    Widget widget = new Widget(getName(), getDescription());

    WidgetManager widgetManager = WidgetManager.get();

    WidgetTemplate widgetTemplate = new WidgetTemplate();

    WPanel filters = new WPanel("panel");

    long now = System.currentTimeMillis();
    // 3600000 ms is one hour, so the pickers open on the last hour; with now = 7200000 the start
    // is 3600000.
    long hourago = now - 3600000;

    WLabel wLabel = new WLabel("startTimeLabel");
    wLabel.setText(Lres.get().getString("startTime"));
    filters.add(wLabel, new LabelConstrains(0, 0));

    WDateTimePicker dateTimePicker = new WDateTimePicker("startTime");
    dateTimePicker.setDate(new Date(hourago));
    dateTimePicker.setFormat(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
    dateTimePicker.setTimeDisplayed(true);

    filters.add(dateTimePicker, new ValueConstrains(1, 0));

    wLabel = new WLabel("endTimeLabel");
    wLabel.setText(Lres.get().getString("endTime"));
    filters.add(wLabel, new LabelConstrains(0, 1));

    dateTimePicker = new WDateTimePicker("endTime");
    dateTimePicker.setDate(new Date(now));
    dateTimePicker.setFormat(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
    dateTimePicker.setTimeDisplayed(true);

    filters.add(dateTimePicker, new ValueConstrains(1, 1));

    wLabel = new WLabel("directionLabel");
    wLabel.setText(Lres.get().getString("direction"));
    filters.add(wLabel, new LabelConstrains(0, 2));

    WComboBox comboBox = new WComboBox("direction");
    comboBox.setOptions(NetFlowHelper.getDirectionMap());
    // Preselects item 2 of the direction map; the sensor and interface option queries read this
    // selection as their fifth argument.
    comboBox.setSelectedItem(2);
    filters.add(comboBox, new ValueConstrains(1, 2));

    wLabel = new WLabel("sensorLabel");
    wLabel.setText(Lres.get().getString("sensor"));
    filters.add(wLabel, new LabelConstrains(0, 3));

    // No static options here; the sensor list comes from the binding further down that queries by
    // time range and direction.
    comboBox = new WComboBox("sensor");
    filters.add(comboBox, new ValueConstrains(1, 3));

    wLabel = new WLabel("interfaceLabel");
    wLabel.setText(Lres.get().getString("interface"));
    filters.add(wLabel, new LabelConstrains(0, 4));

    comboBox = new WComboBox("interface");
    filters.add(comboBox, new ValueConstrains(1, 4));

    wLabel = new WLabel("portLabel");
    wLabel.setText(Lres.get().getString("application"));
    filters.add(wLabel, new LabelConstrains(0, 5));

    comboBox = new WComboBox("port");
    filters.add(comboBox, new ValueConstrains(1, 5));

    wLabel = new WLabel("countryLabel");
    wLabel.setText(Lres.get().getString("country"));
    filters.add(wLabel, new LabelConstrains(0, 6));

    comboBox = new WComboBox("country");
    comboBox.setOptions(NetFlowHelper.getCountriesMap());
    filters.add(comboBox, new ValueConstrains(1, 6));

    wLabel = new WLabel("srcAddrLabel");
    wLabel.setText(Lres.get().getString("srcAddr"));
    filters.add(wLabel, new LabelConstrains(0, 7));

    comboBox = new WComboBox("srcAddr");
    // srcAddr, dstAddr, tos and as are editable, so a value absent from the option list can be
    // typed in.
    comboBox.setEditable(true);
    filters.add(comboBox, new ValueConstrains(1, 7));

    wLabel = new WLabel("dstAddrLabel");
    wLabel.setText(Lres.get().getString("dstAddr"));
    filters.add(wLabel, new LabelConstrains(0, 8));

    comboBox = new WComboBox("dstAddr");
    comboBox.setEditable(true);
    filters.add(comboBox, new ValueConstrains(1, 8));

    wLabel = new WLabel("protocolLabel");
    wLabel.setText(Lres.get().getString("protocol"));
    filters.add(wLabel, new LabelConstrains(0, 9));

    comboBox = new WComboBox("protocol");
    filters.add(comboBox, new ValueConstrains(1, 9));

    wLabel = new WLabel("tosLabel");
    wLabel.setText(Lres.get().getString("typeOfService"));
    filters.add(wLabel, new LabelConstrains(0, 10));

    comboBox = new WComboBox("tos");
    comboBox.setEditable(true);
    filters.add(comboBox, new ValueConstrains(1, 10));

    wLabel = new WLabel("asLabel");
    wLabel.setText(Lres.get().getString("autonomousSystem"));
    filters.add(wLabel, new LabelConstrains(0, 11));

    comboBox = new WComboBox("as");
    comboBox.setEditable(true);
    filters.add(comboBox, new ValueConstrains(1, 11));

    // Hidden fields
    comboBox = new WComboBox("endpoint");
    // The hidden components take grid rows 12 to 14 below the visible rows 0 to 11; the check box
    // starts unselected.
    comboBox.setVisible(false);
    filters.add(comboBox, new ValueConstrains(1, 12));

    comboBox = new WComboBox("parser");
    comboBox.setVisible(false);
    filters.add(comboBox, new ValueConstrains(1, 13));

    WCheckBox checkBox = new WCheckBox("triggerBox");
    checkBox.setVisible(false);
    checkBox.setSelected(false);
    filters.add(checkBox, new ValueConstrains(1, 14));

    // The filter panel fills row 0 of the root panel and is anchored to the top. The update button
    // sits alone in row 1 with weighty 0, so it takes no extra height.
    WGridConstraints gc = new WGridConstraints(0, 0, true, false);
    gc.setAnchor(GridBagConstraints.NORTH);
    widgetTemplate.getRootPanel().add(filters, gc);

    WButton wButtonUpdate = new WButton("buttonUpdate");
    wButtonUpdate.setText(Cres.get().getString("update"));
    wButtonUpdate.getDefaultGridConstrains().setWeighty(0.0);

    WGridConstraints gc1 = new WGridConstraints(0, 1);
    gc1.setWeighty(0.0);
    widgetTemplate.getRootPanel().add(wButtonUpdate, gc1);

    // Sensor options are requeried from start time, end time and direction. The call fills its 16
    // arguments by position, with null for unused filters, the same count makeDummyBinding uses.
    Binding bind = new Binding("form/sensor:options",
        "{plugins.com_renretec_linkserver_plugin_context_netflow:getSensors(null,false,'{form/startTime:date}','{form/endTime:date}','{form/direction:selectedItem}',null,null,null,null,null,null,null,null,null,null,null)}");
    EvaluationOptions options = new EvaluationOptions(true, true);
    widgetTemplate.addBinding(bind, options);

    // The interface query also passes the selected sensor as the sixth argument, so choosing a
    // sensor narrows the interface list.
    bind = new Binding("form/interface:options",
        "{plugins.com_renretec_linkserver_plugin_context_netflow:getInterfaces(null,false,'{form/startTime:date}','{form/endTime:date}','{form/direction:selectedItem}','{form/sensor:selectedItem}',null,null,null,null,null,null,null,null,null,null)}");
    options = new EvaluationOptions(true, true);
    widgetTemplate.addBinding(bind, options);

    // Option bindings for the remaining filters, called without any filter arguments
    makeDummyBinding(widgetTemplate, "port", "getApplications");
    makeDummyBinding(widgetTemplate, "country", "getCountries");
    makeDummyBinding(widgetTemplate, "srcAddr", "getSourceAddresses");
    makeDummyBinding(widgetTemplate, "dstAddr", "getDestinationAddresses");
    makeDummyBinding(widgetTemplate, "protocol", "getProtocols");
    makeDummyBinding(widgetTemplate, "tos", "getTypesOfServices");
    makeDummyBinding(widgetTemplate, "as", "getAutonomousSystems");

    // bindIndex follows the field order of makeInputFormatForOpenDashboards, the order getFormat
    // uses to rename fields to "0", "1" and so on. Binding i therefore reads the value written for
    // field i.
    int bindIndex = 0;
    for (FieldFormat f : NetFlowFunctionDefinition.makeInputFormatForOpenDashboards()) {
      String field = f.getName();
      addMyBindingForFirstInitialize(widgetTemplate, field, bindIndex++);

    }
    // The update button opens the traffic summary dashboard with the table built by
    // makeTableFunction. Its first flag is false and the click activator triggers it, so it runs
    // on each click of buttonUpdate.
    Binding buttonBinding = new Binding("action/users.admin.dashboards.trafficSummary:open", makeTableFunction());
    EvaluationOptions buttonOptions = new EvaluationOptions(false, true);
    buttonOptions.setActivator(new Reference(FORM + "buttonUpdate:click@"));
    widgetTemplate.addBinding(buttonBinding, buttonOptions);

    widget.setTemplate(widgetTemplate);
    widget.setType(Widget.TYPE_RELATIVE);

    // create must run first because the returned context supplies the path that is then added to
    // this builder's group.
    WidgetContext widgetContext = widgetManager.create(user, widget);

    addToGroup(widgetManager.getWidgetsContext(user), widgetContext.getPath());
  }

  /**
   * Binds a filter's option list to a plugin function called with null, false and then 14 nulls,
   * so the list is not narrowed by the other filters. For field "port" and "getApplications" the
   * target is form/port:options.
   */
  protected void makeDummyBinding(WidgetTemplate widgetTemplate, String field, String fullFunctionName) {
    Binding binding = new Binding("form/" + field + ":options",
        "{plugins.com_renretec_linkserver_plugin_context_netflow:" + fullFunctionName
            + "(null,false,null,null,null,null,null,null,null,null,null,null,null,null,null,null)}");
    EvaluationOptions options = new EvaluationOptions(true, true);
    widgetTemplate.addBinding(binding, options);
  }
  
  /**
   * Adds bindings that load a field's value at startup from the widget's data table when it has
   * records, reading parameter num as "{num}". Time fields also get a fallback for an empty table:
   * start one hour before now, end at now. Other fields have no fallback and keep the defaults set
   * in build. The field name is used directly as the component name, so it must match a component
   * added in build.
   */
  public void addMyBindingForFirstInitialize(WidgetTemplate widgetTemplate, String field, int num) {
    String rel = FORM + field + ":";
    if (field.equals("startTime") || field.equals("endTime")) {
      rel += "date";
      String d;
      if (field.equals("startTime"))
        d = "now()-3600000";
      else
        d = "now()";
      Binding bind = new Binding(rel, d);
      EvaluationOptions options = new EvaluationOptions(true, false);
      Expression expr = new Expression("records(dt())==0");
      options.setCondition(expr);
      // Only one of the two time bindings has a true condition, since records(dt()) is either 0 or
      // greater than 0.
      Binding bind1 = new Binding(rel, "{" + num + "}");
      EvaluationOptions options1 = new EvaluationOptions(true, false);
      Expression expr1 = new Expression("records(dt()) > 0");
      options1.setCondition(expr1);
      widgetTemplate.addBinding(bind, options);
      widgetTemplate.addBinding(bind1, options1);
    }
    else {
      rel = rel + "selectedItem";
      Binding bind = new Binding(rel, "{" + num + "}");
      EvaluationOptions options = new EvaluationOptions(true, false);
      Expression expr1 = new Expression("records(dt()) > 0");
      options.setCondition(expr1);
      widgetTemplate.addBinding(bind, options);
    }
  }

  /**
   * Builds a table expression from the renamed format and one value expression per field. For
   * fields startTime, endTime and direction it yields table("<format text with fields
   * 0,1,2>",{form/startTime:date},{form/endTime:date},{form/direction:selectedItem} == "all" ?
   * null : {form/direction:selectedItem}).
   */
  public String makeTableFunction() {
    return "table(\"" + getFormat().toString() + "\"," + getParameters() + ")";
  }

  /**
   * Renames each field to its index as text, with the boxed Integer supplying toString.
   * getParameters reads the original names separately, so both rely on the same field order to
   * line values up with positions.
   */
  private TableFormat getFormat() {
    TableFormat f = NetFlowFunctionDefinition.makeInputFormatForOpenDashboards();
    for (Integer i = 0; i < f.getFieldCount(); i++) {
      f.getField(i).setName(i.toString());
    }

    return f;
  }

  /**
   * Joins one expression per field with commas, adding a comma only once res is non-empty. Time
   * fields pass the picker date as is. Any other field passes its selected item, or null when the
   * selection is the string "all".
   */
  private String getParameters() {
    TableFormat f = NetFlowFunctionDefinition.makeInputFormatForOpenDashboards();
    String res = "";
    for (FieldFormat f1 : f.getFields()) {
      String name = f1.getName();
      if (!res.isEmpty())
        res += ",";

      res += "{form/" + name + ":";
      if (name.equals("startTime") || name.equals("endTime"))
        res += "date";
      else
        res += "selectedItem";
      res += "}";
      if (!name.equals("startTime") && !name.equals("endTime"))
        res += " == \"all\" ? null : {form/" + name + ":selectedItem}";
    }

    return res;
  }

  /**
   * Column-0 cell for labels, anchored west without filling. Its insets mirror those of
   * ValueConstrains.
   */
  class LabelConstrains extends WGridConstraints {
    public LabelConstrains(int x, int y) {
      super(x, y, false, false);
      setInsets(3, 20, 3, 5);
      setAnchor(GridBagConstraints.WEST);
    }
  }

  /**
   * Column-1 cell for inputs; weightx 4.0 lets the value column take extra width when the panel
   * grows.
   */
  class ValueConstrains extends WGridConstraints {
    public ValueConstrains(int x, int y) {
      super(x, y, true, false);
      setInsets(3, 5, 3, 20);
      setWeightx(4.0);
    }
  }
}
