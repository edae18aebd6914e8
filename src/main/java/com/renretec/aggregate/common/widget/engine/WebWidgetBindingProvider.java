/*
 * Web variant of the widget binding provider that reports no engine hash code. It returns null
 * here, where the base class returns the engine's hashCode, and inherits everything else
 * unchanged.
 */
package com.renretec.aggregate.common.widget.engine;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.util.RemoteConnector;

public class WebWidgetBindingProvider extends WidgetBindingProvider
{
  public WebWidgetBindingProvider(WidgetEngine engine, boolean editorMode, DefaultReferenceResolver resolver, RemoteConnector connector, CallerController caller)
  {
    super(engine, editorMode, resolver, connector, caller);
  }

  @Override
  protected Integer getEngineHashCode()
  {
    return null;
  }
}
