/*
 * Exposes a checkbox as a context by adding a single-row "selected" variable to the text-component
 * variables, registered through addDefaultVariableDefinition.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WCheckBox;

public class WCheckBoxContext extends WTextComponentContext<WComponentContext, WCheckBox>
{
    // variable ids
    public static final String V_SELECTED = "selected";

    public static final TableFormat VFT_SELECTED = new TableFormat(1, 1, "<" + V_SELECTED + "><B>");

    /**
     * A shared definition that every instance registers as is, with no getter or setter attached
     * in this class.
     */
    public static VariableDefinition SELECTED_VD = new VariableDefinition(V_SELECTED, VFT_SELECTED, true, true, Cres.get().getString("wSelected"), "default");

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
