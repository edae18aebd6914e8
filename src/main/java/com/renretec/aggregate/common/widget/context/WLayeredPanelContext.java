/*
 * Gives a layered panel the dependent-containers-holder definitions unchanged; the class only
 * binds the type parameters to WLayeredPanel and passes the constructor arguments through.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;

/**
 * Context of a layered panel: a holder of layers painted one over the other.
 */
public class WLayeredPanelContext extends WDependentContainersHolderContext<WComponentContext, WLayeredPanel>
{
  public WLayeredPanelContext(WLayeredPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
}
