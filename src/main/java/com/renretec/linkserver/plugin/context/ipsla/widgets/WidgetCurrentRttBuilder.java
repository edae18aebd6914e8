/*
 * Builds a single-row RTT widget for one user. A 400 by 200 template gets one LED-and-label panel,
 * bound to whatever table and column the caller passed in. The widget is then registered through
 * WidgetManager. When a group is supplied, the widget's context path is added to that group, and
 * the group context is looked up by name first and only created when absent.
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

public class WidgetCurrentRttBuilder extends IpSlaWidgetBuilder {
    /**
     * Optional target group; when it is null, build skips the grouping step entirely.
     */
    Group group;
    
    /**
     * Table and column names are forwarded unchanged to the panel binding for row 0.
     */
    String tableName;
    String fieldName;

    public WidgetCurrentRttBuilder(Group group, String name, String description, String tableName,
            String fieldName) {
        super(name, description);
        this.group = group;
        this.tableName = tableName;
        this.fieldName = fieldName;
    }

    @Override
    public void build(String username) throws ContextException {
        final String ledName = "Rtt";
        // Create widget
        Widget widget = new Widget(getName(), getDescription());

        // Create widget template
        WidgetTemplate template = new WidgetTemplate();
        template.setWidth(400);
        template.setHeight(200);

        // Row index 0 holds the only panel, whose LED is named by ledName and whose label comes
        // from the localized "labelRtt" resource.
        IpSlaUtils.buildPanelWithLedAndLabelAndBinding(template, ledName, Lres.get().getString("labelRtt"), 0, tableName, fieldName);

        // Put template to widget
        widget.setTemplate(template);

        // Every builder shown here sets this same empty validity expression.
        widget.setValidityExpression("");

        // Create widget in WidgetManager
        WidgetManager manager = WidgetManager.get();
        // The returned context supplies the path that becomes the group member, so the widget must
        // be created before the grouping step.
        WidgetContext ctx = manager.create(username, widget);

        // Add widget to group
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            WidgetsContext widgetsContext = manager.getWidgetsContext(username);
            GroupsContext groupsContext = groupManager.getGroupsContext(widgetsContext);

            // Looking the group up by name first means a later widget built for the same group
            // joins the existing group context instead of creating a second one.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, ctx.getPath());
        }
    }
}
