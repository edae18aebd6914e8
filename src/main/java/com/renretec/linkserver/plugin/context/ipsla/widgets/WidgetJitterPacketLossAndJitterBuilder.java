/*
 * Builds the jitter packet loss and jitter widget for a user. Row 0 shows the combined loss in
 * both directions as a percentage of the configured packet count, computed by a binding
 * expression. Row 1 binds the average jitter column directly. The widget is then registered with
 * WidgetManager and, when a group is set, added to that group's context, which is created by name
 * if missing.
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

public class WidgetJitterPacketLossAndJitterBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null leaves it ungrouped.
     */
    private final Group group;

    public WidgetJitterPacketLossAndJitterBuilder(Group group) {
        super("widgetJitterPacketLossJitter", Lres.get().getString("widgetJitterPacketLossAndJitter"));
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
        
        // Packet loss in both directions in percent of the configured packet count
        String divider = "select(getVariable({.:childInfo$source}, \"rttMonEchoAdminTable\"),\"rttMonEchoAdminNumPackets\",\"rttMonCtrlAdminIndex\",{.:childInfo$testNumber})";
        // The divider calls select on rttMonEchoAdminNumPackets in the source's
        // rttMonEchoAdminTable, keyed by rttMonCtrlAdminIndex and the childInfo testNumber. The
        // numerator adds rttMonLatestJitterOperPacketLossDS and
        // rttMonLatestJitterOperPacketLossSD, read with the same key. When the count is above
        // zero, the result is (DS + SD) * 100 / count: 2 + 3 lost of 100 gives 5, and 4 + 6 of 50
        // gives 20. A count of 0 yields null instead of dividing by zero.
        String expr = "(" 
                + divider
                + "> 0) ? ("
                + "select(getVariable({.:childInfo$" + "source" + "}, \"" + "rttMonLatestJitterOperTable" + "\")," + "\"" + "rttMonLatestJitterOperPacketLossDS" + "\"," + "\"" + "rttMonCtrlAdminIndex" + "\"," + "{.:childInfo$" + "testNumber" + "}" + ")"
                + " + "
                + "select(getVariable({.:childInfo$" + "source" + "}, \"" + "rttMonLatestJitterOperTable" + "\")," + "\"" + "rttMonLatestJitterOperPacketLossSD" + "\"," + "\"" + "rttMonCtrlAdminIndex" + "\"," + "{.:childInfo$" + "testNumber" + "}" + "))" + " * 100 / " 
                + divider + ": null";
        // This name builds the binding target "form/led:text" and is also handed to the panel
        // helper, tying the computed value to that LED.
        final String ledName = "led";
        Binding bind = new Binding("form/" + ledName + ":" + "text", expr );        
        // This helper overload accepts the prebuilt Binding and LED name instead of a table and
        // column, because the loss percentage is derived from three values.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "packetLoss", Lres.get().getString("jitterLossPercent"), ledName, 0, bind);
        // Row 1 binds rttMonLatestJitterOperAvgJitter directly from the jitter operation table.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "jitter", Lres.get().getString("jitterAvgSdDs"), 1, "rttMonLatestJitterOperTable", "rttMonLatestJitterOperAvgJitter");
        
        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // Grouping below needs this context's path, so the widget must exist first.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // The group is looked up by name and created only when absent, so repeated builds
            // share one group context.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }
    
}
