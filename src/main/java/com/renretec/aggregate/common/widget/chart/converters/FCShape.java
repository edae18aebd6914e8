/*
 * Converts java.awt Shape values to and from a one-record table whose integer type field selects
 * the kind: rectangle, rounded rectangle, ellipse, arc, line, polygon or the project's Star. The
 * static block puts the fields of every kind into one FORMAT, binds each field's hidden flag to
 * the type so only the fields of the selected kind show, and then derives FORMAT_NULLABLE. toTable
 * detects the kind and fills only its fields. toBean switches on type to rebuild the shape.
 * Polygon vertices travel through a nested points table via buildPointsTable and buildPoints.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.Star;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

public class FCShape extends AbstractFormatConverter<Shape> {

  // Each shape's fields are shown only when the type field selects that shape
  private static final int RECTANGLE = 0;
  private static final int ROUNDED_RECTANGLE = 1;
  private static final int ELLIPSE = 2;
  private static final int ARC = 3;
  private static final int LINE = 4;
  /**
   * POLYGON and STAR must remain the two highest codes, because the width and height bindings hide
   * those fields with type >= POLYGON.
   */
  private static final int POLYGON=5;
  private static final int STAR=6;

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  /**
   * Copy of FORMAT with an isNull field, which lets toTable and toBean carry a null shape as a
   * flagged record.
   */
  public static final TableFormat FORMAT_NULLABLE;

  public static final String VF_X = "x";
  public static final String VF_Y = "y";
  public static final String VF_W = "width";
  public static final String VF_H = "height";

  public static final String VF_ARC_W = "arcWidth";
  public static final String VF_ARC_H = "arcHeight";

  public static final String VF_START = "start";
  public static final String VF_EXTENT = "extent";
  public static final String VF_ARC_TYPE = "arcType";
  
  public static final String VF_INNER_RADIUS = "innerRadius";
  public static final String VF_OUTER_RADIUS = "outerRadius";
  public static final String VF_BRANCHES_COUNT = "branchesCount";
  
  public static final String VF_TYPE = "type";

  public static final String V_POINTS = "Points";
  
  /**
   * Row format of the polygon vertex table; its integer x and y columns are added in the static
   * block.
   */
  public static final TableFormat TF_POINTS = new TableFormat(true);

  static {
    // The record's name is the selection description of its type, such as the localized name for
    // an ellipse.
    FORMAT.setNamingExpression(new Expression("{" + VF_TYPE + "#svdesc}"));
    FORMAT.addField(FieldFormat.create("<" + VF_TYPE + ">" + "<I>")
        .addSelectionValue(RECTANGLE, Res.get().getString("chRectangle"))
        .addSelectionValue(ROUNDED_RECTANGLE, Res.get().getString("chRoundedRectangle"))
        .addSelectionValue(ELLIPSE, Res.get().getString("chEllipse"))
        .addSelectionValue(ARC, Res.get().getString("chArc"))
        .addSelectionValue(LINE, Res.get().getString("chLine"))
        .addSelectionValue(POLYGON, Res.get().getString("chPolygon"))
        .addSelectionValue(STAR, Res.get().getString("chStar"))
        .setDescription(Cres.get().getString("type")));

    // With defaults of -3 for x and y and 6 for width and height, a default rectangle or ellipse
    // spans -3 to 3 on both axes.
    FORMAT.addField("<" + VF_X + ">" + "<F><A=-3><D=" + Cres.get().getString("wXCoordinate") + ">");
    // x and y are hidden only for polygons; stars still read them in toBean and toTable.
    FORMAT.addBinding(VF_X+ "#hidden", "{" + VF_TYPE + "} == "+POLYGON);
    FORMAT.addField("<" + VF_Y + ">" + "<F><A=-3><D=" + Cres.get().getString("wYCoordinate") + ">");
    FORMAT.addBinding(VF_Y+ "#hidden", "{" + VF_TYPE + "} == "+POLYGON);
    FORMAT.addField("<" + VF_W + ">" + "<F><A=6><D=" + Cres.get().getString("width") + ">");
    // Hidden for both polygon and star, which have no bounding size. Lines reuse width and height
    // as their second endpoint.
    FORMAT.addBinding(VF_W+ "#hidden", "{" + VF_TYPE + "} >= "+POLYGON);
    FORMAT.addField("<" + VF_H + ">" + "<F><A=6><D=" + Cres.get().getString("height") + ">");
    FORMAT.addBinding(VF_H+ "#hidden", "{" + VF_TYPE + "} >= "+POLYGON);

    FORMAT.addField("<" + VF_ARC_W + ">" + "<F><D=" + Res.get().getString("chArcWidth") + ">");
    FORMAT.addBinding(VF_ARC_W+ "#hidden", "{" + VF_TYPE + "} != "+ROUNDED_RECTANGLE);
    FORMAT.addField("<" + VF_ARC_H + ">" + "<F><D=" + Res.get().getString("chArcHeight") + ">");
    FORMAT.addBinding(VF_ARC_H+ "#hidden", "{" + VF_TYPE + "} != "+ROUNDED_RECTANGLE);

    FORMAT.addField("<" + VF_START + ">" + "<F><D=" + Res.get().getString("chStart") + ">");
    FORMAT.addBinding(VF_START+ "#hidden", "{" + VF_TYPE + "} != "+ARC);
    FORMAT.addField("<" + VF_EXTENT + ">" + "<F><D=" + Res.get().getString("chExtent") + ">");
    FORMAT.addBinding(VF_EXTENT+ "#hidden", "{" + VF_TYPE + "} != "+ARC);
    FORMAT.addField(FieldFormat.create("<" + VF_ARC_TYPE + ">" + "<I>")
        .addSelectionValue(Arc2D.OPEN, Res.get().getString("chOpen"))
        .addSelectionValue(Arc2D.CHORD, Res.get().getString("chChord"))
        .addSelectionValue(Arc2D.PIE, Res.get().getString("chPie"))
        .setDescription(Res.get().getString("chActType")));
    FORMAT.addBinding(VF_ARC_TYPE+ "#hidden", "{" + VF_TYPE + "} != "+ARC);
    
    // Integer columns match Polygon, which stores int coordinates.
    TF_POINTS.addField('I', VF_X, Res.get().getString("chX"));
    TF_POINTS.addField('I', VF_Y, Res.get().getString("chY"));
    
    //Default polygon: a plus sign
    DataTable plusShapeCoordinates=new DataTable(TF_POINTS);
    // Twelve vertices trace a plus with arms 4 wide reaching to ±6 on each axis, listed in order
    // around the outline.
    plusShapeCoordinates.addRecord(-2,6);
    plusShapeCoordinates.addRecord(2,6);
    plusShapeCoordinates.addRecord(2,2);
    plusShapeCoordinates.addRecord(6,2);
    plusShapeCoordinates.addRecord(6,-2);
    plusShapeCoordinates.addRecord(2,-2);
    plusShapeCoordinates.addRecord(2,-6);
    plusShapeCoordinates.addRecord(-2,-6);
    plusShapeCoordinates.addRecord(-2,-2);
    plusShapeCoordinates.addRecord(-6,-2);
    plusShapeCoordinates.addRecord(-6,2);
    plusShapeCoordinates.addRecord(-2,2);
    
    FORMAT.addField('T', V_POINTS, Res.get().getString("chPoints"), plusShapeCoordinates);
    FORMAT.addBinding(V_POINTS+ "#hidden", "{" + VF_TYPE + "} != "+POLYGON);
    
    FORMAT.addField('F', VF_INNER_RADIUS, Res.get().getString("chInnerRadius"), 3f);
    FORMAT.addBinding(VF_INNER_RADIUS+ "#hidden", "{" + VF_TYPE + "} != "+STAR);
    FORMAT.addField('F', VF_OUTER_RADIUS, Res.get().getString("chOuterRadius"), 6f);
    FORMAT.addBinding(VF_OUTER_RADIUS+ "#hidden", "{" + VF_TYPE + "} != "+STAR);
    // A star needs at least 3 branches; it defaults to 5, with radii 3 and 6.
    FORMAT.addField(FieldFormat.create(VF_BRANCHES_COUNT,'I',Res.get().getString("chBranchesCount"), 5).addValidator(new LimitsValidator(3, Integer.MAX_VALUE)));
    FORMAT.addBinding(VF_BRANCHES_COUNT+ "#hidden", "{" + VF_TYPE + "} != "+STAR);

    // Derived after every field and binding is added, so the nullable copy includes them all.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
  }

  public static Object toTable(Shape value) {
    return toTable(value, null);
  }

  public static Object toTable(Shape value, TableFormat format) {
    // A null format falls back to FORMAT, so the single-argument toTable always uses the
    // non-nullable layout.
    DataRecord rec = new DataRecord(format != null ? format : FORMAT);
    if (value == null) {
      // Formats without isNull, such as plain FORMAT, turn a null shape into a null result;
      // nullable formats yield a record flagged isNull.
      if (!rec.hasField("isNull")) {
        return null;
      }
      rec.setValue("isNull", true);
    } else if (value instanceof RectangularShape) {
      RectangularShape rs = (RectangularShape) value;
      rec.setValue(VF_X, (float) rs.getX());
      rec.setValue(VF_Y, (float) rs.getY());
      rec.setValue(VF_W, (float) rs.getWidth());
      rec.setValue(VF_H, (float) rs.getHeight());

      if (value instanceof RoundRectangle2D) {
        RoundRectangle2D rr = (RoundRectangle2D) value;
        rec.setValue(VF_ARC_W, (float) rr.getArcWidth());
        rec.setValue(VF_ARC_H, (float) rr.getArcHeight());

        rec.setValue(VF_TYPE, ROUNDED_RECTANGLE);
      } else if (value instanceof Arc2D) {
        Arc2D arc = (Arc2D) value;

        rec.setValue(VF_START, (float) arc.getAngleStart());
        rec.setValue(VF_EXTENT, (float) arc.getAngleExtent());
        rec.setValue(VF_ARC_TYPE, arc.getArcType());

        rec.setValue(VF_TYPE, ARC);
      } else if (value instanceof Rectangle2D) {
        rec.setValue(VF_TYPE, RECTANGLE);
      } else if (value instanceof Ellipse2D) {
        rec.setValue(VF_TYPE, ELLIPSE);
      }

    } else if (value instanceof Line2D) {
      Line2D line = (Line2D) value;
      // A line stores its first endpoint in x and y and its second in width and height. For
      // example, (0,0)-(4,2) gives width 4 and height 2, and toBean reads them back the same way.
      rec.setValue(VF_X, (float) line.getX1());
      rec.setValue(VF_Y, (float) line.getY1());
      rec.setValue(VF_W, (float) line.getX2());
      rec.setValue(VF_H, (float) line.getY2());
      
      rec.setValue(VF_TYPE, LINE);
    } else if (value instanceof Polygon){
      Polygon polygon = (Polygon) value;
      // Only the first npoints entries of the coordinate arrays are copied.
      rec.setValue(V_POINTS, buildPointsTable(polygon.xpoints, polygon.ypoints, polygon.npoints));
      
      rec.setValue(VF_TYPE, POLYGON);
    } else if (value instanceof Star){
      Star star=(Star)value;
      rec.setValue(VF_X, (float) star.getX());
      rec.setValue(VF_Y, (float) star.getY());
      rec.setValue(VF_INNER_RADIUS, (float) star.getInnerRadius());
      rec.setValue(VF_OUTER_RADIUS, (float) star.getOuterRadius());
      rec.setValue(VF_BRANCHES_COUNT, star.getBranchesCount());
      
      rec.setValue(VF_TYPE, STAR);
    }
    
    // A shape of any other class returns a record without any values set here.
    return rec.wrap();

  }

  public static Shape toBean(Object value) {
    if (value == null) {
      return null;
    }
    DataRecord rec = ((DataTable) value).rec();
    // A nullable record flagged isNull stands for a null shape.
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    }

    Integer shapeType = rec.getInt("type");
    switch (shapeType) {
      case RECTANGLE:
        return new Rectangle2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H));      
      case ROUNDED_RECTANGLE:
        return new RoundRectangle2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H), rec.getFloat(VF_ARC_W), rec.getFloat(VF_ARC_H));
      case ELLIPSE:
        return new Ellipse2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H));      
      case ARC:
        return new Arc2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H), rec.getFloat(VF_START), rec.getFloat(VF_EXTENT), rec.getInt(VF_ARC_TYPE));
      case LINE:
        // width and height are read back as the second endpoint, mirroring toTable.
        return new java.awt.geom.Line2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_W), rec.getFloat(VF_H));
      case POLYGON:
        // Row 0 holds the x coordinates and row 1 the y coordinates; the vertex count is taken
        // from the x row's length.
        int[][] points=buildPoints(rec.getDataTable(V_POINTS));
        return new Polygon(points[0], points[1], points[0].length);
      case STAR:
        return new Star(rec.getFloat(VF_X), rec.getFloat(VF_Y), rec.getFloat(VF_INNER_RADIUS), rec.getFloat(VF_OUTER_RADIUS), rec.getInt(VF_BRANCHES_COUNT));
    }

    // Reached only for a type code outside the seven cases, which yields null.
    return null;
  }
  
  // Coordinate arrays of a Polygon may be longer than its point count
  private static DataTable buildPointsTable(int[] xpoints, int[] ypoints, int npoints){
    DataTable pointsTable=new DataTable(TF_POINTS);
    
    // Also guards against arrays shorter than npoints. For example, npoints 3 with arrays of
    // length 4 copies 3 rows.
    int len=Math.min(npoints, Math.min(xpoints.length, ypoints.length));
    for (int i = 0; i < len; i++) {      
      pointsTable.addRecord()
          .setValue(VF_X, xpoints[i])
          .setValue(VF_Y, ypoints[i]);
    }
    return pointsTable;
  }
  
  private static int[][] buildPoints(DataTable pointsTable){
    // Sized to the record count and filled in iteration order, so vertex order is kept. An empty
    // table gives zero-length arrays, and so a polygon with no points.
    int[][] points=new int[2][pointsTable.getRecordCount()];
    int i=0;
    for (DataRecord xRecord : pointsTable) {
      points[0][i]=xRecord.getInt(VF_X);
      points[1][i]=xRecord.getInt(VF_Y);
      i++;
    }
    return points;
  }

  public FCShape() {
    super(Shape.class, FORMAT);
  }

  /**
   * Passes the caller's format through, so FORMAT_NULLABLE can be used to carry null shapes.
   */
  @Override
  public Object convertToTable(Shape value, TableFormat format) {
    return toTable(value, format);
  }

  @Override
  public Shape convertToBean(Object value, Shape originalValue) {
    return toBean(value);
  }

}
