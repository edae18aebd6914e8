/*
 * Builds the jitter latencies widget for a user. Two panels, in rows 0 and 1, bind the
 * rttMonLatestJitterOperOWAvgSD and rttMonLatestJitterOperOWAvgDS columns of
 * rttMonLatestJitterOperTable. The widget is registered through WidgetManager. When a group is
 * set, the widget's context path is added to it, and the group context is found by name or created
 * first.
 */
package com.renretec.linkserver.plugin.context.ipsla.widgets;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

public class WidgetJitterLatenciesBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null skips the grouping step.
     */
    private final Group group;

    public WidgetJitterLatenciesBuilder(Group group) {
        // The widget name is fixed; the description comes from the localized resources.
        super("widgetJitterLatencies", Lres.get().getString("widgetJitterJitterLatencies"));
        this.group = group;
    }

    @Override
    public void build(String username) throws ContextException {
        // Create widget
        Widget widget = new Widget(getName(), getDescription());
        
        // Create widget template
        WidgetTemplate template = new WidgetTemplate();
        template.setWidth(400);
        template.setHeight(200);
        
        // These panels share their labels with the ICMP jitter latency widget but read the jitter
        // operation table instead; the SD column is in row 0 and the DS column in row 1.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "latencySd", Lres.get().getString("jitterOwAvgSd"), 0, "rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgSD");
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "latencyDs", Lres.get().getString("jitterOwAvgDs"), 1, "rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgDS");

        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // The returned context's path is added to the group below, which is why creation comes
        // first.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // A null lookup result is the only case in which a new group context is created, so
            // widgets for the same group name end up together.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }  
}
