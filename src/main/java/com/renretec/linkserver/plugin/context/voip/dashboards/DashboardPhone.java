/*
 * Builds the single-column VoIP phone dashboard for a user: a scrollable relative dashboard with
 * the VoIP validity expression, holding one element that shows results of the voipPhoneDetails
 * query. When a group was given, the dashboard is added to that group, and the group is created
 * first if the lookup by name finds none.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DashboardsContext;
import com.renretec.linkserver.plugin.context.ipsla.queries.QueryResults;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

import java.awt.Dimension;

public class DashboardPhone extends DashboardBuilder {

    /**
     * Null means the dashboard joins no group.
     */
    private final Group group;

    public DashboardPhone(Group group) {
        super("voipPhone", Lres.get().getString("dashboardPhone"));
        
        this.group = group;
    }

    @Override
    public void build(String user) throws ContextException {
        DashboardManager dashboardManager = DashboardManager.get();

        Dashboard d = new Dashboard(getName(), getDescription());
        d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        d.setColumns(1);
        d.setType(Dashboard.TYPE_RELATIVE);
        // Unlike the call manager overview, no validity listener is registered here.
        d.setValidityExpression(VoipHelper.getValidityExpression());

        // Must precede the element and group steps, which both use this context.
        DashboardContext dc = dashboardManager.create(user, d);
        Dimension maxsize = new Dimension(600, 300);

        // QueryResults takes a title, the query name and a null third argument, the same shape the
        // summary dashboard uses.
        QueryResults builder = new QueryResults(Lres.get().getString("phoneDetails"), "voipPhoneDetails", null);

        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));

        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            DashboardsContext dcc = dashboardManager.getDashboardsContext(user);
            GroupsContext groupsContext = groupManager.getGroupsContext(dcc);
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            // Added by path, so an existing group gains this dashboard without being recreated.
            groupManager.addMember(groupContext, dc.getPath());
        }
    }
}
