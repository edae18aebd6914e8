/*
 * Container context holding a user's dashboards as editable children, each built as a
 * DashboardContext bound to the owning UserContext. Loading the class registers a default resource
 * named alerts for the pattern of users' dashboards containers. Building that resource creates a
 * dashboard through DashboardManager and adds two elements: a recent-alerts event log at window
 * location (0, 0) and an active-alerts data table at (2, 0).
 */
package com.renretec.linkserver.dashboard;

import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.user.UserContext;

public class DashboardsContext extends EditableChildrenContext {
	
	private final static String DASHBOARD_ALERTS = "alerts";
	private final UserContext userContext;
	
	static {
		String pattern = ContextUtils.dashboardsContextName("%");
        RepositoryManager.get().add(new DefaultResourceBuilder(pattern, DASHBOARD_ALERTS, Cres.get().getString("dashboard"), Cres.get().getString("alerts")) {
            public void build(String username) throws ContextException {
                DashboardManager dashboardManager = DashboardManager.get();
                Dashboard dashboard = new Dashboard(getName(), getDescription());
    			// The dashboard must be created first, because both elements are added to the
    			// returned context.
    			DashboardContext dashboardContext = dashboardManager.create(username, dashboard);

    			ShowEventLog alerts = new ShowEventLog(Lsres.get().getString("alRecentAlerts"), ContextUtils.eventFilterContextName(username, "alerts"), true, true, true);
    			dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(0, 0), alerts));
    			
    			// Example: for a user u, the data expression is {Q:data}, where Q is the name
    			// queryContextName returns for u and activeAlerts.
    			EditData activeAlerts = new EditData(Lsres.get().getString("sqlActiveAlerts"), "st_alert", "{" + ContextUtils.queryContextName(username, "activeAlerts") + ":" + "data" + "}", 60000L);
    			dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(2, 0), activeAlerts));
            }
        });
	}
	
	public DashboardsContext(UserContext userContext) {
		super("dashboards", Cres.get().getString("dashboard"), DashboardContext.class, Dashboard.FORMAT);
		this.userContext = userContext;
		setDescription(Cres.get().getString("dashboards"));
	}
	
	@Override
	public void setupMyself() throws ContextException {
		super.setupMyself();
		
		addCreateAction(false, null, "ls_dashboards_properties");
		
		setIconId("st_dashboards");
		addHelpAction("ls_conref_dashboards");
	}
	
	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
		// Only the name is used; the read-only flag and type are ignored, and every child is a
		// DashboardContext for this container's user.
		return new DashboardContext(userContext, cname);
	}
}
