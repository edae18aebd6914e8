/*
 * Swing renderer that shows a vector drawing on a Batik canvas. Each changed component property is
 * sent to the geometry helper, to the canvas's interaction switch, or to an SVG controller bound
 * to the canvas's document. createRender builds the canvas together with its controller and resize
 * listener; a new render and stop both halt the previous canvas's processing first.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.svg.SVGController;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;

public class VectorDrawingSwingRenderer extends DefaultSwingComponentRenderer<WVectorDrawing, WVectorDrawingContext, JSVGCanvas, SwingRendererSupport> implements VectorDrawingRenderer
{
	private JSVGCanvas canvas;
	private SVGController svgController;

	public VectorDrawingSwingRenderer(WVectorDrawingContext im, AbstractSwingWidgetEngine engine)
	{
		super(im, engine);
	}

	@Override
	public void componentPropertyChanged(String prop)
	{
		// A new drawing is passed to the base class as a "width" change and skips the routing
		// below.
		if (prop.equals("drawing") )
		{
			super.componentPropertyChanged("width");
			return;
		}

		if (VectorDrawingRendererHelper.GEOMETRY_PROPERTIES.contains(prop))
		{
			VectorDrawingRendererHelper.handleGeometryParameters(this);
		}
		else if ("enableInteractions".equals(prop))
		{
			canvas.setDisableInteractions(!getComponent().isEnableInteractions());
		}
		else
		{
			// Any property that is neither geometry nor the interaction switch goes to the SVG
			// controller, so createRender must have run first.
			svgController.handleSVGParameter(getComponent(), prop, canvas);
		}

		// Every property that gets this far is also passed to the base class under its own name.
		super.componentPropertyChanged(prop);
	}

	@Override
	public JSVGCanvas createRender()
	{
		stopProcessing();
		// Only in an embedded editor does each finished SVG update also repaint the main frame.
		UpdateManagerAdapter updateComplete = getEngine().isEmbedded() && getEngine().isEditor() ? new UpdateManagerAdapter()
		{
			@Override
			public void updateCompleted(UpdateManagerEvent e)
			{
				getEngine().getMainFrame().repaint();
			}
		}: null;

		canvas = VectorDrawingRendererHelper.render(this, null, updateComplete);

		svgController = new SVGController((SVGOMDocument) canvas.getSVGDocument());
		canvas.addComponentListener(VectorDrawingRendererHelper.resizedListener(this));
		return canvas;
	}

	@Override
	public void setRender(JSVGCanvas component)
	{
		stopProcessing();
		super.setRender(component);
	}

	@Override
	public void stop()
	{
		stopProcessing();
		super.stop();
	}

	@Override
	public SVGController getSvgController()
	{
		return svgController;
	}

	@Override
	public void doIgnoreSavingChanges(Runnable runnable)
	{
		// This renderer keeps no separate record of changes, so the runnable just runs.
		runnable.run();
	}

	private void stopProcessing()
	{
		if (canvas != null)
		{
			canvas.stopProcessing();
		}
	}
}
