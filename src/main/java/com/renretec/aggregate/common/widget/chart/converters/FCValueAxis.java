/*
 * Converts JFreeChart value axes to and from one-record data tables, and defines the table format
 * that describes them. Static blocks build FORMAT from the shared axis format. They put a type
 * selector at index 0, add fields for each supported axis kind, and add bindings that hide the
 * fields that do not apply to the chosen type. Two nested formats hold period-axis label info and
 * symbol-axis symbols. toTable fills the common axis fields, then the value-axis fields, then
 * calls a filler for the runtime subclass that also writes the type code. toBean reverses this: it
 * builds the subtype from the type code, then applies the common fields and, last, the value-axis
 * fields.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Locales;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickMarkPosition;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.PeriodAxis;
import org.jfree.chart.axis.PeriodAxisLabelInfo;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.Range;
import org.jfree.data.RangeType;
import org.jfree.data.time.DateRange;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.Second;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Converter that the last static block registers with DataTableConversion. Both instance methods
 * delegate to the static toTable and toBean, so an instance holds no conversion state of its own.
 */
public class FCValueAxis extends AbstractFormatConverter<ValueAxis> {
  /**
   * Field names of FORMAT. Each is the key passed to DataRecord getters and setters, and binding
   * expressions below refer to it as {name}.
   */
  public static final String VF_AUTO_RANGE = "autoRange";
  public static final String VF_AUTO_RANGE_INCLUDES_ZERO = "autoRangeIncludesZero";
  public static final String VF_AUTO_RANGE_MINIMUM_SIZE = "autoRangeMinimumSize";
  public static final String VF_AUTO_RANGE_STICKY_ZERO = "autoRangeStickyZero";
  public static final String VF_AUTO_TICK_UNIT_SELECTION = "autoTickUnitSelection";
  public static final String VF_DEFAULT_DATE_AUTO_RANGE = "defaultDateAutoRange";
  public static final String VF_DEFAULT_NUMBER_AUTO_RANGE = "defaultNumberAutoRange";
  public static final String VF_DOWN_ARROW = "downArrow";
  public static final String VF_FIXED_AUTO_RANGE = "fixedAutoRange";
  public static final String VF_INVERTED = "inverted";
  public static final String VF_LEFT_ARROW = "leftArrow";
  public static final String VF_LOWER_MARGIN = "lowerMargin";
  public static final String VF_MINOR_TICK_COUNT = "minorTickCount";
  public static final String VF_NEGATIVE_ARROW_VISIBLE = "negativeArrowVisible";

  public static final String VF_NUMBER_FORMAT_OVERRIDE = "numberFormatOverride";
  public static final String VF_POSITIVE_ARROW_VISIBLE = "positiveArrowVisible";
  public static final String VF_NUMBER_RANGE = "numberRange";
  public static final String VF_DATE_RANGE = "dateRange";
  public static final String VF_RANGE_TYPE = "rangeType";
  public static final String VF_RIGHT_ARROW = "rightArrow";
  public static final String VF_NUMBER_TICK_UNIT = "numberTickUnit";
  public static final String VF_DATE_TICK_UNIT = "dateTickUnit";
  public static final String VF_UP_ARROW = "upArrow";
  public static final String VF_UPPER_MARGIN = "upperMargin";
  public static final String VF_VERTICAL_TICK_LABELS = "verticalTickLabels";
  public static final String VF_DATE_FORMAT_OVERRIDE = "dateFormatOverride";
  public static final String VF_TICK_MARK_POSITION = "tickMarkPosition";
  public static final String VF_TIME_ZONE = "timeZone";
  public static final String VF_AUTO_RANGE_TIME_PERIOD_CLASS = "autoRangeTimePeriodClass";
  public static final String VF_LABEL_INFO = "labelInfo";
  public static final String VF_LOCALE = "locale";
  public static final String VF_MAJOR_TICK_TIME_PERIOD_CLASS = "majorTickTimePeriodClass";
  public static final String VF_MINOR_TICK_MARK_PAINT = "minorTickMarkPaint";
  public static final String VF_MINOR_TICK_MARK_STROKE = "minorTickMarkStroke";
  public static final String VF_MINOR_TICK_TIME_PERIOD_CLASS = "minorTickTimePeriodClass";
  public static final String VF_ALLOW_NEGATIVES = "allowNegatives";
  public static final String VF_TICK_LABELS_TYPE = "tickLabelsType";
  /**
   * Selection values of the tickLabelsType field. The two label flags of a LogarithmicAxis are
   * folded into this one choice.
   */
  private static final int TICK_LABELS_REGULAR = 0;
  private static final int TICK_LABELS_BASE_10 = 1;
  private static final int TICK_LABELS_SCIENTIFIC = 2;

  public static final String VF_AUTO_RANGE_NEXT_LOG = "autoRangeNextLog";

  public static final String VF_GRID_BAND_ALTERNATE_PAINT = "gridBandAlternatePaint";
  public static final String VF_GRID_BAND_PAINT = "gridBandPaint";

  public static final String VF_GRID_BANDS_VISIBLE = "gridBandsVisible";

  public static final String VF_SYMBOLS = "symbols";

  public static final String VF_NUMBER_TICK_UNITS = "numberTickUnits";
  /**
   * Selection values of the integer numberTickUnits field, not field names. The field's default is
   * 1, which selects integer tick units.
   */
  public static final int VF_FLOAT_TICK_UNITS = 0;
  public static final int VF_INT_TICK_UNITS = 1;
  /**
   * Type codes stored in the type field. The binding expressions rely on their numeric order:
   * {type} < 3 means date, period or log, and for these the number-only fields are hidden.
   */
  private static final String VF_TYPE = "type";
  private static final int DATE_AXIS = 0;
  private static final int PERIOD_AXIS = 1;
  private static final int LOG_AXIS = 2;
  private static final int NUMBER_AXIS = 3;
  private static final int SYMBOL_AXIS = 4;

