/*
 * Binding processor whose start depends on an editor flag: in editor mode only the binding
 * provider starts, otherwise the default processor start runs.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.binding.BindingProvider;
import com.renretec.aggregate.common.binding.DefaultBindingProcessor;
import com.renretec.aggregate.common.expression.Evaluator;

/**
 * @see DefaultBindingProcessor
 *
 */
public class WidgetBindingProcessor extends DefaultBindingProcessor
{
  private boolean editorMode;
  
  public WidgetBindingProcessor(BindingProvider provider, Evaluator evaluator, boolean editorMode)
  {
    super(provider, evaluator, false);
    this.editorMode = editorMode;
  }
  
  @Override
  public void start()
  {
    if (editorMode)
    {
      // In editor mode only the binding provider is started
      this.getProvider().start();
    }
    else
    {
      // Outside editor mode the full default start runs.
      super.start();
    }
  }
}
