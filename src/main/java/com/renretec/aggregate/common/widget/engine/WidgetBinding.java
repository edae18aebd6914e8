/*
 * Pairs a binding with its evaluation options, and clone copies both parts through their own clone
 * methods.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;

/**
 * A binding of a widget with the options of its evaluation.
 */
public class WidgetBinding extends ExtendedBinding
{
  public WidgetBinding(Binding binding, EvaluationOptions evaluationOptions)
  {
    super(binding, evaluationOptions);
  }
  
  @Override
  public WidgetBinding clone()
  {
    // Each part is cloned only when it is not null, so a null binding or null options stays null
    // in the copy. The return type is WidgetBinding, so callers keep the subtype.
    return new WidgetBinding(getBinding() != null ? getBinding().clone() : null, getEvaluationOptions() != null ? getEvaluationOptions().clone() : null);
  }
}
