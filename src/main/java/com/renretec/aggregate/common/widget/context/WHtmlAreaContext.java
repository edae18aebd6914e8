/*
 * Gives an HTML area the inherited text component definitions, plus the caret update event, which
 * is registered after them.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WHtmlArea;

/**
 * Context of an HTML area: its text is HTML.
 */
public class WHtmlAreaContext extends WTextComponentContext<WComponentContext, WHtmlArea>
{
  public WHtmlAreaContext(WHtmlArea component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // ED_CARET_UPDATE is inherited, not declared in this class.
    addEventDefinition(ED_CARET_UPDATE);
  }
}
