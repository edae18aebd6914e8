/*
 * Draws a rectangle widget by replacing the ellipse renderer's shape with a rounded rectangle at
 * the origin sized to the widget, with corner rounding from its arc width and height.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.drawing.WEllipse;
import com.renretec.aggregate.common.widget.drawing.WRectangle;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

public class RectangleSwingRenderer extends EllipseSwingRenderer
{

  public RectangleSwingRenderer(WAbstractContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }  
  
  protected Shape getDrawingShape(WEllipse component)
  {
    // The cast requires the component to be a WRectangle.
    WRectangle rectangle = (WRectangle)component;
    return new RoundRectangle2D.Float(0, 0, rectangle.getWidth(), rectangle.getHeight(), rectangle.getArcWidth(), rectangle.getArcHeight());
  }

}
