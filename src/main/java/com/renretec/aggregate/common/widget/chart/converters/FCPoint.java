/*
 * Stores a point as one record of float x and y and builds a point back from it. toTable and
 * toBean are static helpers for other converters; convertToBean adds the step that writes the
 * values into an existing point when the caller supplies one that is not a Point2D.Float.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.awt.geom.Point2D;

/**
 * Converts a point to and from a one-record table of its coordinates. Points are read back as
 * Point2D.Float unless the original value was another kind of point.
 */
public class FCPoint extends AbstractFormatConverter<Point2D>
{
  public static final String VF_X = "x";
  public static final String VF_Y = "y";
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // Both coordinates are float fields, so double precision is not kept.
    FORMAT.addField(FieldFormat.create("<" + VF_X + "><F><A=0.0><D=X>"));
    FORMAT.addField(FieldFormat.create("<" + VF_Y + "><F><A=0.0><D=Y>"));
    // Names a record like a coordinate pair, so x 1.5 and y 2.0 read as (1.5, 2.0).
    FORMAT.setNamingExpression(new Expression("'(' + {" + VF_X + "} + ', ' + {" + VF_Y + "} + ')'"));
    
    DataTableConversion.registerFormatConverter(new FCPoint());
  }
  
  public FCPoint()
  {
    super(Point2D.class, FORMAT);
  }
  
  public static DataTable toTable(Point2D point)
  {
    DataRecord rec = new DataRecord(FORMAT);
    // A null point gives a record with no coordinates written rather than a null table.
    if (point != null)
    {
      // Narrows each coordinate to float: a Point2D.Double at x 0.1 comes back as the float
      // nearest 0.1.
      rec.setValue(VF_X, (float) point.getX());
      rec.setValue(VF_Y, (float) point.getY());
    }
    return rec.wrap();
  }
  
  public static Point2D toBean(DataTable table)
  {
    // A null or empty table has no record, so no point is built.
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    DataRecord rec = table.rec();
    return new Point2D.Float(rec.getFloat(VF_X), rec.getFloat(VF_Y));
  }
  
  @Override
  public Object convertToTable(Point2D value, TableFormat format)
  {
    return toTable(value);
  }
  
  @Override
  public Point2D convertToBean(Object value, Point2D originalValue)
  {
    Point2D point = toBean((DataTable) value);
    // Writes the coordinates into the caller's point and returns that same object, so a
    // Point2D.Double stays a Double; a Float or a missing original gets the new instance.
    if (point != null && originalValue != null && !(originalValue instanceof Point2D.Float))
    {
      originalValue.setLocation(point.getX(), point.getY());
      return originalValue;
    }
    return point;
  }
}
