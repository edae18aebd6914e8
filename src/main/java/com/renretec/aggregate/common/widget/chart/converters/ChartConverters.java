/*
 * Fills the choice converters for JFreeChart constant classes and the single-record table formats
 * for dial, compass and thermometer beans, then registers them all with DataTableConversion. Java
 * runs the field initializers and the two static blocks in textual order on first use of the
 * class, and calling the empty init method triggers that. The order matters: the second block
 * reads choice converters filled by the first, and it registers each converter only after its
 * format is complete. BeanConverter fills a bean from a table through its properties, and
 * NullableBeanConverter adds the mapping of null beans to flagged records.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.converter.DefaultFormatConverter;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.CompassNeedle;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CompassPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.chart.plot.dial.ArcDialFrame;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.jfree.util.Rotation;
import org.jfree.util.SortOrder;

/**
 * Converters and table formats of the JFreeChart objects that widget charts and gauges expose as
 * properties. The constants of library classes (anchors, edges, orientations...) are choices
 * stored by key; beans are converted through their properties named like the fields of their
 * format. Every converter is registered with DataTableConversion when this class loads.
 */
public class ChartConverters
{
  /**
   * Each converter maps one JFreeChart constant class. It is declared before the static block
   * below so that block can fill it, and it has no choices until that block has run.
   */
  public static final ChoicesConverter FC_TEXT_ANCHOR = new ChoicesConverter(TextAnchor.class);
  public static final ChoicesConverter FC_RECTANGLE_ANCHOR = new ChoicesConverter(RectangleAnchor.class);
  public static final ChoicesConverter FC_RECTANGLE_EDGE = new ChoicesConverter(RectangleEdge.class);
  public static final ChoicesConverter FC_CATEGORY_ANCHOR = new ChoicesConverter(CategoryAnchor.class);
  public static final ChoicesConverter FC_LAYER = new ChoicesConverter(Layer.class);
  public static final ChoicesConverter FC_ROTATION = new ChoicesConverter(Rotation.class);
  public static final ChoicesConverter FC_PLOT_ORIENTATION = new ChoicesConverter(PlotOrientation.class);
  public static final ChoicesConverter FC_AXIS_LOCATION = new ChoicesConverter(AxisLocation.class);
  public static final ChoicesConverter FC_SORT_ORDER = new ChoicesConverter(SortOrder.class);
  public static final ChoicesConverter FC_SERIES_RENDERING_ORDER = new ChoicesConverter(SeriesRenderingOrder.class);
  
