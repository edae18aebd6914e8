/*
 * Declares the reference variable of a sub-widget component's context. It also rebuilds the custom
 * properties from the widget the component currently shows. recreateCustomProperties first sets
 * the component's custom properties from that widget's root panel, then lets the superclass
 * rebuild the variables from them.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSubWidget;

/**
 * Context of a sub-widget: the path of the widget context shown. The custom properties of the
 * shown widget's root panel become custom properties of this component.
 */
public class WSubWidgetContext extends WAbstractContext<WComponentContext, WSubWidget>
{
  public static final TableFormat VFT_REFERENCE = new TableFormat(1, 1, "<reference><S><F=N><E=context>");
  
  public WSubWidgetContext(WSubWidget component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Reference is registered with the extra null and true arguments, like the value properties of
    // other components.
    addComponentPropertyDefinition("reference", Res.get().getString("wWidgetReference"), VFT_REFERENCE, null, true);
  }
  
  /**
   * The component takes the custom properties of the root panel of the shown widget, the very
   * table that widget reads and writes them in (values the component had are dropped: see
   * SubWidgetSwingRenderer.startEngine), then the variables are rebuilt.
   */
  @Override
  public void recreateCustomProperties()
  {
    // The widget may be null, for example before a reference is loaded. Then the component keeps
    // the custom properties it already has.
    WidgetTemplate shown = getComponent().getWidget();
    if (shown != null && shown.getRootPanel() != null)
    {
      getComponent().setCustomProperties(shown.getRootPanel().getCustomProperties());
    }
    // Must come after setCustomProperties, so the superclass rebuilds the variables from the shown
    // widget's properties rather than the old ones.
    super.recreateCustomProperties();
  }
}
