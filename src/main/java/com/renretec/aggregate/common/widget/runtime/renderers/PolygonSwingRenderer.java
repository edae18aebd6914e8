/*
 * Draws a polygon widget as a closed path through its points, scaled to the widget's size. The
 * path is first built in reference coordinates, then stretched by width and height. The closePath
 * hook lets subclasses leave the path open.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WPolygon;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

public class PolygonSwingRenderer extends DrawingSwingRenderer<WPolygon, WAbstractContext<WComponentContext, WPolygon>>
{

  public PolygonSwingRenderer(WAbstractContext c, AbstractSwingWidgetEngine engine)
  {
    super(c, engine);
  }

  /**
   * The scale means points act as fractions of the component box: a point (0.5, 1) on a 200 by 100
   * component lands at (100, 100).
   */
  protected Shape getDrawingShape(WPolygon component)
  {    
    /*
     * Scale the reference path to the component size
     */
    AffineTransform at = AffineTransform.getScaleInstance(component.getWidth(), component.getHeight());
    Path2D.Float p = createReferencePath(component.getPoints());
    p.transform(at);
    return p;
  }

  protected boolean closePath()
  {
    return true;
  }

  /**
   * An empty list still yields a valid path holding a single moveTo(0, 0), so the scale transform
   * and closing always have a current point.
   */
  private Path2D.Float createReferencePath(List<Point2D.Float> points)
  {
    Path2D.Float p = new Path2D.Float();
    if (points.isEmpty())
    {
      
      p.moveTo(0, 0);
    }
    else
    {
      boolean first = true;
      for (Point2D.Float point : points)
      {
        if (first == true)
        {
          p.moveTo(points.get(0).x, points.get(0).y);
          first = false;
        }
        else
        {
          p.lineTo(point.x, point.y);
        }
      }
    }
    // Always true here; PolylineSwingRenderer returns false, so its lines are not joined back to
    // the first point.
    if (closePath())
    {
      p.closePath();
    }
    return p;
  }

}
