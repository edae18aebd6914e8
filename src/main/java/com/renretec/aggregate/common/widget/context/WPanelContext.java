/*
 * Panel widget context that adds nothing to the container context except narrowing the component
 * type to WPanel.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WPanel;

public class WPanelContext<C extends WComponentContext, T extends WPanel> extends WContainerContext<C, T> {
    public WPanelContext(T component, WidgetTemplate widget) {
        super(component, widget);
    }
}
