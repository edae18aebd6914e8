/*
 * Renders an arrow drawing whose shape is built by the component's arrowSample. The component is
 * read from getComponent() each time the shape is requested.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.drawing.WArrow;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Shape;

public class ArrowSwingRenderer extends DrawingSwingRenderer<WArrow, WAbstractContext<WComponentContext, WArrow>>
{
	public ArrowSwingRenderer(WAbstractContext componentContext, AbstractSwingWidgetEngine engine)
	{
		super(componentContext, engine);
	}
	
	@Override
	protected Shape getDrawingShape(WArrow component)
	{
		return getComponent().arrowSample();
	}
}
