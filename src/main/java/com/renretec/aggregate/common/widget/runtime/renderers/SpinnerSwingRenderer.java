/*
 * Renders a spinner widget as a JSpinner seeded from the widget's value. In interactive mode one
 * shared listener writes each change straight onto the component's value, not through a context
 * variable. The listener is detached from the old spinner when the render is rebuilt and on stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.component.WSpinner;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WSpinnerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinnerSwingRenderer extends DefaultSwingComponentRenderer<WSpinner, WSpinnerContext, JSpinner, SwingRendererSupport>
{
  private JSpinner spinner;
  
  private ChangeListener listener = new ChangeListener()
  {    
    public void stateChanged(ChangeEvent e)
    {
      // The cast relies on the spinner model holding Integer values.
      getComponent().setValue((Integer)spinner.getValue());
    }
  };
  
  public SpinnerSwingRenderer(WSpinnerContext spinner, AbstractSwingWidgetEngine engine)
  {
    super((WAbstractContext)spinner, engine);
  }

  public JSpinner createRender()
  {

    // Removes the shared listener from the previous spinner, so a discarded spinner stops updating
    // the component.
    if (getRendererSupport().isInteractive() && spinner != null)
    {
      spinner.removeChangeListener(listener);
    }
    
    spinner = new JSpinner();
    
    WSpinnerContext spContext = getComponentContext();
    spinner.setValue(spContext.getComponent().getValue());
    
    if (getRendererSupport().isInteractive())
    {
      spinner.addChangeListener(listener);
    }
        
    return spinner;
  }
  
  public void stop()
  {
    if (getRendererSupport().isInteractive() && spinner != null)
    {
      // Detaching before super.stop keeps later spinner changes from reaching the component.
      spinner.removeChangeListener(listener);
    }
    
    super.stop();
  }
}