  /**
   * Each add call gives a stored key, a label looked up through Res by resource key, and the
   * library constant it stands for. Tables hold the key, not the label, so changing a key changes
   * what stored tables must contain, while changing a label does not.
   */
  static
  {
    // Text anchors cover all fifteen combinations of top, half-ascent, center, baseline and bottom
    // with left, center and right.
    FC_TEXT_ANCHOR.add("topLeft", Res.get().getString("chTopLeft"), TextAnchor.TOP_LEFT);
    FC_TEXT_ANCHOR.add("topCenter", Res.get().getString("chTopCenter"), TextAnchor.TOP_CENTER);
    FC_TEXT_ANCHOR.add("topRight", Res.get().getString("chTopRight"), TextAnchor.TOP_RIGHT);
    FC_TEXT_ANCHOR.add("halfAscentLeft", Res.get().getString("chHalfAscentLeft"), TextAnchor.HALF_ASCENT_LEFT);
    FC_TEXT_ANCHOR.add("halfAscentCenter", Res.get().getString("chHalfAscentCenter"), TextAnchor.HALF_ASCENT_CENTER);
    FC_TEXT_ANCHOR.add("halfAscentRight", Res.get().getString("chHalfAscentRight"), TextAnchor.HALF_ASCENT_RIGHT);
    FC_TEXT_ANCHOR.add("centerLeft", Res.get().getString("chCenterLeft"), TextAnchor.CENTER_LEFT);
    FC_TEXT_ANCHOR.add("center", Res.get().getString("chCenter"), TextAnchor.CENTER);
    FC_TEXT_ANCHOR.add("centerRight", Res.get().getString("chCenterRight"), TextAnchor.CENTER_RIGHT);
    FC_TEXT_ANCHOR.add("baselineLeft", Res.get().getString("chBaselineLeft"), TextAnchor.BASELINE_LEFT);
    FC_TEXT_ANCHOR.add("baselineCenter", Res.get().getString("chBaselineCenter"), TextAnchor.BASELINE_CENTER);
    FC_TEXT_ANCHOR.add("baselineRight", Res.get().getString("chBaselineRight"), TextAnchor.BASELINE_RIGHT);
    FC_TEXT_ANCHOR.add("bottomLeft", Res.get().getString("chBottomLeft"), TextAnchor.BOTTOM_LEFT);
    FC_TEXT_ANCHOR.add("bottomCenter", Res.get().getString("chBottomCenter"), TextAnchor.BOTTOM_CENTER);
    FC_TEXT_ANCHOR.add("bottomRight", Res.get().getString("chBottomRight"), TextAnchor.BOTTOM_RIGHT);
    
    // Rectangle anchors and the edges below reuse label keys such as chTop and chLeft from the
    // text anchors, so one resource entry labels the matching choice in every converter.
    FC_RECTANGLE_ANCHOR.add("center", Res.get().getString("chCenter"), RectangleAnchor.CENTER);
    FC_RECTANGLE_ANCHOR.add("top", Res.get().getString("chTop"), RectangleAnchor.TOP);
    FC_RECTANGLE_ANCHOR.add("topLeft", Res.get().getString("chTopLeft"), RectangleAnchor.TOP_LEFT);
    FC_RECTANGLE_ANCHOR.add("topRight", Res.get().getString("chTopRight"), RectangleAnchor.TOP_RIGHT);
    FC_RECTANGLE_ANCHOR.add("bottom", Res.get().getString("chBottom"), RectangleAnchor.BOTTOM);
    FC_RECTANGLE_ANCHOR.add("bottomLeft", Res.get().getString("chBottomLeft"), RectangleAnchor.BOTTOM_LEFT);
    FC_RECTANGLE_ANCHOR.add("bottomRight", Res.get().getString("chBottomRight"), RectangleAnchor.BOTTOM_RIGHT);
    FC_RECTANGLE_ANCHOR.add("left", Res.get().getString("chLeft"), RectangleAnchor.LEFT);
    FC_RECTANGLE_ANCHOR.add("right", Res.get().getString("chRight"), RectangleAnchor.RIGHT);
    
    FC_RECTANGLE_EDGE.add("top", Res.get().getString("chTop"), RectangleEdge.TOP);
    FC_RECTANGLE_EDGE.add("bottom", Res.get().getString("chBottom"), RectangleEdge.BOTTOM);
    FC_RECTANGLE_EDGE.add("left", Res.get().getString("chLeft"), RectangleEdge.LEFT);
    FC_RECTANGLE_EDGE.add("right", Res.get().getString("chRight"), RectangleEdge.RIGHT);
    
    FC_CATEGORY_ANCHOR.add("start", Res.get().getString("chStart"), CategoryAnchor.START);
    FC_CATEGORY_ANCHOR.add("middle", Res.get().getString("chMiddle"), CategoryAnchor.MIDDLE);
    FC_CATEGORY_ANCHOR.add("end", Res.get().getString("chEnd"), CategoryAnchor.END);
    
    FC_LAYER.add("foreground", Res.get().getString("chForeground"), Layer.FOREGROUND);
    FC_LAYER.add("background", Res.get().getString("chBackground"), Layer.BACKGROUND);
    
    FC_ROTATION.add("clockwise", Res.get().getString("chClockwise"), Rotation.CLOCKWISE);
    FC_ROTATION.add("anticlockwise", Res.get().getString("chAnticlockwise"), Rotation.ANTICLOCKWISE);
    
    FC_PLOT_ORIENTATION.add("vertical", Res.get().getString("chVertical"), PlotOrientation.VERTICAL);
    FC_PLOT_ORIENTATION.add("horizontal", Res.get().getString("chHorizontal"), PlotOrientation.HORIZONTAL);
    
    FC_AXIS_LOCATION.add("topOrLeft", Res.get().getString("chTopOrLeft"), AxisLocation.TOP_OR_LEFT);
    FC_AXIS_LOCATION.add("topOrRight", Res.get().getString("chTopOrRight"), AxisLocation.TOP_OR_RIGHT);
    FC_AXIS_LOCATION.add("bottomOrLeft", Res.get().getString("chBottomOrLeft"), AxisLocation.BOTTOM_OR_LEFT);
    FC_AXIS_LOCATION.add("bottomOrRight", Res.get().getString("chBottomOrRight"), AxisLocation.BOTTOM_OR_RIGHT);
    
    FC_SORT_ORDER.add("ascending", Res.get().getString("chAscending"), SortOrder.ASCENDING);
    FC_SORT_ORDER.add("descending", Res.get().getString("chDescending"), SortOrder.DESCENDING);
    
    FC_SERIES_RENDERING_ORDER.add("forward", Res.get().getString("chForward"), SeriesRenderingOrder.FORWARD);
    FC_SERIES_RENDERING_ORDER.add("reverse", Res.get().getString("chReverse"), SeriesRenderingOrder.REVERSE);
  }
  
