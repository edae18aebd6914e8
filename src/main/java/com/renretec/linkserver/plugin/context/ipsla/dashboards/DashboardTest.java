/*
 * Builds one relative dashboard for IP SLA test contexts, registers it for a user, and can also
 * add it to a group. The constructor records the query and widget contexts the dashboard reads as
 * dependencies. build creates the dashboard and adds a summary table and the widget and table
 * elements. Most elements are gated by an RTT type check from makeValidityExpression, and an
 * availability widget is added last. The group given to the constructor is read only at the end of
 * build. createValidityExpression is static and public, so the "ipSlaTest" check it returns can be
 * obtained without an instance.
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

import java.awt.Dimension;

/**
 * Builds the per-test dashboard; each widget is shown only when the test's RTT type matches its
 * validity expression.
 */
public class DashboardTest extends IpSlaDashboardBuilder
{
  /**
   * The group that build adds the finished dashboard to; when it is null, build skips grouping
   * entirely.
   */
  private final Group group;
  
  public DashboardTest(Group group)
  {
    // Lres supplies the localized text under the key "dashboardTest", the same key used as the
    // builder's name.
    super(2, "dashboardTest", Lres.get().getString("dashboardTest"));
    
    // Registers a description for version 2, the version passed to the superclass constructor
    // above.
    describeVersion(2, Lres.get().getString("describeVersion2"));
    
    this.group = group;
    
    // The path is built with "%" in place of a specific value and ends in a dot, so a query name
    // can be appended directly to form each dependency.
    String testsContextPattern = ContextUtils.queriesContextPath("%") + ".";
    // Widgets live under a different context path than queries, so two patterns are kept and each
    // dependency must use the one matching where its target lives.
    String widgetsContextPattern = ContextUtils.widgetsContextPath("%") + ".";
    
    // Each widget name here matches the widget name given to a WidgetElementBuilder in build.
    addDependency(widgetsContextPattern + "widgetPathEchoCurrentRtt");
    addDependency(widgetsContextPattern + "widgetMinMaxAvgRtt");
    addDependency(widgetsContextPattern + "widgetHttpDetailsRtt");
    
    // pathEchoLinkMap, jitterDetails and icmpJitterDetails are queries read by EditExpressionData
    // tables in build, so they use the queries pattern rather than the widgets one.
    addDependency(testsContextPattern + "pathEchoLinkMap");
    
    addDependency(widgetsContextPattern + "widgetJitterVoiceScores");
    addDependency(widgetsContextPattern + "widgetJitterPacketLossJitter");
    addDependency(widgetsContextPattern + "widgetJitterLatencies");
    
    addDependency(widgetsContextPattern + "widgetJitterMinMaxAvgMos");
    addDependency(widgetsContextPattern + "widgetJitterMinMaxAvgJitter");
    addDependency(widgetsContextPattern + "widgetJitterMinMaxAvgLatency");
    addDependency(widgetsContextPattern + "widgetJitterMinMaxAvgPacketLoss");
    
    // This repeats the widgetJitterLatencies dependency added a few lines above.
    addDependency(widgetsContextPattern + "widgetJitterLatencies");
    
    addDependency(testsContextPattern + "jitterDetails");
    
    addDependency(widgetsContextPattern + "widgetIcmpJitterPacketLossJitter");
    addDependency(widgetsContextPattern + "widgetIcmpJitterLatencies");
    
    addDependency(widgetsContextPattern + "widgetIcmpJitterMinMaxAvgJitter");
    addDependency(widgetsContextPattern + "widgetIcmpJitterMinMaxAvgLatency");
    addDependency(widgetsContextPattern + "widgetIcmpJitterMinMaxAvgPacketLoss");
    
    addDependency(testsContextPattern + "icmpJitterDetails");
    
    addDependency(widgetsContextPattern + "widgetTestAvailability");
  }
  
