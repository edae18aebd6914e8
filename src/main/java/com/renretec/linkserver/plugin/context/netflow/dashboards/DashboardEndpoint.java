/*
 * Builds the per-endpoint NetFlow dashboard for one user. The constructor registers ten widget
 * context paths as dependencies, and build then creates a scrollable, two-column, absolute-type
 * dashboard through the shared DashboardManager. It adds one element for each of the same ten
 * widgets and finally passes the new dashboard's path to the inherited addToGroup. Widget sizes
 * come either from dimension fields inherited from NetFlowDashboardBuilder or from literal
 * Dimension values.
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
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetEndpointDetails;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5AS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Applications;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Converstions;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5DestinationCountries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5Protocols;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5SourceCountries;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTop5ToS;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTotalBytesTransferred;
import com.renretec.linkserver.plugin.context.netflow.widgets.WidgetSubTotalPacketsTransferred;

import java.awt.Dimension;

public class DashboardEndpoint extends NetFlowDashboardBuilder {

	/**
	 * Handed to the superclass constructor; build reads the name back through getName() when it
	 * creates the Dashboard.
	 */
	public static final String NAME = "endpoint";
	
	/**
	 * Looked up once, when the class is initialised, through Lres under the key dashboardEndpoint.
	 */
	public static final String DESCRIPTION = Lres.get().getString("dashboardEndpoint");

	public DashboardEndpoint(Group group) {
		super(NAME, DESCRIPTION, group);
		this.group = group;

		// Every dependency is the widgets context path built with "%", then ".", then one widget's
		// NAME.
		String pathPrefix = ContextUtils.widgetsContextPath("%") + ".";
		// These ten NAMEs are exactly the widgets build adds, so adding or removing a widget in
		// one place without the other puts the two lists out of step.
		addDependency(pathPrefix + WidgetEndpointDetails.NAME);
		addDependency(pathPrefix + WidgetSubTop5Applications.NAME);
		addDependency(pathPrefix + WidgetSubTop5Protocols.NAME);
		addDependency(pathPrefix + WidgetSubTotalBytesTransferred.NAME);
		addDependency(pathPrefix + WidgetSubTotalPacketsTransferred.NAME);
		addDependency(pathPrefix + WidgetSubTop5Converstions.NAME);
		addDependency(pathPrefix + WidgetSubTop5SourceCountries.NAME);
		addDependency(pathPrefix + WidgetSubTop5DestinationCountries.NAME);
		addDependency(pathPrefix + WidgetSubTop5ToS.NAME);
		addDependency(pathPrefix + WidgetSubTop5AS.NAME);
	}

	@Override
	public void build(String writerUsername) throws ContextException {
		DashboardManager dm = DashboardManager.get();

		// Layout, column count and type are all set before create, so the manager receives the
		// dashboard already configured.
		Dashboard dashboard = new Dashboard(getName(), getDescription());
		dashboard.setLayout(DashboardProperties.LAYOUT_SCROLLABLE);
		dashboard.setColumns(2);
		dashboard.setType(Dashboard.TYPE_ABSOLUTE);
		// create returns the context that every later addElement call targets, so it must run
		// before any widget is added.
		DashboardContext context = dm.create(writerUsername, dashboard);

		// Each step makes a fresh WidgetElementBuilder from a widget's DESCRIPTION and NAME,
		// builds the element for writerUsername with a WindowLocation of 0 or 1 plus a size, and
		// adds it to the new context; this first widget uses the inherited details2Dimension.
		WidgetElementBuilder eb = new WidgetElementBuilder(WidgetEndpointDetails.DESCRIPTION, WidgetEndpointDetails.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, details2Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTop5Applications.DESCRIPTION, WidgetSubTop5Applications.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, subTop5Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTop5Protocols.DESCRIPTION, WidgetSubTop5Protocols.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, subTop5Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTotalBytesTransferred.DESCRIPTION, WidgetSubTotalBytesTransferred.NAME);
		// The bytes and packets widgets take a literal 600 by 600 size, so changes to the
		// inherited dimension fields do not resize them.
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, new Dimension(600, 600))));
		
		eb = new WidgetElementBuilder(WidgetSubTotalPacketsTransferred.DESCRIPTION, WidgetSubTotalPacketsTransferred.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, new Dimension(600, 600))));
		
		eb = new WidgetElementBuilder(WidgetSubTop5Converstions.DESCRIPTION, WidgetSubTop5Converstions.NAME);
		// The conversations widget gets its own literal 600 by 150 size, unlike the other top-five
		// widgets, which share subTop5Dimension.
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, new Dimension(600, 150))));
		
		eb = new WidgetElementBuilder(WidgetSubTop5SourceCountries.DESCRIPTION, WidgetSubTop5SourceCountries.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, subTop5Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTop5DestinationCountries.DESCRIPTION, WidgetSubTop5DestinationCountries.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(0, subTop5Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTop5ToS.DESCRIPTION, WidgetSubTop5ToS.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, subTop5Dimension)));
		
		eb = new WidgetElementBuilder(WidgetSubTop5AS.DESCRIPTION, WidgetSubTop5AS.NAME);
		dm.addElement(context, eb.build(writerUsername, new WindowLocation(1, subTop5Dimension)));

		// Runs only after all ten elements are added, passing the user's dashboards context and
		// the new dashboard's path to addToGroup.
		addToGroup(dm.getDashboardsContext(writerUsername), context.getPath());
	}
}