  /**
   * It has no initializer because it is assigned exactly once in the next static block, as the
   * nullable form of a plain four-side format, and Java requires that single assignment before the
   * block ends.
   */
  public static final TableFormat VFT_AXIS_SPACE;
  /**
   * The remaining formats are created empty here and get their fields in the static block below.
   * The order of the addField calls fixes the field order, and BeanConverter reads the value of
   * field 0 when it must pick a constructor, so the first field of each format matters.
   */
  public static final TableFormat VFT_VALUE_DATASET = new TableFormat(1, 1);
  public static final TableFormat VFT_DIAL_BACKGROUND = new TableFormat(1, 1);
  public static final TableFormat VFT_DIAL_CAP = new TableFormat(1, 1);
  public static final TableFormat VFT_DIAL_FRAME = new TableFormat(1, 1);
  public static final TableFormat VFT_ARC_FRAME = new TableFormat(1, 1);
  public static final TableFormat VFT_SCALES_SCALE = new TableFormat(1, 1);
  public static final TableFormat VFT_NORMAL_POINTERS = new TableFormat(1, 1);
  public static final TableFormat VFT_PIN_POINTERS = new TableFormat(1, 1);
  public static final TableFormat VFT_DIAL_VALUE_INDICATOR = new TableFormat(1, 1);
  public static final TableFormat VFT_DIAL_TEXT_ANNOTATION = new TableFormat(1, 1);
  public static final TableFormat VFT_RANGES = new TableFormat(1, 1);
  public static final TableFormat VFT_COMPASS_PLOT = new TableFormat(1, 1);
  public static final TableFormat VFT_COMPASS_NEEDLES = new TableFormat(1, 1);
  public static final TableFormat VFT_THERMOMETER_PLOT = new TableFormat(1, 1);
  public static final TableFormat VFT_METER_AXIS = new TableFormat(1, 1);
  
