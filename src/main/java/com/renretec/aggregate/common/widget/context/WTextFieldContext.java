/*
 * Context for text field widgets: it keeps the inherited text and editable variables and adds only
 * the horizontal alignment built by the base class.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public class WTextFieldContext<C extends WComponentContext, T extends WTextField> extends WTextComponentContext<C, T> {

    public WTextFieldContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    /**
     * Text fields expose only horizontal alignment. They also publish caret update events.
     */
    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        // Values are SwingConstants codes, defaulting to CENTER (0).
        addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
        addEventDefinition(ED_CARET_UPDATE);
    }

}
