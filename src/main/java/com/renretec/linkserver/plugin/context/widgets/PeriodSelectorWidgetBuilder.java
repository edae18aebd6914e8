/*
 * Repository resource builder that creates the shared period selector widget for a user. The
 * widget's template is imported from the period_selector.xml resource located beside this class.
 * The widget is absolute and uses the linkserver resource bundle. Any failure during the build is
 * rethrown as a ContextException carrying the original message.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.ResourceAccessor;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;

class PeriodSelectorWidgetBuilder extends DefaultResourceBuilder {

    private static final String WIDGET_PERIOD_SELECTOR = "periodSelector";

    static final String WIDGET_PERIOD_SELECTOR_FILE_NAME = "period_selector.xml";

    PeriodSelectorWidgetBuilder(String contextPattern) {
        super(1, contextPattern, WIDGET_PERIOD_SELECTOR, Cres.get().getString("widget"),
                Cres.get().getString("rcCore"), Lsres.get().getString("widPeriodSelector"), true);
    }

    @Override
    public void build(String username) throws ContextException {
        try {
            Widget widget = new Widget(getName(), getDescription());
            widget.setTemplate(WidgetExport.importWidget(getClass().getResourceAsStream(WIDGET_PERIOD_SELECTOR_FILE_NAME)));
            widget.setType(Widget.TYPE_ABSOLUTE);
            widget.setResourceBundle(ResourceAccessor.getBundleName(Lsres.class));
            // Registers the widget for the given user through WidgetManager, the same call the
            // chart actions use for their widgets.
            WidgetManager.get().create(username, widget);
        } catch (Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }
}
