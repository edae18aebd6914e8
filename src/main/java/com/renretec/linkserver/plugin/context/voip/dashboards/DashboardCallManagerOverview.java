/*
 * Builds the VoIP call manager overview dashboard for a user and, when a group was supplied, files
 * it in that group. build creates a two-column scrollable relative dashboard with the VoIP
 * validity expression, adds two per-user query expression elements and five chart widgets, then
 * finds or creates the group under the user's dashboards context and adds the dashboard's path as
 * a member. The dashboard must exist before any element or membership is added, since both use its
 * context.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DashboardsContext;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;
import com.renretec.linkserver.plugin.context.voip.Lres;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.awt.Dimension;

public class DashboardCallManagerOverview extends DashboardBuilder {

    /**
     * May be null; then the dashboard is built but joins no group.
     */
    private final Group group;

    public DashboardCallManagerOverview(Group group) {
        super("voipCallManagerOverview", Lres.get().getString("dashboardCallManagerOverview"));

        this.group = group;
    }

    @Override
    public void build(String user) throws ContextException {
        DashboardManager dashboardManager = DashboardManager.get();

        Dashboard d = new Dashboard(getName(), getDescription());
        d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
        d.setColumns(2);
        d.setType(Dashboard.TYPE_RELATIVE);
        d.setValidityExpression(VoipHelper.getValidityExpression());
        // Registers a validity listener on the device context path built from '*' and '*', named
        // 'synchronized', in addition to the validity expression above.
        d.addValidityListener(new ValidityListenerInfo(ContextUtils.deviceContextPath("*", "*"), "synchronized"));

        // Creates this user's dashboard context; every element below and the group membership
        // attach to it, so this must come first.
        DashboardContext dc = dashboardManager.create(user, d);
        // One size is shared by all seven elements.
        Dimension maxsize = new Dimension(600, 300);

        // The anonymous subclass builds its expression per username, so each user's element
        // targets that user's own query context.
        DashboardElementBuilder builder = new EditExpressionData(Lres.get().getString("callManagerStats"), null) {
            @Override
            protected String constructExpression(String username) {
                String queryPath = ContextUtils.queryContextPath(username, "voipCallManagerStats");
                // For a query path Q this yields the string {Q:execute('{.:}')}.
                return "{" + queryPath + ":" + "execute" + "('{.:}')}";
            }
        };

        // The first WindowLocation argument is 0 or 1 throughout this method, in step with
        // setColumns(2); the next three charts use 1, everything else 0.
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));

        // Same expression shape as above, aimed at the connected-phones query.
        builder = new EditExpressionData(Lres.get().getString("callManagerConnectedPhones"), null) {
            @Override
            protected String constructExpression(String username) {
                String queryPath = ContextUtils.queryContextPath(username, "voipCallManagerConnectedPhones");
                return "{" + queryPath + ":" + "execute" + "('{.:}')}";
            }
        };

        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));
        
        builder = new WidgetElementBuilder(Lres.get().getString("widgetCallManagerStatsChart"), "voipCallManagerStatistics");
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(1, maxsize)));
        
        builder = new WidgetElementBuilder(Lres.get().getString("widgetCallManagerJitterChart"), "voipCallManagerJitter");
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(1, maxsize)));
        
        builder = new WidgetElementBuilder(Lres.get().getString("widgetCallManagerLatencyChart"), "voipCallManagerLatency");
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(1, maxsize)));
        
        builder = new WidgetElementBuilder(Lres.get().getString("widgetCallManagerMosChart"), "voipCallManagerMos");
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));
        
        builder = new WidgetElementBuilder(Lres.get().getString("widgetCallManagerPacketLossChart"), "voipCallManagerPacketLoss");
        dashboardManager.addElement(dc, builder.build(user, new WindowLocation(0, maxsize)));
        
        // Runs only when a group was given; a null lookup result is treated as no group of that
        // name yet, so one is created from the group and later builds reuse it.
        if (group != null) {
            GroupManager groupManager = GroupManager.get();
            DashboardsContext dcc = dashboardManager.getDashboardsContext(user);
            GroupsContext groupsContext = groupManager.getGroupsContext(dcc);
            DefaultGroupContext groupContext = groupManager.getGroupContext(groupsContext, group.getName());
            if (groupContext == null) {
                groupContext = groupManager.create(groupsContext, group);
            }
            // Membership is by the dashboard's context path, which is why this follows create.
            groupManager.addMember(groupContext, dc.getPath());
        }
    }
}
