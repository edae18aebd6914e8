/*
 * Renders a device widget and keeps its labels up to date. Each call to createRender builds a
 * fresh evaluator and label map and asks DeviceRendererHelper to lay out the panel. start
 * schedules one repeating timer task per label, which evaluates the label's expression off the
 * Swing thread and then sets the text on the event thread. Property changes either recolour the
 * vector drawing in place, for status, or throw away the render and reschedule label updates. Any
 * SVG processing in the previous panel is stopped whenever the render is replaced or the renderer
 * stops.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WDevice;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.util.JVectorDrawingCanvas;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class DeviceSwingRenderer extends DefaultSwingComponentRenderer<WDevice, WDeviceContext, JComponent, SwingRendererSupport>
{
  /**
   * Created again on each createRender, from the binding processor's default resolver, and shared
   * by all label tasks.
   */
  private Evaluator evaluator;
  /**
   * A cancelled Timer cannot take new tasks, so each reschedule first cancels this one and then
   * replaces it.
   */
  private Timer labelEvaluaterTimer = new Timer();
  /**
   * Maps each label expression to its JLabel, built by createRender. Timer tasks look labels up
   * here by expression.
   */
  private Map<String, JLabel> labels;
  /**
   * The panel last built by createRender. It is kept so that its SVG processing can be stopped
   * when the render is replaced or stopped.
   */
  private JComponent panel;

  public DeviceSwingRenderer(WDeviceContext component, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext) component, engine);
  }
  
  @Override
  public void setRender(JComponent component)
  {
    // Stops the drawing in the outgoing panel before the render reference changes, including when
    // the render is set to null.
    if (panel != null)
    {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
    
    super.setRender(component);
  }

  @Override
  public JComponent createRender()
  {
    ReferenceResolver rr = getEngine().getBindingProcessor().getEvaluator().getDefaultResolver();
    evaluator = new Evaluator(rr.getContextManager(), rr.getDefaultContext(), rr.getDefaultTable(), rr.getCallerController());

    // The labels are rebuilt before the panel because the layout takes the JLabels from this map.
    labels = DeviceRendererHelper.createLabels(getComponent().getLabels());
    
    if (panel != null)
    {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }

    try
    {
      panel = DeviceRendererHelper.createRender(getComponent(), this, getEngine().getViewer(), labels, null);
    }
    catch (Exception ex)
    {
      // Checked exceptions from image loading or SVG setup become an unchecked error that names
      // the component.
      throw new IllegalStateException("Error while creating object component for component '" + getComponent().getName() + "': " + ex.getMessage(), ex);
    }

    return panel;
  }

  @Override
  public void componentPropertyChanged(String prop)
  {
    if ("status".equals(prop))
    {
      JVectorDrawingCanvas canvas = DeviceRendererHelper.findVectorDrawingCanvas(getRender());
      
      if (canvas != null)
      {
        // A status change only recolours the existing vector canvas, with no rebuild. With a
        // raster image there is no canvas, so nothing changes.
        canvas.setMatrixColor(getComponent().getColor());
      }
    }
    else if (prop.equals("image") || prop.equals("labels") || WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(prop))
    {
      // Clears the render so that it is built again. The parent's renderer then gets a width
      // change so it can lay out the rebuilt component.
      setRender(null);

      WContainerContext parent = getEngine().getViewer().getParentContext(getComponentContext());

      getEngine().getViewer().getComponentRenderer(parent).componentPropertyChanged("width");

      if (prop.equals("labels"))
      {
        labelEvaluaterTimer.cancel();
        labelEvaluaterTimer = new Timer();

        scheduleLabelsEvaluator();
      }
    }

    super.componentPropertyChanged(prop);
  }

  @Override
  public void start()
  {
    super.start();

    labelEvaluaterTimer.cancel();
    labelEvaluaterTimer = new Timer();

    scheduleLabelsEvaluator();
  }

  /**
   * Each label gets its own task, which runs at once and then every le.getPeriod() milliseconds. A
   * null label list schedules nothing.
   */
  private void scheduleLabelsEvaluator()
  {
    if (getComponent().getLabels() != null)
    {
      for (final DeviceLabel le : getComponent().getLabels())
      {
        labelEvaluaterTimer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            try
            {
              if (getComponent().getSource() != null)
              {
                // Resolves the component's source relative to the current default context and
                // makes it the default for evaluation. Because the evaluator is shared, this also
                // affects every other label task.
                Context source = evaluator.getDefaultResolver().getDefaultContext().get(getComponent().getSource(), getEngine().getCallerController());
                evaluator.getDefaultResolver().setDefaultContext(source);
              }

              final Object labVal = evaluator.evaluate(new Expression(le.getExpression()));

              // The value is computed on the timer thread, but the JLabel is updated only on the
              // Swing event thread. A null value clears the text.
              SwingUtilities.invokeLater(new Runnable()
              {
                @Override
                public void run()
                {
                  if (labVal == null)
                    labels.get(le.getExpression()).setText(null);
                  else
                    labels.get(le.getExpression()).setText(labVal.toString());
                }
              });
            }
            catch (Exception ex)
            {
              // An evaluation failure is reported as an event on the component context, and the
              // task stays scheduled for its next run.
              getComponentContext().fireExceptionEvent(MessageFormat.format(Cres.get().getString("exprErrEvaluatingExpr"), le.getExpression()) + " " + ex.getMessage(), ex);
            }
          }
        }, 0, le.getPeriod());
      }
    }
  }
  
  @Override
  public void stop()
  {
    super.stop();
    
    labelEvaluaterTimer.cancel();
    
    if (panel != null)
    {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
  }
}
