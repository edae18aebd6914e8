/*
 * Declares the integer value variable of a spinner component's context, added after the inherited
 * variables with the extra null and true arguments that the slider's value also gets.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSpinner;

/**
 * Context of a spinner: its value.
 */
public class WSpinnerContext extends WAbstractContext<WComponentContext, WSpinner>
{
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><I><A=0>");
  
  public WSpinnerContext(WSpinner component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Cres.get().getString("value"), VFT_VALUE, null, true);
  }
}
