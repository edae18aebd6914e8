/*
 * Builds, for one user, a scrollable two-column dashboard of IP SLA test views: a tests groups
 * tree, two query result tables and an overview chart widget. The constructor records the queries
 * and the widget that the dashboard depends on. Build then creates the dashboard and adds the four
 * elements through the dashboard manager. When a group was given, build also files the dashboard
 * under that group, creating the group first if none with its name exists.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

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
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaDashboardBuilder;
import com.renretec.linkserver.plugin.context.ipsla.queries.QueryResults;

import java.awt.Dimension;

public class DashboardSummary extends IpSlaDashboardBuilder
{
  /**
   * Optional group that the built dashboard is added to; null leaves the dashboard ungrouped.
   */
  private final Group group;
  
  public DashboardSummary(Group group)
  {
    super(1, "dashboardSummary", Lres.get().getString("dashboardSummary"));
    
    this.group = group;
    
    // The "%" wildcard stands in for the user part of the queries path, so each query dependency
    // matches that query under any user.
    String testsContextPattern = ContextUtils.queriesContextPath("%") + ".";
    
    // These names must match the queries and the widget used in build (the testsOverview query
    // being the widget's source), or the dashboard may be built before its sources exist.
    addDependency(testsContextPattern + "testsWithProblems");
    addDependency(testsContextPattern + "activeTestAlerts");
    addDependency(testsContextPattern + "testsOverview");
    addDependency(ContextUtils.widgetsContextPath("%") + ".testsOverview");
  }
  
  public void build(String user) throws ContextException
  {
    DashboardManager dm = DashboardManager.get();
    
    Dashboard d = new Dashboard(getName(), getDescription());
    
    d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
    d.setColumns(2);
    
    // Every later addElement call and the group membership refer to the DashboardContext returned
    // here, so creation must come first.
    DashboardContext dashboard = dm.create(user, d);
    
    // One size shared by all four elements: 600 wide by 300 high.
    Dimension sizeMedium = new Dimension(600, 300);
    
    dm.addElement(dashboard, new TestsGroupsTree().build(user, new WindowLocation(0, sizeMedium)));
    
    // The second argument names the query and must equal a dependency name from the constructor;
    // the first argument is only the localized title.
    QueryResults queryTestsWithProblems = new QueryResults(Lres.get().getString(
        "testsWithProblems"), "testsWithProblems", null);
    
    dm.addElement(dashboard, queryTestsWithProblems.build(user, new WindowLocation(0, sizeMedium)));
    
    QueryResults queryActiveTestAlerts = new QueryResults(Lres.get().getString(
        "activeTestAlerts"), "activeTestAlerts", null);
    
    dm.addElement(dashboard, queryActiveTestAlerts.build(user, new WindowLocation(1, sizeMedium)));
    
    // Shows the testsOverview widget, the one matched by the widgets-path dependency.
    DashboardElementBuilder widget = new WidgetElementBuilder(Lres.get().getString("widgetTestsOverviewChart"),
        "testsOverview");
    dm.addElement(dashboard, widget.build(user, new WindowLocation(1, sizeMedium)));
    
    if (group != null)
    {
      GroupManager gman = GroupManager.get();
      
      DashboardsContext dashboardsContext = dm.getDashboardsContext(user);
      
      GroupsContext groupsContext = gman.getGroupsContext(dashboardsContext);
      
      // The group is looked up by name inside the user's dashboards context, so an existing group
      // with the same name is reused rather than duplicated.
      DefaultGroupContext groupContext = gman.getGroupContext(groupsContext, group.getName());
      
      if (groupContext == null)
        groupContext = gman.create(groupsContext, group);
      
      // The dashboard joins the group by its context path.
      gman.addMember(groupContext, dashboard.getPath());
    }
  }
}
