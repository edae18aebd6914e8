/*
 * Builds the HTTP RTT details widget for a user. Three LED-and-label panels in rows 0 to 2 show
 * the DNS, TCP connect and transaction RTT columns of rttMonLatestHTTPOperTable. The widget is
 * then registered with WidgetManager. If a group was given, the widget is added to it by context
 * path, and the group context is reused by name or created when missing.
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

public class WidgetHttpDetailsRttBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null leaves the widget ungrouped.
     */
    private final Group group;

    /**
     * The widget name is fixed and the description comes from the localized "widgetHttpDetailsRtt"
     * resource, so every instance yields a widget with the same name.
     */
    public WidgetHttpDetailsRttBuilder(Group group) {
        super("widgetHttpDetailsRtt", Lres.get().getString("widgetHttpDetailsRtt"));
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
        
        // The fourth argument gives each panel its row: DNS at 0, TCP connect at 1, transaction at
        // 2. All three read from the same HTTP operation table.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "Dns", Lres.get().getString("labelRttDns"), 0, "rttMonLatestHTTPOperTable", "rttMonLatestHTTPOperDNSRTT");
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "Tcp", Lres.get().getString("labelRttTcp"), 1, "rttMonLatestHTTPOperTable", "rttMonLatestHTTPOperTCPConnectRTT");
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "Transaction", Lres.get().getString("labelRttTransaction"), 2, "rttMonLatestHTTPOperTable", "rttMonLatestHTTPOperTransactionRTT");
        
        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // Creation has to precede grouping because the member added below is this context's path.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // An existing group context with the group's name is reused; a new one is built from
            // the Group object only when the lookup returns null.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }    
}
