/*
 * Converts JFreeChart value axes to and from a one-record data table, so axis settings can be
 * stored and edited as table data. A static block builds one shared table format that holds the
 * fields of every supported axis kind: number, date, period, logarithmic and symbol. That format
 * carries a type field, plus binding expressions that hide the fields the chosen type does not
 * use. toTable writes the generic and value-axis fields, then the fields of the concrete axis
 * class, which also record the type code. toBean reads that code, builds the matching axis, then
 * applies the shared fields to it.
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
 * Format converter bound to ValueAxis; both overrides delegate to the static toTable and toBean
 * pair, so the conversion can also be called without an instance.
 */
public class FCValueAxis extends AbstractFormatConverter<ValueAxis>
{

  /**
   * Field names of FORMAT. The same strings are written by the fill*Record methods and read back
   * by the create* and fill*Bean methods, so stored tables depend on them staying unchanged.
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

  /* PeriodAxis */
  public static final String VF_AUTO_RANGE_TIME_PERIOD_CLASS = "autoRangeTimePeriodClass";
  public static final String VF_LABEL_INFO = "labelInfo";
  public static final String VF_LOCALE = "locale";
  public static final String VF_MAJOR_TICK_TIME_PERIOD_CLASS = "majorTickTimePeriodClass";
  public static final String VF_MINOR_TICK_MARK_PAINT = "minorTickMarkPaint";
  public static final String VF_MINOR_TICK_MARK_STROKE = "minorTickMarkStroke";
  public static final String VF_MINOR_TICK_TIME_PERIOD_CLASS = "minorTickTimePeriodClass";

  /*LogarithmicAxis */
  public static final String VF_ALLOW_NEGATIVES = "allowNegatives";
  public static final String VF_TICK_LABELS_TYPE = "tickLabelsType";
  /**
   * Stored codes for the logarithmic tick-label style. REGULAR means neither the base-10 nor the
   * scientific flag is set on the axis.
   */
  private static final int TICK_LABELS_REGULAR = 0;
  private static final int TICK_LABELS_BASE_10 = 1;
  private static final int TICK_LABELS_SCIENTIFIC = 2;
  public static final String VF_AUTO_RANGE_NEXT_LOG = "autoRangeNextLog";

  /*SymbolAxis*/
  public static final String VF_GRID_BAND_ALTERNATE_PAINT = "gridBandAlternatePaint";
  public static final String VF_GRID_BAND_PAINT = "gridBandPaint";
  public static final String VF_GRID_BANDS_VISIBLE = "gridBandsVisible";
  public static final String VF_SYMBOLS = "symbols";

  public static final String VF_NUMBER_TICK_UNITS = "numberTickUnits";
  /**
   * Stored values of the numberTickUnits choice. On reading, only INT selects integerTickUnits;
   * any other value falls back to floatTickUnits.
   */
  public static final int VF_FLOAT_TICK_UNITS = 0;
  public static final int VF_INT_TICK_UNITS = 1;

  /**
   * Integer selector that decides which axis class toBean builds and which fields the bindings
   * leave visible.
   */
  private static final String VF_TYPE = "type";

  /**
   * The numeric order is part of the bindings. Several expressions test "{type} < NUMBER_AXIS",
   * which is true for DATE, PERIOD and LOG (0, 1, 2) and false for NUMBER and SYMBOL (3, 4), so
   * renumbering changes which fields get hidden.
   */
  private static final int DATE_AXIS = 0;
  private static final int PERIOD_AXIS = 1;
  private static final int LOG_AXIS = 2;
  private static final int NUMBER_AXIS = 3;
  private static final int SYMBOL_AXIS = 4;

  /**
   * Starts from a clone of the shared axis format; the static block then appends every value-axis
   * field to it.
   */
  public static final TableFormat FORMAT = AxisConverterHelper.FORMAT.clone();
  /**
   * Choice converters map stored choice names to library enum constants or time-period classes,
   * both when writing records and when reading them back.
   */
  public static final ChoicesConverter FC_DATE_TICK_MARK_POSITION = new ChoicesConverter(DateTickMarkPosition.class);
  public static final ChoicesConverter FC_RANGE_TYPE = new ChoicesConverter(RangeType.class);
  public static final ChoicesConverter FC_TIME_PERIOD_CLASSES = new ChoicesConverter(Class.class);
  /**
   * Row format for period-axis label info, one record per PeriodAxisLabelInfo, in array order.
   */
  public static final TableFormat FORMAT_PERIOD_AXIS_LABEL_INFO;

  public static final String VF_DATE_FORMAT = "dateFormat";
  public static final String VF_DIVIDER_PAINT = "dividerPaint";
  public static final String VF_DIVIDER_STROKE = "dividerStroke";
  public static final String VF_DRAW_DIVIDERS = "drawDividers";
  public static final String VF_LABEL_FONT = "labelFont";
  public static final String VF_LABEL_PAINT = "labelPaint";
  public static final String VF_PADDING = "padding";
  public static final String VF_PERIOD_CLASS = "periodClass";

