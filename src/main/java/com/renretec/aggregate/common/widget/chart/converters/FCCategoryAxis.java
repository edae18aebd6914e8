/*
 * Converts a JFreeChart category axis to a one-record data table and back, so that axis settings
 * can be edited as table fields. The static block builds the nested table formats and choice
 * converters, then registers one converter instance with DataTableConversion. toTable fills the
 * common axis fields through AxisConverterHelper and adds the category-specific values. toBean
 * reverses this: it picks the axis class from the type field and then applies every stored value
 * to the new axis. Per-category fonts, paints, tooltips and sub-labels are read from the axis's
 * private maps by reflection.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.axis.ExtendedCategoryAxis;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

public class FCCategoryAxis extends AbstractFormatConverter<CategoryAxis>
{
  /**
   * Record format for the whole axis, built from AxisConverterHelper.FORMAT, with the
   * category-specific fields appended in the static block below.
   */
  public static final TableFormat FORMAT = AxisConverterHelper.FORMAT.clone();
  /**
   * Field names of the axis record; toTable writes each of them and toBean reads them back.
   */
  public static final String VF_LOWER_MARGIN = "lowerMargin";
  public static final String VF_UPPER_MARGIN = "upperMargin";
  public static final String VF_CATEGORY_MARGIN = "categoryMargin";
  public static final String VF_MAXIMUM_CATEGORY_LABEL_LINES = "maximumCategoryLabelLines";
  public static final String VF_MAXIMUM_CATEGORY_LABEL_WIDTH_RATIO = "maximumCategoryLabelWidthRatio";
  public static final String VF_CATEGORY_LABEL_POSITION_OFFSET = "categoryLabelPositionOffset";
  public static final String VF_CATEGORY_LABEL_POSITIONS = "categoryLabelPositions";
  public static final String VF_CATEGORY_LABEL_PROPERTIES = "categoryLabelProperties";
  public static final String VF_SUB_LABELS = "subLabels";
  public static final String VF_SUB_LABEL_FONT = "subLabelFont";
  public static final String VF_SUB_LABEL_PAINT = "subLabelPaint";
  public static final String VF_TYPE = "type";

  /**
   * Values of the type field: toTable writes 1 for an ExtendedCategoryAxis and 0 for any other
   * axis, and toBean dispatches on the same numbers.
   */
  public static final int CATEGORY_AXIS = 0;
  public static final int EXTENDED_CATEGORY_AXIS = 1;

  // ---------------
  // Category format
  // ---------------

  public static final FieldFormat CATEGORY_FORMAT = FieldFormat.create("<category><S><D=" + Res.get().getString("chCategory") + "><F=K><R=<K>>");

  // ---------------------------
  // Category label properties
  // ---------------------------

  public static final TableFormat FORMAT_CATEGORY_LABEL_PROPERTIES = new TableFormat(true);

  /**
   * Field names of each row in FORMAT_CATEGORY_LABEL_PROPERTIES.
   */
  public static final String VF_FONT = "font";
  public static final String VF_PAINT = "paint";
  public static final String VF_TOOLTIP = "tooltip";

  // --------------------------
  // Category label positions
  // --------------------------
  public static final TableFormat FORMAT_LABEL_POSITIONS;

  /**
   * Field names of each row in FORMAT_LABEL_POSITIONS, one row per rectangle edge.
   */
  public static final String VF_EDGE = "edge";
  public static final String VF_ANCHOR = "anchor";
  public static final String VF_LABEL_ANCHOR = "labelAnchor";
  public static final String VF_ROTATION_ANCHOR = "rotationAnchor";
  public static final String VF_ANGLE = "angle";
  public static final String VF_WIDTH_TYPE = "widthType";
  public static final String VF_WIDTH_RATIO = "widthRatio";

  // -----------
  // Sub labels
  // -----------
  public static final TableFormat FORMAT_SUB_LABELS;

  public static final String VF_SUB_LABEL = "subLabel";

  // ----------------------
  // Format converters
  // ----------------------
  public static final ChoicesConverter FC_TEXT_BLOCK_ANCHOR;
  public static final ChoicesConverter FC_LABEL_WIDTH_TYPE;

  /**
   * Nested formats and choice converters must exist before FORMAT references them, so the order of
   * this block matters; registration comes last so that the converter sees a complete FORMAT.
   */
  static
  {
    FORMAT_CATEGORY_LABEL_PROPERTIES.addField(CATEGORY_FORMAT);
    FORMAT_CATEGORY_LABEL_PROPERTIES.addField('T', VF_FONT, Res.get().getString("chFont"), FCFont.createTable(new Font("SansSerif", Font.PLAIN, 12)), true);
    FORMAT_CATEGORY_LABEL_PROPERTIES.addField('T', VF_PAINT, Res.get().getString("chPaint"), FCPaint.createTable(Color.black), true);
    FORMAT_CATEGORY_LABEL_PROPERTIES.addField("<" + VF_TOOLTIP + "><S><F=N><A=><D=" + Cres.get().getString("tooltip") + ">");
    FORMAT_CATEGORY_LABEL_PROPERTIES.addTableValidator(new TableKeyFieldsValidator());

    // Holds the four edge rows that categoryLabelPositionsToTable writes and
    // categoryLabelPositionsToBean reads.
    FORMAT_LABEL_POSITIONS = new TableFormat(4, 4);

    FORMAT_SUB_LABELS = new TableFormat(true);
    FORMAT_SUB_LABELS.addField(CATEGORY_FORMAT);
    FORMAT_SUB_LABELS.addField('S', VF_SUB_LABEL, Res.get().getString("chLabel"));
    FORMAT_SUB_LABELS.addTableValidator(new TableKeyFieldsValidator());

    FC_TEXT_BLOCK_ANCHOR = new ChoicesConverter(TextBlockAnchor.class);
    FC_LABEL_WIDTH_TYPE = new ChoicesConverter(CategoryLabelWidthType.class);

    FC_TEXT_BLOCK_ANCHOR.add("TOP_LEFT", Cres.get().getString("wTopLeft"), TextBlockAnchor.TOP_LEFT);
    FC_TEXT_BLOCK_ANCHOR.add("TOP_CENTER", Cres.get().getString("wTopCenter"), TextBlockAnchor.TOP_CENTER);
    FC_TEXT_BLOCK_ANCHOR.add("TOP_RIGHT", Cres.get().getString("wTopRight"), TextBlockAnchor.TOP_RIGHT);

    FC_TEXT_BLOCK_ANCHOR.add("CENTER_LEFT", Cres.get().getString("wCenterLeft"), TextBlockAnchor.CENTER_LEFT);
    FC_TEXT_BLOCK_ANCHOR.add("CENTER", Cres.get().getString("wCenter"), TextBlockAnchor.CENTER);
    FC_TEXT_BLOCK_ANCHOR.add("CENTER_RIGHT", Cres.get().getString("wCenterRight"), TextBlockAnchor.CENTER_RIGHT);

    FC_TEXT_BLOCK_ANCHOR.add("BOTTOM_LEFT", Cres.get().getString("wBottomLeft"), TextBlockAnchor.BOTTOM_LEFT);
    FC_TEXT_BLOCK_ANCHOR.add("BOTTOM_CENTER", Cres.get().getString("wBottomCenter"), TextBlockAnchor.BOTTOM_CENTER);
    FC_TEXT_BLOCK_ANCHOR.add("BOTTOM_RIGHT", Cres.get().getString("wBottomRight"), TextBlockAnchor.BOTTOM_RIGHT);

    FC_LABEL_WIDTH_TYPE.add("CATEGORY", Res.get().getString("chCategory"), CategoryLabelWidthType.CATEGORY);
    FC_LABEL_WIDTH_TYPE.add("RANGE", Res.get().getString("chRange"), CategoryLabelWidthType.RANGE);

    // The edge column is read-only because it identifies the row; the other columns are the
    // editable parts of a CategoryLabelPosition.
    FORMAT_LABEL_POSITIONS.addField(ChartConverters.FC_RECTANGLE_EDGE.createFieldFormat(VF_EDGE, Res.get().getString("chEdge")).setReadonly(true));
    FORMAT_LABEL_POSITIONS.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_ANCHOR, Res.get().getString("chAnchor")));
    FORMAT_LABEL_POSITIONS.addField(FC_TEXT_BLOCK_ANCHOR.createFieldFormat(VF_LABEL_ANCHOR, Res.get().getString("chLabelAnchor")));
    FORMAT_LABEL_POSITIONS.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_ROTATION_ANCHOR, Res.get().getString("chRotationAnchor")));
    FORMAT_LABEL_POSITIONS.addField('F', VF_ANGLE, Res.get().getString("chAngle"));
    FORMAT_LABEL_POSITIONS.addField(FC_LABEL_WIDTH_TYPE.createFieldFormat(VF_WIDTH_TYPE, Res.get().getString("chWidthType")));
    FORMAT_LABEL_POSITIONS.addField('F', VF_WIDTH_RATIO, Res.get().getString("chWidthRatio"));

    FieldFormat<Integer> type = FieldFormat.create("<type><I><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(CATEGORY_AXIS, Res.get().getString("chCategoryAxis"));
    type.addSelectionValue(EXTENDED_CATEGORY_AXIS, Res.get().getString("chExtendedCategoryAxis"));

    // The type field is inserted at position 0, ahead of the fields inherited from the shared axis
    // format.
    FORMAT.addField(type, 0);
    FORMAT.addField('F', VF_LOWER_MARGIN, Res.get().getString("chLowerMargin"), .05f, Res.get().getString("chMargin"));
    FORMAT.addField('F', VF_UPPER_MARGIN, Res.get().getString("chUpperMargin"), .05f, Res.get().getString("chMargin"));
    FORMAT.addField('F', VF_CATEGORY_MARGIN, Res.get().getString("chCategoryMargin"), .2f, Res.get().getString("chCategoryLabels"));
    FORMAT.addField('I', VF_MAXIMUM_CATEGORY_LABEL_LINES, Res.get().getString("chMaximumCategoryLabelLines"), 1, Res.get().getString("chCategoryLabels"));
    FORMAT.addField('F', VF_MAXIMUM_CATEGORY_LABEL_WIDTH_RATIO, Res.get().getString("chMaximumCategoryLabelWidthRatio"), 0f, Res.get().getString("chCategoryLabels"));
    FORMAT.addField('I', VF_CATEGORY_LABEL_POSITION_OFFSET, Res.get().getString("chCategoryLabelPositionOffset"), 4, Res.get().getString("chCategoryLabels"));
    FORMAT.addField('T', VF_CATEGORY_LABEL_POSITIONS, Res.get().getString("chCategoryLabelPositions"), new DataTable(FORMAT_LABEL_POSITIONS), Res.get().getString("chCategoryLabels"));
    FORMAT.addField('T', VF_CATEGORY_LABEL_PROPERTIES, Res.get().getString("chCategoryLabelProperties"), new DataTable(FORMAT_CATEGORY_LABEL_PROPERTIES), Res.get().getString("chCategoryLabels"));

    // Used only to supply the library's default sub-label font and paint as field defaults.
    ExtendedCategoryAxis def = new ExtendedCategoryAxis("");

    FORMAT.addField('T', VF_SUB_LABELS, Res.get().getString("chSubLabels"), new DataTable(FORMAT_SUB_LABELS), Res.get().getString("chSubLabels"));
    // The three sub-label fields are hidden unless the type field equals EXTENDED_CATEGORY_AXIS,
    // since a plain axis has no sub-labels.
    FORMAT.addBinding(VF_SUB_LABELS + "#hidden", "{" + VF_TYPE + "} != " + EXTENDED_CATEGORY_AXIS);
    FORMAT.addField('T', VF_SUB_LABEL_FONT, Res.get().getString("chSubLabelFont"), FCFont.createTable(def.getSubLabelFont()), Res.get().getString("chSubLabels"));
    FORMAT.addBinding(VF_SUB_LABEL_FONT + "#hidden", "{" + VF_TYPE + "} != " + EXTENDED_CATEGORY_AXIS);

    FORMAT.addField('T', VF_SUB_LABEL_PAINT, Res.get().getString("chSubLabelPaint"), FCPaint.createTable(def.getSubLabelPaint()), Res.get().getString("chSubLabels"));
    FORMAT.addBinding(VF_SUB_LABEL_PAINT + "#hidden", "{" + VF_TYPE + "} != " + EXTENDED_CATEGORY_AXIS);

    DataTableConversion.registerFormatConverter(new FCCategoryAxis());
  }

  /**
   * Builds one row per category found in any of the axis's font, paint or tooltip maps. A category
   * missing from some map gets that map's null lookup in its row.
   */
  private static DataTable categoryPropertiesToTable(CategoryAxis axis)
  {
    DataTable t = new DataTable(FORMAT_CATEGORY_LABEL_PROPERTIES);

    // The LinkedHashSet merges the keys of all three maps without duplicates and keeps first-seen
    // order. For example, fonts for A and B plus a tooltip for B give the rows A and B.
    Set<Comparable> keys = new LinkedHashSet<Comparable>();

    // The axis does not expose these maps, so they are read by reflection
    Map tickLabelFontMap = (Map) ReflectUtils.getPrivateField(axis, "tickLabelFontMap");
    Map tickLabelPaintMap = (Map) ReflectUtils.getPrivateField(axis, "tickLabelPaintMap");
    Map labelTooltipMap = (Map) ReflectUtils.getPrivateField(axis, "categoryLabelToolTips");

    keys.addAll(tickLabelFontMap.keySet());
    keys.addAll(tickLabelPaintMap.keySet());
    keys.addAll(labelTooltipMap.keySet());

    for (Comparable key : keys)
    {
      t.addRecord(new Object[]{key, FCFont.createTable((Font) tickLabelFontMap.get(key)), FCPaint.createTable((Paint) tickLabelPaintMap.get(key)), labelTooltipMap.get(key)});
    }

    return t;
  }

  /**
   * Adds one sub-label per record to the axis, keyed by the record's category string.
   */
  private static void fillSubLabels(DataTable dataTable, ExtendedCategoryAxis axis)
  {
    for (DataRecord rec : dataTable)
    {
      String category = rec.getString("category");
      String subLabel = rec.getString(VF_SUB_LABEL);

      axis.addSubLabel(category, subLabel);
    }
  }

  /**
   * Applies each row to the axis. A null font, paint or tooltip is skipped, so only values
   * actually present in a row are set for that category.
   */
  private static void fillCategoryProperties(DataTable dataTable, CategoryAxis axis)
  {
    for (DataRecord rec : dataTable)
    {
      String key = rec.getString("category");
      Font font = FCFont.createFont(rec.getDataTable(VF_FONT));

      if (font != null)
      {
        axis.setTickLabelFont(key, font);
      }

      Paint paint = FCPaint.createPaint(rec.getDataTable(VF_PAINT));

      if (paint != null)
      {
        axis.setTickLabelPaint(key, paint);
      }

      String tooltip = rec.getString(VF_TOOLTIP);

      if (tooltip != null)
      {
        axis.addCategoryLabelToolTip(key, tooltip);
      }
    }
  }

  /**
   * Writes one row per edge in the fixed order TOP, BOTTOM, LEFT, RIGHT, which is the order
   * categoryLabelPositionsToBean relies on.
   */
  private static DataTable categoryLabelPositionsToTable(CategoryLabelPositions labelPositions)
  {
    DataTable dt = new DataTable(FORMAT_LABEL_POSITIONS);

    RectangleEdge[] edges = new RectangleEdge[]{RectangleEdge.TOP, RectangleEdge.BOTTOM, RectangleEdge.LEFT, RectangleEdge.RIGHT};

    for (RectangleEdge edge : edges)
    {
      CategoryLabelPosition position = labelPositions.getLabelPosition(edge);

      // The angle is stored in degrees for editing: a rotation of π/2 radians is written as 90.0.
      DataRecord rec = dt.addRecord(new Object[]{ChartConverters.FC_RECTANGLE_EDGE.convertToTable(edge),
                                               ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(position.getCategoryAnchor()),
                                               FC_TEXT_BLOCK_ANCHOR.convertToTable(position.getLabelAnchor()),
                                               ChartConverters.FC_TEXT_ANCHOR.convertToTable(position.getRotationAnchor()),
                                               (float) Math.toDegrees(position.getAngle()),
                                               FC_LABEL_WIDTH_TYPE.convertToTable(position.getWidthType()),
                                               position.getWidthRatio()});

      // The row id is the edge's table value, so each row is identified by its edge.
      rec.setId((String) ChartConverters.FC_RECTANGLE_EDGE.convertToTable(edge));
    }

    return dt;
  }

  /**
   * Copies the private sub-label map of the axis into rows of category and sub-label.
   */
  private static DataTable subLabelsToTable(ExtendedCategoryAxis axis)
  {
    DataTable dt = new DataTable(FORMAT_SUB_LABELS);

    Map subLabels = (Map) ReflectUtils.getPrivateField(axis, "sublabels");

    for (Object category : subLabels.keySet())
    {
      dt.addRecord(new Object[]{category, subLabels.get(category)});
    }

    return dt;
  }

  /**
   * Rebuilds the label positions from the rows. It needs at least four records, otherwise
   * positions.get fails; the first four become top, bottom, left and right in that order, whatever
   * their edge column says.
   */
  private static CategoryLabelPositions categoryLabelPositionsToBean(DataTable dataTable)
  {
    ArrayList<CategoryLabelPosition> positions = new ArrayList<CategoryLabelPosition>(4);

    // Records are expected in TOP, BOTTOM, LEFT, RIGHT order
    for (DataRecord rec : dataTable)
    {
      ChartConverters.FC_RECTANGLE_EDGE.convertToBean(rec.getValue(VF_EDGE));
      RectangleAnchor catAnchor = (RectangleAnchor) ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_ANCHOR));
      TextBlockAnchor labelAnchor = (TextBlockAnchor) FC_TEXT_BLOCK_ANCHOR.convertToBean(rec.getValue(VF_LABEL_ANCHOR));
      TextAnchor rotationAnchor = (TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_ROTATION_ANCHOR));
      // Converts the stored degrees back to radians, so 45 becomes about 0.785.
      double angle = Math.toRadians(rec.getFloat(VF_ANGLE));
      CategoryLabelWidthType widthType = (CategoryLabelWidthType) FC_LABEL_WIDTH_TYPE.convertToBean(rec.getValue(VF_WIDTH_TYPE));
      Float widthRatio = rec.getFloat(VF_WIDTH_RATIO);

      positions.add(new CategoryLabelPosition(catAnchor, labelAnchor, rotationAnchor, angle, widthType, widthRatio));
    }

    return new CategoryLabelPositions(positions.get(0), positions.get(1), positions.get(2), positions.get(3));
  }

  /**
   * Produces the wrapped single-record table that toBean expects, with the common axis fields
   * first and then the category-specific values.
   */
  public static Object toTable(CategoryAxis axis)
  {
    DataRecord rec = new DataRecord(FORMAT);

    AxisConverterHelper.fillAxisRecord(axis, rec);

    // Only an ExtendedCategoryAxis carries sub-label font, paint and sub-labels; other axes keep
    // the format defaults for these fields.
    if (axis instanceof ExtendedCategoryAxis)
    {
      ExtendedCategoryAxis extendedAxis = (ExtendedCategoryAxis) axis;

      rec.setValue(VF_TYPE, EXTENDED_CATEGORY_AXIS);
      rec.setValue(VF_SUB_LABEL_FONT, FCFont.createTable(extendedAxis.getSubLabelFont()));
      rec.setValue(VF_SUB_LABEL_PAINT, FCPaint.createTable(extendedAxis.getSubLabelPaint()));
      rec.setValue(VF_SUB_LABELS, subLabelsToTable(extendedAxis));
    }
    else
    {
      rec.setValue(VF_TYPE, CATEGORY_AXIS);
    }

    // The axis returns margins as doubles, which are narrowed to float for the float fields.
    rec.setValue(VF_LOWER_MARGIN, (float) axis.getLowerMargin());
    rec.setValue(VF_UPPER_MARGIN, (float) axis.getUpperMargin());
    rec.setValue(VF_CATEGORY_MARGIN, (float) axis.getCategoryMargin());

    rec.setValue(VF_MAXIMUM_CATEGORY_LABEL_LINES, axis.getMaximumCategoryLabelLines());
    rec.setValue(VF_MAXIMUM_CATEGORY_LABEL_WIDTH_RATIO, axis.getMaximumCategoryLabelWidthRatio());
    rec.setValue(VF_CATEGORY_LABEL_POSITION_OFFSET, axis.getCategoryLabelPositionOffset());
    rec.setValue(VF_CATEGORY_LABEL_POSITIONS, categoryLabelPositionsToTable(axis.getCategoryLabelPositions()));
    rec.setValue(VF_CATEGORY_LABEL_PROPERTIES, categoryPropertiesToTable(axis));

    return rec.wrap();
  }

  /**
   * Expects the table produced by toTable and reads its first record. A type of 1 yields an
   * ExtendedCategoryAxis, and any other value yields a CategoryAxis3D.
   */
  public static CategoryAxis toBean(Object dt)
  {
    DataRecord rec = ((DataTable) dt).rec();

    CategoryAxis axis;

    if (EXTENDED_CATEGORY_AXIS == rec.getInt(VF_TYPE))
    {
      // The extended axis takes its label in the constructor, so the label is read here before the
      // shared fields are applied.
      ExtendedCategoryAxis ea = new ExtendedCategoryAxis(rec.getString("label"));
      ea.setSubLabelFont(FCFont.createFont(rec.getDataTable(VF_SUB_LABEL_FONT)));
      ea.setSubLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_SUB_LABEL_PAINT)));
      fillSubLabels(rec.getDataTable(VF_SUB_LABELS), ea);
      axis = ea;
    }
    else
    {
      axis = new CategoryAxis3D();
    }

    // Common axis fields are applied after the concrete class is chosen, because they need the
    // instance.
    AxisConverterHelper.fillAxisBean(axis, rec);

    axis.setLowerMargin(rec.getFloat(VF_LOWER_MARGIN));
    axis.setUpperMargin(rec.getFloat(VF_UPPER_MARGIN));
    axis.setCategoryMargin(rec.getFloat(VF_CATEGORY_MARGIN));

    axis.setMaximumCategoryLabelLines(rec.getInt(VF_MAXIMUM_CATEGORY_LABEL_LINES));
    axis.setMaximumCategoryLabelWidthRatio(rec.getFloat(VF_MAXIMUM_CATEGORY_LABEL_WIDTH_RATIO));
    axis.setCategoryLabelPositionOffset(rec.getInt(VF_CATEGORY_LABEL_POSITION_OFFSET));
    // Fails unless the positions table has at least four rows.
    axis.setCategoryLabelPositions(categoryLabelPositionsToBean(rec.getDataTable(VF_CATEGORY_LABEL_POSITIONS)));

    // Per-category properties are applied last, once the axis and its label positions are set up.
    fillCategoryProperties(rec.getDataTable(VF_CATEGORY_LABEL_PROPERTIES), axis);

    return axis;
  }

  /**
   * Registers CategoryAxis as the bean class and FORMAT as its table format.
   */
  public FCCategoryAxis()
  {
    super(CategoryAxis.class, FORMAT);
  }

  /**
   * Delegates to toTable.
   */
  @Override
  public Object convertToTable(CategoryAxis axis, TableFormat format)
  {
    return toTable(axis);
  }

  /**
   * Delegates to toBean, which builds a new axis from the table each time.
   */
  @Override
  public CategoryAxis convertToBean(Object axis, CategoryAxis originalCategory)
  {
    return toBean(axis);
  }
}
