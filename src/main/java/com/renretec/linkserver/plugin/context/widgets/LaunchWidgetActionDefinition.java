/*
 * Binds a launch action to one widget context so that LaunchWidgetAction can read it back, and
 * registers a "location" command whose default data is a default-constructed WindowLocation table.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;

class LaunchWidgetActionDefinition extends ServerActionDefinition {

    private final WidgetContext widgetContext;

    public LaunchWidgetActionDefinition(String name, String description, WidgetContext widgetContext) {
        super(name, description, LaunchWidgetAction.class);
        this.widgetContext = widgetContext;
        registerCommand(new GenericActionCommand("location",
                Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
    }

    public WidgetContext getWidgetContext() {
        return widgetContext;
    }
}
