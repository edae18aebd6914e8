/*
 * Draws an ellipse widget as the ellipse inscribed in the component's width and height, using the
 * shared drawing renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WEllipse;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class EllipseSwingRenderer extends DrawingSwingRenderer<WEllipse, WAbstractContext<WComponentContext, WEllipse>>
{

  public EllipseSwingRenderer(WAbstractContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }

  @Override
  protected Shape getDrawingShape(WEllipse component)
  {
    // The ellipse fills the bounding box from the origin. Example: width 40 and height 20 give an
    // ellipse spanning (0,0) to (40,20).
    return new Ellipse2D.Float(0, 0, component.getWidth(), component.getHeight());
  }

}
