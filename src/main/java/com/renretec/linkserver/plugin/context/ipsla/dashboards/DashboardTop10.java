/*
 * Builds, for one user, a scrollable two-column dashboard of eight top-10 query result tables: one
 * for all tests and one for each of seven test types. The constructor registers each of the eight
 * queries as a dependency under any user's queries path. Build creates the dashboard and adds one
 * QueryResults element per query. When a group was given, build then adds the dashboard to that
 * group, creating the group first if it is absent.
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
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.DashboardsContext;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaDashboardBuilder;
import com.renretec.linkserver.plugin.context.ipsla.queries.QueryResults;

import java.awt.Dimension;

public class DashboardTop10 extends IpSlaDashboardBuilder
{
  /**
   * Optional group for the built dashboard; null skips grouping.
   */
  private final Group group;
  
  public DashboardTop10(Group group)
  {
    super(1, "dashboardTop10", Lres.get().getString("dashboardTop10"));
    
    this.group = group;
    
    // The "%" wildcard takes the user's place in the queries path, so each dependency matches that
    // query for any user.
    String testsContextPattern = ContextUtils.queriesContextPath("%") + ".";
    
    // Each name here must match the query name passed to a QueryResults in build.
    addDependency(testsContextPattern + "top10All");
    addDependency(testsContextPattern + "top10Echo");
    addDependency(testsContextPattern + "top10TCPConnect");
    addDependency(testsContextPattern + "top10DHCP");
    addDependency(testsContextPattern + "top10DNS");
    addDependency(testsContextPattern + "top10FTP");
    addDependency(testsContextPattern + "top10HTTP");
    addDependency(testsContextPattern + "top10Jitter");
  }
  
  public void build(String user) throws ContextException
  {
    DashboardManager dm = DashboardManager.get();
    
    Dashboard d = new Dashboard(getName(), getDescription());
    d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
    d.setColumns(2);
    
    // Both the elements and the group membership refer to this created context, so it must exist
    // before them.
    DashboardContext dashboard = dm.create(user, d);
    
    // One size for all eight tables: 600 wide by 250 high.
    Dimension big = new Dimension(600, 250);
    
    // Four tables (all, TCP connect, DHCP, DNS) get location 0, and the other four (echo, FTP,
    // HTTP, jitter) get location 1.
    QueryResults top10All = new QueryResults(Lres.get().getString("top10All"), "top10All", null);
    dm.addElement(dashboard, top10All.build(user, new WindowLocation(0, big)));
    
    QueryResults top10Echo = new QueryResults(Lres.get().getString("top10Echo"), "top10Echo", null);
    dm.addElement(dashboard, top10Echo.build(user, new WindowLocation(1, big)));
    
    QueryResults top10TCPConnect = new QueryResults(Lres.get().getString("top10TCPConnect"), "top10TCPConnect", null);
    dm.addElement(dashboard, top10TCPConnect.build(user, new WindowLocation(0, big)));
    
    QueryResults top10DHCP = new QueryResults(Lres.get().getString("top10DHCP"), "top10DHCP", null);
    dm.addElement(dashboard, top10DHCP.build(user, new WindowLocation(0, big)));
    
    QueryResults top10DNS = new QueryResults(Lres.get().getString("top10DNS"), "top10DNS", null);
    dm.addElement(dashboard, top10DNS.build(user, new WindowLocation(0, big)));
    
    QueryResults top10FTP = new QueryResults(Lres.get().getString("top10FTP"), "top10FTP", null);
    dm.addElement(dashboard, top10FTP.build(user, new WindowLocation(1, big)));
    
    QueryResults top10HTTP = new QueryResults(Lres.get().getString("top10HTTP"), "top10HTTP", null);
    dm.addElement(dashboard, top10HTTP.build(user, new WindowLocation(1, big)));
    
    QueryResults top10Jitter = new QueryResults(Lres.get().getString("top10Jitter"), "top10Jitter", null);
    dm.addElement(dashboard, top10Jitter.build(user, new WindowLocation(1, big)));
    
    if (group != null)
    {
      GroupManager gman = GroupManager.get();
      
      DashboardsContext dashboardsContext = dm.getDashboardsContext(user);
      
      GroupsContext groupsContext = gman.getGroupsContext(dashboardsContext);
      
      // The group is looked up by name in the user's dashboards context, and a missing group is
      // created from the given Group, so repeated builds reuse one group.
      DefaultGroupContext groupContext = gman.getGroupContext(groupsContext, group.getName());
      
      if (groupContext == null)
        groupContext = gman.create(groupsContext, group);
      
      // Membership is recorded by the dashboard's context path.
      gman.addMember(groupContext, dashboard.getPath());
    }
  }
}
