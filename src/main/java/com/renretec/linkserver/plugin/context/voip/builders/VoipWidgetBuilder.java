/*
 * VoIP resource builder for widgets: the context pattern is the widgets context path built with
 * '%' as its argument, the description is the localized 'widget' string, and build is inherited
 * empty.
 */
package com.renretec.linkserver.plugin.context.voip.builders;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;

public class VoipWidgetBuilder extends VoipDefaultResourceBuilder {
    
    private static final String WIDGETS_PATTERN = ContextUtils.widgetsContextPath("%");
    private static final String WIDGET = Cres.get().getString("widget");
    
    public VoipWidgetBuilder(String name, String details) {
        super(WIDGETS_PATTERN, name, WIDGET, details);
    }
}
