/*
 * Builds the jitter voice score widget for a user. Two panels, in rows 0 and 1, bind the
 * rttMonLatestJitterOperICPIF and rttMonLatestJitterOperMOS columns of
 * rttMonLatestJitterOperTable. The widget is registered through WidgetManager. When a group is
 * set, the widget's context path is added to it, and the group context is looked up by name and
 * created only if missing.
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

public class WidgetJitterVoiceScoresBuilder extends IpSlaWidgetBuilder {
    /**
     * Group the widget joins; null skips grouping.
     */
    private final Group group;

    public WidgetJitterVoiceScoresBuilder(Group group) {
        // Both the fixed widget name and the resource key for the description are
        // "widgetJitterVoiceScores".
        super("widgetJitterVoiceScores", Lres.get().getString("widgetJitterVoiceScores"));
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
        
        // The ICPIF panel takes row 0 and the MOS panel row 1, each labelled from its own
        // localized resource.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "icpif", Lres.get().getString("jitterIcpif"), 0, "rttMonLatestJitterOperTable", "rttMonLatestJitterOperICPIF");
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, "mos", Lres.get().getString("jitterMos"), 1, "rttMonLatestJitterOperTable", "rttMonLatestJitterOperMOS");

        // Put template to widget
        widget.setTemplate(template);
        
        // Set validity expression
        widget.setValidityExpression("");
        
        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // The path of this new context is what gets added as a group member, so creation must
        // precede grouping.
        WidgetContext ctx = manager.create(username, widget);
        
        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // An existing group context with the group's name is reused; a new one is created only
            // when the lookup returns null.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }
}
