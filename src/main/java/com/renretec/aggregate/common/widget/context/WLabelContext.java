/*
 * Builds a label's definitions from the text component ones, removes the editable flag, and adds
 * alignment, two icons and an icon-text gap.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLabel;

/**
 * Context of a label: its text and alignment, its icons and the gap between icon and text.
 */
public class WLabelContext extends WTextComponentContext<WComponentContext, WLabel>
{
  /**
   * Built with FieldFormat type 'A' and marked nullable, so the icon value may be null; the
   * disabled icon is set up the same way.
   */
  public static final TableFormat VFT_ICON = new TableFormat(1, 1, FieldFormat.create(WLabel.V_ICON, 'A').setNullable(true).setEditor("image"));
  public static final TableFormat VFT_DISABLED_ICON = new TableFormat(1, 1, FieldFormat.create(WLabel.V_DISABLED_ICON, 'A').setNullable(true).setEditor("image"));
  
  public WLabelContext(WLabel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Must follow the super call, because V_EDITABLE is an inherited definition that only exists
    // once super has run.
    removeVariableDefinition(V_EDITABLE);
    addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
    addVariableDefinition(VERTICAL_ALIGNMENT_VD);
    addComponentPropertyDefinition(WLabel.V_ICON, Cres.get().getString("icon"), VFT_ICON);
    addComponentPropertyDefinition(WLabel.V_DISABLED_ICON, Res.get().getString("disabledIcon"), VFT_DISABLED_ICON);
    // Reuses WButtonContext's gap format object, so labels and buttons share one definition of the
    // gap.
    addComponentPropertyDefinition(WLabel.V_ICON_TEXT_GAP, Res.get().getString("iconTextGap"), WButtonContext.VFT_ICON_TEXT_GAP);
  }
}
