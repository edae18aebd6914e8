/*
 * Renders a progress bar widget as a JProgressBar set up from the widget's orientation, range and
 * value. In interactive mode a single shared listener copies each bar change into the context's
 * "value" variable. Because the same listener object is reused, it is detached from the old bar
 * before a new one is built and again on stop, so a replaced or stopped bar no longer writes to
 * the context.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.component.WProgressBar;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WProgressBarContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressBarSwingRenderer extends DefaultSwingComponentRenderer<WProgressBar, WProgressBarContext, JProgressBar, SwingRendererSupport>
{
  private JProgressBar progressBar;
  
  /**
   * Failures to set the variable are not thrown out of the Swing event; they are reported through
   * the context's exception event with a localized message.
   */
  private ChangeListener listener = new ChangeListener()
  {
    public void stateChanged(ChangeEvent e)
    {
      try
      {
        getComponentContext().setVariable("value", progressBar.getValue());
      }
      catch (ContextException e1)
      {
        getComponentContext().fireExceptionEvent(Res.get().getString("errSettingNewValue") + ": " + e1.getMessage(), e1);
      }
    }
  };

  public ProgressBarSwingRenderer(WProgressBarContext pb, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext)pb, engine);
  }

  public JProgressBar createRender()
  {
    // Detaches from the previous bar when the render is rebuilt, so two bars never feed the same
    // context variable.
    if (getRendererSupport().isInteractive() && progressBar != null)
    {
      progressBar.removeChangeListener(listener);
    }
    
    progressBar = new JProgressBar();
    
    WProgressBarContext pbContext = getComponentContext();
    
    progressBar.setOrientation(pbContext.getComponent().getOrientation());
    progressBar.setMinimum(pbContext.getComponent().getMinimum());
    progressBar.setMaximum(pbContext.getComponent().getMaximum());
    progressBar.setValue(pbContext.getComponent().getValue());
    
    if (getRendererSupport().isInteractive())
    {
      progressBar.addChangeListener(listener);
    }
        
    return progressBar;
  }
  
  public void stop()
  {
    // Detaching before super.stop means no further value changes reach the context once stopping
    // has begun.
    if (getRendererSupport().isInteractive() && progressBar != null)
    {
      progressBar.removeChangeListener(listener);
    }
    
    super.stop();
  }
}
