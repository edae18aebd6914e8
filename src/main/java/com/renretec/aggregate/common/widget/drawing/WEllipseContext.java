/*
 * Context of WEllipse, with no properties beyond the stroke and the base ones.
 */
package com.renretec.aggregate.common.widget.drawing;

import com.renretec.aggregate.common.widget.WidgetTemplate;

public class WEllipseContext extends WDrawingContext<WEllipseContext, WEllipse> {

    public WEllipseContext(WEllipse component, WidgetTemplate widget) {
        super(component, widget);
    }
}
