/*
 * Renders a date/time picker widget through a DateTimePickerRenderHelper created by createRender.
 * Date-bound changes go to the helper and all other properties go to the base renderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.jidesoft.combobox.DateComboBox;
import com.renretec.aggregate.common.widget.WDateTimePicker;
import com.renretec.aggregate.common.widget.context.WDateTimePickerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

public class DateTimePickerSwingRenderer extends DefaultSwingComponentRenderer<WDateTimePicker, WDateTimePickerContext, DateComboBox, SwingRendererSupport>
{
  private DateTimePickerRenderHelper helper;

  public DateTimePickerSwingRenderer(WDateTimePickerContext combo, AbstractSwingWidgetEngine engine)
  {
    super(combo, engine);
  }

  @Override
  public DateComboBox createRender()
  { 
    helper = new DateTimePickerRenderHelper(getComponent());
    return helper.createRender();
  }
  
  @Override
  public void componentPropertyChanged(String prop)
  {
    // Requires createRender to have run, since the helper is only assigned there; bound changes
    // the helper handles do not reach the base handler.
    if (!helper.handlePropertyChanged(prop))
    {
      super.componentPropertyChanged(prop);
    }
  }
}
