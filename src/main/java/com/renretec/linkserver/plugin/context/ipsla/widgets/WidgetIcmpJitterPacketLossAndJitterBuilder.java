/*
 * Builds the ICMP jitter packet loss and jitter widget for a user. Row 0 shows packet loss as a
 * percentage of the configured packet count, computed by a binding expression rather than read
 * from one column. Row 1 binds the average jitter column directly. The widget is then registered
 * with WidgetManager and, for a non-null group, added to that group's context, which is created by
 * name if missing.
 */
package com.renretec.linkserver.plugin.context.ipsla.widgets;

import com.renretec.aggregate.common.binding.Binding;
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

public class WidgetIcmpJitterPacketLossAndJitterBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null leaves it ungrouped.
     */
    private final Group group;

    public WidgetIcmpJitterPacketLossAndJitterBuilder(Group group) {
        super("widgetIcmpJitterPacketLossJitter", Lres.get().getString("widgetIcmpJitterPacketLossAndJitter"));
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
        
        // Packet loss in percent of the configured packet count
        String divider = "select(getVariable({.:childInfo$source}, \"rttMonEchoAdminTable\"),\"rttMonEchoAdminNumPackets\",\"rttMonCtrlAdminIndex\",{.:childInfo$testNumber})";
        // The divider calls select on the source's rttMonEchoAdminTable for
        // rttMonEchoAdminNumPackets, keyed by rttMonCtrlAdminIndex and the childInfo testNumber.
        // The numerator reads rttMonLatestIcmpJitterPktLoss with the same key. When the packet
        // count is above zero, the result is loss * 100 / count: 3 lost of 100 gives 3 * 100 / 100
        // = 3, and 5 lost of 50 gives 10. A count of 0 yields null instead of dividing by zero.
        String expr = "(" 
                + divider
                + "> 0) ? ("
                + "select(getVariable({.:childInfo$" + "source" + "}, \"" + "rttMonLatestIcmpJitterOperTable" + "\")," + "\"" + "rttMonLatestIcmpJitterPktLoss" + "\"," + "\"" + "rttMonCtrlAdminIndex" + "\"," + "{.:childInfo$" + "testNumber" + "}" + "))" + " * 100 / " 
                + divider + ": null";
        // The same name forms the binding target "form/led:text" and is passed to the panel
        // helper, so both refer to one LED.
        final String ledName = "led";
        Binding bind = new Binding("form/" + ledName + ":" + "text", expr );        
        // This helper overload takes a ready Binding and an LED name instead of a table and
        // column, because the shown value is computed.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "packetLoss", Lres.get().getString("jitterLossPercent"), ledName, 0, bind);
        // Row 1 reads rttMonLatestIcmpJitterAvgJitter directly from the ICMP jitter table.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "jitter", Lres.get().getString("jitterAvgSdDs"), 1, "rttMonLatestIcmpJitterOperTable", "rttMonLatestIcmpJitterAvgJitter");
        
        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // The widget path from this context is what becomes the group member, so the widget must
        // be created before grouping.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // Reuses the group context matching the group's name and creates one only when none is
            // found.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }
}
