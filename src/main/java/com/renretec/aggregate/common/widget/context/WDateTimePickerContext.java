/*
 * Declares the editable properties of a date/time picker widget, each backed by a one-row,
 * one-column table format held in a shared static constant. When the context builds its variable
 * definitions, it first keeps the base definitions and then registers each picker property with a
 * localized description and its format. A binding on the time-display format links the time-format
 * property's enabled state to the time-display value.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCDateFormat;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;

public class WDateTimePickerContext extends WAbstractContext<WComponentContext, WDateTimePicker> {
  /**
   * Format for the date pattern property, built through the chart date-format helper with a null
   * second argument.
   */
  public static final TableFormat VFT_FORMAT = new TableFormat(1, 1, FCDateFormat.format("format", null));
  /**
   * The six boolean formats from here on each hold a single field named after the component
   * property they describe.
   */
  public static final TableFormat VFT_SHOW_NONE_BUTTON = new TableFormat(1, 1, "<showNoneButton><B><A=0>");
  public static final TableFormat VFT_SHOW_OK_BUTTON = new TableFormat(1, 1, "<showOKButton><B><A=0>");
  public static final TableFormat VFT_SHOW_TODAY_BUTTON = new TableFormat(1, 1, "<showTodayButton><B><A=0>");
  public static final TableFormat VFT_SHOW_WEEK_NUMBERS = new TableFormat(1, 1, "<showWeekNumbers><B><A=0>");
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<editable><B><A=0>");
  public static final TableFormat VFT_TIME_DISPLAYED = new TableFormat(1, 1, "<timeDisplayed><B><A=0>");
  /**
   * Time format is a string field whose selection values come from DateUtils.timeFormats() and are
   * marked extendable.
   */
  public static final TableFormat VFT_TIME_FORMAT = new TableFormat(1, 1, FieldFormat.create("timeFormat", 'S', null, null, true).setSelectionValues(DateUtils.timeFormats()).setExtendableSelectionValues(true));
  /**
   * Min and max dates are nullable date fields edited with the "date" editor, while the plain date
   * format below sets no editor.
   */
  public static final TableFormat VFT_MAX_DATE = new TableFormat(1, 1, FieldFormat.create("<maxDate><D><F=N>").setEditor("date"));
  public static final TableFormat VFT_MIN_DATE = new TableFormat(1, 1, FieldFormat.create("<minDate><D><F=N>").setEditor("date"));
  public static final TableFormat VFT_DATE = new TableFormat(1, 1, FieldFormat.create("<date><D><F=N>"));
  
  static {
    // Static initializers run in textual order, so VFT_TIME_DISPLAYED already exists here; the
    // binding makes timeFormat's enabled state follow the timeDisplayed value.
    VFT_TIME_DISPLAYED.addBinding("timeFormat$#enabled", "{timeDisplayed}");
  }

  public WDateTimePickerContext(WDateTimePicker component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  protected void createVariableDefinitions() {
    // The base definitions are registered first, so the picker properties are added on top of
    // them.
    super.createVariableDefinitions();

    // Only the date property passes the two extra arguments null and true.
    addComponentPropertyDefinition("date", Res.get().getString("chDate"), VFT_DATE, null, true);

    addComponentPropertyDefinition("editable", Cres.get().getString("wEditable"), VFT_EDITABLE);
    addComponentPropertyDefinition("format", Res.get().getString("chFormat"), VFT_FORMAT);
    addComponentPropertyDefinition("minDate", Res.get().getString("minDate"), VFT_MIN_DATE);
    addComponentPropertyDefinition("maxDate", Res.get().getString("maxDate"), VFT_MAX_DATE);
    addComponentPropertyDefinition("timeDisplayed", Res.get().getString("timeDisplayed"), VFT_TIME_DISPLAYED);
    addComponentPropertyDefinition("timeFormat", Res.get().getString("timeFormat"), VFT_TIME_FORMAT);
    addComponentPropertyDefinition("showTodayButton", Res.get().getString("showTodayButton"), VFT_SHOW_TODAY_BUTTON);
    addComponentPropertyDefinition("showNoneButton", Res.get().getString("showNoneButton"), VFT_SHOW_NONE_BUTTON);
    addComponentPropertyDefinition("showOKButton", Res.get().getString("showOKButton"), VFT_SHOW_OK_BUTTON);
    addComponentPropertyDefinition("showWeekNumbers", Res.get().getString("showWeekNumbers"), VFT_SHOW_WEEK_NUMBERS);
  }

}
