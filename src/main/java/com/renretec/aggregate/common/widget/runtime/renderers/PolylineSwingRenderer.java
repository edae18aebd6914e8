/*
 * Draws a polyline widget as an open path, reusing the polygon path building with closing turned
 * off, then strokes optional arrow heads at either end. Each arrow head is built around the
 * origin, then moved, turned and scaled onto an end point. The head is oriented by its
 * neighbouring point, so arrows are drawn only when there are at least two points.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.drawing.WPolygon;
import com.renretec.aggregate.common.widget.drawing.WPolyline;
import com.renretec.aggregate.common.widget.drawing.WPolylineContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

public class PolylineSwingRenderer extends PolygonSwingRenderer
{

  public PolylineSwingRenderer(WPolylineContext c, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext)c, engine);
  }
  
  protected void drawComponent(Graphics2D gg, WPolygon component)
  {    
    // Arrows are drawn after the line, so they are stroked on top of it with the same Graphics2D
    // state.
    super.drawComponent(gg, component);
    drawLineDecorations(gg);
  }  

  protected boolean closePath()
  {
    return false;
  }
  
  private void drawLineDecorations (Graphics2D g)
  {  
    WPolyline wPolyline = (WPolyline)getComponent();
    List<Point2D.Float> points = wPolyline.getPoints();
    // Matches the scaling in getDrawingShape, so arrow tips meet the drawn line ends.
    AffineTransform at = new AffineTransform();
    at.scale(wPolyline.getWidth(), wPolyline.getHeight());
    if (points.size() >= 2)
    {
      if (wPolyline.isStartArrow())
      {
        g.draw(getTransformedDecoratorPath(at.transform(points.get(0), null), at.transform(points.get(1), null)));
      }
      if (wPolyline.isEndArrow())
      {
        // The end arrow uses the last point as tip and the one before it as direction, mirroring
        // the start arrow.
        g.draw(getTransformedDecoratorPath(at.transform(points.get(points.size() - 1), null), 
            at.transform(points.get(points.size() - 2), null)));
      }      
    }
      
  }
  
  private Path2D.Double getTransformedDecoratorPath(Point2D p1, Point2D p2)
  {
    Path2D.Double path = getDecoratorPath();
   
    double strokeWidth = (getComponent().getStroke() == null) ? 1 : getComponent().getStroke().getLineWidth();
    
    AffineTransform transform = new AffineTransform();
    transform.translate(p1.getX(), p1.getY());
    // The head's arms point along +y, and this angle turns +y toward p2: for p1 (0, 0) and p2 (0,
    // 10), atan2(0, 10) is 0 and no rotation is needed.
    transform.rotate(Math.atan2(p1.getX() - p2.getX(), p2.getY() - p1.getY()));
    if (strokeWidth > 1)
    {
      // Heads grow with thick strokes: a line width of 3 gives a scale of 1 + (3 - 1) / 2 = 2.
      transform.scale(1 + (strokeWidth-1) / 2, 1 + (strokeWidth-1) / 2);
    }
    
    path.transform(transform);
    
    return path;
  }
  
  /**
   * The tip sits at the origin and both arms run outerRadius away at the given angle in degrees
   * either side of +y; an angle of 30 and radius 10 puts the arms at (-5, 8.66) and (5, 8.66).
   */
  protected Path2D.Double getDecoratorPath()
  {
    WPolyline component = (WPolyline)getComponent();
    double outerRadius = component.getOuterRadius();
    double innerRadius = component.getInnerRadius();
    double angle = Math.toRadians(component.getAngle());
    double offset = 0;
    Path2D.Double path = new Path2D.Double();
    path.moveTo(outerRadius * Math.sin(-angle), offset + outerRadius * Math.cos(-angle));
    path.lineTo(0, offset);
    path.lineTo(outerRadius * Math.sin(angle), offset + outerRadius * Math.cos(angle));
    // A non-zero inner radius joins the arms through (0, innerRadius), giving a closed outline
    // instead of an open V.
    if (innerRadius != 0)
    {
      path.lineTo(0, innerRadius + offset);
      path.closePath();
    }
    return path;
  }

}
