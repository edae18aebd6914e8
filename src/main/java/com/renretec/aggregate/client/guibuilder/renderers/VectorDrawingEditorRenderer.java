/*
 * Renders the vector drawing widget in the designer on a Batik JSVGCanvas. createRender builds the
 * canvas through VectorDrawingRendererHelper and gives it listeners that repaint the main template
 * component on the Swing thread after each rendering or update. It also binds an SVGController to
 * the canvas document to apply SVG-specific property changes. Every path that builds, replaces or
 * stops the render first halts processing on the current canvas. doIgnoreSavingChanges runs a task
 * with template change recording switched off and then restores the previous setting.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.TemplateChangesManager;
import com.renretec.aggregate.common.widget.component.WVectorDrawing;
import com.renretec.aggregate.common.widget.context.WVectorDrawingContext;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.VectorDrawingRendererHelper;
import com.renretec.aggregate.common.widget.svg.SVGController;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;

public class VectorDrawingEditorRenderer extends AbstractEditorRenderer<WVectorDrawing, WVectorDrawingContext, DesignerModeComponentRenderer, JSVGCanvas> implements VectorDrawingRenderer
{
  /**
   * The canvas from the last createRender; the property handlers and getCanvas use it, and it is
   * null before the first render.
   */
  private JSVGCanvas canvas;
  private SVGController svgController;

  /**
   * Batik reports rendering completion from its own worker threads, so the task is posted to the
   * Swing event dispatch thread.
   */
  public static GVTTreeRendererAdapter renderingListener(final Runnable doRun)
  {
    return new GVTTreeRendererAdapter()
    {
      @Override
      public void gvtRenderingCompleted(GVTTreeRendererEvent e)
      {
        SwingUtilities.invokeLater(doRun);
      }
    };
  }

  /**
   * Same hand-off to the event dispatch thread, for completion of a dynamic document update.
   */
  public static UpdateManagerAdapter updateComplete(final Runnable doRun)
  {
    return new UpdateManagerAdapter()
    {
      @Override
      public void updateCompleted(UpdateManagerEvent e)
      {
        SwingUtilities.invokeLater(doRun);
      }
    };
  }

  public VectorDrawingEditorRenderer(GUIBuilder guiBuilder, WVectorDrawingContext im)
  {
    super(guiBuilder, im);
  }

  @Override
  public void componentPropertyChanged(String prop)
  {
    if ("drawing".equals(prop))
    {
      // Recreating render
      setRender(null);
      ((EditorRendererSupport) getRendererSupport()).resetWidth();
    }
    else
    {
      // Geometry properties go through the helper, enableInteractions toggles the canvas, and
      // anything else goes to the SVG controller; every branch then reaches the superclass.
      if (VectorDrawingRendererHelper.GEOMETRY_PROPERTIES.contains(prop))
      {
        VectorDrawingRendererHelper.handleGeometryParameters(this);
      }
      else
      {
        if ("enableInteractions".equals(prop))
        {
          // The canvas takes a disable flag, so the model's enable value is negated.
          canvas.setDisableInteractions(!getComponent().isEnableInteractions());
        }
        else
        {
          svgController.handleSVGParameter(getComponent(), prop, canvas);
        }
      }
    }
    
    super.componentPropertyChanged(prop);
  }

  @Override
  public JSVGCanvas createRender()
  {
    // Any previous canvas stops processing before a new one replaces it.
    stopProcessing();

    canvas = VectorDrawingRendererHelper.render(this, renderingListener(runnableRepaint()), updateComplete(runnableRepaint()));
    // A new controller is bound to each new canvas's SVG document, so it never points at a
    // discarded document.
    svgController = new SVGController((SVGOMDocument) canvas.getSVGDocument());
    canvas.addComponentListener(VectorDrawingRendererHelper.resizedListener(this));
    return canvas;
  }

  /**
   * Runs the target without recording template steps for what it changes.
   */
  @Override
  public void doIgnoreSavingChanges(Runnable target)
  {
    TemplateChangesManager tcm = ((GUIBuilder) getEngine()).getTemplateChangesManager();
    // The previous flag is saved and restored in finally, so a nested call keeps the outer state
    // even when the target throws; if saves were already stopped, they stay stopped afterwards.
    boolean stopSaves = tcm.isStopSaves();
    tcm.setStopSaves(true);
    try
    {
      target.run();
    }
    finally
    {
      tcm.setStopSaves(stopSaves);
    }
  }
  
  @Override
  public void setRender(JSVGCanvas component)
  {
    // Stops the current canvas before the superclass swaps the render, including when it is
    // cleared with null on a "drawing" change.
    stopProcessing();
    super.setRender(component);
  }

  @Override
  public void stop()
  {
    stopProcessing();
    super.stop();
  }

  public JSVGCanvas getCanvas()
  {
    return canvas;
  }

  public SVGController getSvgController()
  {
    return svgController;
  }

  private void stopProcessing()
  {
    if (canvas != null)
    {
      canvas.stopProcessing();
    }
  }

  private Runnable runnableRepaint()
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        // Nothing is repainted when the viewer has no main template component.
        JComponent main = getEngine().getViewer().getMainTemlateComponent();
        if (main != null)
        {
          main.repaint();
        }
      }
    };
  }

}
