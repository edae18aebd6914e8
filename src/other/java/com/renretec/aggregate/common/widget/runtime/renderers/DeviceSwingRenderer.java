/*
 * Renders a device widget through DeviceRendererHelper and keeps its text labels live. Each
 * label's expression is evaluated on a java.util.Timer thread and the result is written on the
 * Swing event thread. createRender rebuilds the label map and the panel. SVG processing on the
 * last panel is stopped whenever a render is set, a new panel is built, or the renderer stops. A
 * cancelled Timer cannot schedule again, so start and a labels change both replace it before
 * rescheduling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.DeviceLabel;
import com.renretec.aggregate.common.widget.WDevice;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.context.WDeviceContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class DeviceSwingRenderer extends DefaultSwingComponentRenderer<WDevice, WDeviceContext, JComponent, SwingRendererSupport> {

  /**
   * Replaced with a new instance after every cancel, because a cancelled Timer rejects new tasks.
   */
  private Timer labelEvaluaterTimer = new Timer();

  /**
   * Keyed by label expression; the timer tasks look labels up here to set their text.
   */
  private Map<String, JLabel> labels;

  /**
   * The most recently created panel, kept so its SVG processing can be stopped later.
   */
  private JComponent panel;

  public DeviceSwingRenderer(final WDeviceContext component, final AbstractSwingWidgetEngine engine) {

    super(component, engine);
  }

  @Override
  public void setRender(final JComponent render) {

    // Stops SVG work on the last panel this renderer built, which may differ from the render being
    // replaced.
    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
    
    super.setRender(render);
  }

  public JComponent createRender() {

    // The label map is rebuilt before the panel because the helper places these labels into the
    // new panel.
    labels = DeviceRendererHelper.createLabels(getComponent().getLabels());

    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }

    try {
      panel = DeviceRendererHelper.createRender(getComponent(), this, getEngine().getViewer(), labels, null);
    } catch (Exception ex) {
      throw new IllegalStateException("Error while creating object component for component '" + getComponent().getName() + "': " + ex.getMessage(), ex);
    }

    return panel;
  }

  @Override
  public void componentPropertyChanged(final String prop) {

    if (prop.equals("status") || prop.equals("image") || prop.equals("labels") || WidgetConstants.CONSTRAINTS_PROPERTIES_LIST.contains(prop)) {
      
      // Drops the current render; the override above first stops SVG processing on the old panel.
      setRender(null);

      WContainerContext parent = getEngine().getViewer().getParentContext(getComponentContext());
      
      // Refresh the parent layout through its width listener
      getEngine().getViewer().getComponentRenderer(parent).componentPropertyChanged("width");

      if (prop.equals("labels")) {
        // The label set changed, so all existing tasks are discarded and one task is scheduled per
        // current label.
        labelEvaluaterTimer.cancel();
        labelEvaluaterTimer = new Timer();

        scheduleLabelsEvaluator();
      }

    }
    super.componentPropertyChanged(prop);
  }

  @Override
  public void start() {

    super.start();

    labelEvaluaterTimer.cancel();
    labelEvaluaterTimer = new Timer();

    scheduleLabelsEvaluator();
  }

  private void scheduleLabelsEvaluator() {

    if (getComponent().getLabels() == null) {
      return;
    }

    final Evaluator evaluator = getEngine().getBindingProcessor().getEvaluator();

    // One task per label runs at once (delay 0) and then every getPeriod() milliseconds. All tasks
    // share one timer thread, so a slow evaluation delays the others.
    for (final DeviceLabel le : getComponent().getLabels()) {
      labelEvaluaterTimer.schedule(new TimerTask() {

        @Override
        public void run() {

          try {
            final Object labVal = evaluator.evaluate(new Expression(le.getExpression()));
            // Label text is set on the Swing event thread, since Swing components must not be
            // changed from the timer thread.
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {

                // A null result clears the label text.
                if (labVal == null) {
                  labels.get(le.getExpression()).setText(null);
                } else {
                  labels.get(le.getExpression()).setText(labVal.toString());
                }

              }
            });

          } catch (Exception ex) {
            // The exception is caught inside run, so a failed evaluation is only logged and the
            // task keeps its schedule.
            Logger.getLogger("ag.widgets").warn("Error while evaluating expression (" + le.getExpression() + "): " + ex.getMessage(), ex);
          }

        }
      }, 0, le.getPeriod());

    }

  }

  @Override
  public void stop() {

    super.stop();
    // Cancels all label tasks; start creates a new timer before scheduling again.
    labelEvaluaterTimer.cancel();
    if (panel != null) {
      DeviceRendererHelper.stopSVGProcessing(panel);
    }
  }
}