  /**
   * Row format for symbol-axis entries: one row per non-empty symbol, holding its array position.
   */
  public static final TableFormat FORMAT_SYMBOLS;
  public static final String VF_INDEX = "index";
  public static final String VF_SYMBOL = "symbol";
  static
  {
    // The choice tables must be filled before createFieldFormat and convertToTable are called on
    // them further down the block.
    FC_RANGE_TYPE.add("Full", Res.get().getString("chFull"), RangeType.FULL);
    FC_RANGE_TYPE.add("Positive", Res.get().getString("chPositive"), RangeType.POSITIVE);
    FC_RANGE_TYPE.add("Negative", Res.get().getString("chNegative"), RangeType.NEGATIVE);

    FC_DATE_TICK_MARK_POSITION.add("START", Res.get().getString("chStart"), DateTickMarkPosition.START);
    FC_DATE_TICK_MARK_POSITION.add("MIDDLE", Res.get().getString("chMiddle"), DateTickMarkPosition.MIDDLE);
    FC_DATE_TICK_MARK_POSITION.add("END", Res.get().getString("chEnd"), DateTickMarkPosition.END);

    FC_TIME_PERIOD_CLASSES.add(Millisecond.class.getSimpleName(), Cres.get().getString("tuMillisecond"), Millisecond.class);
    FC_TIME_PERIOD_CLASSES.add(Second.class.getSimpleName(), Cres.get().getString("tuSecond"), Second.class);
    FC_TIME_PERIOD_CLASSES.add(Minute.class.getSimpleName(), Cres.get().getString("tuMinute"), Minute.class);
    FC_TIME_PERIOD_CLASSES.add(Hour.class.getSimpleName(), Cres.get().getString("tuHour"), Hour.class);
    FC_TIME_PERIOD_CLASSES.add(Day.class.getSimpleName(), Cres.get().getString("tuDay"), Day.class);
    FC_TIME_PERIOD_CLASSES.add(Week.class.getSimpleName(), Cres.get().getString("tuWeek"), Week.class);
    FC_TIME_PERIOD_CLASSES.add(Month.class.getSimpleName(), Cres.get().getString("tuMonth"), Month.class);
    FC_TIME_PERIOD_CLASSES.add(Quarter.class.getSimpleName(), Cres.get().getString("tuQuarter"), Quarter.class);
    FC_TIME_PERIOD_CLASSES.add(Year.class.getSimpleName(), Cres.get().getString("tuYear"), Year.class);

    // Each label-info column takes its default from a throwaway PeriodAxisLabelInfo for Day
    // periods, so a new row starts with the library's own defaults.
    FORMAT_PERIOD_AXIS_LABEL_INFO = new TableFormat(true);
    PeriodAxisLabelInfo def = new PeriodAxisLabelInfo(Day.class, DateFormat.getInstance());
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_PERIOD_CLASS, Res.get().getString("chPeriodClass"), FC_TIME_PERIOD_CLASSES.convertToTable(def.getPeriodClass())));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', VF_PADDING, Res.get().getString("chPadding"), FCRectangleInsets.toTable(def.getPadding()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('S', VF_DATE_FORMAT, Res.get().getString("chDateFormat"), FCDateFormat.toTable(def.getDateFormat()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(def.getLabelFont()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTable(def.getLabelPaint()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('B', VF_DRAW_DIVIDERS, Res.get().getString("chDrawDividers"), def.getDrawDividers());
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', VF_DIVIDER_STROKE, Res.get().getString("chDividerStroke"), FCStroke.toTable(def.getDividerStroke()));
    FORMAT_PERIOD_AXIS_LABEL_INFO.addField('T', VF_DIVIDER_PAINT, Res.get().getString("chDividerPaint"), FCPaint.createTable(def.getDividerPaint()));

    FORMAT_SYMBOLS = new TableFormat(true);
    // The index field is declared through a format-spec string. createSymbolAxis uses its value as
    // an array position, so stored indexes must be non-negative.
    FORMAT_SYMBOLS.addField(new StringBuilder()
        .append("<").append(VF_INDEX).append(">")
        .append("<I>")
        .append("<D=").append(Cres.get().getString("index")).append(">")
        .append("<F=K>")
        .append("<V=<L=0 ").append(Integer.MAX_VALUE).append(">>").toString()
    );
    FORMAT_SYMBOLS.addField('S', VF_SYMBOL, Res.get().getString("chSymbol"));
    FORMAT_SYMBOLS.addTableValidator(new TableKeyFieldsValidator());

    // The naming expression refers to the type field, which is inserted at position 0 just below.
    FORMAT.setNamingExpression(new Expression("{type#svdesc}"));

    // Fresh library axes supply the defaults for arrow shapes, tick units and ranges, so field
    // defaults follow the library's own.
    NumberAxis numberAxis = new NumberAxis();
    DateAxis dateAxis = new DateAxis();

    FieldFormat<Integer> type = FieldFormat.create(new StringBuilder()
        .append("<").append(VF_TYPE).append(">")
        .append("<I>")
        .append("<D=").append(Res.get().getString("chType")).append(">").toString()
    );
    type.addSelectionValue(NUMBER_AXIS, Res.get().getString("chNumberAxis"));
    type.addSelectionValue(DATE_AXIS, Res.get().getString("chDateAxis"));
    type.addSelectionValue(PERIOD_AXIS, Res.get().getString("chPeriodAxis"));
    type.addSelectionValue(LOG_AXIS, Res.get().getString("chLogarithmicAxis"));
    type.addSelectionValue(SYMBOL_AXIS, Res.get().getString("chSymbolAxis"));
    // Inserting at index 0 makes type the first field of the format.
    FORMAT.addField(type, 0);

    // These three fields are placed right after fields named visible, tickLabelsVisible and
    // minorTickMarksVisible, which must already exist in the cloned helper format.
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

    // The default value 1 equals VF_INT_TICK_UNITS, so new records start with integer tick units.
    FieldFormat<Integer> ff = FieldFormat.create(VF_NUMBER_TICK_UNITS, 'I', Res.get().getString("chAutoTickUnits"), 1, Res.get().getString("chTickUnits"));
    ff.addSelectionValue(VF_FLOAT_TICK_UNITS, Res.get().getString("chFloatTickUnits"));
    ff.addSelectionValue(VF_INT_TICK_UNITS, Res.get().getString("chIntegerTickUnits"));

    FORMAT.addField(ff);
      // The standard-tick-units choice shows only when auto tick selection is on and the type is
      // NUMBER or SYMBOL. For example, a LOG axis (2) gives 2 < 3, so the field is hidden.
      FORMAT.addBinding(VF_NUMBER_TICK_UNITS + "#" + "hidden", "!{" + VF_AUTO_TICK_UNIT_SELECTION + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);

    FORMAT.addField('T', VF_NUMBER_TICK_UNIT, Res.get().getString("chTickUnit"), FCNumberTickUnit.toTable(numberAxis.getTickUnit()), Res.get().getString("chTickUnits"));
    // The manual tick unit and the number format override are the opposite case: they show only
    // for number or symbol axes with auto tick selection off.
    FORMAT.addBinding(VF_NUMBER_TICK_UNIT + "#" + "hidden", "{" + VF_AUTO_TICK_UNIT_SELECTION + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);

    FORMAT.addField('S', VF_NUMBER_FORMAT_OVERRIDE, Res.get().getString("chTickUnitsFormatOverride"), FCNumberFormat.toTable(DecimalFormat.getInstance()), true, Res.get().getString("chTickUnits"));
    FORMAT.addBinding(VF_NUMBER_FORMAT_OVERRIDE + "#" + "hidden", "{" + VF_AUTO_TICK_UNIT_SELECTION + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);

    FORMAT.addField('T', VF_DATE_TICK_UNIT, Res.get().getString("chTickUnit"), FCDateTickUnit.toTable(dateAxis.getTickUnit()), Res.get().getString("chTickUnits"));
    // The date tick unit and date format override show only for a date axis with auto tick
    // selection off; period axes never get them.
    FORMAT.addBinding(VF_DATE_TICK_UNIT + "#" + "hidden", "{" + VF_AUTO_TICK_UNIT_SELECTION + "} || {" + VF_TYPE + "} != " + DATE_AXIS);

    FORMAT.addField('S', VF_DATE_FORMAT_OVERRIDE, Res.get().getString("chTickUnitsFormatOverride"), FCDateFormat.DEF, true, Res.get().getString("chTickUnits"));
    FORMAT.addBinding(VF_DATE_FORMAT_OVERRIDE + "#" + "hidden", "{" + VF_AUTO_TICK_UNIT_SELECTION + "} || {" + VF_TYPE + "} != " + DATE_AXIS);

    FORMAT.addField('B', VF_AUTO_RANGE, Res.get().getString("chAutoRange"), true, Res.get().getString("chRange"));
    FORMAT.addField(FC_RANGE_TYPE.createFieldFormat(VF_RANGE_TYPE, Res.get().getString("chRangeType")).setGroup(Res.get().getString("chRange")));
    // Range type has no auto-range condition, so it stays visible for number and symbol axes
    // whether or not autoRange is set.
    FORMAT.addBinding(VF_RANGE_TYPE + "#" + "hidden", "{" + VF_TYPE + "} < " + NUMBER_AXIS);
    FORMAT.addField('T', VF_NUMBER_RANGE, Res.get().getString("chRange"), FCRange.toTable(NumberAxis.DEFAULT_RANGE), Res.get().getString("chRange"));
    // A fixed range is edited while autoRange is off, and a default auto range while it is on.
    // Number-style axes and date axes each get their own pair of these fields.
    FORMAT.addBinding(VF_NUMBER_RANGE + "#" + "hidden", "{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);
    FORMAT.addField('T', VF_DEFAULT_NUMBER_AUTO_RANGE, Res.get().getString("chDefaultAutoRange"), FCRange.toTable(NumberAxis.DEFAULT_RANGE), Res.get().getString("chRange"));
    FORMAT.addBinding(VF_DEFAULT_NUMBER_AUTO_RANGE + "#" + "hidden", "!{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);
    FORMAT.addField('T', VF_DATE_RANGE, Res.get().getString("chRange"), FCDateRange.toTable(DateAxis.DEFAULT_DATE_RANGE), Res.get().getString("chRange"));
    FORMAT.addBinding(VF_DATE_RANGE + "#" + "hidden", "{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} != " + DATE_AXIS);
    FORMAT.addField('T', VF_DEFAULT_DATE_AUTO_RANGE, Res.get().getString("chDefaultAutoRange"), FCDateRange.toTable(DateAxis.DEFAULT_DATE_RANGE), Res.get().getString("chRange"));
    FORMAT.addBinding(VF_DEFAULT_DATE_AUTO_RANGE + "#" + "hidden", "!{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} != " + DATE_AXIS);
    FORMAT.addField('F', VF_FIXED_AUTO_RANGE, Res.get().getString("chFixedAutoRange"), 0f, Res.get().getString("chRange"));
    // Fixed auto range and minimum size depend only on autoRange, so they show for every axis
    // type.
    FORMAT.addBinding(VF_FIXED_AUTO_RANGE + "#" + "hidden", "!{" + VF_AUTO_RANGE + "}");
    FORMAT.addField('F', VF_AUTO_RANGE_MINIMUM_SIZE, Res.get().getString("chAutoRangeMinimumSize"), 1e-8f, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_MINIMUM_SIZE + "#" + "hidden", "!{" + VF_AUTO_RANGE + "}");
    FORMAT.addField('B', VF_AUTO_RANGE_INCLUDES_ZERO, Res.get().getString("chAutoRangeIncludesZero"), true, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_INCLUDES_ZERO + "#" + "hidden", "!{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);
    FORMAT.addField('B', VF_AUTO_RANGE_STICKY_ZERO, Res.get().getString("chAutoRangeStickyZero"), true, Res.get().getString("chRange"));
    FORMAT.addBinding(VF_AUTO_RANGE_STICKY_ZERO + "#" + "hidden", "!{" + VF_AUTO_RANGE + "} || {" + VF_TYPE + "} < " + NUMBER_AXIS);
    FORMAT.addField(FC_DATE_TICK_MARK_POSITION.createFieldFormat(VF_TICK_MARK_POSITION, Res.get().getString("chTickMarkPosition")).setGroup(Res.get().getString("chTickMarks")));
    FORMAT.addBinding(VF_TICK_MARK_POSITION + "#" + "hidden", "{" + VF_TYPE + "} != " + DATE_AXIS);
    // The time zone field is shared by date and period axes, which is why its binding accepts
    // either type code.
    FORMAT.addField(FieldFormat.create("<" + VF_TIME_ZONE + "><S><F=N><A=" + TimeZones.getDefaultTimezoneId() + "><D=" + Cres.get().getString("timezone") + ">").setSelectionValues(TimeZones.getSelectionValues(false)));
    FORMAT.addBinding(VF_TIME_ZONE + "#" + "hidden", "!({" + VF_TYPE + "} == " + DATE_AXIS + "|| {" + VF_TYPE + "} == " + PERIOD_AXIS + ")");
      // Period-axis defaults for locale, minor tick stroke and paint, and label info are read from
      // an axis built with an empty label.
      PeriodAxis periodAxis = new PeriodAxis("");

      FORMAT.addField(FieldFormat.create(VF_LOCALE, 'S', Res.get().getString("chLocale"), periodAxis.getLocale().getLanguage()).setSelectionValues(Locales.getSelectionValues()));
      FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_AUTO_RANGE_TIME_PERIOD_CLASS, Res.get().getString("chAutoRangeTimePeriodClass"), Minute.class.getSimpleName()));
      FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_MAJOR_TICK_TIME_PERIOD_CLASS, Res.get().getString("chMajorTickTimePeriodClass"), Minute.class.getSimpleName()));
      FORMAT.addField(FC_TIME_PERIOD_CLASSES.createFieldFormat(VF_MINOR_TICK_TIME_PERIOD_CLASS, Res.get().getString("chMinorTickTimePeriodClass"), Minute.class.getSimpleName()));
      FORMAT.addField('T', VF_MINOR_TICK_MARK_STROKE, Res.get().getString("chMinorTickMarkStroke"), FCStroke.toTable(periodAxis.getMinorTickMarkStroke()));
      FORMAT.addField('T', VF_MINOR_TICK_MARK_PAINT, Res.get().getString("chMinorTickMarkPaint"), FCPaint.createTable(periodAxis.getMinorTickMarkPaint()));
      FORMAT.addField('T', VF_LABEL_INFO, Res.get().getString("chLabelInfo"), convertPeriodAxisLabelInfoToTable(periodAxis.getLabelInfo()));

    // Every period-only field gets the same hide rule. A new period field must be added to this
    // list to stay hidden for the other types.
    for (String f : new String[]{VF_LOCALE, VF_AUTO_RANGE_TIME_PERIOD_CLASS, VF_MAJOR_TICK_TIME_PERIOD_CLASS,
        VF_MINOR_TICK_TIME_PERIOD_CLASS, VF_MINOR_TICK_MARK_STROKE, VF_MINOR_TICK_MARK_PAINT, VF_LABEL_INFO})
    {
      FORMAT.addBinding(f + "#" + "hidden", "{" + VF_TYPE + "} != " + PERIOD_AXIS);
    }

    // Logarithmic-only fields; tickLabelsType is an int choice over the TICK_LABELS codes.
    FORMAT.addField('B', VF_ALLOW_NEGATIVES, Res.get().getString("chAllowNegatives"), true);
    ff = FieldFormat.create(VF_TICK_LABELS_TYPE, 'I', Res.get().getString("chTickLabelsType"));
    ff.addSelectionValue(TICK_LABELS_REGULAR, Res.get().getString("chRegular"));
    ff.addSelectionValue(TICK_LABELS_BASE_10, Res.get().getString("chBase10"));
    ff.addSelectionValue(TICK_LABELS_SCIENTIFIC, Res.get().getString("chScientific"));
    FORMAT.addField(ff);
    FORMAT.addField('B', VF_AUTO_RANGE_NEXT_LOG, Res.get().getString("chAutoRangeNextLog"));
    for (String f : new String[]{VF_ALLOW_NEGATIVES, VF_TICK_LABELS_TYPE, VF_AUTO_RANGE_NEXT_LOG})
    {
      FORMAT.addBinding(f + "#" + "hidden", "{" + VF_TYPE + "} != " + LOG_AXIS);
    }

    SymbolAxis symbolAxis = new SymbolAxis("", new String[0]);

    // The default symbols value is an empty table in the symbols row format.
    FORMAT.addField('T', VF_SYMBOLS, Res.get().getString("chSymbols"), new DataTable(FORMAT_SYMBOLS));
    FORMAT.addField('B', VF_GRID_BANDS_VISIBLE, Res.get().getString("chGridBandsVisible"));
    FORMAT.addField('T', VF_GRID_BAND_PAINT, Res.get().getString("chGridBandPaint"), FCPaint.createTable(symbolAxis.getGridBandPaint()));
    FORMAT.addField('T', VF_GRID_BAND_ALTERNATE_PAINT, Res.get().getString("chGridBandAlternatePaint"), FCPaint.createTable(symbolAxis.getGridBandAlternatePaint()));

    for (String f : new String[]{VF_GRID_BAND_ALTERNATE_PAINT, VF_GRID_BAND_PAINT, VF_GRID_BANDS_VISIBLE, VF_SYMBOLS})
    {
      FORMAT.addBinding(f + "#" + "hidden", "{" + VF_TYPE + "} != " + SYMBOL_AXIS);
    }

    // Registration comes last, so the converter is created only after FORMAT has all its fields
    // and bindings.
    DataTableConversion.registerFormatConverter(new FCValueAxis());
  }

  /**
   * These static fields are initialized after the static block, in textual order, so the block
   * cannot use them. fillNumberAxisRecord compares an axis's standard tick units against them with
   * equals to choose the stored value.
   */
  public static final TickUnitSource
      integerTickUnits = NumberAxis.createIntegerTickUnits(),
      floatTickUnits = NumberAxis.createStandardTickUnits(),
      dateTickUnits = DateAxis.createStandardDateTickUnits();

  /**
   * Binds the converter to ValueAxis and the shared FORMAT.
   */
  public FCValueAxis()
  {
    super(ValueAxis.class, FORMAT);
  }

  /**
   * Writes the fields every ValueAxis has. Fixed auto range, minimum size and both margins are
   * narrowed from double to float to match their 'F' fields.
   */
  private static void fillValueAxisRecord(ValueAxis axis, DataRecord rec)
  {
    rec.setValue(VF_INVERTED, axis.isInverted());
    rec.setValue(VF_AUTO_RANGE, axis.isAutoRange());
    rec.setValue(VF_FIXED_AUTO_RANGE, (float) axis.getFixedAutoRange());
    rec.setValue(VF_AUTO_RANGE_MINIMUM_SIZE, (float) axis.getAutoRangeMinimumSize());
    rec.setValue(VF_LOWER_MARGIN, (float) axis.getLowerMargin());
    rec.setValue(VF_UPPER_MARGIN, (float) axis.getUpperMargin());

    rec.setValue(VF_AUTO_TICK_UNIT_SELECTION, axis.isAutoTickUnitSelection());
    rec.setValue(VF_VERTICAL_TICK_LABELS, axis.isVerticalTickLabels());

    rec.setValue(VF_POSITIVE_ARROW_VISIBLE, axis.isPositiveArrowVisible());
    rec.setValue(VF_NEGATIVE_ARROW_VISIBLE, axis.isNegativeArrowVisible());
    rec.setValue(VF_UP_ARROW, FCShape.toTable(axis.getUpArrow()));
    rec.setValue(VF_DOWN_ARROW, FCShape.toTable(axis.getDownArrow()));
    rec.setValue(VF_LEFT_ARROW, FCShape.toTable(axis.getLeftArrow()));
    rec.setValue(VF_RIGHT_ARROW, FCShape.toTable(axis.getRightArrow()));
    rec.setValue(VF_MINOR_TICK_COUNT, axis.getMinorTickCount());
  }

  /**
   * Builds a record from FORMAT, lets the helper fill the generic axis fields, then adds the
   * value-axis fields and the fields of the concrete class, which set the type code. The wrapped
   * result is what toBean later casts to DataTable.
   */
  public static Object toTable(ValueAxis axis)
  {
    DataRecord rec = new DataRecord(FORMAT);
    AxisConverterHelper.fillAxisRecord(axis, rec);

    fillValueAxisRecord(axis, rec);

    // LogarithmicAxis and SymbolAxis both extend NumberAxis, so they must be tested before
    // NumberAxis or they would be stored as plain number axes. Any other ValueAxis subclass
    // throws.
    if (axis instanceof LogarithmicAxis)
    {
      fillLogAxisRecord((LogarithmicAxis) axis, rec);
    }
    else if (axis instanceof DateAxis)
    {
      fillDateAxisRecord((DateAxis) axis, rec);
    }
    else if (axis instanceof PeriodAxis)
    {
      fillPeriodAxisRecord((PeriodAxis) axis, rec);
    }
    else if (axis instanceof SymbolAxis)
    {
      fillSymbolAxisRecord((SymbolAxis) axis, rec);
    }
    else if (axis instanceof NumberAxis)
    {
      fillNumberAxisRecord((NumberAxis) axis, rec);
    }
    else throw new IllegalStateException("Unknown class of ValueAxis");

    return rec.wrap();
  }

  /**
   * Stores only non-empty symbols, each with its array position. For example, symbols ["A", "",
   * "C"] become rows (0, A) and (2, C), and createSymbolAxis rebuilds the same array from them.
   */
  private static void fillSymbolAxisRecord(SymbolAxis sa, DataRecord rec)
  {
    rec.setValue(VF_GRID_BAND_ALTERNATE_PAINT, FCPaint.createTable(sa.getGridBandAlternatePaint()));
    rec.setValue(VF_GRID_BAND_PAINT, FCPaint.createTable(sa.getGridBandPaint()));
    rec.setValue(VF_GRID_BANDS_VISIBLE, sa.isGridBandsVisible());

    String[] symbols = sa.getSymbols();
    final DataTable symTable = new DataTable(FORMAT_SYMBOLS);

    for (int i = 0; i < symbols.length; i++)
    {
      if (symbols[i] != null && !"".equals(symbols[i]))
      {
        symTable.addRecord(new Object[]{i, symbols[i]});
      }
    }
    rec.setValue(VF_SYMBOLS, symTable);
    // Symbol axes also carry the NumberAxis fields, since SymbolAxis extends NumberAxis.
    fillNumberAxisRecord(sa, rec);

    // This must follow fillNumberAxisRecord, which sets the type to NUMBER_AXIS; writing it here
    // overrides that value.
    rec.setValue(VF_TYPE, SYMBOL_AXIS);
  }

  /**
   * Maps the two axis flags to a single tick-labels code. Base-10 is checked first, so an axis
   * with both flags set is stored as BASE_10.
   */
  private static void fillLogAxisRecord(LogarithmicAxis la, DataRecord rec)
  {
    rec.setValue(VF_ALLOW_NEGATIVES, la.getAllowNegativesFlag());
    if (la.getLog10TickLabelsFlag())
    {
      rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_BASE_10);
    }
    else if (la.getExpTickLabelsFlag())
    {
      rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_SCIENTIFIC);
    }
    else
    {
      rec.setValue(VF_TICK_LABELS_TYPE, TICK_LABELS_REGULAR);
    }
    rec.setValue(VF_AUTO_RANGE_NEXT_LOG, la.getAutoRangeNextLogFlag());

    rec.setValue(VF_TYPE, LOG_AXIS);
  }

  private static void fillPeriodAxisRecord(PeriodAxis pa, DataRecord rec)
  {
    // Only the locale's language is stored, so country and variant are lost on the way back
    // through createPeriodAxis.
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

  private static void fillDateAxisRecord(DateAxis da, DataRecord rec)
  {
    // The range is cast to DateRange for FCDateRange, relying on a DateAxis reporting its range as
    // a DateRange.
    rec.setValue(VF_DATE_RANGE, FCDateRange.toTable((DateRange) da.getRange()));
    rec.setValue(VF_DATE_TICK_UNIT, FCDateTickUnit.toTable(da.getTickUnit()));
    rec.setValue(VF_DATE_FORMAT_OVERRIDE, FCDateFormat.toTable(da.getDateFormatOverride()));
    rec.setValue(VF_TICK_MARK_POSITION, FC_DATE_TICK_MARK_POSITION.convertToTable(da.getTickMarkPosition()));
    rec.setValue(VF_TIME_ZONE, da.getTimeZone().getID());

    // The default auto range may be a plain Range; it is wrapped in a DateRange before FCDateRange
    // converts it.
    Range range = da.getDefaultAutoRange();
    if (!(range instanceof DateRange)) range = new DateRange((Range) range);
    rec.setValue(VF_DEFAULT_DATE_AUTO_RANGE, FCDateRange.toTable((DateRange) range));
    rec.setValue(VF_TYPE, DATE_AXIS);
  }

  /**
   * Writes the NumberAxis fields and sets the type to NUMBER_AXIS. If the axis's standard tick
   * units equal neither shared source, numberTickUnits keeps whatever value the record already
   * holds.
   */
  private static void fillNumberAxisRecord(NumberAxis na, DataRecord rec)
  {
    rec.setValue(VF_RANGE_TYPE, FC_RANGE_TYPE.convertToTable(na.getRangeType()));
    rec.setValue(VF_NUMBER_RANGE, FCRange.toTable(na.getRange()));
    rec.setValue(VF_AUTO_RANGE_INCLUDES_ZERO, na.getAutoRangeIncludesZero());
    rec.setValue(VF_AUTO_RANGE_STICKY_ZERO, na.getAutoRangeStickyZero());
    rec.setValue(VF_NUMBER_TICK_UNIT, FCNumberTickUnit.toTable(na.getTickUnit()));
    rec.setValue(VF_NUMBER_FORMAT_OVERRIDE, FCNumberFormat.toTable(na.getNumberFormatOverride()));

    rec.setValue(VF_DEFAULT_NUMBER_AUTO_RANGE, FCRange.toTable(na.getDefaultAutoRange()));

    if (integerTickUnits.equals(na.getStandardTickUnits())) rec.setValue(VF_NUMBER_TICK_UNITS, VF_INT_TICK_UNITS);
    else if (floatTickUnits.equals(na.getStandardTickUnits())) rec.setValue(VF_NUMBER_TICK_UNITS, VF_FLOAT_TICK_UNITS);
    rec.setValue(VF_TYPE, NUMBER_AXIS);
  }

  /**
   * Writes one label-info row per array element, in array order; convertPeriodAxisLabelInfoToBean
   * reads them back in the same order.
   */
  private static DataTable convertPeriodAxisLabelInfoToTable(PeriodAxisLabelInfo[] labelInfo)
  {
    DataTable result = new DataTable(FORMAT_PERIOD_AXIS_LABEL_INFO);

    for (PeriodAxisLabelInfo info : labelInfo)
    {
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
   * Inverse of convertPeriodAxisLabelInfoToTable. The array is sized by the record count and
   * filled through the running index i, in iteration order.
   */
  private static PeriodAxisLabelInfo[] convertPeriodAxisLabelInfoToBean(DataTable labelInfo)
  {
    PeriodAxisLabelInfo[] result = new PeriodAxisLabelInfo[labelInfo.getRecordCount()];
    int i = 0;
    for (DataRecord r : labelInfo)
    {
      final Class periodClass = (Class) FC_TIME_PERIOD_CLASSES.convertToBean(r.getValue(VF_PERIOD_CLASS));

      result[i] = new PeriodAxisLabelInfo(periodClass,
          FCDateFormat.toBean(r.getValue(VF_DATE_FORMAT)),
          FCRectangleInsets.toBean(r.getDataTable(VF_PADDING)),
          FCFont.createFont(r.getDataTable(VF_LABEL_FONT)),
          FCPaint.createPaint(r.getDataTable(VF_LABEL_PAINT)),
          r.getBoolean(VF_DRAW_DIVIDERS),
          FCStroke.toBean(r.getDataTable(VF_DIVIDER_STROKE)),
          FCPaint.createPaint(r.getDataTable(VF_DIVIDER_PAINT))
      );
      i++;
    }

    return result;
  }

  /**
   * The type code picks the builder for the class-specific fields. The generic and value-axis
   * fields are then applied to whatever axis that builder returned.
   */
  public static ValueAxis toBean(Object value)
  {
    DataRecord rec = ((DataTable) value).rec();
    ValueAxis axis = null;

    final Integer valueAxisType = rec.getInt(VF_TYPE);
    switch (valueAxisType)
    {
      case DATE_AXIS:
        axis = createDateAxis(rec);
        break;
      case PERIOD_AXIS:
        axis = createPeriodAxis(rec);
        break;
      case LOG_AXIS:
        axis = createLogAxis(rec);
        break;
      case NUMBER_AXIS:
        axis = createNumberAxis(rec);
        break;
      case SYMBOL_AXIS:
        axis = createSymbolAxis(rec);
        break;
    }

    AxisConverterHelper.fillAxisBean(axis, rec);
    fillValueAxisBean(axis, rec);

    return axis;
  }

  /**
   * Shared by number and symbol axes. Any stored numberTickUnits value other than
   * VF_INT_TICK_UNITS yields floatTickUnits.
   */
  private static void fillNumberAxis(NumberAxis na, DataRecord rec)
  {
    na.setRangeType((RangeType) FC_RANGE_TYPE.convertToBean(rec.getValue(VF_RANGE_TYPE), null));
    na.setRange((FCRange.toBean(rec.getValue(VF_NUMBER_RANGE))));
    na.setAutoRangeIncludesZero(rec.getBoolean(VF_AUTO_RANGE_INCLUDES_ZERO));
    na.setAutoRangeStickyZero(rec.getBoolean(VF_AUTO_RANGE_STICKY_ZERO));
    na.setTickUnit(FCNumberTickUnit.toBean(rec.getValue(VF_NUMBER_TICK_UNIT)));
    na.setNumberFormatOverride(FCNumberFormat.toBean(rec.getValue(VF_NUMBER_FORMAT_OVERRIDE)));
    na.setDefaultAutoRange(FCRange.toBean(rec.getDataTable(VF_DEFAULT_NUMBER_AUTO_RANGE)));
    na.setStandardTickUnits(rec.getInt(VF_NUMBER_TICK_UNITS) == VF_INT_TICK_UNITS ? integerTickUnits : floatTickUnits);
  }

  /**
   * Inverse of fillValueAxisRecord; the float record values widen back to double on the setters.
   */
  private static void fillValueAxisBean(ValueAxis axis, DataRecord rec)
  {
    axis.setInverted(rec.getBoolean(VF_INVERTED));
    axis.setFixedAutoRange(rec.getFloat(VF_FIXED_AUTO_RANGE));

    axis.setAutoRangeMinimumSize(rec.getFloat(VF_AUTO_RANGE_MINIMUM_SIZE));
    axis.setLowerMargin(rec.getFloat(VF_LOWER_MARGIN));
    axis.setUpperMargin(rec.getFloat(VF_UPPER_MARGIN));

    axis.setVerticalTickLabels(rec.getBoolean(VF_VERTICAL_TICK_LABELS));

    axis.setPositiveArrowVisible(rec.getBoolean(VF_POSITIVE_ARROW_VISIBLE));
    axis.setNegativeArrowVisible(rec.getBoolean(VF_NEGATIVE_ARROW_VISIBLE));
    axis.setUpArrow(FCShape.toBean(rec.getDataTable(VF_UP_ARROW)));
    axis.setDownArrow(FCShape.toBean(rec.getDataTable(VF_DOWN_ARROW)));
    axis.setLeftArrow(FCShape.toBean(rec.getDataTable(VF_LEFT_ARROW)));
    axis.setRightArrow(FCShape.toBean(rec.getDataTable(VF_RIGHT_ARROW)));
    axis.setMinorTickCount(rec.getInt(VF_MINOR_TICK_COUNT));
    // These two flags are applied last on purpose. In JFreeChart, the setRange and setTickUnit
    // calls made earlier by the builders switch auto range and auto tick selection off, and this
    // step restores both from the record.
    axis.setAutoRange(rec.getBoolean(VF_AUTO_RANGE));
    axis.setAutoTickUnitSelection(rec.getBoolean(VF_AUTO_TICK_UNIT_SELECTION));
  }

  /**
   * Rebuilds the symbols array from rows keyed by index. The TreeMap sorts the indexes, and the
   * highest one sets the length; if two rows share an index, the later row's symbol wins.
   */
  private static ValueAxis createSymbolAxis(DataRecord rec)
  {
    final DataTable symTable = rec.getDataTable(VF_SYMBOLS);
    SortedMap<Integer, String> map = new TreeMap<>();
    for (DataRecord r : symTable)
    {
      map.put(r.getInt(VF_INDEX), r.getString(VF_SYMBOL));
    }
    // Indexes missing from the table become empty symbols
    Integer length = map.isEmpty() ? -1 : map.lastKey();
    String[] symbols = new String[length + 1];
    Arrays.fill(symbols, "");
    for (Integer i : map.keySet())
    {
      symbols[i] = map.get(i);
    }

    // The label comes from the field named label in the cloned helper format; the date and number
    // builders do not read it here.
    SymbolAxis sa = new SymbolAxis(rec.getString("label"), symbols);
    sa.setGridBandAlternatePaint(FCPaint.createPaint(rec.getDataTable(VF_GRID_BAND_ALTERNATE_PAINT)));
    sa.setGridBandPaint(FCPaint.createPaint(rec.getDataTable(VF_GRID_BAND_PAINT)));
    sa.setGridBandsVisible(rec.getBoolean(VF_GRID_BANDS_VISIBLE));
    fillNumberAxis(sa, rec);

    return sa;
  }

  /**
   * A REGULAR code, or any other unknown code, sets neither flag, leaving the axis's own defaults.
   */
  private static ValueAxis createLogAxis(DataRecord rec)
  {
    LogarithmicAxis la = new LogarithmicAxis(rec.getString("label"));
    la.setAllowNegativesFlag(rec.getBoolean(VF_ALLOW_NEGATIVES));

    final Integer tickLabelsType = rec.getInt(VF_TICK_LABELS_TYPE);
    if (tickLabelsType == TICK_LABELS_BASE_10)
    {
      la.setLog10TickLabelsFlag(true);
    }
    else if (tickLabelsType == TICK_LABELS_SCIENTIFIC)
    {
      la.setExpTickLabelsFlag(true);
    }
    la.setAutoRangeNextLogFlag(rec.getBoolean(VF_AUTO_RANGE_NEXT_LOG));

    return la;
  }

  /**
   * PeriodAxis needs first and last periods at construction, and both are set to the current Day
   * here. TimeZone.getTimeZone yields GMT for an unknown ID, and the locale is rebuilt from the
   * stored language code alone.
   */
  private static ValueAxis createPeriodAxis(DataRecord rec)
  {
    PeriodAxis pa = new PeriodAxis(rec.getString("label"), new Day(), new Day(),
        TimeZone.getTimeZone(rec.getString(VF_TIME_ZONE)), new Locale(rec.getString(VF_LOCALE)));

    pa.setAutoRangeTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_AUTO_RANGE_TIME_PERIOD_CLASS)));
    pa.setMajorTickTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_MAJOR_TICK_TIME_PERIOD_CLASS)));
    pa.setMinorTickTimePeriodClass((Class) FC_TIME_PERIOD_CLASSES.convertToBean(rec.getValue(VF_MINOR_TICK_TIME_PERIOD_CLASS)));
    pa.setMinorTickMarkStroke(FCStroke.toBean(rec.getDataTable(VF_MINOR_TICK_MARK_STROKE)));
    pa.setMinorTickMarkPaint(FCPaint.createPaint(rec.getDataTable(VF_MINOR_TICK_MARK_PAINT)));
    pa.setLabelInfo(convertPeriodAxisLabelInfoToBean(rec.getDataTable(VF_LABEL_INFO)));

    return pa;
  }

  private static ValueAxis createDateAxis(DataRecord rec)
  {
    DateAxis da = new DateAxis();
    da.setTickUnit(FCDateTickUnit.toBean(rec.getValue(VF_DATE_TICK_UNIT)));
    da.setRange(FCDateRange.toBean(rec.getValue(VF_DATE_RANGE)));
    da.setDateFormatOverride(FCDateFormat.toBean(rec.getValue(VF_DATE_FORMAT_OVERRIDE)));
    da.setTickMarkPosition((DateTickMarkPosition) FC_DATE_TICK_MARK_POSITION.convertToBean(rec.getValue(VF_TICK_MARK_POSITION), null));
    da.setTimeZone(TimeZone.getTimeZone(rec.getString(VF_TIME_ZONE)));
    // Standard date tick units are attached only when auto tick selection is stored as on;
    // otherwise they are set to null.
    da.setStandardTickUnits(rec.getBoolean(VF_AUTO_TICK_UNIT_SELECTION) ? dateTickUnits : null);
    da.setDefaultAutoRange(FCDateRange.toBean(rec.getDataTable(VF_DEFAULT_DATE_AUTO_RANGE)));

    return da;
  }

  /**
   * The number type is always rebuilt as a NumberAxis3D, so a stored plain NumberAxis comes back
   * as that subclass.
   */
  private static NumberAxis createNumberAxis(DataRecord rec)
  {
    NumberAxis na = new NumberAxis3D();
    fillNumberAxis(na, rec);

    return na;
  }

  /**
   * The format argument is ignored; FORMAT is used every time.
   */
  @Override
  public Object convertToTable(ValueAxis value, TableFormat format)
  {
    return toTable(value);
  }

  /**
   * originalValue is ignored; every call builds a new axis from the table.
   */
  @Override
  public ValueAxis convertToBean(Object value, ValueAxis originalValue)
  {
    return toBean(value);
  }
}
