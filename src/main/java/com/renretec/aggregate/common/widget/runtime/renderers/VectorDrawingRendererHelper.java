/*
 * Builds and reconfigures the Batik canvas that shows a vector drawing or a device image, and
 * keeps its geometry in step with the component's properties. A canvas is created from the drawing
 * bytes with listeners attached; once the SVG tree is built, the original size and viewBox are
 * stored on the component and the geometry is applied. Geometry changes set the root element's
 * preserveAspectRatio and viewBox inside an SVG update runnable, and set the canvas rendering
 * transform for scale, rotation and flips. A resize listener recomputes that transform around the
 * new centre.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;
import com.renretec.aggregate.common.widget.svg.SVGController;
import com.renretec.aggregate.common.widget.svg.SVGUtils;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.bridge.UpdateManagerListener;
import org.apache.batik.dom.svg.SVGOMAnimatedRect;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.GVTTreeRendererListener;
import org.apache.batik.swing.svg.GVTTreeBuilderAdapter;
import org.apache.batik.swing.svg.GVTTreeBuilderEvent;
import org.apache.batik.swing.svg.GVTTreeBuilderListener;
import org.apache.batik.util.RunnableQueue;
import org.w3c.dom.svg.SVGRect;
import org.w3c.dom.svg.SVGSVGElement;

public class VectorDrawingRendererHelper
{
	/**
	 * Property names that the Swing renderer routes to handleGeometryParameters instead of the SVG
	 * controller.
	 */
	public static final HashSet<String> GEOMETRY_PROPERTIES =
			new HashSet<>(Arrays.asList("height", "width", "horizontalAlign", "verticalAlign", "preserveAspectRatio", "scale", "quadrantRotation", "rotation", "xMarginPercent", "yMarginPercent", "flipHorizontal", "maximize", "flipVertical"));

	public static JSVGCanvas render(VectorDrawingRenderer renderer, GVTTreeRendererListener rendererListener, UpdateManagerListener managerListener)
	{
		try
		{
			WVectorDrawing component = renderer.getComponent();
			Data drawing = component.getDrawing();
			// Stays null when the component has no drawing or the drawing has no bytes, and is
			// then passed to the canvas as is.
			ByteArrayInputStream baos = null;

			if (drawing != null && drawing.getData() != null)
			{
				baos = new ByteArrayInputStream(drawing.getData());
			}

			return createSVGCanvas(component.getName(), baos, rendererListener, buildCompleteListener(renderer), managerListener, null);
		}
		catch (Exception ex)
		{
			// Any failure while building the canvas, checked or not, reaches the caller as an
			// unchecked IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	public static JSVGCanvas getSVGComponent(final WDevice device, String name, final Runnable runnable) throws IOException, InterruptedException
	{
		ByteArrayInputStream baos = null;
		// The device's image holder is dereferenced directly, so it must be non-null; only its
		// byte array may be null.
		byte[] imageData = device.getImage().getData();
		if (imageData != null)
		{
			baos = new ByteArrayInputStream(imageData);
		}

		// The same runnable is fired both when rendering completes and after each later update, so
		// it runs on every repaint, not just once; a null runnable means neither listener is
		// installed.
		GVTTreeRendererAdapter renderingCompleted = runnable != null ? new GVTTreeRendererAdapter()
		{
			@Override
			public void gvtRenderingCompleted(GVTTreeRendererEvent e)
			{
				runnable.run();
			}
		} : null;

		UpdateManagerAdapter updateCompleted = runnable != null ? new UpdateManagerAdapter()
		{
			@Override
			public void updateCompleted(UpdateManagerEvent e)
			{
				runnable.run();
			}
		} : null;

		// No build listener is passed for device images, so the original-dimension and geometry
		// steps of buildCompleteListener never run for them.
		return createSVGCanvas(name, baos, renderingCompleted, null, updateCompleted, device);
	}

	public static JSVGCanvas createSVGCanvas(String name, ByteArrayInputStream baos, GVTTreeRendererListener rendererListener, GVTTreeBuilderListener builderListener, UpdateManagerListener managerListener, WDevice device) throws IOException
	{
		return new JVectorDrawingCanvas(name, baos, rendererListener, builderListener, managerListener, device);
	}

	public static GVTTreeBuilderAdapter buildCompleteListener(final VectorDrawingRenderer renderer)
	{
		return new GVTTreeBuilderAdapter()
		{
			@Override
			public void gvtBuildCompleted(GVTTreeBuilderEvent e)
			{
				// The work is queued as a runnable through SVGUtils.updateSVG with the canvas
				// rather than done inside the build callback itself.
				final Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
						final JVectorDrawingCanvas canvas = (JVectorDrawingCanvas) renderer.getRender();
						WVectorDrawing component = renderer.getComponent();

						SVGSVGElement rootElement = canvas.getSVGDocument().getRootElement();
						// Has to come before handleGeometryParameters, because calculateViewBox
						// reads the original viewBox stored here.
						rememberOriginalDimensions(rootElement, component, canvas);

						VectorDrawingRendererHelper.handleGeometryParameters(renderer);

						canvas.setDisableInteractions(!component.isEnableInteractions());

						SVGController svgController = renderer.getSvgController();
						if (svgController != null)
						{
							svgController.setParameterValues(component);
						}
					}

					// Size is chosen in order: the viewBox if the attribute is given, else the
					// canvas's original width and height when both are positive, else the root
					// element's bounding box. The bounding box is stored separately in every case.
					private void rememberOriginalDimensions(SVGSVGElement rootElement, WVectorDrawing component, JVectorDrawingCanvas canvas)
					{
						// we should remember original viewBox to restore it later if we disable "maximize" property
						component.setOriginalViewBox(rootElement.getAttributeNS(null, "viewBox"));

						float width, height;
						SVGOMAnimatedRect viewBox = (SVGOMAnimatedRect) rootElement.getViewBox();

						if (viewBox.isSpecified())
						{
							width = viewBox.getBaseVal().getWidth();
							height = viewBox.getBaseVal().getHeight();
						}
						else
						{
							Float originalWidth = canvas.getOriginalWidth(), originalHeight = canvas.getOriginalHeight();
							if (originalWidth != null && originalHeight != null && originalWidth > 0 && originalHeight > 0)
							{
								width = originalWidth;
								height = originalHeight;
							}
							else
							{
								width = rootElement.getBBox().getWidth();
								height = rootElement.getBBox().getHeight();
							}
						}
						component.setOriginalWidth(width);
						component.setOriginalHeight(height);

						component.setBBoxWidth(rootElement.getBBox().getWidth());
						component.setBBoxHeight(rootElement.getBBox().getHeight());
					}
				};

				SVGUtils.updateSVG(renderer.getRender(), runnable);
			}
		};
	}

	public static void handleGeometryParameters(final VectorDrawingRenderer renderer)
	{
		final JVectorDrawingCanvas canvas = (JVectorDrawingCanvas) renderer.getRender();
		// Without an update manager there is no built SVG document to change, so geometry is
		// skipped; buildCompleteListener calls this again once the build is done.
		final boolean svgIsNotBuiltYet = canvas.getUpdateManager() == null; // so we shouldn't and can't do anything with SVG for now
		if (svgIsNotBuiltYet)
		{
			return;
		}

		final WVectorDrawing component = renderer.getComponent();

		// The transform and viewBox are computed on the calling thread and captured as finals for
		// the update runnable below.
		final AffineTransform transform = calculateTransform(canvas, component);
		final String viewBox = calculateViewBox(canvas, component);

		// In the Swing renderer this just runs the runnable directly.
		renderer.doIgnoreSavingChanges(new Runnable()
		{
			@Override
			public void run()
			{
				component.fixAspectRatioIfNeeded();
			}
		});

		SVGUtils.updateSVG(canvas, new Runnable()
		{
			@Override
			public void run()
			{
				// The document may be gone by the time the queued runnable runs.
				if (canvas.getSVGDocument() == null)
				{
					return;
				}

				SVGSVGElement svgRootElement = canvas.getSVGDocument().getRootElement();

				String currentPAR = svgRootElement.getAttributeNS(null, "preserveAspectRatio");
				// With aspect ratio kept, the attribute is the horizontal and vertical alignment
				// strings joined with no separator; otherwise it is "none". It is written only
				// when it differs from the current value.
				String preserveAspectRatio = component.isPreserveAspectRatio() ? component.getHorizontalAlign() + component.getVerticalAlign() : "none";
				if (!preserveAspectRatio.equals(currentPAR))
				{
					svgRootElement.setAttributeNS(null, "preserveAspectRatio", preserveAspectRatio);
				}

				// If "maximize" property is set, the new viewbox is computed by calculateViewBox().

				// If "maximize" property is dropped we try to revert changes to view box

				// If "maximize" property is unset, we change the viewbox
				// only if isn't already broken somehow
				String currentViewBox = svgRootElement.getAttributeNS(null, "viewBox");
				// An empty or null computed viewBox leaves the current one alone.
				if (viewBox != null && !viewBox.isEmpty() && currentViewBox != null && !viewBox.equals(currentViewBox))
				{
					svgRootElement.setAttributeNS(null, "viewBox", viewBox);
				}

				// AffineTransform.equals compares the matrix values, so an unchanged transform is
				// not set again.
				if (!transform.equals(canvas.getRenderingTransform()))
				{
					canvas.setRenderingTransform(transform);
				}
			}
		});
	}

	private static String calculateViewBox(JVectorDrawingCanvas canvas, WVectorDrawing component)
	{
		// Without maximize, the viewBox saved at build time is restored; with maximize, or with no
		// saved viewBox, a new one is built.
		String originalViewBox = component.getOriginalViewBox();
		boolean hasViewBoxAndNotMaximized = !component.isMaximize() && originalViewBox != null && !originalViewBox.isEmpty();
		if (hasViewBoxAndNotMaximized)
		{
			return originalViewBox;
		}
		else
		{
			return constructViewBox(canvas, component);
		}
	}

	private static String constructViewBox(JVectorDrawingCanvas canvas, WVectorDrawing component)
	{
		String viewBox = component.getOriginalViewBox();
		// Example: a bounding box at (10, 20) of size 100 x 50 with 5% margins gives xMargin 5 and
		// yMargin 2.5, so the box "5.0000 17.5000 110.0000 55.0000 " with a trailing space.
		// Locale.US keeps the dot as decimal separator.
		if (component.isMaximize())
		{
			try
			{
				SVGRect bBox = canvas.getSVGDocument().getRootElement().getBBox();
				double xMargin = .01 * bBox.getWidth() * component.getxMarginPercent();
				double yMargin = .01 * bBox.getHeight() * component.getyMarginPercent();
				viewBox = String.format(Locale.US, "%.4f %.4f %.4f %.4f ", bBox.getX() - xMargin, bBox.getY() - yMargin, bBox.getWidth() + 2 * xMargin, bBox.getHeight() + 2 * yMargin);
			}
			catch (Exception ignored)
			{
			}
		}
		else
		{
			boolean hasOriginalDimensions = canvas.getOriginalWidth() != null && canvas.getOriginalHeight() != null;

			// Because && binds tighter than ||, a null viewBox always takes this branch, while an
			// empty one takes it only when the canvas has original width and height.
			if (viewBox == null || viewBox.isEmpty() && hasOriginalDimensions)
			{
				// A missing original X or Y counts as 0.
				viewBox = String.format(Locale.US, "%.4f %.4f %.4f %.4f ", canvas.getOriginalX() == null ? 0 : canvas.getOriginalX(), canvas.getOriginalY() == null ? 0 : canvas.getOriginalY(), canvas.getOriginalWidth(), canvas.getOriginalHeight());
			}
		}
		return viewBox;
	}

	/**
	 * Scale, rotation and flips are applied about the canvas centre: translate to the centre,
	 * rotate, scale, translate back. Example: on a 200 x 100 canvas the centre is (100, 50) and
	 * stays fixed. A horizontal flip at scale 1 maps x to 200 - x.
	 */
	private static AffineTransform calculateTransform(JSVGCanvas canvas, WVectorDrawing component)
	{
		double tx = canvas.getWidth() / 2.0;
		double ty = canvas.getHeight() / 2.0;
		int fh = component.isFlipHorizontal() ? -1 : 1;
		int fv = component.isFlipVertical() ? -1 : 1;

		AffineTransform transform = AffineTransform.getTranslateInstance(tx, ty);
		// A non-zero quadrant rotation turns in steps of 90 degrees and overrides the free
		// rotation angle. The scale is then multiplied by the component's quadrant-rotation scale
		// factor.
		if (component.getQuadrantRotation() != 0)
		{
			float quadrantRotationScale = component.getQuadrantRotationScale();
			transform.quadrantRotate(component.getQuadrantRotation());
			transform.scale(fh * component.getScale()* quadrantRotationScale, fv * component.getScale()* quadrantRotationScale);
		}
		else
		{
			transform.rotate(Math.toRadians(component.getRotation()));
			transform.scale(fh * component.getScale(), fv * component.getScale());
		}

		transform.translate( - tx,  - ty);
		return transform;
	}

	public static ComponentAdapter resizedListener(final VectorDrawingRenderer renderer)
	{
		return new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				JSVGCanvas canvas = renderer.getRender();

				// Before the SVG is built there is no update manager, and resizes are ignored.
				if (canvas.getUpdateManager() != null)
				{
					RunnableQueue rq = canvas.getUpdateManager().getUpdateRunnableQueue();
					if (rq != null)
					{
						// The transform is recomputed around the new centre whether or not the update
						// queue has pending runnables, under the queue's iterator lock so it cannot
						// race with the queue.
						synchronized (rq.getIteratorLock())
						{
							AffineTransform transform = calculateTransform(canvas, renderer.getComponent());
							if (!transform.equals(canvas.getRenderingTransform()))
							{
								canvas.setRenderingTransform(transform);
							}
						}
					}
				}
			}
		};
	}
}