  /**
   * Starts from the common axis format. The fields visible, tickLabelsVisible and
   * minorTickMarksVisible are located in it below, and the label field is read from the records.
   */
  public static final TableFormat FORMAT = AxisConverterHelper.FORMAT.clone();
  /**
   * Choice converters that map JFreeChart constants and time period classes to stored choices with
   * localized descriptions. Their entries are added in the next static block.
   */
  public static final ChoicesConverter FC_DATE_TICK_MARK_POSITION = new ChoicesConverter(DateTickMarkPosition.class);
  public static final ChoicesConverter FC_RANGE_TYPE = new ChoicesConverter(RangeType.class);
  public static final ChoicesConverter FC_TIME_PERIOD_CLASSES = new ChoicesConverter(Class.class);

  static {
    // Each entry pairs a key, a localized description and the JFreeChart value it stands for.
    FC_RANGE_TYPE.add("Full", Res.get().getString("chFull"), RangeType.FULL);
    FC_RANGE_TYPE.add("Positive", Res.get().getString("chPositive"), RangeType.POSITIVE);
    FC_RANGE_TYPE.add("Negative", Res.get().getString("chNegative"), RangeType.NEGATIVE);

    FC_DATE_TICK_MARK_POSITION.add("START", Res.get().getString("chStart"), DateTickMarkPosition.START);
    FC_DATE_TICK_MARK_POSITION.add("MIDDLE", Res.get().getString("chMiddle"), DateTickMarkPosition.MIDDLE);
    FC_DATE_TICK_MARK_POSITION.add("END", Res.get().getString("chEnd"), DateTickMarkPosition.END);

    // Period classes are keyed by their simple class name, which is why
    // Minute.class.getSimpleName() later picks the Minute entry as a field default.
    FC_TIME_PERIOD_CLASSES.add(Millisecond.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuMillisecond"), Millisecond.class);
    FC_TIME_PERIOD_CLASSES.add(Second.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuSecond"), Second.class);
    FC_TIME_PERIOD_CLASSES.add(Minute.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuMinute"), Minute.class);
    FC_TIME_PERIOD_CLASSES.add(Hour.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuHour"), Hour.class);
    FC_TIME_PERIOD_CLASSES.add(Day.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuDay"), Day.class);
    FC_TIME_PERIOD_CLASSES.add(Week.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuWeek"), Week.class);
    FC_TIME_PERIOD_CLASSES.add(Month.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuMonth"), Month.class);
    FC_TIME_PERIOD_CLASSES.add(Quarter.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuQuarter"), Quarter.class);
    FC_TIME_PERIOD_CLASSES.add(Year.class.getSimpleName(), com.renretec.aggregate.common.Cres.get().getString("tuYear"), Year.class);
  }

  /**
   * Format with one record per PeriodAxisLabelInfo. It is used both as the default of the
   * labelInfo field and by the two label-info conversion methods.
   */
  public static final TableFormat FORMAT_PERIOD_AXIS_LABEL_INFO;

  static {
    FORMAT_PERIOD_AXIS_LABEL_INFO = new TableFormat(true);
    // The field defaults are read from this sample, which is built for Day with the default
    // DateFormat, so the format starts from the library's own defaults.
    PeriodAxisLabelInfo def = new PeriodAxisLabelInfo(Day.class, DateFormat.getInstance());
    // The VF_ names used here are declared further down. This works because they are compile-time
    // String constants, whose values are inlined instead of being read from fields that are not
    // yet initialized.
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(FCValueAxis.VF_PERIOD_CLASS, Res.get().getString("chPeriodClass"), FC_TIME_PERIOD_CLASSES.convertToTable(def.getPeriodClass())));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', FCValueAxis.VF_PADDING, Res.get().getString("chPadding"), FCRectangleInsets.toTable(def.getPadding()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField(FCDateFormat.format(FCValueAxis.VF_DATE_FORMAT, Res.get().getString("chDateFormat"), FCDateFormat.toTable(def.getDateFormat())));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', FCValueAxis.VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(def.getLabelFont()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', FCValueAxis.VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTable(def.getLabelPaint()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('B', FCValueAxis.VF_DRAW_DIVIDERS, Res.get().getString("chDrawDividers"), def.getDrawDividers());
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', FCValueAxis.VF_DIVIDER_STROKE, Res.get().getString("chDividerStroke"), FCStroke.toTable(def.getDividerStroke()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', FCValueAxis.VF_DIVIDER_PAINT, Res.get().getString("chDividerPaint"), FCPaint.createTable(def.getDividerPaint()));
  }

  public static final String VF_DATE_FORMAT = "dateFormat";
  public static final String VF_DIVIDER_PAINT = "dividerPaint";
  public static final String VF_DIVIDER_STROKE = "dividerStroke";
  public static final String VF_DRAW_DIVIDERS = "drawDividers";
  public static final String VF_LABEL_FONT = "labelFont";
  public static final String VF_LABEL_PAINT = "labelPaint";
  public static final String VF_PADDING = "padding";
  public static final String VF_PERIOD_CLASS = "periodClass";
  public static final TableFormat FORMAT_SYMBOLS;

  static {
    // One record per non-empty symbol, keyed by the symbol's position in the SymbolAxis symbol
    // array.
    FORMAT_SYMBOLS = new TableFormat(true);
    // VF_INDEX is referenced before its declaration, which works for the same constant-inlining
    // reason as in the label-info format.
    FORMAT_SYMBOLS.addField("<" + FCValueAxis.VF_INDEX + "><I><D=" + Cres.get().getString("index") + "><F=K><V=<L=0 " + Integer.MAX_VALUE + ">>");
    FORMAT_SYMBOLS.addField('S', FCValueAxis.VF_SYMBOL, Res.get().getString("chSymbol"));
    // A key-fields validator is attached. createSymbolAxis still handles a repeated index by
    // letting the later record overwrite the earlier one.
    FORMAT_SYMBOLS.addTableValidator(new TableKeyFieldsValidator());
  }

  public static final String VF_INDEX = "index";
  public static final String VF_SYMBOL = "symbol";

  static {
    // Records of this format are named by an expression over the type field.
    FORMAT.setNamingExpression(new Expression("{type#svdesc}"));
    // Default-constructed axes supply the default values for the arrow, tick unit and range fields
    // below.
    NumberAxis numberAxis = new NumberAxis();
    DateAxis dateAxis = new DateAxis();

    // Axis type selector, placed first in the format
    FieldFormat<Integer> type = FieldFormat.create("<" + VF_TYPE + "><I><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(NUMBER_AXIS, Res.get().getString("chNumberAxis"));
    type.addSelectionValue(DATE_AXIS, Res.get().getString("chDateAxis"));
    type.addSelectionValue(PERIOD_AXIS, Res.get().getString("chPeriodAxis"));
    type.addSelectionValue(LOG_AXIS, Res.get().getString("chLogarithmicAxis"));
    type.addSelectionValue(SYMBOL_AXIS, Res.get().getString("chSymbolAxis"));
    // Inserted at index 0, so the type selector comes before every inherited field.
    FORMAT.addField(type, 0);

    // Placed right after fields of the base format. getFieldIndex is evaluated at each insertion,
    // so every insertion sees the indices already shifted by the earlier ones.
    FORMAT.addField(FieldFormat.create(VF_INVERTED, 'B', Res.get().getString("chInverted"), false), FORMAT.getFieldIndex("visible") + 1);
    FORMAT.addField(FieldFormat.create(VF_VERTICAL_TICK_LABELS, 'B', Res.get().getString("chVerticalTickLabels"), false, Res.get().getString("chTickLabels")), FORMAT.getFieldIndex("tickLabelsVisible") + 1);
    FORMAT.addField(FieldFormat.create(VF_MINOR_TICK_COUNT, 'I', Res.get().getString("chMinorTickCount"), 0, Res.get().getString("chTickMarks")), FORMAT.getFieldIndex("minorTickMarksVisible") + 1);
    FORMAT.addField('F', VF_LOWER_MARGIN, Res.get().getString("chLowerMargin"), 0.05f, Res.get().getString("chMargin"));
    FORMAT.addField('F', VF_UPPER_MARGIN, Res.get().getString("chUpperMargin"), 0.05f, Res.get().getString("chMargin"));
    FORMAT.addField('B', VF_POSITIVE_ARROW_VISIBLE, Res.get().getString("chPositiveArrowVisible"), false, Res.get().getString("chArrows"));
    FORMAT.addField('B', VF_NEGATIVE_ARROW_VISIBLE, Res.get().getString("chNegativeArrowVisible"), false, Res.get().getString("chArrows"));
    FORMAT.addField('T', VF_UP_ARROW, Res.get().getString("chUpArrow"), FCShape.toTable(numberAxis.getUpArrow()), Res.get().getString("chArrows"));
    FORMAT.addField('T', VF_DOWN_ARROW, Res.get().getString("chDownArrow"), FCShape.toTable(numberAxis.getDownArrow()), Res.get().getString("chArrows"));
    FORMAT.addField('T', VF_LEFT_ARROW, Res.get().getString("chLeftArrow"), FCShape.toTable(numberAxis.getLeftArrow()), Res.get().getString("chArrows"));
    FORMAT.addField('T', VF_RIGHT_ARROW, Res.get().getString("chRightArrow"), FCShape.toTable(numberAxis.getRightArrow()), Res.get().getString("chArrows"));

    FORMAT.addField('B', VF_AUTO_TICK_UNIT_SELECTION, Res.get().getString("chAutoTickUnitSelection"), true, Res.get().getString("chTickUnits"));
    FieldFormat<Integer> ff = FieldFormat.create(VF_NUMBER_TICK_UNITS, 'I', Res.get().getString("chAutoTickUnits"), VF_INT_TICK_UNITS, Res.get().getString("chTickUnits"));
    ff.addSelectionValue(VF_FLOAT_TICK_UNITS, Res.get().getString("chFloatTickUnits"));
    ff.addSelectionValue(VF_INT_TICK_UNITS, Res.get().getString("chIntegerTickUnits"));
    FORMAT.addField(ff);
    // The list of standard tick units is shown only when auto tick unit selection is on and type
    // is 3 or 4 (number or symbol).
    FORMAT.addBinding(VF_NUMBER_TICK_UNITS + "#hidden", "!{autoTickUnitSelection} || {type} < 3");
    FORMAT.addField('T', VF_NUMBER_TICK_UNIT, Res.get().getString("chTickUnit"), FCNumberTickUnit.toTable(numberAxis.getTickUnit()), Res.get().getString("chTickUnits"));
    // The explicit number tick unit is the reverse case: it is shown only for number or symbol
    // axes with auto selection off.
    FORMAT.addBinding(VF_NUMBER_TICK_UNIT + "#hidden", "{autoTickUnitSelection} || {type} < 3");
    FORMAT.addField('S', VF_NUMBER_FORMAT_OVERRIDE, Res.get().getString("chTickUnitsFormatOverride"), FCNumberFormat.toTable(DecimalFormat.getInstance()), true, Res.get().getString("chTickUnits"));
    FORMAT.addBinding(VF_NUMBER_FORMAT_OVERRIDE + "#hidden", "{type} < 3");
    FORMAT.addField('T', VF_DATE_TICK_UNIT, Res.get().getString("chTickUnit"), FCDateTickUnit.toTable(dateAxis.getTickUnit()), Res.get().getString("chTickUnits"));
    // The explicit date tick unit is shown only for type 0 with auto selection off.
    FORMAT.addBinding(VF_DATE_TICK_UNIT + "#hidden", "{autoTickUnitSelection} || {type} != 0");
    FORMAT.addField(FCDateFormat.format(VF_DATE_FORMAT_OVERRIDE, Res.get().getString("chTickUnitsFormatOverride")).setGroup(Res.get().getString("chTickUnits")));
    FORMAT.addBinding(VF_DATE_FORMAT_OVERRIDE + "#hidden", "{type} != 0");

    FORMAT.addField('B', VF_AUTO_RANGE, Res.get().getString("chAutoRange"), true, Res.get().getString("chRange"));
    FORMAT.addField(FC_RANGE_TYPE.createFieldFormat(VF_RANGE_TYPE, Res.get().getString("chRangeType")).setGroup(Res.get().getString("chRange")));
    FORMAT.addBinding(VF_RANGE_TYPE + "#hidden", "{type} < 3");
    FORMAT.addField('T', VF_NUMBER_RANGE, Res.get().getString("chRange"), FCRange.toTable(NumberAxis.DEFAULT_RANGE), Res.get().getString("chRange"));
    // The fixed number range is shown when autoRange is off. The default auto range in the next
    // field is shown when autoRange is on. Both are shown only for type 3 or 4.
    FORMAT.addBinding(VF_NUMBER_RANGE + "#hidden", "{autoRange} || {type} < 3");
    FORMAT.addField('T', VF_DEFAULT_NUMBER_AUTO_RANGE, Res.get().getString("chDefaultAutoRange"), FCRange.toTable(NumberAxis.DEFAULT_RANGE), Res.get().getString("chRange"));
    FORMAT.addBinding(VF_DEFAULT_NUMBER_AUTO_RANGE + "#hidden", "!{autoRange} || {type} < 3");
    FORMAT.addField('T', VF_DATE_RANGE, Res.get().getString("chRange"), FCDateRange.toTable(DateAxis.DEFAULT_DATE_RANGE), Res.get().getString("chRange"));
    // The same pair for date axes, limited to type 0.
    FORMAT.addBinding(VF_DATE_RANGE + "#hidden", "{autoRange} || {type} != 0");
    FORMAT.addField('T', VF_DEFAULT_DATE_AUTO_RANGE, Res.get().getString("chDefaultAutoRange"), FCDateRange.toTable(DateAxis.DEFAULT_DATE_RANGE), Res.get().getString("chRange"));
    FORMAT.addBinding(VF_DEFAULT_DATE_AUTO_RANGE + "#hidden", "!{autoRange} || {type} != 0");
    FORMAT.addField('F', VF_FIXED_AUTO_RANGE, Res.get().getString("chFixedAutoRange"), 0.0f, Res.get().getString("chRange"));
    // The fixed auto range and the minimum size only matter when auto ranging is on, so they are
    // hidden otherwise, whatever the type.
    FORMAT.addBinding(VF_FIXED_AUTO_RANGE + "#hidden", "!{autoRange}");
    FORMAT.addField('F', VF_AUTO_RANGE_MINIMUM_SIZE, Res.get().getString("chAutoRangeMinimumSize"), 1e-8f, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_MINIMUM_SIZE + "#hidden", "!{autoRange}");
    FORMAT.addField('B', VF_AUTO_RANGE_INCLUDES_ZERO, Res.get().getString("chAutoRangeIncludesZero"), true, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_INCLUDES_ZERO + "#hidden", "!{autoRange} || {type} < 3");
    FORMAT.addField('B', VF_AUTO_RANGE_STICKY_ZERO, Res.get().getString("chAutoRangeStickyZero"), true, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_STICKY_ZERO + "#hidden", "!{autoRange} || {type} < 3");

    FORMAT.addField(FC_DATE_TICK_MARK_POSITION.createFieldFormat(VF_TICK_MARK_POSITION, Res.get().getString("chTickMarkPosition")).setGroup(Res.get().getString("chTickMarks")));
    FORMAT.addBinding(VF_TICK_MARK_POSITION + "#hidden", "{type} != 0");
    // The time zone defaults to the default time zone ID and is shared by date (0) and period (1)
    // axes, as the next binding expresses.
    FORMAT.addField(FieldFormat.create("<" + VF_TIME_ZONE + "><S><F=N><A=" + TimeZones.getDefaultTimezoneId() + "><D=" + Cres.get().getString("timezone") + ">").setSelectionValues(TimeZones.getSelectionValues(false)));
    FORMAT.addBinding(VF_TIME_ZONE + "#hidden", "!({type} == 0|| {type} == 1)");

    // A sample PeriodAxis supplies the period-only defaults. Only its locale's language code is
    // kept, which matches what fillPeriodAxisRecord stores.
    PeriodAxis periodAxis = new PeriodAxis("");
    FORMAT.addField(FieldFormat.create(VF_LOCALE, 'S', Res.get().getString("chLocale"), periodAxis.getLocale().getLanguage()).setSelectionValues(Locales.getSelectionValues()));
    FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_AUTO_RANGE_TIME_PERIOD_CLASS, Res.get().getString("chAutoRangeTimePeriodClass"), Minute.class.getSimpleName()));
    FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_MAJOR_TICK_TIME_PERIOD_CLASS, Res.get().getString("chMajorTickTimePeriodClass"), Minute.class.getSimpleName()));
    FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_MINOR_TICK_TIME_PERIOD_CLASS, Res.get().getString("chMinorTickTimePeriodClass"), Minute.class.getSimpleName()));
    FORMAT.addField('T', VF_MINOR_TICK_MARK_STROKE, Res.get().getString("chMinorTickMarkStroke"), FCStroke.toTable(periodAxis.getMinorTickMarkStroke()));
    FORMAT.addField('T', VF_MINOR_TICK_MARK_PAINT, Res.get().getString("chMinorTickMarkPaint"), FCPaint.createTable(periodAxis.getMinorTickMarkPaint()));
    FORMAT.addField('T', VF_LABEL_INFO, Res.get().getString("chLabelInfo"), convertPeriodAxisLabelInfoToTable(periodAxis.getLabelInfo()));
    // Each of these seven period-only fields is hidden unless type is 1.
    String[] periodAxisFields = {VF_LOCALE, VF_AUTO_RANGE_TIME_PERIOD_CLASS, VF_MAJOR_TICK_TIME_PERIOD_CLASS, VF_MINOR_TICK_TIME_PERIOD_CLASS, VF_MINOR_TICK_MARK_STROKE, VF_MINOR_TICK_MARK_PAINT, VF_LABEL_INFO};
    for (String field : periodAxisFields) {
      FORMAT.addBinding(field + "#" + "hidden", "{type} != 1");
    }

    FORMAT.addField('B', VF_ALLOW_NEGATIVES, Res.get().getString("chAllowNegatives"), true);
    ff = FieldFormat.create(VF_TICK_LABELS_TYPE, 'I', Res.get().getString("chTickLabelsType"));
    ff.addSelectionValue(TICK_LABELS_REGULAR, Res.get().getString("chRegular"));
    ff.addSelectionValue(TICK_LABELS_BASE_10, Res.get().getString("chBase10"));
    ff.addSelectionValue(TICK_LABELS_SCIENTIFIC, Res.get().getString("chScientific"));
    FORMAT.addField(ff);
    FORMAT.addField('B', VF_AUTO_RANGE_NEXT_LOG, Res.get().getString("chAutoRangeNextLog"));
    // Each of the three log-only fields is hidden unless type is 2.
    for (String field : new String[]{VF_ALLOW_NEGATIVES, VF_TICK_LABELS_TYPE, VF_AUTO_RANGE_NEXT_LOG}) {
      FORMAT.addBinding(field + "#" + "hidden", "{type} != 2");
    }

    // The sample SymbolAxis has no symbols and provides only the grid band paint defaults. The
    // symbols field defaults to an empty table of FORMAT_SYMBOLS.
    SymbolAxis symbolAxis = new SymbolAxis("", new String[0]);
    FORMAT.addField('T', VF_SYMBOLS, Res.get().getString("chSymbols"), new DataTable(FORMAT_SYMBOLS));
    FORMAT.addField('B', VF_GRID_BANDS_VISIBLE, Res.get().getString("chGridBandsVisible"));
    FORMAT.addField('T', VF_GRID_BAND_PAINT, Res.get().getString("chGridBandPaint"), FCPaint.createTable(symbolAxis.getGridBandPaint()));
    FORMAT.addField('T', VF_GRID_BAND_ALTERNATE_PAINT, Res.get().getString("chGridBandAlternatePaint"), FCPaint.createTable(symbolAxis.getGridBandAlternatePaint()));
    // Each of the four symbol-only fields is hidden unless type is 4.
    for (String field : new String[]{VF_GRID_BAND_ALTERNATE_PAINT, VF_GRID_BAND_PAINT, VF_GRID_BANDS_VISIBLE, VF_SYMBOLS}) {
      FORMAT.addBinding(field + "#" + "hidden", "{type} != 4");
    }

    // Registered last, once FORMAT is complete, because the constructor passes FORMAT to the
    // superclass.
    DataTableConversion.registerFormatConverter(new FCValueAxis());
  }

  /**
   * Shared tick unit sources. toBean installs these very instances, and fillNumberAxisRecord
   * recognizes them with equals, so the choice between integer and float units survives a round
   * trip.
   */
  public static final TickUnitSource integerTickUnits = NumberAxis.createIntegerTickUnits();
  public static final TickUnitSource floatTickUnits = NumberAxis.createStandardTickUnits();
  public static final TickUnitSource dateTickUnits = DateAxis.createStandardDateTickUnits();

  public FCValueAxis() {
    super(ValueAxis.class, FORMAT);
  }

  /**
   * Copies the properties common to every ValueAxis. Double-valued properties are narrowed to
   * float because the format declares those fields as 'F'.
   */
  private static void fillValueAxisRecord(ValueAxis v, DataRecord rec) {
    rec.setValue(VF_INVERTED, v.isInverted());
    rec.setValue(VF_AUTO_RANGE, v.isAutoRange());
    rec.setValue(VF_FIXED_AUTO_RANGE, (float) v.getFixedAutoRange());
    rec.setValue(VF_AUTO_RANGE_MINIMUM_SIZE, (float) v.getAutoRangeMinimumSize());
    // For example, a margin of 0.05 is stored as the float nearest to 0.05. It comes back from
    // fillValueAxisBean as about 0.0500000007, not exactly 0.05.
    rec.setValue(VF_LOWER_MARGIN, (float) v.getLowerMargin());
    rec.setValue(VF_UPPER_MARGIN, (float) v.getUpperMargin());
    rec.setValue(VF_AUTO_TICK_UNIT_SELECTION, v.isAutoTickUnitSelection());
    rec.setValue(VF_VERTICAL_TICK_LABELS, v.isVerticalTickLabels());
    rec.setValue(VF_POSITIVE_ARROW_VISIBLE, v.isPositiveArrowVisible());
    rec.setValue(VF_NEGATIVE_ARROW_VISIBLE, v.isNegativeArrowVisible());
    rec.setValue(VF_UP_ARROW, FCShape.toTable(v.getUpArrow()));
    rec.setValue(VF_DOWN_ARROW, FCShape.toTable(v.getDownArrow()));
    rec.setValue(VF_LEFT_ARROW, FCShape.toTable(v.getLeftArrow()));
    rec.setValue(VF_RIGHT_ARROW, FCShape.toTable(v.getRightArrow()));
    rec.setValue(VF_MINOR_TICK_COUNT, v.getMinorTickCount());
  }

  /**
   * Fills a fresh record in three layers: common axis fields, value-axis fields, then subtype
   * fields including the type code. The record is returned wrapped in a table, the shape toBean
   * expects when it calls rec().
   */
  public static Object toTable(ValueAxis v) {
    DataRecord rec = new DataRecord(FORMAT);
    AxisConverterHelper.fillAxisRecord(v, rec);
    fillValueAxisRecord(v, rec);
    // The test order matters. LogarithmicAxis and SymbolAxis extend NumberAxis, so they are tested
    // before NumberAxis; otherwise they would be recorded as plain number axes. Any other
    // ValueAxis subclass raises IllegalStateException.
    if (v instanceof LogarithmicAxis) {
      fillLogAxisRecord((LogarithmicAxis) v, rec);
    } else if (v instanceof DateAxis) {
      fillDateAxisRecord((DateAxis) v, rec);
    } else if (v instanceof PeriodAxis) {
      fillPeriodAxisRecord((PeriodAxis) v, rec);
    } else if (v instanceof SymbolAxis) {
      fillSymbolAxisRecord((SymbolAxis) v, rec);
    } else if (v instanceof NumberAxis) {
      fillNumberAxisRecord((NumberAxis) v, rec);
    } else throw new IllegalStateException("Unknown class of ValueAxis");
    return rec.wrap();
  }

  /**
   * Only non-null, non-empty symbols become records, keyed by array position, so gaps survive.
   * ["A", "", "C"] yields records (0, A) and (2, C), and createSymbolAxis turns these back into
   * ["A", "", "C"]. Trailing empty symbols are not recorded, so ["A", ""] comes back as ["A"].
   */
  private static void fillSymbolAxisRecord(SymbolAxis sa, DataRecord rec) {
    rec.setValue(VF_GRID_BAND_ALTERNATE_PAINT, FCPaint.createTable(sa.getGridBandAlternatePaint()));
    rec.setValue(VF_GRID_BAND_PAINT, FCPaint.createTable(sa.getGridBandPaint()));
    rec.setValue(VF_GRID_BANDS_VISIBLE, sa.isGridBandsVisible());
    String[] symbols = sa.getSymbols();
    DataTable symTable = new DataTable(FORMAT_SYMBOLS);
    for (int i = 0; i < symbols.length; i++) {
      if (symbols[i] != null && !"".equals(symbols[i])) {
        symTable.addRecord(i, symbols[i]);
      }
    }
    rec.setValue(VF_SYMBOLS, symTable);
    // fillNumberAxisRecord writes NUMBER_AXIS into type, so the SYMBOL_AXIS assignment must come
    // after this call.
    fillNumberAxisRecord(sa, rec);
    rec.setValue(VF_TYPE, SYMBOL_AXIS);
  }

  /**
   * Base 10 is tested first, so if both label flags are set only TICK_LABELS_BASE_10 is stored. No
   * number-axis fields are written for a log axis, which matches the bindings that hide them when
   * type is 2.
   */
  private static void fillLogAxisRecord(LogarithmicAxis la, DataRecord rec) {
    rec.setValue(VF_ALLOW_NEGATIVES, la.getAllowNegativesFlag());
    if (la.getLog10TickLabelsFlag()) {
      rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_BASE_10);
    } else if (la.getExpTickLabelsFlag()) {
      rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_SCIENTIFIC);
    } else rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_REGULAR);
    rec.setValue(VF_AUTO_RANGE_NEXT_LOG, la.getAutoRangeNextLogFlag());
    rec.setValue(VF_TYPE, LOG_AXIS);
  }

  private static void fillPeriodAxisRecord(PeriodAxis pa, DataRecord rec) {
    // Only the language is stored, so a de_CH locale is restored as plain de by createPeriodAxis.
    // The axis range and its first and last periods are not recorded.
    rec.setValue(VF_LOCALE, pa.getLocale().getLanguage());
    rec.setValue(VF_TIME_ZONE, pa.getTimeZone().getID());
    rec.setValue(VF_AUTO_RANGE_TIME_PERIOD_CLASS, FC_TIME_PERIOD_CLASSES.convertToTable(pa.getAutoRangeTimePeriodClass()));
    rec.setValue(VF_MAJOR_TICK_TIME_PERIOD_CLASS, FC_TIME_PERIOD_CLASSES.convertToTable(pa.getMajorTickTimePeriodClass()));
    rec.setValue(VF_MINOR_TICK_TIME_PERIOD_CLASS, FC_TIME_PERIOD_CLASSES.convertToTable(pa.getMinorTickTimePeriodClass()));
    rec.setValue(VF_MINOR_TICK_MARK_STROKE, FCStroke.toTable(pa.getMinorTickMarkStroke()));
    rec.setValue(VF_MINOR_TICK_MARK_PAINT, FCPaint.createTable(pa.getMinorTickMarkPaint()));
    rec.setValue(VF_LABEL_INFO, convertPeriodAxisLabelInfoToTable(pa.getLabelInfo()));
    rec.setValue(VF_TYPE, PERIOD_AXIS);
  }

  private static void fillDateAxisRecord(DateAxis da, DataRecord rec) {
    // The cast relies on DateAxis keeping its range as a DateRange.
    rec.setValue(VF_DATE_RANGE, FCDateRange.toTable((DateRange) da.getRange()));
    rec.setValue(VF_DATE_TICK_UNIT, FCDateTickUnit.toTable(da.getTickUnit()));
    rec.setValue(VF_DATE_FORMAT_OVERRIDE, FCDateFormat.toTable(da.getDateFormatOverride()));
    rec.setValue(VF_TICK_MARK_POSITION, FC_DATE_TICK_MARK_POSITION.convertToTable(da.getTickMarkPosition()));
    rec.setValue(VF_TIME_ZONE, da.getTimeZone().getID());
    // The default auto range is typed only as Range in the ValueAxis API. It is wrapped in a
    // DateRange when it is not one already, because FCDateRange.toTable takes a DateRange.
    Range range = da.getDefaultAutoRange();
    if (!(range instanceof DateRange)) {
      range = new DateRange(range);
    }
    rec.setValue(VF_DEFAULT_DATE_AUTO_RANGE, FCDateRange.toTable((DateRange) range));
    rec.setValue(VF_TYPE, DATE_AXIS);
  }

  /**
   * Also used for SymbolAxis, which overrides the type code afterwards.
   */
  private static void fillNumberAxisRecord(NumberAxis na, DataRecord rec) {
    rec.setValue(VF_RANGE_TYPE, FC_RANGE_TYPE.convertToTable(na.getRangeType()));
    rec.setValue(VF_NUMBER_RANGE, FCRange.toTable(na.getRange()));
    rec.setValue(VF_AUTO_RANGE_INCLUDES_ZERO, na.getAutoRangeIncludesZero());
    rec.setValue(VF_AUTO_RANGE_STICKY_ZERO, na.getAutoRangeStickyZero());
    rec.setValue(VF_NUMBER_TICK_UNIT, FCNumberTickUnit.toTable(na.getTickUnit()));
    rec.setValue(VF_NUMBER_FORMAT_OVERRIDE, FCNumberFormat.toTable(na.getNumberFormatOverride()));
    rec.setValue(VF_DEFAULT_NUMBER_AUTO_RANGE, FCRange.toTable(na.getDefaultAutoRange()));
    // If the axis' standard tick units equal neither shared source, numberTickUnits is left as the
    // record already held it.
    if (integerTickUnits.equals(na.getStandardTickUnits())) {
      rec.setValue(VF_NUMBER_TICK_UNITS, VF_INT_TICK_UNITS);
    } else if (floatTickUnits.equals(na.getStandardTickUnits())) {
      rec.setValue(VF_NUMBER_TICK_UNITS, VF_FLOAT_TICK_UNITS);
    }
    rec.setValue(VF_TYPE, NUMBER_AXIS);
  }

  /**
   * Writes one record per label info in array order. An empty array yields an empty table.
   */
  private static DataTable convertPeriodAxisLabelInfoToTable(PeriodAxisLabelInfo[] labelInfo) {
    DataTable result = new DataTable(FORMAT_PERIOD_AXIS_LABEL_INFO);
    for (PeriodAxisLabelInfo info : labelInfo) {
      DataRecord r = result.addRecord();
      r.setValue(VF_DATE_FORMAT, FCDateFormat.toTable(info.getDateFormat()));
      r.setValue(VF_DIVIDER_PAINT, FCPaint.createTable(info.getDividerPaint()));
      r.setValue(VF_DIVIDER_STROKE, FCStroke.toTable(info.getDividerStroke()));
      r.setValue(VF_DRAW_DIVIDERS, info.getDrawDividers());
      r.setValue(VF_LABEL_FONT, FCFont.createTable(info.getLabelFont()));
      r.setValue(VF_LABEL_PAINT, FCPaint.createTable(info.getLabelPaint()));
      r.setValue(VF_PADDING, FCRectangleInsets.toTable(info.getPadding()));
      r.setValue(VF_PERIOD_CLASS, FC_TIME_PERIOD_CLASSES.convertToTable(info.getPeriodClass()));
    }
    return result;
  }

  /**
   * The array is sized by the record count and filled in iteration order, so record i becomes
   * element i.
   */
  private static PeriodAxisLabelInfo[] convertPeriodAxisLabelInfoToBean(DataTable labelInfo) {
    PeriodAxisLabelInfo[] result = new PeriodAxisLabelInfo[labelInfo.getRecordCount()];
    int i = 0;
    for (DataRecord r : labelInfo) {
      Class periodClass = (Class) FC_TIME_PERIOD_CLASSES.convertToBean(r.getValue(VF_PERIOD_CLASS));
      // The arguments follow the PeriodAxisLabelInfo constructor order: period class, date format,
      // padding, label font, label paint, draw-dividers flag, divider stroke, divider paint.
      result[i] = new PeriodAxisLabelInfo(periodClass, FCDateFormat.toBean(r.getValue(VF_DATE_FORMAT)), FCRectangleInsets.toBean(r.getDataTable(VF_PADDING)), FCFont.createFont(r.getDataTable(VF_LABEL_FONT)), FCPaint.createPaint(r.getDataTable(VF_LABEL_PAINT)), r.getBoolean(VF_DRAW_DIVIDERS), FCStroke.toBean(r.getDataTable(VF_DIVIDER_STROKE)), FCPaint.createPaint(r.getDataTable(VF_DIVIDER_PAINT)));
      i++;
    }
    return result;
  }

  /**
   * Expects the one-record table produced by toTable. The subtype is built first because its
   * constructor needs values such as the label, symbols, time zone or locale.
   */
  public static ValueAxis toBean(Object value) {
    DataRecord rec = ((DataTable) value).rec();
    ValueAxis v = null;
    Integer valueAxisType = rec.getInt(VF_TYPE);
    switch (valueAxisType) {
      case DATE_AXIS:
        v = createDateAxis(rec);
        break;
      case PERIOD_AXIS:
        v = createPeriodAxis(rec);
        break;
      case LOG_AXIS:
        v = createLogAxis(rec);
        break;
      case NUMBER_AXIS:
        v = createNumberAxis(rec);
        break;
      case SYMBOL_AXIS:
        v = createSymbolAxis(rec);
        break;
    }
    // Common axis fields are applied next and value-axis fields last. This lets the stored
    // autoRange and autoTickUnitSelection flags override the changes made by the subtype setters.
    AxisConverterHelper.fillAxisBean(v, rec);
    fillValueAxisBean(v, rec);
    return v;
  }

  /**
   * In JFreeChart, setRange also turns auto range off and setTickUnit turns auto tick unit
   * selection off. fillValueAxisBean runs later and restores both flags from the record.
   */
  private static void fillNumberAxis(NumberAxis na, DataRecord rec) {
    na.setRangeType((RangeType) FC_RANGE_TYPE.convertToBean(rec.getValue(VF_RANGE_TYPE), null));
    na.setRange(FCRange.toBean(rec.getValue(VF_NUMBER_RANGE)));
    na.setAutoRangeIncludesZero(rec.getBoolean(VF_AUTO_RANGE_INCLUDES_ZERO));
    na.setAutoRangeStickyZero(rec.getBoolean(VF_AUTO_RANGE_STICKY_ZERO));
    na.setTickUnit(FCNumberTickUnit.toBean(rec.getValue(VF_NUMBER_TICK_UNIT)));
    na.setNumberFormatOverride(FCNumberFormat.toBean(rec.getValue(VF_NUMBER_FORMAT_OVERRIDE)));
    na.setDefaultAutoRange(FCRange.toBean(rec.getDataTable(VF_DEFAULT_NUMBER_AUTO_RANGE)));
    // Any value other than VF_INT_TICK_UNITS selects the float units.
    na.setStandardTickUnits(rec.getInt(VF_NUMBER_TICK_UNITS) == VF_INT_TICK_UNITS ? integerTickUnits : floatTickUnits);
  }

  /**
   * Called after every subtype builder, so its settings apply on top of the subtype-specific ones.
   */
  private static void fillValueAxisBean(ValueAxis v, DataRecord rec) {
    v.setInverted(rec.getBoolean(VF_INVERTED));
    // The stored float is widened back to the double the setter takes.
    v.setFixedAutoRange(rec.getFloat(VF_FIXED_AUTO_RANGE).floatValue());
    v.setAutoRangeMinimumSize(rec.getFloat(VF_AUTO_RANGE_MINIMUM_SIZE));
    v.setLowerMargin(rec.getFloat(VF_LOWER_MARGIN).floatValue());
    v.setUpperMargin(rec.getFloat(VF_UPPER_MARGIN).floatValue());
    v.setVerticalTickLabels(rec.getBoolean(VF_VERTICAL_TICK_LABELS));
    v.setPositiveArrowVisible(rec.getBoolean(VF_POSITIVE_ARROW_VISIBLE));
    v.setNegativeArrowVisible(rec.getBoolean(VF_NEGATIVE_ARROW_VISIBLE));
    v.setUpArrow(FCShape.toBean(rec.getDataTable(VF_UP_ARROW)));
    v.setDownArrow(FCShape.toBean(rec.getDataTable(VF_DOWN_ARROW)));
    v.setLeftArrow(FCShape.toBean(rec.getDataTable(VF_LEFT_ARROW)));
    v.setRightArrow(FCShape.toBean(rec.getDataTable(VF_RIGHT_ARROW)));
    v.setMinorTickCount(rec.getInt(VF_MINOR_TICK_COUNT));
    // These two flags are set last because setRange and setTickUnit, called earlier while building
    // the subtype, switch them off.
    v.setAutoRange(rec.getBoolean(VF_AUTO_RANGE));
    v.setAutoTickUnitSelection(rec.getBoolean(VF_AUTO_TICK_UNIT_SELECTION));
  }

  /**
   * Symbols are gathered in a TreeMap so that the largest index fixes the array size. For example,
   * records (3, D) and (0, A) give a length-4 array ["A", "", "", "D"]. An empty table gives a
   * zero-length array. When an index repeats, the later record's symbol wins.
   */
  private static ValueAxis createSymbolAxis(DataRecord rec) {
    DataTable symTable = rec.getDataTable(VF_SYMBOLS);
    SortedMap<Integer, String> map = new TreeMap<>();
    for (DataRecord r : symTable) {
      map.put(r.getInt(VF_INDEX), r.getString(VF_SYMBOL));
    }
    // lastKey is only called on a non-empty map; otherwise -1 is used, so the array length below
    // is 0.
    Integer length = map.isEmpty() ? -1 : map.lastKey();
    String[] symbols = new String[length + 1];
    // Positions that no record fills hold empty strings rather than null, the same values
    // fillSymbolAxisRecord skips.
    Arrays.fill(symbols, "");
    for (Integer i : map.keySet()) {
      symbols[i] = map.get(i);
    }
    SymbolAxis sa = new SymbolAxis(rec.getString("label"), symbols);
    sa.setGridBandAlternatePaint(FCPaint.createPaint(rec.getDataTable(VF_GRID_BAND_ALTERNATE_PAINT)));
    sa.setGridBandPaint(FCPaint.createPaint(rec.getDataTable(VF_GRID_BAND_PAINT)));
    sa.setGridBandsVisible(rec.getBoolean(VF_GRID_BANDS_VISIBLE));
    fillNumberAxis(sa, rec);
    return sa;
  }

  /**
   * Any code other than base 10 or scientific sets neither flag and leaves the LogarithmicAxis
   * defaults. Number-axis fields in the record are not applied to a log axis.
   */
  private static ValueAxis createLogAxis(DataRecord rec) {
    LogarithmicAxis la = new LogarithmicAxis(rec.getString("label"));
    la.setAllowNegativesFlag(rec.getBoolean(VF_ALLOW_NEGATIVES));
    Integer tickLabelsType = rec.getInt(VF_TICK_LABELS_TYPE);
    if (tickLabelsType == TICK_LABELS_BASE_10) {
      la.setLog10TickLabelsFlag(true);
    } else if (tickLabelsType == TICK_LABELS_SCIENTIFIC) {
      la.setExpTickLabelsFlag(true);
    }
    la.setAutoRangeNextLogFlag(rec.getBoolean(VF_AUTO_RANGE_NEXT_LOG));
    return la;
  }

  /**
   * The record holds no period bounds, so a new Day for the current day is passed as both the
   * first and the last period. TimeZone.getTimeZone returns GMT for an ID it does not recognize.
   * The locale is built from the stored language code alone.
   */
  private static ValueAxis createPeriodAxis(DataRecord rec) {
    PeriodAxis pa = new PeriodAxis(rec.getString("label"),
        new Day(), new Day(), TimeZone.getTimeZone(rec.getString(VF_TIME_ZONE)),
        new Locale(rec.getString(VF_LOCALE)));
    pa.setAutoRangeTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_AUTO_RANGE_TIME_PERIOD_CLASS)));
    pa.setMajorTickTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_MAJOR_TICK_TIME_PERIOD_CLASS)));
    pa.setMinorTickTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_MINOR_TICK_TIME_PERIOD_CLASS)));
    pa.setMinorTickMarkStroke(FCStroke.toBean(rec.getDataTable(VF_MINOR_TICK_MARK_STROKE)));
    pa.setMinorTickMarkPaint(FCPaint.createPaint(rec.getDataTable(VF_MINOR_TICK_MARK_PAINT)));
    // Replaces the axis' whole label info array with one entry per record of the labelInfo table.
    pa.setLabelInfo(convertPeriodAxisLabelInfoToBean(rec.getDataTable(VF_LABEL_INFO)));
    return pa;
  }

  private static ValueAxis createDateAxis(DataRecord rec) {
    DateAxis da = new DateAxis();
    // setTickUnit and setRange switch off auto tick selection and auto range here;
    // fillValueAxisBean restores the stored flags afterwards.
    da.setTickUnit(FCDateTickUnit.toBean(rec.getValue(VF_DATE_TICK_UNIT)));
    da.setRange(FCDateRange.toBean(rec.getValue(VF_DATE_RANGE)));
    da.setDateFormatOverride(FCDateFormat.toBean(rec.getValue(VF_DATE_FORMAT_OVERRIDE)));
    da.setTickMarkPosition((DateTickMarkPosition) FC_DATE_TICK_MARK_POSITION.convertToBean(rec.getValue(VF_TICK_MARK_POSITION), null));
    da.setTimeZone(TimeZone.getTimeZone(rec.getString(VF_TIME_ZONE)));
    // The shared standard date units are installed only when auto tick unit selection is on.
    // Otherwise the standard units are set to null.
    da.setStandardTickUnits(rec.getBoolean(VF_AUTO_TICK_UNIT_SELECTION) ? dateTickUnits : null);
    da.setDefaultAutoRange(FCDateRange.toBean(rec.getDataTable(VF_DEFAULT_DATE_AUTO_RANGE)));
    return da;
  }

  /**
   * The number type is always built as a NumberAxis3D. Because that is a NumberAxis subclass,
   * toTable maps it back to type 3.
   */
  private static NumberAxis createNumberAxis(DataRecord rec) {
    NumberAxis na = new NumberAxis3D();
    fillNumberAxis(na, rec);
    return na;
  }

  /**
   * The format argument is not used; the result always follows FORMAT.
   */
  @Override
  public Object convertToTable(ValueAxis value, TableFormat format) {
    return toTable(value);
  }

  /**
   * originalValue is not used; every call builds a new axis from the table.
   */
  @Override
  public ValueAxis convertToBean(Object value, ValueAxis originalValue) {
    return toBean(value);
  }
}
