/*
 * Builds the VoIP summary dashboard for a user: a single-column scrollable dashboard with two
 * query result elements, for the overview query and the call managers query, both placed at
 * location index 0. If a group was supplied, the dashboard is then added to that group, and the
 * group is created when the lookup by name finds none.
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

import java.awt.Dimension;

public class DashboardSummary extends DashboardBuilder {

    /**
     * Optional; when null the group step is skipped.
     */
    private final Group group;

    public DashboardSummary(Group group) {
        super("voipSummary", Lres.get().getString("dashboardSummary"));
        this.group = group;
    }
    
    @Override
    public void build(String user) throws ContextException {
        DashboardManager dashboardManager = DashboardManager.get();

        Dashboard d = new Dashboard(getName(), getDescription());
        d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        // Unlike the phone and call manager dashboards, no type or validity expression is set, so
        // those stay as Dashboard leaves them.
        d.setColumns(1);
        DashboardContext dc = dashboardManager.create(user, d);

        Dimension maxsize = new Dimension(600, 300);
        // The builder variable is reused; each element is built and added before it is replaced.
        QueryResults builder = new QueryResults(Lres.get().getString("overview"), "voipOverview", null);

        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));
        
        builder = new QueryResults(Lres.get().getString("callManagers"), "voipCallManagers", null);

        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));

        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            DashboardsContext dcc = dashboardManager.getDashboardsContext(user);
            GroupsContext groupsContext = groupManager.getGroupsContext(dcc);
            // Null here is taken to mean there is no group of that name under the user's
            // dashboards context yet.
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            groupManager.addMember(groupContext, dc.getPath());
        }
    }
}
