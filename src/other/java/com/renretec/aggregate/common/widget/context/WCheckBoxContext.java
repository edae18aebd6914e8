/*
 * Exposes a check box widget to the context layer by adding a boolean selected variable to the
 * definitions inherited from the text component context, registered through
 * addDefaultVariableDefinition.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WCheckBox;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public class WCheckBoxContext extends WTextComponentContext<WCheckBox>
{
  public static final String V_SELECTED = "selected";
  
  public static final TableFormat VFT_SELECTED = new TableFormat(1, 1, "<" + V_SELECTED + "><B>");
  /**
   * Shared by every check box context and registered without a per-instance getter or setter.
   */
  public static VariableDefinition SELECTED_VD = new VariableDefinition(V_SELECTED, VFT_SELECTED, true, true,
      Cres.get().getString("wSelected"), "default");
  
  public WCheckBoxContext(WCheckBox component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    addDefaultVariableDefinition(SELECTED_VD);
  }
}
