/*
 * Builds the NetFlow traffic summary dashboard for one user. The constructor registers ten top-ten
 * widget context paths as dependencies. build then creates a scrollable, two-column, absolute-type
 * dashboard, adds one element per widget in the same set, and hands the dashboard's path to the
 * inherited addToGroup. The filters widget takes the inherited detailsDimension, and the other
 * nine share the inherited top10Dimension.
 */
package com.renretec.linkserver.plugin.context.netflow.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardManager;
import com.renretec.linkserver.plugin.context.dashboards.WidgetElementBuilder;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowDashboardBuilder;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10AS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Applications;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Conversations;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Countries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Endpoints;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Filters;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Interfaces;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Protocols;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10Sensors;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetTop10ToS;

public class DashboardTrafficSummary extends NetFlowDashboardBuilder {

	/**
	 * Passed to the superclass constructor and read back through getName() in build as the
	 * dashboard's name.
	 */
	public static final String NAME = "trafficSummary";
	
	/**
	 * Resolved once, at class initialisation, through Lres under the key dashboardTrafficSummary.
	 */
	public static final String DESCRIPTION = Lres.get().getString("dashboardTrafficSummary");
	
	public DashboardTrafficSummary(Group group) {
		super(NAME, DESCRIPTION, group);
		this.group = group;

		// The "%"-based widgets path plus "." prefixes each widget NAME; the ten dependencies
		// match the ten widgets build adds and must be kept in step with them.
		String pathPrefix = ContextUtils.widgetsContextPath("%") + ".";
		addDependency(pathPrefix + WidgetTop10Filters.NAME);
		addDependency(pathPrefix + WidgetTop10Sensors.NAME);
		addDependency(pathPrefix + WidgetTop10Interfaces.NAME);
		addDependency(pathPrefix + WidgetTop10Endpoints.NAME);
		addDependency(pathPrefix + WidgetTop10Countries.NAME);
		addDependency(pathPrefix + WidgetTop10Applications.NAME);
		addDependency(pathPrefix + WidgetTop10Conversations.NAME);
		addDependency(pathPrefix + WidgetTop10Protocols.NAME);
		addDependency(pathPrefix + WidgetTop10ToS.NAME);
		addDependency(pathPrefix + WidgetTop10AS.NAME);
	}

	@Override
	public void build(String writerUsername) throws ContextException {
		// All dashboard and element operations below go through this one manager instance.
		DashboardManager dm = DashboardManager.get();

		Dashboard dashboard = new Dashboard(getName(), getDescription());
		dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
		dashboard.setColumns(2);
		dashboard.setType(Dashboard.TYPE_ABSOLUTE);
		// The dashboard is fully configured before create; the returned context receives every
		// element added afterwards.
		DashboardContext context = dm.create(writerUsername, dashboard);

		// The filters widget is the only one sized with detailsDimension; every later widget uses
		// top10Dimension.
		WidgetElementBuilder eb = new WidgetElementBuilder(WidgetTop10Filters.DESCRIPTION, WidgetTop10Filters.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, detailsDimension)));

		eb = new WidgetElementBuilder(WidgetTop10Sensors.DESCRIPTION, WidgetTop10Sensors.NAME);
		// Each step pairs a widget's DESCRIPTION and NAME in a new builder and builds the element
		// with a WindowLocation of 0 or 1; here sensors, interfaces and endpoints take 0, and
		// countries through protocols take 1.
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, top10Dimension)));

		eb = new WidgetElementBuilder(WidgetTop10Interfaces.DESCRIPTION, WidgetTop10Interfaces.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, top10Dimension)));
		
		eb = new WidgetElementBuilder(WidgetTop10Endpoints.DESCRIPTION, WidgetTop10Endpoints.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, top10Dimension)));

		eb = new WidgetElementBuilder(WidgetTop10Countries.DESCRIPTION, WidgetTop10Countries.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, top10Dimension)));
		
		eb = new WidgetElementBuilder(WidgetTop10Applications.DESCRIPTION, WidgetTop10Applications.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, top10Dimension)));
		
		eb = new WidgetElementBuilder(WidgetTop10Conversations.DESCRIPTION, WidgetTop10Conversations.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, top10Dimension)));

		eb = new WidgetElementBuilder(WidgetTop10Protocols.DESCRIPTION, WidgetTop10Protocols.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, top10Dimension)));
		
		eb = new WidgetElementBuilder(WidgetTop10ToS.DESCRIPTION, WidgetTop10ToS.NAME);
		// ToS takes 0 and AS takes 1, so the last two widgets do not share a value.
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, top10Dimension)));
		
		eb = new WidgetElementBuilder(WidgetTop10AS.DESCRIPTION, WidgetTop10AS.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, top10Dimension)));

		// Called last, once all ten elements exist, with the user's dashboards context and the new
		// dashboard's path.
		addToGroup(dm.getDashboardsContext(writerUsername), context.getPath());
	}
}
