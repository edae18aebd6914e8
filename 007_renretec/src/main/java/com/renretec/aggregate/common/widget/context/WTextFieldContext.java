package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WTextField;
import com.renretec.aggregate.common.widget.WidgetTemplate;

public class WTextFieldContext<T extends WTextField> extends WTextComponentContext<T> {

    public WTextFieldContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }

    /**
     * Text fields expose only horizontal alignment. They also publish caret update events.
     */
    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        addVariableDefinition(HORIZONTAL_ALIGNMENT_VD);
        addEventDefinition(ED_CARET_UPDATE);
    }

}