  /**
   * Creates the dashboard for the given user and then adds elements one by one; each
   * WindowLocation names column 0 or 1 of the two-column layout and a height.
   */
  public void build(String user) throws ContextException
  {
    DashboardManager dashboardMan = DashboardManager.get();
    
    // All three sizes share width 600 and differ only in height (150, 300, 900); the column is
    // chosen separately in each WindowLocation.
    Dimension sizeSmall = new Dimension(600, 150);
    Dimension sizeMedium = new Dimension(600, 300);
    Dimension sizeBig = new Dimension(600, 900);
    
    String validityExpression;
    
    // The Dashboard object is fully configured before dashboardMan.create receives it.
    Dashboard d = new Dashboard(getName(), getDescription());
    
    d.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
    // Two columns, matching the 0 and 1 indices used in every WindowLocation below.
    d.setColumns(2);
    
    // Type and validity expression bind the dashboard to contexts whose type is "ipSlaTest", as
    // produced by createValidityExpression.
    d.setType(Dashboard.TYPE_RELATIVE);
    d.setValidityExpression(createValidityExpression());
    
    // Elements are added to the returned context rather than to d, so this call must precede every
    // addElement.
    DashboardContext dashboard = dashboardMan.create(user, d);
    
    // The second constructor argument is null for each EditExpressionData in this method, and
    // constructExpression supplies the expression. No validity expression is set on this summary,
    // so, like the availability widget, it is not limited to any RTT type.
    DashboardElementBuilder summary = new EditExpressionData(Lres.get().getString("aboutTest"), null)
    {
      protected String constructExpression(final String user)
      {
        // For a user "u" the result is {<path>:execute('{.:childInfo$source}',
        // '{.:childInfo$testNumber}')}, where <path> is what queryContextPath returns for "u" and
        // "aboutTest".
        String queryPath = ContextUtils.queryContextPath(user, "aboutTest");
        
        // The query receives the source and test number of the context the dashboard is opened
        // for, read from its childInfo, so one dashboard serves every test.
        return "{" + queryPath + ":" + "execute" + "('{.:childInfo$source}', '{.:childInfo$"
            + "testNumber" + "}')}";
      }
    };
    // Added first, in column 0 at medium height, so it heads the left column.
    dashboardMan.addElement(dashboard, summary.build(user, new WindowLocation(0, sizeMedium)));
    
    // The current and min/max/avg RTT widgets share this type list; the other groups below use a
    // single type each.
    validityExpression = makeValidityExpression(1, 2, 8, 11, 7, 14, 5, 16);
    DashboardElementBuilder builder = new WidgetElementBuilder(Lres.get().getString("widgetCurrentRtt"),
        "widgetPathEchoCurrentRtt");
    // builder is reassigned for each element, so each setValidityExpression call applies only to
    // the builder created just before it.
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("widgetMinMaxAvgRttChart"), "widgetMinMaxAvgRtt");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    
    // A single type, so the HTTP details widget is shown only when the RTT type equals 7.
    validityExpression = makeValidityExpression(7);
    builder = new WidgetElementBuilder(Lres.get().getString("widgetHttpDetailsRtt"), "widgetHttpDetailsRtt");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    
    validityExpression = makeValidityExpression(2);
    // Runs the link map query, adds a column computed from the target column, then removes target,
    // so only the computed column remains in its place.
    builder = new EditExpressionData(Lres.get().getString("testPathEchoLinkMap"), null)
    {
      protected String constructExpression(final String user)
      {
        String queryPath = ContextUtils.queryContextPath(user, "pathEchoLinkMap");
        
        // The four sub ranges are 0–2, 3–5, 6–8 and 9–11, so the characters at positions 2, 5 and
        // 8 are skipped; a target such as "0a:01:02:03" yields 10, 1, 2 and 3 with "." between
        // them. The new column is declared by the string '<address><S>'.
        return "removeColumns(addColumns({" + queryPath + ":" + "execute" + "('{.:childInfo$source}', '{.:childInfo$"
            + "testNumber" + "}')}" + ", " + "'<address><S>'" + ", '" + sub(0, 2) + " + \".\" + " + sub(3, 5)
            + " + \".\" + " + sub(6, 8) + " + \".\" + " + sub(9, 11) + "'), "
            + "'target')";
      }
      
      // Takes characters start to end of {target} and parses them as base 16; sub(0, 2) on "0a..."
      // gives 10.
      private String sub(final int start, final int end)
      {
        return "integer(substring({target}, " + start + ", " + end + "), 16)";
      }
    };
    // Type 2 gates only this link map table.
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    
    // Type 9 covers the jitter widgets and the jitter details table, all reusing this one
    // expression.
    validityExpression = makeValidityExpression(9);
    
