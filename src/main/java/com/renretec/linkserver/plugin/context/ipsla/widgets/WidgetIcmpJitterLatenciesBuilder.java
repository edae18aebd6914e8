/*
 * Builds the ICMP jitter latency widget for a user. Two panels, in rows 0 and 1, bind the
 * rttMonLatestIcmpJitterOWAvgSD and rttMonLatestIcmpJitterOWAvgDS columns of
 * rttMonLatestIcmpJitterOperTable. The widget is registered through WidgetManager. A non-null
 * group then receives the widget's context path, and its group context is created by name if it
 * does not yet exist.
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

public class WidgetIcmpJitterLatenciesBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null skips grouping.
     */
    private final Group group;

    public WidgetIcmpJitterLatenciesBuilder(Group group) {
        // The widget name is fixed, while the description is read from the localized resources
        // under its own key.
        super("widgetIcmpJitterLatencies", Lres.get().getString("widgetIcmpJitterJitterLatencies"));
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
        
        // These panels use the same labels as the jitter latencies widget but bind to the ICMP
        // jitter table, the SD column in row 0 and the DS column in row 1.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "latencySd", Lres.get().getString("jitterOwAvgSd"), 0, "rttMonLatestIcmpJitterOperTable", "rttMonLatestIcmpJitterOWAvgSD");
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "latencyDs", Lres.get().getString("jitterOwAvgDs"), 1, "rttMonLatestIcmpJitterOperTable", "rttMonLatestIcmpJitterOWAvgDS");

        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // The context created here provides the path added to the group below, so this call must
        // come first.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // The group is looked up by name, and a context is created only on a null result, so
            // repeated builds share one group context.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }
}
