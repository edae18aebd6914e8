/*
 * Builds a dashboard element that launches a widget, resolving the widget's context path from the
 * username passed to buildActionCommand and the stored widget name.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.ContextUtils;

public class WidgetElementBuilder extends DashboardElementBuilder
{
    private final String widgetName;
    
    public WidgetElementBuilder(String title, String widgetName)
    {
        super(title);
        this.widgetName = widgetName;
    }

    @Override
    protected GenericActionCommand buildActionCommand(String username)
    {
        // The target path depends on username, so one builder yields a different widget path for
        // each user.
        return new LaunchWidget(getTitle(), ContextUtils.widgetContextPath(username, widgetName), null);
    }

}