    // Three small type 9 widgets go in column 0, then four medium min/max/avg charts in column 1,
    // then the tall details table in column 0.
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterVoiceScores"), "widgetJitterVoiceScores");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterPacketLossAndJitter"),
        "widgetJitterPacketLossJitter");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterJitterLatencies"), "widgetJitterLatencies");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("widgetMinMaxAvgMosChart"), "widgetJitterMinMaxAvgMos");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterMinMaxAvgJitterChart"),
        "widgetJitterMinMaxAvgJitter");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterMinMaxAvgLatencyChart"),
        "widgetJitterMinMaxAvgLatency");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetJitterMinMaxAvgPacketLossChart"),
        "widgetJitterMinMaxAvgPacketLoss");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    
    builder = new EditExpressionData(Lres.get().getString("testJitterDetails"), null)
    {
      protected String constructExpression(String user)
      {
        String queryPath = ContextUtils.queryContextPath(user, "jitterDetails");
        
        return "{" + queryPath + ":" + "execute" + "('{.:childInfo$source}', '{.:childInfo$" + "testNumber"
            + "}')}";
      }
    };
    builder.setValidityExpression(validityExpression);
    // sizeBig gives the jitter details table a height of 900, six times a small widget.
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeBig)));
    
    // Type 16 covers the ICMP jitter widgets and details.
    validityExpression = makeValidityExpression(16);
    
    builder = new WidgetElementBuilder(Lres.get().getString("widgetIcmpJitterPacketLossAndJitter"),
        "widgetIcmpJitterPacketLossJitter");
    builder.setValidityExpression(validityExpression);
    // The ICMP group follows the same placement as the jitter group but has two small widgets and
    // three charts.
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetIcmpJitterJitterLatencies"),
        "widgetIcmpJitterLatencies");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeSmall)));
    
    builder = new WidgetElementBuilder(Lres.get().getString("widgetIcmpJitterMinMaxAvgJitterChart"),
        "widgetIcmpJitterMinMaxAvgJitter");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetIcmpJitterMinMaxAvgLatencyChart"),
        "widgetIcmpJitterMinMaxAvgLatency");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    builder = new WidgetElementBuilder(Lres.get().getString("widgetIcmpJitterMinMaxAvgPacketLossChart"),
        "widgetIcmpJitterMinMaxAvgPacketLoss");
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    
    builder = new EditExpressionData(Lres.get().getString("testIcmpJitterDetails"), null)
    {
      protected String constructExpression(String user)
      {
        String queryPath = ContextUtils.queryContextPath(user, "icmpJitterDetails");
        
        return "{" + queryPath + ":" + "execute" + "('{.:childInfo$source}', '{.:childInfo$" + "testNumber"
            + "}')}";
      }
    };
    builder.setValidityExpression(validityExpression);
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(0, sizeBig)));
    
    // This widget has no validity expression, so it is shown for every test type.
    builder = new WidgetElementBuilder(Lres.get().getString("widgetTestAvailabilityChart"), "widgetTestAvailability");
    // Column 1 at medium height, after the ICMP charts.
    dashboardMan.addElement(dashboard, builder.build(user, new WindowLocation(1, sizeMedium)));
    
    // The group is looked up by name in the groups context of the user's dashboards and created
    // only when that lookup returns null, so later builds with the same group name reuse that
    // group context.
    if (group != null)
    {
      GroupManager gman = GroupManager.get();
      
      DashboardsContext dashboardsContext = dashboardMan.getDashboardsContext(user);
      
      GroupsContext groupsContext = gman.getGroupsContext(dashboardsContext);
      
      DefaultGroupContext groupContext = gman.getGroupContext(groupsContext, group.getName());
      
      if (groupContext == null)
        groupContext = gman.create(groupsContext, group);
      
      // The member is recorded by the dashboard context's path, not by the Dashboard object.
      gman.addMember(groupContext, dashboard.getPath());
    }
  }
  
  // Builds an OR-joined check of the test's RTT type against the given types
  private String makeValidityExpression(int... rttTypes)
  {
    // With one argument, such as 9, the result is the single term
    // {.:parameters$rttMonCtrlAdminRttType}==9 with no separator.
    StringBuilder expressionString = new StringBuilder();
    String var = "{.:parameters$rttMonCtrlAdminRttType}";
    String operation = "==";
    String addictive = "||";
    
    // firstExpression keeps the separator out before the first term, so arguments (1, 2) give
    // ...==1||...==2 with no leading or trailing ||.
    boolean firstExpression = true;
    for (int type : rttTypes)
    {
      if (!firstExpression)
        expressionString.append(addictive);
      // Terms are appended with no spaces or parentheses, and each compares against the integer
      // value as written.
      expressionString.append(var + operation + type);
      firstExpression = false;
    }
    return expressionString.toString();
  }
  
  /**
   * Produces {.:#type}=="ipSlaTest", which compares the type of the context the dashboard is shown
   * for.
   */
  public static String createValidityExpression()
  {
    String type = "ipSlaTest";
    // The escaped quotes make ipSlaTest a string literal inside the expression, unlike the bare
    // numeric types that makeValidityExpression compares against.
    String validityExpression = "{.:#type}" + "==" + "\""
        + type + "\"";
    return validityExpression;
  }
}
