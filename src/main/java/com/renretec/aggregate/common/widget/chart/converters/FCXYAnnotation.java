/*
 * Converts JFreeChart XY annotations to a one-record DataTable and back. The static block builds
 * FORMAT from a "type" selection field plus the properties of every supported annotation kind, and
 * binds each property's hidden flag to an expression on that field, so only the properties of the
 * chosen kind are shown. toTable checks the runtime class, fills the matching fields and writes
 * the type code. toBean reads the code and hands the record to one create method per kind. The
 * shared x, y, w and h fields mean different things per kind, so both directions must agree on
 * them.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.client.util.ImageUtils;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.annotations.XYDataImageAnnotation;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.annotations.XYTitleAnnotation;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class FCXYAnnotation extends AbstractFormatConverter<AbstractXYAnnotation>
{
  /**
   * Type codes written into the "type" field by toTable and switched on in toBean, so each must
   * stay distinct. LEGEND_TITLE is 9 even though it is declared between 2 and 3.
   */
  public static final int LINE = 0;
  public static final int POLYGON = 1;
  public static final int TITLE = 2;
  public static final int LEGEND_TITLE = 9;
  public static final int BOX = 3;
  public static final int TEXT = 4;
  public static final int POINTER = 5;
  public static final int IMAGE = 6;
  public static final int SHAPE = 7;
  public static final int DATA_IMAGE = 8;

  /**
   * Field names used as keys in FORMAT; the binding expressions below refer to the type field by
   * this name in braces, as {type}.
   */
  public static final String VF_TYPE = "type";
  
  public static final String VF_TOOL_TIP_TEXT = "toolTipText";

  public static final String VF_X = "x";
  public static final String VF_Y = "y";
  public static final String VF_W = "w";
  public static final String VF_H = "h";
  public static final String VF_STROKE = "stroke";
  public static final String VF_PAINT = "paint";
  public static final String VF_OUTLINE_PAINT = "outlinePaint";
  public static final String VF_FILL_PAINT = "fillPaint";
  public static final String VF_MAX_WIDTH = "maxWidth";
  public static final String VF_MAX_HEIGHT = "maxHeight";
  public static final String VF_TITLE = "title";
  public static final String VF_LEGEND_TITLE = "legendTitle";
  public static final String VF_ANCHOR = "anchor";
  public static final String VF_POLYGON = "polygon";
  public static final String VF_SHAPE = "shape";
  public static final String VF_INCLUDE_IN_DATA_BOUNDS = "includeInDataBounds";
  public static final String VF_IMAGE = "image";
  public static final String VF_TEXT = "text";
  public static final String VF_FONT = "font";
  public static final String VF_TEXT_ANCHOR = "textAnchor";
  public static final String VF_ROTATION_ANCHOR = "rotationAnchor";
  public static final String VF_ROTATION_ANGLE = "rotationAngle";
  public static final String VF_BACKGROUND_PAINT = "backgroundPaint";
  public static final String VF_OUTLINE_VISIBLE = "outlineVisible";
  public static final String VF_OUTLINE_STROKE = "outlineStroke";
  public static final String VF_ANGLE = "angle";
  public static final String VF_TIP_RADIUS = "tipRadius";
  public static final String VF_BASE_RADIUS = "baseRadius";
  public static final String VF_ARROW_LENGTH = "arrowLength";
  public static final String VF_ARROW_WIDTH = "arrowWidth";
  public static final String VF_LABEL_OFFSET = "labelOffset";
  public static final String VF_ARROW_STROKE = "arrowStroke";
  public static final String VF_ARROW_PAINT = "arrowPaint";

  /**
   * Templates for the hidden-binding expressions, each true when the type field equals any of one
   * to four codes; every %s is filled with VF_TYPE and every %d with a type code.
   */
  public static final String CLAUSE_1 = "({%s} == %d)";
  public static final String CLAUSE_2 = "({%s} == %d) || ({%s} == %d)";
  public static final String CLAUSE_3 = "({%s} == %d) || ({%s} == %d)|| ({%s} == %d)";
  public static final String CLAUSE_4 = "({%s} == %d) || ({%s} == %d) || ({%s} == %d) || ({%s} == %d)";

  /**
   * The one-record layout shared by every annotation kind. toTable fills a single record of it,
   * and toBean reads only the first record of the table it is given.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  /**
   * Layout of the nested polygon table: one row per vertex, with float x and y columns.
   */
  private static final TableFormat TF_POINTS = new TableFormat();

  static
  {
    TF_POINTS.addField('F', VF_X, Res.get().getString("chX"));
    TF_POINTS.addField('F', VF_Y, Res.get().getString("chY"));

    // The type field holds an integer; each selection value pairs a type code with a localized
    // label.
    FieldFormat<Integer> type = FieldFormat.create("<type><I><A=4><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(LINE, Res.get().getString("chLine"));
    type.addSelectionValue(POLYGON, Res.get().getString("chPolygon"));
    type.addSelectionValue(TITLE, Res.get().getString("chTitle"));
    type.addSelectionValue(LEGEND_TITLE, Res.get().getString("chLegend"));
    type.addSelectionValue(BOX, Res.get().getString("chBox"));
    type.addSelectionValue(TEXT, Res.get().getString("chText"));
    type.addSelectionValue(POINTER, Res.get().getString("chPointer"));
    type.addSelectionValue(IMAGE, Res.get().getString("chImage"));
    type.addSelectionValue(SHAPE, Res.get().getString("chShape"));
    type.addSelectionValue(DATA_IMAGE, Res.get().getString("chDataImage"));
    FORMAT.addField(type);

    // Each string is a condition on the type field; for example polygonOrShape becomes "({type} ==
    // 1) || ({type} == 7)". Bindings below wrap most of them in "!(...)" so a field is hidden
    // unless the type is one of the listed kinds.
    String polygonOrShape = String.format(CLAUSE_2, VF_TYPE, POLYGON, VF_TYPE, SHAPE);
    String lineOrBoxOrDataImage = String.format(CLAUSE_3, VF_TYPE, LINE, VF_TYPE, BOX, VF_TYPE, DATA_IMAGE);
    String lineOrText = String.format(CLAUSE_2, VF_TYPE, LINE, VF_TYPE, TEXT);
    String polyOrBoxOrTextOrPointer = String.format(CLAUSE_4, VF_TYPE, POLYGON, VF_TYPE, BOX, VF_TYPE, TEXT, VF_TYPE, POINTER);
    String polyOrBoxOrShape = String.format(CLAUSE_3,VF_TYPE, POLYGON, VF_TYPE, BOX, VF_TYPE, SHAPE);
    String lineOrPolyOrBoxOrShape = String.format(CLAUSE_4, VF_TYPE, LINE, VF_TYPE, POLYGON, VF_TYPE, BOX, VF_TYPE, SHAPE);
    String titleOrLegendTitle = String.format(CLAUSE_2, VF_TYPE, TITLE, VF_TYPE, LEGEND_TITLE);
    String titleOrLegendTitleOrImage = String.format(CLAUSE_3,VF_TYPE, TITLE, VF_TYPE, LEGEND_TITLE, VF_TYPE, IMAGE);
    String polygon = String.format(CLAUSE_1, VF_TYPE, POLYGON);
    String shape = String.format(CLAUSE_1, VF_TYPE, SHAPE);
    String imageOrDataImage = String.format(CLAUSE_2, VF_TYPE, IMAGE, VF_TYPE, DATA_IMAGE);
    String textOrPointer = String.format(CLAUSE_2, VF_TYPE, TEXT, VF_TYPE, POINTER);
    String pointer = String.format(CLAUSE_1, VF_TYPE, POINTER);
    String dataImage = String.format(CLAUSE_1, VF_TYPE, DATA_IMAGE);

    // Polygon and shape keep their geometry in their own nested tables, so x and y are hidden only
    // for those two kinds.
    FORMAT.addField('F', VF_X, Res.get().getString("chX"));
    FORMAT.addBinding(VF_X + "#hidden", polygonOrShape);
    FORMAT.addField('F', VF_Y, Res.get().getString("chY"));
    FORMAT.addBinding(VF_Y + "#hidden", polygonOrShape);
    FORMAT.addField('F', VF_W, Res.get().getString("chWidth"));
    // w and h are shown for line, box and data image only. For a line they hold the second
    // endpoint, not a size (see createLine).
    FORMAT.addBinding(VF_W + "#hidden", "!(" + lineOrBoxOrDataImage + ")");
    FORMAT.addField('F', VF_H, Res.get().getString("chHeight"));
    FORMAT.addBinding(VF_H + "#hidden", "!(" + lineOrBoxOrDataImage + ")");

    // The maximum size applies only to the two title kinds, which are both built as
    // XYTitleAnnotation.
    FORMAT.addField('F', VF_MAX_WIDTH, Res.get().getString("chMaxWidth"));
    FORMAT.addBinding(VF_MAX_WIDTH + "#hidden", "!(" + titleOrLegendTitle + ")");
    FORMAT.addField('F', VF_MAX_HEIGHT, Res.get().getString("chMaxHeight"));
    FORMAT.addBinding(VF_MAX_HEIGHT + "#hidden", "!(" + titleOrLegendTitle + ")");

    // Main paint, default black, shown only for the line and text kinds.
    FORMAT.addField('T', VF_PAINT, Res.get().getString("chPaint"), FCPaint.createTable(Color.black));
    FORMAT.addBinding(VF_PAINT + "#hidden", "!(" + lineOrText + ")");

    // Background paint uses a nullable table with a white default, so a text annotation with no
    // background can be represented.
    FORMAT.addField('T', VF_BACKGROUND_PAINT, Res.get().getString("chBackgroundPaint"), FCPaint.createTableNullable(Color.white), true);
    FORMAT.addBinding(VF_BACKGROUND_PAINT + "#hidden", "!(" + textOrPointer + ")");
    
    // One stroke field serves line, polygon, box and shape; for a polygon it carries the outline
    // stroke.
    FORMAT.addField('T', VF_STROKE, Res.get().getString("chStroke"), FCStroke.toTable(new BasicStroke(1.0f)));
    FORMAT.addBinding(VF_STROKE + "#hidden", "!(" + lineOrPolyOrBoxOrShape + ")");

    // Shape geometry as a nested table, defaulting to an empty Rectangle2D.Float.
    FORMAT.addField('T', VF_SHAPE, Res.get().getString("chShape"), FCShape.toTable(new Rectangle2D.Float()));
    FORMAT.addBinding(VF_SHAPE + "#hidden", "!(" + shape + ")");
    FORMAT.addField('B', VF_OUTLINE_VISIBLE, Res.get().getString("chOutlineVisible"), false);
    FORMAT.addBinding(VF_OUTLINE_VISIBLE + "#hidden", "!(" + textOrPointer + ")");

    // Outline paint is shown for polygon, box, text and pointer; its default is black.
    FORMAT.addField('T', VF_OUTLINE_PAINT, Res.get().getString("chOutlinePaint"), FCPaint.createTable(Color.black));
    FORMAT.addBinding(VF_OUTLINE_PAINT + "#hidden", "!(" + polyOrBoxOrTextOrPointer + ")");

    FORMAT.addField('T', VF_OUTLINE_STROKE, Res.get().getString("chOutlineStroke"), FCStroke.toTable(new BasicStroke(0.5f)));
    FORMAT.addBinding(VF_OUTLINE_STROKE+ "#hidden", "!(" + textOrPointer + ")");

    // Fill paint, default white, shown for the closed kinds: polygon, box and shape.
    FORMAT.addField('T', VF_FILL_PAINT, Res.get().getString("chFillPaint"), FCPaint.createTable(Color.white), true);
    FORMAT.addBinding(VF_FILL_PAINT + "#hidden", "!(" + polyOrBoxOrShape + ")");

    // The title is stored as a nested table built from a default TextTitle.
    FORMAT.addField(FieldFormat.create(VF_TITLE, 'T', Res.get().getString("chTitle"), FCTextTitle.toTable(new TextTitle())));
    FORMAT.addBinding(VF_TITLE + "#hidden", "!(" + String.format(CLAUSE_1, VF_TYPE, TITLE) + ")");

    // A LegendTitle needs an item source to be constructed, so the default table is built from a
    // dummy source.
    FORMAT.addField(FieldFormat.create(VF_LEGEND_TITLE, 'T', Res.get().getString("chLegend"), FCLegendTitle.toTable(new LegendTitle(new FCLegendTitle.DummyLegendItemSource()))));
    FORMAT.addBinding(VF_LEGEND_TITLE + "#hidden", "!(" + String.format(CLAUSE_1, VF_TYPE, LEGEND_TITLE) + ")");

    // The rectangle anchor is used by both title kinds and by the plain image kind.
    FORMAT.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_ANCHOR, Res.get().getString("chAnchor")));
    FORMAT.addBinding(VF_ANCHOR + "#hidden", "!(" + titleOrLegendTitleOrImage + ")");

    // Polygon vertices default to an empty points table.
    FORMAT.addField('T', VF_POLYGON, Res.get().getString("chPolygon"), pointsToTable(new double[] {}));
    FORMAT.addBinding(VF_POLYGON + "#hidden", "!(" + polygon + ")");

    // Image bytes are shared by the image and data image kinds; toTable wraps them in a Data
    // object named "image".
    FORMAT.addField("<" + VF_IMAGE + "><A><D=" + Cres.get().getString("wImage") + "><E=" + VF_IMAGE + ">");
    FORMAT.addBinding(VF_IMAGE + "#hidden", "!(" + imageOrDataImage + ")");
    FORMAT.addField('B', VF_INCLUDE_IN_DATA_BOUNDS, Res.get().getString("chIncludeInDataBounds"));
    FORMAT.addBinding(VF_INCLUDE_IN_DATA_BOUNDS + "#hidden", "!(" + dataImage + ")");
    // The text field is validated with limits of 1 and Integer.MAX_VALUE.
    FORMAT.addField(FieldFormat.create(VF_TEXT, 'S', Res.get().getString("chText"), Cres.get().getString("text"))
        .addValidator(new LimitsValidator(1, Integer.MAX_VALUE)));
    FORMAT.addBinding(VF_TEXT + "#hidden", "!(" + textOrPointer + ")");

    // Font and both anchors default to the values XYTextAnnotation itself uses, converted to their
    // table forms.
    FORMAT.addField('T', VF_FONT, Res.get().getString("chFont"), FCFont.createTable(XYTextAnnotation.DEFAULT_FONT));
    FORMAT.addBinding(VF_FONT + "#hidden", "!(" + textOrPointer + ")");
    
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_TEXT_ANCHOR, Res.get().getString("chTextAnchor"),
        ChartConverters.FC_TEXT_ANCHOR.convertToTable(XYTextAnnotation.DEFAULT_TEXT_ANCHOR)));
    FORMAT.addBinding(VF_TEXT_ANCHOR + "#hidden", "!(" + textOrPointer + ")");

    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_ROTATION_ANCHOR, Res.get().getString("chRotationAnchor"),
        ChartConverters.FC_TEXT_ANCHOR.convertToTable(XYTextAnnotation.DEFAULT_ROTATION_ANCHOR)));
    FORMAT.addBinding(VF_ROTATION_ANCHOR + "#hidden", "!(" + textOrPointer + ")");

    // The rotation angle is kept in degrees here; toTable and fillXYTextAnnotation convert between
    // degrees and JFreeChart's radians.
    FORMAT.addField('F', VF_ROTATION_ANGLE, Res.get().getString("chRotationAngle"), 0f);
    FORMAT.addBinding(VF_ROTATION_ANGLE + "#hidden", "!(" + textOrPointer + ")");

    // The pointer angle is also in degrees, and unlike the other pointer fields it has no default.
    FORMAT.addField('F', VF_ANGLE, Res.get().getString("chAngle"));
    FORMAT.addBinding(VF_ANGLE + "#hidden", "!(" + pointer + ")");

    // Pointer arrow geometry defaults: length 5, width 3, base radius 30, label offset 3, tip
    // radius 10.
    FORMAT.addField('F', VF_ARROW_LENGTH, Res.get().getString("chArrowLength"), 5.0f);
    FORMAT.addBinding(VF_ARROW_LENGTH + "#hidden", "!(" + pointer + ")");
    
    FORMAT.addField('T', VF_ARROW_PAINT, Res.get().getString("chArrowPaint"), FCPaint.createTable(Color.black), true);
    FORMAT.addBinding(VF_ARROW_PAINT + "#hidden", "!(" + pointer + ")");
    
    FORMAT.addField('T', VF_ARROW_STROKE, Res.get().getString("chArrowStroke"), FCStroke.toTable(new BasicStroke(1.0f)));
    FORMAT.addBinding(VF_ARROW_STROKE + "#hidden", "!(" + pointer + ")");
    
    FORMAT.addField('F', VF_ARROW_WIDTH, Res.get().getString("chArrowWidth"), 3.0f);
    FORMAT.addBinding(VF_ARROW_WIDTH + "#hidden", "!(" + pointer + ")");

    FORMAT.addField('F', VF_BASE_RADIUS, Res.get().getString("chDefaultRadius"), 30.0f);
    FORMAT.addBinding(VF_BASE_RADIUS + "#hidden", "!(" + pointer + ")");

    FORMAT.addField('F', VF_LABEL_OFFSET, Res.get().getString("chLabelOffset"), 3.0f);
    FORMAT.addBinding(VF_LABEL_OFFSET  + "#hidden", "!(" + pointer + ")");

    FORMAT.addField('F', VF_TIP_RADIUS, Res.get().getString("chTipRadius"), 10.0f);
    FORMAT.addBinding(VF_TIP_RADIUS + "#hidden", "!(" + pointer + ")");

    // Tool tip text has no hidden binding, so it shows for every kind; toTable and toBean handle
    // it for all kinds.
    FORMAT.addField("<" + VF_TOOL_TIP_TEXT + "><S><F=N><D=" + Res.get().getString("chToolTipText") + ">");
    
    // Registration runs once when the class is initialized and comes last, after FORMAT has all
    // its fields, because the constructor captures FORMAT.
    DataTableConversion.registerFormatConverter(new FCXYAnnotation());
  }

  /**
   * Registers the converter for the XYAnnotation interface, using the shared FORMAT.
   */
  public FCXYAnnotation()
  {
    super(XYAnnotation.class, FORMAT);
  }
  
  /**
   * The format argument is ignored; the result always uses FORMAT.
   */
  @Override
  public Object convertToTable(AbstractXYAnnotation value, TableFormat format)
  {
    return toTable(value);
  }
  
  /**
   * Returns null for null input, otherwise one record wrapped as a table. The instanceof chain
   * decides the kind. XYPointerAnnotation is a subclass of XYTextAnnotation, so both go through
   * the text branch, which adds the pointer fields afterwards. An annotation of any other class
   * gets only its tool tip text set.
   */
  public static Object toTable(AbstractXYAnnotation value)
  {
    if (value == null)
      return null;
    
    DataRecord rec = new DataRecord(FORMAT);
    // Tool tip text is copied before the kind checks, so it is recorded for every kind.
    rec.setValue(VF_TOOL_TIP_TEXT, value.getToolTipText());
    // Private fields are read by reflection where the annotation classes offer no getters
    if (value instanceof XYLineAnnotation)
    {
      // A line from (1, 2) to (4, 6) is stored as x=1, y=2, w=4, h=6; w and h hold the far
      // endpoint.
      rec.setValueSmart(VF_X, ReflectUtils.getPrivateField(value, "x1"));
      rec.setValueSmart(VF_Y, ReflectUtils.getPrivateField(value, "y1"));
      rec.setValueSmart(VF_W, ReflectUtils.getPrivateField(value, "x2"));
      rec.setValueSmart(VF_H, ReflectUtils.getPrivateField(value, "y2"));
      rec.setValue(VF_STROKE, FCStroke.toTable((Stroke) ReflectUtils.getPrivateField(value, "stroke")));
      rec.setValue(VF_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(value, "paint")));
      rec.setValue(VF_TYPE, LINE);
    }
    else if (value instanceof XYBoxAnnotation)
    {
      // The box corners are read reflectively as boxed Doubles and converted to origin plus size.
      Double x0 = (Double) ReflectUtils.getPrivateField(value, "x0");
      Double y0 = (Double) ReflectUtils.getPrivateField(value, "y0");
      Double x1 = (Double) ReflectUtils.getPrivateField(value, "x1");
      Double y1 = (Double) ReflectUtils.getPrivateField(value, "y1");
      rec.setValueSmart(VF_X, x0);
      rec.setValueSmart(VF_Y, y0);
      // For example, x0=1 and x1=4 store w=3; createBox adds it back to get x2=4.
      rec.setValueSmart(VF_W, x1 - x0);
      rec.setValueSmart(VF_H, y1 - y0);
      rec.setValue(VF_STROKE, FCStroke.toTable((Stroke) ReflectUtils.getPrivateField(value, "stroke")));
      rec.setValue(VF_OUTLINE_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(value, "outlinePaint")));
      rec.setValue(VF_FILL_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(value, "fillPaint")));
      rec.setValue(VF_TYPE, BOX);
    }
    else if (value instanceof XYTitleAnnotation)
    {
      XYTitleAnnotation title = (XYTitleAnnotation) value;
      // Title coordinates are narrowed from double to float to match the 'F' fields.
      rec.setValue(VF_X, (float) title.getX());
      rec.setValue(VF_Y, (float) title.getY());
      rec.setValue(VF_MAX_WIDTH, (float) title.getMaxWidth());
      rec.setValue(VF_MAX_HEIGHT, (float) title.getMaxHeight());
      rec.setValue(VF_ANCHOR, ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(title.getTitleAnchor()));
      // A TextTitle goes into the title field; any other Title is written to the legend-title
      // field and typed LEGEND_TITLE. Both are converted through the field's own format, so the
      // nested table matches its declared layout.
      if (title.getTitle() instanceof TextTitle)
      {
        rec.setValue(VF_TITLE, DataTableConversion.convertValueToField(FORMAT.getField(VF_TITLE), title.getTitle()));
        rec.setValue(VF_TYPE, TITLE);
      }
      else
      {
        rec.setValue(VF_LEGEND_TITLE, DataTableConversion.convertValueToField(FORMAT.getField(VF_LEGEND_TITLE), title.getTitle()));
        rec.setValue(VF_TYPE, LEGEND_TITLE);
      }
    }
    else if (value instanceof XYPolygonAnnotation)
    {
      XYPolygonAnnotation poly = (XYPolygonAnnotation) value;
      // getPolygonCoordinates returns a flat x0, y0, x1, y1, ... array, which pointsToTable splits
      // into rows.
      double[] points = poly.getPolygonCoordinates();
      DataTable pointsTable = pointsToTable(points);
      rec.setValue(VF_POLYGON, pointsTable);
      // The polygon's outline stroke is stored in the shared stroke field, where createPolygon
      // reads it back.
      rec.setValue(VF_STROKE, FCStroke.toTable(poly.getOutlineStroke()));
      rec.setValue(VF_OUTLINE_PAINT, FCPaint.createTable(poly.getOutlinePaint()));
      rec.setValue(VF_FILL_PAINT, FCPaint.createTable(poly.getFillPaint()));
      rec.setValue(VF_TYPE, POLYGON);
    }
    else if (value instanceof XYShapeAnnotation)
    {
      // Shape, stroke and paints are read through private fields; x and y are not set for shapes.
      rec.setValue(VF_SHAPE, FCShape.toTable((Shape) ReflectUtils.getPrivateField(value, "shape")));
      rec.setValue(VF_STROKE, FCStroke.toTable((Stroke) ReflectUtils.getPrivateField(value, "stroke")));
      rec.setValue(VF_OUTLINE_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(value, "outlinePaint")));
      rec.setValue(VF_FILL_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(value, "fillPaint")));
      rec.setValue(VF_TYPE, SHAPE);
    }
    else if (value instanceof XYImageAnnotation)
    {
      XYImageAnnotation image = (XYImageAnnotation) value;
      rec.setValue(VF_X, (float) image.getX());
      rec.setValue(VF_Y, (float) image.getY());
      // The image is converted to a BufferedImage and stored as encoded bytes; createImage decodes
      // them back.
      rec.setValue(VF_IMAGE, new Data(VF_IMAGE, ImageUtils.getImageData(ImageUtils.toBufferedImage(image.getImage()))));
      rec.setValue(VF_ANCHOR, ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(image.getImageAnchor()));
      rec.setValue(VF_TYPE, IMAGE);
    }
    else if (value instanceof XYDataImageAnnotation)
    {
      XYDataImageAnnotation image = (XYDataImageAnnotation) value;
      rec.setValue(VF_X, (float) image.getX());
      rec.setValue(VF_Y, (float) image.getY());
      // A data image also records its width and height in data coordinates and the
      // include-in-data-bounds flag.
      rec.setValue(VF_W, (float) image.getWidth());
      rec.setValue(VF_H, (float) image.getHeight());
      rec.setValue(VF_IMAGE, new Data(VF_IMAGE, ImageUtils.getImageData(ImageUtils.toBufferedImage(image.getImage()))));
      rec.setValue(VF_INCLUDE_IN_DATA_BOUNDS, image.getIncludeInDataBounds());
      rec.setValue(VF_TYPE, DATA_IMAGE);
    }
    else if (value instanceof XYTextAnnotation)
    {
      XYTextAnnotation text = (XYTextAnnotation) value;
      rec.setValue(VF_TEXT, text.getText());
      rec.setValue(VF_FONT, FCFont.createTable(text.getFont()));
      rec.setValue(VF_PAINT, FCPaint.createTable(text.getPaint()));
      rec.setValue(VF_X, (float) text.getX());
      rec.setValue(VF_Y, (float) text.getY());
      rec.setValue(VF_TEXT_ANCHOR, ChartConverters.FC_TEXT_ANCHOR.convertToTable(text.getTextAnchor()));
      rec.setValue(VF_ROTATION_ANCHOR, ChartConverters.FC_TEXT_ANCHOR.convertToTable(text.getRotationAnchor()));
      // JFreeChart keeps the angle in radians; for example, π/2 is stored as 90.
      rec.setValue(VF_ROTATION_ANGLE, (float) Math.toDegrees(text.getRotationAngle()));
      // The nullable paint table is used here because a text annotation may have no background
      // paint.
      rec.setValue(VF_BACKGROUND_PAINT, FCPaint.createTableNullable(text.getBackgroundPaint()));
      rec.setValue(VF_OUTLINE_VISIBLE, text.isOutlineVisible());
      rec.setValue(VF_OUTLINE_PAINT, FCPaint.createTable(text.getOutlinePaint()));
      rec.setValue(VF_OUTLINE_STROKE, FCStroke.toTable(text.getOutlineStroke()));

      // TEXT is written first; the pointer block below overwrites it, since a pointer shares every
      // text field plus its own.
      rec.setValue(VF_TYPE, TEXT);

      if (value instanceof XYPointerAnnotation)
      {
        XYPointerAnnotation pointer = (XYPointerAnnotation) value;
        // The pointer angle is converted to degrees in the same way as the rotation angle.
        rec.setValue(VF_ANGLE, (float) Math.toDegrees(pointer.getAngle()));
        rec.setValue(VF_TIP_RADIUS, (float) pointer.getTipRadius());
        rec.setValue(VF_BASE_RADIUS, (float) pointer.getBaseRadius());
        rec.setValue(VF_ARROW_LENGTH, (float) pointer.getArrowLength());
        rec.setValue(VF_ARROW_WIDTH, (float) pointer.getArrowWidth());
        rec.setValue(VF_LABEL_OFFSET, (float) pointer.getLabelOffset());

        rec.setValue(VF_ARROW_STROKE, FCStroke.toTable(pointer.getArrowStroke()));
        rec.setValue(VF_ARROW_PAINT, FCPaint.createTable(pointer.getArrowPaint()));

        rec.setValue(VF_TYPE, POINTER);
      }

    }

    // The record is returned wrapped; toBean expects a DataTable and reads its record back with
    // rec().
    return rec.wrap();
  }

  /**
   * Expects an even-length array of x, y pairs. For example, {0, 0, 2, 0, 1, 3} gives three rows:
   * (0,0), (2,0) and (1,3). Values are narrowed to float.
   */
  private static DataTable pointsToTable(double[] points)
  {
    DataTable pointsTable = new DataTable(TF_POINTS);
    for (int i = 0; i < points.length; i += 2)
    {
      pointsTable.addRecord(new Object[] {(float) points[i], (float) points[i + 1]});
    }
    return pointsTable;
  }

  /**
   * originalValue is ignored; every call builds a new annotation from the table.
   */
  @Override
  public AbstractXYAnnotation convertToBean(Object value, AbstractXYAnnotation originalValue)
  {
    return toBean(value);
  }

  /**
   * The value must be a DataTable in the FORMAT layout. An unknown type code throws
   * IllegalStateException. A code that does not match its fields, such as BOX with a missing
   * stroke table, fails inside the create method instead.
   */
  public static AbstractXYAnnotation toBean(Object value)
  {
    DataRecord rec = ((DataTable) value).rec();
    int shapeType = rec.getInt(VF_TYPE);
    AbstractXYAnnotation annotation;
    switch (shapeType)
    {
      case LINE:
        annotation = createLine(rec);
        break;
      case POLYGON:
        annotation = createPolygon(rec);
        break;
      case TITLE:
        annotation = createTitle(rec);
        break;
      case LEGEND_TITLE:
        annotation = createLegendTitle(rec);
        break;
      case BOX:
        annotation = createBox(rec);
        break;
      case TEXT:
        annotation = createText(rec);
        break;
      case POINTER:
        annotation = createPointer(rec);
        break;
      case IMAGE:
        annotation = createImage(rec);
        break;
      case SHAPE:
        annotation = createShape(rec);
        break;
      case DATA_IMAGE:
        annotation = createDataImage(rec);
        break;
      default:
        throw new IllegalStateException("Not supported type of XYAnnotation");
    }
    // Tool tip text is applied after the switch, so the create methods do not need to handle it.
    annotation.setToolTipText(rec.getString(VF_TOOL_TIP_TEXT));
    return annotation;
  }

  private static AbstractXYAnnotation createPointer(DataRecord rec)
  {
    // The pointer's stored angle is in degrees and goes back to radians for the constructor. Text,
    // x and y come from the same fields the text kind uses.
    XYPointerAnnotation pointer = new XYPointerAnnotation(rec.getString(VF_TEXT), rec.getFloat(VF_X), rec.getFloat(VF_Y), Math
        .toRadians(rec
            .getFloat(VF_ANGLE)));
    // Font, paints, anchors, rotation and outline are shared with plain text, so they are applied
    // by the same helper before the pointer-only settings.
    fillXYTextAnnotation(rec, pointer);
    pointer.setTipRadius(rec.getFloat(VF_TIP_RADIUS));
    pointer.setBaseRadius(rec.getFloat(VF_BASE_RADIUS));
    pointer.setArrowLength(rec.getFloat(VF_ARROW_LENGTH));
    pointer.setArrowWidth(rec.getFloat(VF_ARROW_WIDTH));
    pointer.setLabelOffset(rec.getFloat(VF_LABEL_OFFSET));

    pointer.setArrowStroke(FCStroke.toBean(rec.getDataTable(VF_ARROW_STROKE)));
    pointer.setArrowPaint(FCPaint.createPaint(rec.getDataTable(VF_ARROW_PAINT)));
    return pointer;
  }

  private static AbstractXYAnnotation createText(DataRecord rec)
  {
    XYTextAnnotation text = new XYTextAnnotation(rec.getString(VF_TEXT), rec.getFloat(VF_X), rec.getFloat(VF_Y));
    fillXYTextAnnotation(rec, text);
    return text;
  }

  /**
   * Applies the text properties shared by text and pointer annotations. Both anchors are converted
   * with a null original value, so they are built from the table alone.
   */
  private static void fillXYTextAnnotation(DataRecord rec, XYTextAnnotation text)
  {
    text.setFont(FCFont.createFont(rec.getDataTable(VF_FONT)));
    text.setPaint(FCPaint.createPaint(rec.getDataTable(VF_PAINT)));
    text.setTextAnchor((TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_TEXT_ANCHOR), null));
    text.setRotationAnchor((TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_ROTATION_ANCHOR), null));
    // The stored rotation angle is in degrees; for example, 90 becomes π/2 radians.
    text.setRotationAngle(Math.toRadians(rec.getFloat(VF_ROTATION_ANGLE)));

    // The background comes from the nullable paint field created in FORMAT.
    text.setBackgroundPaint(FCPaint.createPaint(rec.getDataTable(VF_BACKGROUND_PAINT)));
    text.setOutlineVisible(rec.getBoolean(VF_OUTLINE_VISIBLE));
    text.setOutlinePaint(FCPaint.createPaint(rec.getDataTable(VF_OUTLINE_PAINT)));
    text.setOutlineStroke(FCStroke.toBean(rec.getDataTable(VF_OUTLINE_STROKE)));
  }

  /**
   * If the record has no image bytes, a 1×1 RGB image is used so the constructor still gets an
   * image. The width, height and bounds flag come straight from the record.
   */
  private static AbstractXYAnnotation createDataImage(DataRecord rec)
  {
    byte[] imageData = rec.getData(VF_IMAGE).getData();
    BufferedImage image = imageData != null ? ImageUtils.readBufferedImage(imageData) : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    AbstractXYAnnotation result = new XYDataImageAnnotation(image, rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H), rec.getBoolean(VF_INCLUDE_IN_DATA_BOUNDS));
    return result;
  }

  /**
   * Decodes the image in the same way as createDataImage and takes its anchor from the
   * rectangle-anchor field. Unlike a data image, the size comes from the image itself.
   */
  private static AbstractXYAnnotation createImage(DataRecord rec)
  {
    byte[] imageData = rec.getData(VF_IMAGE).getData();
    BufferedImage image = imageData != null ? ImageUtils.readBufferedImage(imageData) : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    AbstractXYAnnotation result = new XYImageAnnotation(rec.getFloat(VF_X), rec.getFloat(VF_Y), image, 
        (RectangleAnchor) ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_ANCHOR), null));
    return result;
  }

  /**
   * The geometry comes only from the shape table; x and y play no part in a shape annotation.
   */
  private static AbstractXYAnnotation createShape(DataRecord rec)
  {
    AbstractXYAnnotation result = new XYShapeAnnotation(FCShape.toBean(rec.getValue(VF_SHAPE)), FCStroke.toBean(
        rec.getDataTable(VF_STROKE)), FCPaint.createPaint(rec.getDataTable(VF_OUTLINE_PAINT)), FCPaint
        .createPaint(rec.getDataTable(VF_FILL_PAINT)));
    return result;
  }

  /**
   * The reverse of pointsToTable. Columns are read by index, 0 as x and 1 as y, following
   * TF_POINTS. For example, two rows give a four-element array. The float values widen to double,
   * so precision already lost in toTable is not recovered.
   */
  private static AbstractXYAnnotation createPolygon(DataRecord rec)
  {
    DataTable pointsTable = rec.getDataTable(VF_POLYGON);
    double[] points = new double[pointsTable.getRecordCount() * 2];
    int i = 0;
    for (DataRecord xRecord : pointsTable.getRecords())
    {
      points[i] = xRecord.getFloat(0);
      points[i + 1] = xRecord.getFloat(1);
      i += 2;
    }
    // Stroke, outline paint and fill paint are read from the same shared fields toTable filled for
    // polygons.
    AbstractXYAnnotation result = new XYPolygonAnnotation(points, FCStroke.toBean(rec.getDataTable(VF_STROKE)), FCPaint
        .createPaint(rec.getDataTable(VF_OUTLINE_PAINT)), FCPaint.createPaint(rec.getDataTable(VF_FILL_PAINT)));
    return result;
  }

  /**
   * The title table is converted as a TextTitle. The maximum height and width are set after
   * construction because the constructor does not take them.
   */
  private static AbstractXYAnnotation createTitle(DataRecord rec)
  {
    XYTitleAnnotation annotation = new XYTitleAnnotation(rec.getFloat(VF_X), rec.getFloat(VF_Y), (Title) DataTableConversion
        .convertValueFromField(rec.getValue(VF_TITLE), TextTitle.class), (RectangleAnchor) ChartConverters.FC_RECTANGLE_ANCHOR
        .convertToBean(rec.getValue(VF_ANCHOR), null));
    annotation.setMaxHeight(rec.getFloat(VF_MAX_HEIGHT));
    annotation.setMaxWidth(rec.getFloat(VF_MAX_WIDTH));
    return annotation;
  }

  /**
   * Same as createTitle, but the nested table is converted as a LegendTitle from the legend-title
   * field.
   */
  private static AbstractXYAnnotation createLegendTitle(DataRecord rec)
  {
    XYTitleAnnotation annotation = new XYTitleAnnotation(rec.getFloat(VF_X), rec.getFloat(VF_Y), (LegendTitle) DataTableConversion
        .convertValueFromField(rec.getValue(VF_LEGEND_TITLE), LegendTitle.class), (RectangleAnchor) ChartConverters.FC_RECTANGLE_ANCHOR
        .convertToBean(rec.getValue(VF_ANCHOR), null));
    annotation.setMaxHeight(rec.getFloat(VF_MAX_HEIGHT));
    annotation.setMaxWidth(rec.getFloat(VF_MAX_WIDTH));
    return annotation;
  }

  /**
   * Turns the stored origin and size back into corner coordinates. For example, x=1 and w=3 give
   * x2=4. The boxed Floats are unboxed for the additions and the constructor.
   */
  private static XYBoxAnnotation createBox(DataRecord rec)
  {
    Float x1 = rec.getFloat(VF_X);
    Float y1 = rec.getFloat(VF_Y);
    Float x2 = x1 + rec.getFloat(VF_W);
    Float y2 = y1 + rec.getFloat(VF_H);
    return new XYBoxAnnotation(x1, y1, x2, y2, FCStroke.toBean(rec.getDataTable(VF_STROKE)), FCPaint
        .createPaint(rec.getDataTable(VF_OUTLINE_PAINT)), FCPaint.createPaint(rec.getDataTable(VF_FILL_PAINT)));
  }

  /**
   * w and h are passed straight through as the second endpoint (x2, y2), matching how toTable
   * stored the line's x2 and y2.
   */
  private static AbstractXYAnnotation createLine(DataRecord rec)
  {
    AbstractXYAnnotation result = new XYLineAnnotation(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H), FCStroke
        .toBean(rec.getDataTable(VF_STROKE)), FCPaint.createPaint(rec.getDataTable(VF_PAINT)));
    return result;
  }
}