  static
  {
    // The four sides default to 0.0. They go into a local format first because the public constant
    // is the derived nullable copy, not this format.
    TableFormat axisSpace = new TableFormat(1, 1);
    axisSpace.addField(FieldFormat.create("top", 'E', Res.get().getString("chTop"), 0.0));
    axisSpace.addField(FieldFormat.create("bottom", 'E', Res.get().getString("chBottom"), 0.0));
    axisSpace.addField(FieldFormat.create("left", 'E', Res.get().getString("chLeft"), 0.0));
    axisSpace.addField(FieldFormat.create("right", 'E', Res.get().getString("chRight"), 0.0));
    // The nullable copy lets a missing AxisSpace be written as a record with the isNull field set,
    // which is what NullableBeanConverter expects.
    VFT_AXIS_SPACE = FCBorder.deriveNullable(axisSpace);
    
    // A dataset is stored as its single value field, which BeanConverter fills through the bean's
    // value property.
    VFT_VALUE_DATASET.addField(FieldFormat.create("value", 'E', Res.get().getString("chValue"), 0.0, true));
    
    // Paint fields are nested FCPaint tables built by the paint helper, so each default is a table
    // made from the given color, not the color itself.
    VFT_DIAL_BACKGROUND.addField(paint("paint", "chPaint", Color.WHITE));
    
    VFT_DIAL_CAP.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.05));
    VFT_DIAL_CAP.addField(paint("fillPaint", "chFillPaint", Color.WHITE));
    VFT_DIAL_CAP.addField(paint("outlinePaint", "chOutlinePaint", Color.BLACK));
    // Unlike the paint and font fields, stroke fields get no default from their helper.
    VFT_DIAL_CAP.addField(stroke("outlineStroke", "chOutlineStroke"));
    
    VFT_DIAL_FRAME.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.95));
    VFT_DIAL_FRAME.addField(paint("backgroundPaint", "chBackgroundPaint", Color.GRAY));
    VFT_DIAL_FRAME.addField(paint("foregroundPaint", "chForegroundPaint", Color.BLACK));
    VFT_DIAL_FRAME.addField(stroke("stroke", "chStroke"));
    
    // The arc frame repeats the background, foreground and stroke fields of the standard frame and
    // adds angles and inner and outer radii. The two formats are kept separate because each is
    // registered for its own frame class.
    VFT_ARC_FRAME.addField(FieldFormat.create("startAngle", 'E', Res.get().getString("chStartAngle"), 0.0));
    VFT_ARC_FRAME.addField(FieldFormat.create("extent", 'E', Res.get().getString("chExtent"), 180.0));
    VFT_ARC_FRAME.addField(FieldFormat.create("innerRadius", 'E', Res.get().getString("chInnerRadius"), 0.25));
    VFT_ARC_FRAME.addField(FieldFormat.create("outerRadius", 'E', Res.get().getString("chOuterRadius"), 0.75));
    VFT_ARC_FRAME.addField(paint("backgroundPaint", "chBackgroundPaint", Color.GRAY));
    VFT_ARC_FRAME.addField(paint("foregroundPaint", "chForegroundPaint", Color.BLACK));
    VFT_ARC_FRAME.addField(stroke("stroke", "chStroke"));
    
    // Field names follow the StandardDialScale properties that BeanConverter sets, so renaming a
    // field here stops that property from being stored.
    VFT_SCALES_SCALE.addField(FieldFormat.create("lowerBound", 'E', Res.get().getString("chLowerBound"), 0.0));
    VFT_SCALES_SCALE.addField(FieldFormat.create("upperBound", 'E', Res.get().getString("chUpperBound"), 100.0));
    VFT_SCALES_SCALE.addField(FieldFormat.create("startAngle", 'E', Res.get().getString("chStartAngle"), 175.0));
    VFT_SCALES_SCALE.addField(FieldFormat.create("extent", 'E', Res.get().getString("chExtent"), -170.0));
    VFT_SCALES_SCALE.addField(FieldFormat.create("tickRadius", 'E', Res.get().getString("chTickRadius"), 0.7));
    VFT_SCALES_SCALE.addField(FieldFormat.create("majorTickIncrement", 'E', Res.get().getString("chMajorTickIncrement"), 10.0));
    VFT_SCALES_SCALE.addField(FieldFormat.create("majorTickLength", 'E', Res.get().getString("chMajorTickLength"), 0.04));
    VFT_SCALES_SCALE.addField(paint("majorTickPaint", "chMajorTickPaint", Color.BLACK));
    VFT_SCALES_SCALE.addField(stroke("majorTickStroke", "chMajorTickStroke"));
    // minorTickCount is the only integer field of the scale, created with 'I' and an int default.
    // The others here are 'E' fields with double defaults, 'B' booleans, or nested paint, stroke
    // and font tables.
    VFT_SCALES_SCALE.addField(FieldFormat.create("minorTickCount", 'I', Res.get().getString("chMinorTickCount"), 4));
    VFT_SCALES_SCALE.addField(FieldFormat.create("minorTickLength", 'E', Res.get().getString("chMinorTickLength"), 0.02));
    VFT_SCALES_SCALE.addField(paint("minorTickPaint", "chMinorTickPaint", Color.BLACK));
    VFT_SCALES_SCALE.addField(stroke("minorTickStroke", "chMinorTickStroke"));
    VFT_SCALES_SCALE.addField(FieldFormat.create("tickLabelOffset", 'E', Res.get().getString("chTickLabelOffset"), 0.1));
    VFT_SCALES_SCALE.addField(font("tickLabelFont", "chTickLabelFont", new Font("Dialog", Font.BOLD, 16)));
    VFT_SCALES_SCALE.addField(paint("tickLabelPaint", "chTickLabelPaint", Color.BLACK));
    VFT_SCALES_SCALE.addField(FieldFormat.create("tickLabelsVisible", 'B', Res.get().getString("chTickLabelsVisible"), true));
    VFT_SCALES_SCALE.addField(FieldFormat.create("firstTickLabelVisible", 'B', Res.get().getString("chFirstTickLabelVisible"), true));
    
    // Both pointer formats start with datasetIndex, so that is the value used when a pointer class
    // has to be constructed from its first field.
    VFT_NORMAL_POINTERS.addField(FieldFormat.create("datasetIndex", 'I', Res.get().getString("chDataSetIndex"), 0));
    VFT_NORMAL_POINTERS.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.9));
    VFT_NORMAL_POINTERS.addField(FieldFormat.create("widthRadius", 'E', Res.get().getString("chWidthRadius"), 0.05));
    VFT_NORMAL_POINTERS.addField(paint("fillPaint", "chFillPaint", Color.GRAY));
    VFT_NORMAL_POINTERS.addField(paint("outlinePaint", "chOutlinePaint", Color.BLACK));
    
    VFT_PIN_POINTERS.addField(FieldFormat.create("datasetIndex", 'I', Res.get().getString("chDataSetIndex"), 0));
    VFT_PIN_POINTERS.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.9));
    VFT_PIN_POINTERS.addField(paint("paint", "chPaint", Color.RED));
    VFT_PIN_POINTERS.addField(stroke("stroke", "chStroke"));
    
    VFT_DIAL_VALUE_INDICATOR.addField(FieldFormat.create("datasetIndex", 'I', Res.get().getString("chDataSetIndex"), 0));
    VFT_DIAL_VALUE_INDICATOR.addField(FieldFormat.create("angle", 'E', Res.get().getString("chAngle"), -90.0));
    VFT_DIAL_VALUE_INDICATOR.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.3));
    // Anchor fields are made by the choice converters themselves, with defaults converted to their
    // stored form by convertToTable. This needs the first static block to have already filled
    // FC_RECTANGLE_ANCHOR and FC_TEXT_ANCHOR.
    VFT_DIAL_VALUE_INDICATOR.addField(FC_RECTANGLE_ANCHOR.createFieldFormat("frameAnchor", Res.get().getString("chFrameAnchor"), FC_RECTANGLE_ANCHOR.convertToTable(RectangleAnchor.CENTER)));
    VFT_DIAL_VALUE_INDICATOR.addField(FC_RECTANGLE_ANCHOR.createFieldFormat("valueAnchor", Res.get().getString("chValueAnchor"), FC_RECTANGLE_ANCHOR.convertToTable(RectangleAnchor.RIGHT)));
    VFT_DIAL_VALUE_INDICATOR.addField(FC_TEXT_ANCHOR.createFieldFormat("textAnchor", Res.get().getString("chTextAnchor"), FC_TEXT_ANCHOR.convertToTable(TextAnchor.CENTER_RIGHT)));
    VFT_DIAL_VALUE_INDICATOR.addField(font("font", "chFont", new Font("Dialog", Font.BOLD, 14)));
    VFT_DIAL_VALUE_INDICATOR.addField(paint("paint", "chPaint", Color.BLACK));
    VFT_DIAL_VALUE_INDICATOR.addField(paint("backgroundPaint", "chBackgroundPaint", Color.WHITE));
    VFT_DIAL_VALUE_INDICATOR.addField(paint("outlinePaint", "chOutlinePaint", Color.BLUE));
    VFT_DIAL_VALUE_INDICATOR.addField(stroke("outlineStroke", "chOutlineStroke"));
    
    // label comes first and defaults to the empty string, so a text annotation built from its
    // first field gets a String argument.
    VFT_DIAL_TEXT_ANNOTATION.addField(FieldFormat.create("label", 'S', Res.get().getString("chLabel"), ""));
    VFT_DIAL_TEXT_ANNOTATION.addField(FieldFormat.create("angle", 'E', Res.get().getString("chAngle"), -90.0));
    VFT_DIAL_TEXT_ANNOTATION.addField(FieldFormat.create("radius", 'E', Res.get().getString("chRadius"), 0.3));
    VFT_DIAL_TEXT_ANNOTATION.addField(FC_TEXT_ANCHOR.createFieldFormat("anchor", Res.get().getString("chTextAnchor"), FC_TEXT_ANCHOR.convertToTable(TextAnchor.TOP_CENTER)));
    VFT_DIAL_TEXT_ANNOTATION.addField(font("font", "chFont", new Font("Dialog", Font.BOLD, 14)));
    VFT_DIAL_TEXT_ANNOTATION.addField(paint("paint", "chPaint", Color.BLACK));
    
    VFT_RANGES.addField(FieldFormat.create("lowerBound", 'E', Res.get().getString("chLowerBound"), 0.0));
    VFT_RANGES.addField(FieldFormat.create("upperBound", 'E', Res.get().getString("chUpperBound"), 100.0));
    VFT_RANGES.addField(FieldFormat.create("innerRadius", 'E', Res.get().getString("chInnerRadius"), 0.48));
    VFT_RANGES.addField(FieldFormat.create("outerRadius", 'E', Res.get().getString("chOuterRadius"), 0.52));
    VFT_RANGES.addField(FieldFormat.create("scaleIndex", 'I', Res.get().getString("chScaleIndex"), 0));
    VFT_RANGES.addField(paint("paint", "chPaint", Color.WHITE));
    
    VFT_COMPASS_PLOT.addField(paint("rosePaint", "chRosePaint", Color.YELLOW));
    VFT_COMPASS_PLOT.addField(paint("roseCenterPaint", "chRoseCenterPaint", Color.BLACK));
    VFT_COMPASS_PLOT.addField(paint("roseHighlightPaint", "chRoseHighlightPaint", Color.BLACK));
    VFT_COMPASS_PLOT.addField(FieldFormat.create("drawBorder", 'B', Res.get().getString("chDrawBorder"), false));
    VFT_COMPASS_PLOT.addField(FieldFormat.create("revolutionDistance", 'E', Res.get().getString("chRevolutionDistance"), 360.0));
    
    // needleType is an integer field whose selection values are the CompassNeedle type constants,
    // each with a localized label. Its descriptor string embeds CompassNeedle.TYPE_POINTER and the
    // chType label, so the field follows the value of that constant.
    FieldFormat<Integer> needleType = FieldFormat.create("<type><I><A=" + CompassNeedle.TYPE_POINTER + "><D=" + Res.get().getString("chType") + ">");
    needleType.addSelectionValue(CompassNeedle.TYPE_ARROW, Res.get().getString("chNeedleArrow"));
    needleType.addSelectionValue(CompassNeedle.TYPE_LINE, Res.get().getString("chNeedleLine"));
    needleType.addSelectionValue(CompassNeedle.TYPE_LONG, Res.get().getString("chNeedleLong"));
    needleType.addSelectionValue(CompassNeedle.TYPE_PIN, Res.get().getString("chNeedlePin"));
    needleType.addSelectionValue(CompassNeedle.TYPE_PLUM, Res.get().getString("chNeedlePlum"));
    needleType.addSelectionValue(CompassNeedle.TYPE_POINTER, Res.get().getString("chNeedlePointer"));
    needleType.addSelectionValue(CompassNeedle.TYPE_SHIP, Res.get().getString("chNeedleShip"));
    needleType.addSelectionValue(CompassNeedle.TYPE_WIND, Res.get().getString("chNeedleWind"));
    needleType.addSelectionValue(CompassNeedle.TYPE_ARROW_MIDDLE, Res.get().getString("chNeedleMiddleArrow"));
    needleType.addSelectionValue(CompassNeedle.TYPE_LINE_MIDDLE, Res.get().getString("chNeedleMiddleLine"));
    // The type field is added ahead of the paints and so becomes field 0 of the needle format.
    VFT_COMPASS_NEEDLES.addField(needleType);
    VFT_COMPASS_NEEDLES.addField(paint("fillPaint", "chFillPaint", Color.RED));
    VFT_COMPASS_NEEDLES.addField(paint("outlinePaint", "chOutlinePaint", Color.BLACK));
    
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("lowerBound", 'E', Res.get().getString("chLowerBound"), 0.0));
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("upperBound", 'E', Res.get().getString("chUpperBound"), 100.0));
    // units and valueLocation are integer fields whose selections are the ThermometerPlot
    // constants, labelled through Res. The labels chNone, chRight and chLeft are shared with other
    // choices.
    FieldFormat<Integer> units = FieldFormat.create("<units><I><A=" + ThermometerPlot.UNITS_CELCIUS + "><D=" + Res.get().getString("chUnits") + ">");
    units.addSelectionValue(ThermometerPlot.UNITS_NONE, Res.get().getString("chNone"));
    units.addSelectionValue(ThermometerPlot.UNITS_FAHRENHEIT, Res.get().getString("chFahrenheit"));
    units.addSelectionValue(ThermometerPlot.UNITS_CELCIUS, Res.get().getString("chCelsius"));
    units.addSelectionValue(ThermometerPlot.UNITS_KELVIN, Res.get().getString("chKelvin"));
    VFT_THERMOMETER_PLOT.addField(units);
    FieldFormat<Integer> valueLocation = FieldFormat.create("<valueLocation><I><A=" + ThermometerPlot.BULB + "><D=" + Res.get().getString("chValueLocation") + ">");
    valueLocation.addSelectionValue(ThermometerPlot.NONE, Res.get().getString("chNone"));
    valueLocation.addSelectionValue(ThermometerPlot.RIGHT, Res.get().getString("chRight"));
    valueLocation.addSelectionValue(ThermometerPlot.LEFT, Res.get().getString("chLeft"));
    valueLocation.addSelectionValue(ThermometerPlot.BULB, Res.get().getString("chBulb"));
    VFT_THERMOMETER_PLOT.addField(valueLocation);
    VFT_THERMOMETER_PLOT.addField(paint("thermometerPaint", "chThermometerPaint", Color.DARK_GRAY));
    VFT_THERMOMETER_PLOT.addField(stroke("thermometerStroke", "chThermometerStroke"));
    VFT_THERMOMETER_PLOT.addField(paint("mercuryPaint", "chMercuryPaint", Color.LIGHT_GRAY));
    VFT_THERMOMETER_PLOT.addField(font("valueFont", "chValueFont", new Font("SansSerif", Font.BOLD, 16)));
    VFT_THERMOMETER_PLOT.addField(paint("valuePaint", "chValuePaint", Color.WHITE));
    // Bulb radius, column radius and gap are integers, unlike the double radii of the dial
    // formats.
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("bulbRadius", 'I', Res.get().getString("chBulbRadius"), 40));
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("columnRadius", 'I', Res.get().getString("chColumnRadius"), 20));
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("gap", 'I', Res.get().getString("chGap"), 5));
    VFT_THERMOMETER_PLOT.addField(FieldFormat.create("showValueLines", 'B', Res.get().getString("chShowValueLines"), false));
    
    // The axis label is created with a null default, and the fonts and paints default to the
    // NumberAxis constants instead of fixed colors.
    VFT_METER_AXIS.addField(FieldFormat.create("label", 'S', Res.get().getString("chLabel"), null, true));
    VFT_METER_AXIS.addField(font("labelFont", "chLabelFont", NumberAxis.DEFAULT_AXIS_LABEL_FONT));
    VFT_METER_AXIS.addField(paint("labelPaint", "chLabelPaint", NumberAxis.DEFAULT_AXIS_LABEL_PAINT));
    VFT_METER_AXIS.addField(font("tickLabelFont", "chTickLabelFont", NumberAxis.DEFAULT_TICK_LABEL_FONT));
    VFT_METER_AXIS.addField(paint("tickLabelPaint", "chTickLabelPaint", NumberAxis.DEFAULT_TICK_LABEL_PAINT));
    VFT_METER_AXIS.addField(FieldFormat.create("tickLabelsVisible", 'B', Res.get().getString("chTickLabelsVisible"), true));
    VFT_METER_AXIS.addField(FieldFormat.create("tickMarksVisible", 'B', Res.get().getString("chTickMarksVisible"), true));
    VFT_METER_AXIS.addField(FieldFormat.create("visible", 'B', Res.get().getString("chVisible"), true));
    
    // Registration comes last so that every converter and format above is complete when
    // DataTableConversion receives it.
    DataTableConversion.registerFormatConverter(FC_TEXT_ANCHOR);
    DataTableConversion.registerFormatConverter(FC_RECTANGLE_ANCHOR);
    DataTableConversion.registerFormatConverter(FC_RECTANGLE_EDGE);
    DataTableConversion.registerFormatConverter(FC_CATEGORY_ANCHOR);
    DataTableConversion.registerFormatConverter(FC_LAYER);
    DataTableConversion.registerFormatConverter(FC_ROTATION);
    DataTableConversion.registerFormatConverter(FC_PLOT_ORIENTATION);
    DataTableConversion.registerFormatConverter(FC_AXIS_LOCATION);
    DataTableConversion.registerFormatConverter(FC_SORT_ORDER);
    DataTableConversion.registerFormatConverter(FC_SERIES_RENDERING_ORDER);
    
    // These converters are only created here; their formats are defined in their own classes.
    DataTableConversion.registerFormatConverter(new FCShape());
    DataTableConversion.registerFormatConverter(new FCStroke());
    DataTableConversion.registerFormatConverter(new FCBlockFrame());
    DataTableConversion.registerFormatConverter(new FCXYSeriesLabelGenerator());
    DataTableConversion.registerFormatConverter(new FCDateFormat());
    DataTableConversion.registerFormatConverter(new FCInsets());
    DataTableConversion.registerFormatConverter(new FCNumberFormat());
    
    // AxisSpace is the only class here using NullableBeanConverter, paired with the nullable
    // format derived above so that a missing AxisSpace can be stored.
    DataTableConversion.registerFormatConverter(new NullableBeanConverter(AxisSpace.class, VFT_AXIS_SPACE));
    DataTableConversion.registerFormatConverter(new BeanConverter(DefaultValueDataset.class, VFT_VALUE_DATASET));
    DataTableConversion.registerFormatConverter(new BeanConverter(DialBackground.class, VFT_DIAL_BACKGROUND));
    DataTableConversion.registerFormatConverter(new BeanConverter(DialCap.class, VFT_DIAL_CAP));
    DataTableConversion.registerFormatConverter(new BeanConverter(StandardDialFrame.class, VFT_DIAL_FRAME));
    DataTableConversion.registerFormatConverter(new BeanConverter(ArcDialFrame.class, VFT_ARC_FRAME));
    DataTableConversion.registerFormatConverter(new BeanConverter(StandardDialScale.class, VFT_SCALES_SCALE));
    // Pointer and Pin are nested classes of DialPointer. They get separate formats because their
    // fields differ: a pointer has a width and fill and outline paints, a pin has a paint and a
    // stroke.
    DataTableConversion.registerFormatConverter(new BeanConverter(DialPointer.Pointer.class, VFT_NORMAL_POINTERS));
    DataTableConversion.registerFormatConverter(new BeanConverter(DialPointer.Pin.class, VFT_PIN_POINTERS));
    DataTableConversion.registerFormatConverter(new BeanConverter(DialValueIndicator.class, VFT_DIAL_VALUE_INDICATOR));
    DataTableConversion.registerFormatConverter(new BeanConverter(DialTextAnnotation.class, VFT_DIAL_TEXT_ANNOTATION));
    DataTableConversion.registerFormatConverter(new BeanConverter(StandardDialRange.class, VFT_RANGES));
    DataTableConversion.registerFormatConverter(new BeanConverter(CompassPlot.class, VFT_COMPASS_PLOT));
    DataTableConversion.registerFormatConverter(new BeanConverter(CompassNeedle.class, VFT_COMPASS_NEEDLES));
    DataTableConversion.registerFormatConverter(new BeanConverter(ThermometerPlot.class, VFT_THERMOMETER_PLOT));
  }
  
  /**
   * Makes sure the converters are registered.
   */
  public static void init()
  {
  }
  
  /**
   * Builds a field holding a nested FCPaint table, labelled through Res by descriptionKey, whose
   * default is the table form of defaultPaint. setDefault returns the field, so the result can be
   * added directly.
   */
  private static FieldFormat paint(String name, String descriptionKey, java.awt.Paint defaultPaint)
  {
    return DataTableConversion.createTableField(name, Res.get().getString(descriptionKey), FCPaint.FORMAT).setDefault(FCPaint.createTable(defaultPaint));
  }
  
  /**
   * Works like paint, but no default is set on the returned field.
   */
  private static FieldFormat stroke(String name, String descriptionKey)
  {
    return DataTableConversion.createTableField(name, Res.get().getString(descriptionKey), FCStroke.FORMAT);
  }
  
  /**
   * Works like paint, with the default built by FCFont.createTable from defaultFont, for example
   * Dialog bold 16 for the scale's tick labels.
   */
  private static FieldFormat font(String name, String descriptionKey, Font defaultFont)
  {
    return DataTableConversion.createTableField(name, Res.get().getString(descriptionKey), FCFont.FORMAT).setDefault(FCFont.createTable(defaultFont));
  }
  
  /**
   * Converts a bean through its properties. A bean without a public no-argument constructor is
   * built by its constructor taking the value of the first field.
   */
  public static class BeanConverter<T> extends DefaultFormatConverter<T>
  {
    /**
     * valueClass is the bean class produced on conversion, and format is the table format whose
     * field names match its properties.
     */
    public BeanConverter(Class valueClass, TableFormat format)
    {
      super(valueClass, format);
    }
    
    @Override
    public T convertToBean(Object value, T originalValue)
    {
      // A null table gives a null bean whatever the original value is.
      if (value == null)
      {
        return null;
      }
      DataTable table = (DataTable) value;
      // The constructor path is taken only when there is no bean to update, the table has a
      // record, and the class lacks a public no-argument constructor. Every other case is left to
      // DefaultFormatConverter.
      if (originalValue == null && table.getRecordCount() > 0 && !hasDefaultConstructor())
      {
        try
        {
          // Only the first record is read, which matches the single-record formats registered in
          // ChartConverters.
          DataRecord rec = table.rec();
          Object first = rec.getValue(0);
          // The parameter type must equal the runtime class of the first value, so an Integer
          // value needs a constructor taking Integer. A null first value selects a String
          // constructor, called with the empty string. For VFT_DIAL_TEXT_ANNOTATION, whose first
          // field is label, a String label picks a constructor taking one String.
          T bean = (T) getValueClass().getConstructor(first != null ? first.getClass() : String.class).newInstance(first != null ? first : "");
          // All fields are then written through the bean's properties, including the one already
          // passed to the constructor.
          DataTableConversion.populateBeanFromRecord(bean, rec, table.getFormat(), true);
          return bean;
        }
        catch (DataTableException ex)
        {
          // Conversion failures keep their own message. This catch clause must stay before the
          // broader Exception clause, which would otherwise catch them first.
          throw new IllegalStateException(ex.getMessage(), ex);
        }
        catch (Exception ex)
        {
          // Reflection failures, such as finding no matching constructor, are reported together
          // with the class name.
          throw new IllegalStateException("Cannot create " + getValueClass().getName() + ": " + ex.getMessage(), ex);
        }
      }
      // Beans with a public no-argument constructor, updates of an existing bean and empty tables
      // all go through the inherited conversion.
      return super.convertToBean(value, originalValue);
    }
    
    private boolean hasDefaultConstructor()
    {
      try
      {
        // getConstructor finds public constructors only, so a non-public no-argument constructor
        // counts as missing. The lookup runs again on every conversion that reaches this check.
        getValueClass().getConstructor();
        return true;
      }
      catch (NoSuchMethodException ex)
      {
        return false;
      }
    }
  }
  
  /**
   * A bean converter whose tables have the "isNull" field of a nullable format: null values are
   * records with the flag set.
   */
  public static class NullableBeanConverter<T> extends BeanConverter<T>
  {
    public NullableBeanConverter(Class valueClass, TableFormat format)
    {
      super(valueClass, format);
    }
    
    @Override
    public Object convertToTable(T value, TableFormat format)
    {
      // A null format falls back to the converter's own format, on both the null and the non-null
      // path.
      TableFormat tf = format != null ? format : getFormat();
      if (value == null)
      {
        // A null bean becomes one record of default values. It is flagged as null only when the
        // format has the isNull field; otherwise it holds just the defaults.
        DataRecord rec = new DataRecord(tf);
        if (tf.hasField(FIELD_IS_NULL))
        {
          rec.setValue(FIELD_IS_NULL, true);
        }
        return rec.wrap();
      }
      // Non-null beans are converted by the inherited logic, using the resolved format.
      return super.convertToTable(value, tf);
    }
    
    @Override
    public T convertToBean(Object value, T originalValue)
    {
      DataTable table = (DataTable) value;
      // A missing table, a table with no records, or a first record flagged isNull all mean a null
      // bean. The flag is checked only when the format has that field.
      if (table == null || table.getRecordCount() == 0 || (table.getFormat().hasField(FIELD_IS_NULL) && table.rec().getBoolean(FIELD_IS_NULL)))
      {
        return null;
      }
      // The original value is replaced by null, so the inherited conversion never receives an
      // existing bean to update.
      return super.convertToBean(value, null);
    }
  }
}
