/*
 * Registers resource builders with the repository manager when the context manager is installed: a
 * demo virtual device, several demo widgets read from XML templates and collected in a shared
 * "demoWidgets" group, a quick-start widget, a favourite for HMI creation, and an autorun action
 * that launches the quick-start widget. When each server context is installed, widgets contexts
 * gain an HMI-creation action and devices contexts gain an OPC discovery action. That discovery
 * action uses a stage graph built once in the static initializer and shared by every devices
 * context. Builder path patterns pass "%" where other calls pass a user name, and each
 * build(username) then creates the resource for that user.
 */
package com.renretec.linkserver.plugin.context.scada;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.autorun.AutorunAction;
import com.renretec.linkserver.plugin.context.autorun.AutorunManager;
import com.renretec.linkserver.plugin.context.discovery.ConstantValueStageDescription;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryActionDefinition;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.AddressesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.RangesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.SeedRoutersStage;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ServicesSelectionStageDefinition;
import com.renretec.linkserver.plugin.context.favourites.Favourite;
import com.renretec.linkserver.plugin.context.favourites.FavouriteManager;
import com.renretec.linkserver.plugin.context.scada.resource.ResourceClass;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Installs SCADA demo widgets, a demo virtual device, HMI creation and OPC discovery actions.
 */
public class ScadaContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
	/**
	 * Plugin identifier; TestScada loads the plugin into its fixture by this value.
	 */
	public static final String ID = "com.renretec.linkserver.plugin.context.scada";
	
	/**
	 * Name of the action registered on widgets contexts; the favourite built in installFavourites
	 * invokes the action by this same value, so the two must stay equal.
	 */
	private static final String A_CREATE_HMI = "createHmi";
	private static final String CREATE_HMI_FAVOURITE_NAME = "createHmi";

	/**
	 * Builder and widget names; each is paired below with the XML template that WidgetBuilder
	 * reads for it.
	 */
	private static final String FILTER_PLANT = "filterPlant";
	private static final String CHARTS_DEMO = "chartsDemo";
	private static final String COMPONENTS_DEMO = "componentsDemo";
	private static final String SVG_DEMO = "svgDemo";
	private static final String BINDINGS_DEMO = "bindingsDemo";
	private static final String SCRIPTS_DEMO = "scriptsDemo";
	private static final String BOTTLING_LINE = "bottlingLine";
	private static final String BOTTLES = "bottles";
	/**
	 * Template file names, resolved relative to the ResourceClass package by getResourceAsStream.
	 */
	private static final String FILTER_PLANT_WIDGET_RESOURCE_NAME = "filter_plant_widget.xml";
	private static final String BOTTLING_LINE_WIDGET_RESOURCE_NAME = "bottling_line_widget.xml";
	private static final String BOTTLES_WIDGET_RESOURCE_NAME = "bottles_widget.xml";
	private static final String CHARTS_WIDGET_RESOURCE_NAME = "charts_widget.xml";
	private static final String COMPONENTS_WIDGET_RESOURCE_NAME = "components_widget.xml";
	private static final String SVG_WIDGET_RESOURCE_NAME = "svg_widget.xml";
	private static final String BINDINGS_WIDGET_RESOURCE_NAME = "bindings_widget.xml";
	private static final String SCRIPTS_WIDGET_RESOURCE_NAME = "scripts_widget.xml";

	/**
	 * Used both as the builder name and as the name of the device the builder creates.
	 */
	public static final String DEVICE_NAME = "demoVirtualDevice";
	/**
	 * Plugin identifier handed to the device manager, so the demo device is created by the virtual
	 * device plugin.
	 */
	public static final String VIRTUAL_DEVICE_PLUGIN = "com.renretec.linkserver.plugin.device.virtual";
	
	/**
	 * Anonymous subclass whose instance initializer turns on discovery of devices that fail ping;
	 * the one instance is the value of the options stage shared by the discovery and results
	 * stages.
	 */
	private static final DiscoveryOptions DISCOVERY_OPTIONS = new DiscoveryOptions(){{
		setDiscoverPingFailedDevices(true);
	}};
	
	/**
	 * Every OPC stage definition, in the order the static initializer adds them.
	 */
	public static final List<StageDefinition> OPC_STAGE_DEFINITIONS = new LinkedList<>();
	public static final DiscoveryStageDescription OPC_DISCOVERY_STAGE_DEFINITION;
	public static final ResultsStageDescription OPC_RESULTS_STAGE_DEFINITIIONS;
	
	/**
	 * Builds the OPC stage graph so that each stage exists before the stages that take it as
	 * input: seed routers feed ranges, ranges feed addresses, addresses with service selection and
	 * options feed discovery, and discovery with options feeds results.
	 */
	static
	{
		// Service selection is limited to the single service "opc".
		ServicesSelectionStageDefinition selectionStageDescription = new ServicesSelectionStageDefinition(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("servicesSelectionAndSetup"), Collections.singletonList("opc"));
		
		// The seed router stage is a constant-value stage with a null value; the unchecked cast
		// lets it be passed where the ranges stage expects a SeedRoutersStage definition.
		@SuppressWarnings("unchecked")
		AbstractStageDefinition<SeedRoutersStage> seedRoutersStageDescription = (AbstractStageDefinition<SeedRoutersStage>)new ConstantValueStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("seedRouterAddresses"), null);
		RangesStageDescription rangesStageDescription = new RangesStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("ipRanges"), seedRoutersStageDescription);
		AddressesStageDescription addressesStageDescription = new AddressesStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("ipAddressesAndHostNames"), rangesStageDescription);
		
		// The options stage holds DISCOVERY_OPTIONS as its constant value and is passed to both
		// the discovery and the results stage.
		@SuppressWarnings("unchecked")
		AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription = (AbstractStageDefinition<ProcessStage<DiscoveryOptions>>) new ConstantValueStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discoveryOptions"), DISCOVERY_OPTIONS);
		OPC_DISCOVERY_STAGE_DEFINITION = new DiscoveryStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discovery"), (AbstractStageDefinition)addressesStageDescription, selectionStageDescription, optionsStageDescription);
		OPC_RESULTS_STAGE_DEFINITIIONS = new ResultsStageDescription(com.renretec.linkserver.plugin.context.discovery.Lres.get().getString("discoveryResults"), OPC_DISCOVERY_STAGE_DEFINITION, optionsStageDescription);

		// Adds all seven definitions so StageHolder gets the full list beside the discovery and
		// results stages.
		OPC_STAGE_DEFINITIONS.add(selectionStageDescription);
		OPC_STAGE_DEFINITIONS.add(seedRoutersStageDescription);
		OPC_STAGE_DEFINITIONS.add(rangesStageDescription);
		OPC_STAGE_DEFINITIONS.add(addressesStageDescription);
		OPC_STAGE_DEFINITIONS.add(optionsStageDescription);
		OPC_STAGE_DEFINITIONS.add(OPC_DISCOVERY_STAGE_DEFINITION);
		OPC_STAGE_DEFINITIONS.add(OPC_RESULTS_STAGE_DEFINITIIONS);
	}
	
	
	/**
	 * One shared group definition; every WidgetBuilder adds its widget to the group of this name
	 * in the user's widgets context.
	 */
	private static Group demoWidgetsGroup = new Group("demoWidgets", Lres.get().getString("demoWidgets"),
	    true);
	
	/**
	 * Looks up the groups context under the given editable context and finds the group by name,
	 * creating it only when absent. The first widget built for a user therefore creates the group
	 * and later widgets join it. The member is recorded by the context's path.
	 */
	public static void addToGroup(EditableChildrenContext editableChildrenContext, AbstractContext context, Group group) throws ContextException
	{
		GroupManager groupManager = GroupManager.get();
		GroupsContext groupsContext = groupManager.getGroupsContext(editableChildrenContext);
		
		DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(groupsContext, group.getName());
		
		if (defaultGroupContext == null) defaultGroupContext = groupManager.create(groupsContext, group);
		
		groupManager.addMember(defaultGroupContext, context.getPath());
	}
	
	/**
	 * Registers a builder under the autorun actions path pattern. For each user it creates an
	 * autorun action that calls "launch" on that user's quick-start widget, whose path is built
	 * from the same SCADA_QUICK_START name used by ScadaQuickStartWidgetBuilder.
	 */
	private static void createAutorunActions()
	{
		String pattern = ContextUtils.autorunActionsContextPath("%");
		
		RepositoryManager.get().add(
		    new DefaultResourceBuilder(1, pattern, ScadaQuickStartWidgetBuilder.SCADA_QUICK_START,
		        Lsres.get().getString("autorunAutorunAction"), Cres.get().getString("rcSH"),
		        Lres.get().getString("quickStart"), true)
		    {
		      @Override
		      public void build(String username) throws ContextException
		      {
		        AutorunManager autorunManager = AutorunManager.get();
		        AutorunAction autorunAction = new AutorunAction(getName(), getDescription(),
		            ContextUtils.widgetContextPath(username, ScadaQuickStartWidgetBuilder.SCADA_QUICK_START),
		            "launch");
		        // The widget is launched at window location (0, 0), passed as a data table
		        // execution parameter.
		        autorunAction.addExecutionParameter("location", new WindowLocation(0, 0).toDataTable());
		        autorunManager.create(username, autorunAction);
		      }
		    });
	}
	
	
	/**
	 * Passes the localized "scada" string to the base plugin.
	 */
	public ScadaContextPlugin()
	{
		super(Lres.get().getString("scada"));
	}
	
	/**
	 * Adds every resource builder, the favourite and the autorun action to the repository before
	 * the base install runs.
	 */
	@Override
	public void install(ContextManager contextManager) throws ContextException, PluginException
	{
		RepositoryManager.get().add(virtualDeviceBuilder());
		RepositoryManager.get().add(filterPlantBuilder());
		RepositoryManager.get().add(chartsDemoBuilder());
		RepositoryManager.get().add(componentsDemoBuilder());
		RepositoryManager.get().add(bindingsDemoBuilder());
		RepositoryManager.get().add(scriptsDemoBuilder());
		RepositoryManager.get().add(svgDemoBuilder());
		RepositoryManager.get().add(bottlingLineBuilder());
		RepositoryManager.get().add(bottlesBuilder());
		RepositoryManager.get().add(buildingAutomationBuilder());
		RepositoryManager.get().add(new ScadaQuickStartWidgetBuilder());
		
		installFavourites();
		createAutorunActions();
		
		super.install(contextManager);
	}
	
	
	/**
	 * Called once per server context; the two type checks are independent ifs, so a context that
	 * is of both types gets both actions.
	 */
	@Override
	public void install(ServerContext context) throws ContextException, PluginException
	{
		if (context instanceof WidgetsContext)
		{
			ServerActionDefinition creteHMI = new ServerActionDefinition(A_CREATE_HMI, CreateHMIAction.class);
			creteHMI.setDescription(Lres.get().getString("createHMI"));
			// "*" lets the action apply to every context type; only manager permissions may run
			// it.
			creteHMI.setAcceptedContextTypes(new String[]{"*"});
			creteHMI.setPermissions(ServerPermissionChecker.getManagerPermissions());
			context.addActionDefinition(creteHMI);		}

		if (context instanceof DevicesContext)
		{
			// Each devices context gets a new StageHolder, but all holders share the static stage
			// definition objects; running this action needs admin permissions.
			context.addActionDefinition(new DiscoveryActionDefinition("opcDiscovery", Lres.get().getString("opcDiscovery"), new StageHolder(OPC_STAGE_DEFINITIONS, OPC_DISCOVERY_STAGE_DEFINITION, OPC_RESULTS_STAGE_DEFINITIIONS), "cm_discover", 100, ServerPermissionChecker.getAdminPermissions(), true));
		}
		
		super.install(context);
	}

	/**
	 * WidgetBuilder factories; each pairs a widget name, its localized description and its
	 * template file.
	 */
	private DefaultResourceBuilder filterPlantBuilder()
	{
		return new WidgetBuilder(FILTER_PLANT, Lres.get().getString("filterPlant"), FILTER_PLANT_WIDGET_RESOURCE_NAME);
	}
	
	private DefaultResourceBuilder bottlingLineBuilder()
	{
		return new WidgetBuilder(BOTTLING_LINE, Lres.get().getString("bottlingLine"), BOTTLING_LINE_WIDGET_RESOURCE_NAME);
	}
	
	private DefaultResourceBuilder bottlesBuilder()
	{
		return new WidgetBuilder(BOTTLES, Lres.get().getString("bottles"), BOTTLES_WIDGET_RESOURCE_NAME);
	}

	/**
	 * Unlike the neighbouring factories, this returns a separate builder class rather than a
	 * WidgetBuilder.
	 */
	private DefaultResourceBuilder buildingAutomationBuilder()
	{
		return new BuildingAutomationBuilder();
	}

	private DefaultResourceBuilder bindingsDemoBuilder()
	{
		return new WidgetBuilder(BINDINGS_DEMO, Lres.get().getString("bindingsDemo"), BINDINGS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder scriptsDemoBuilder()
	{
		return new WidgetBuilder(SCRIPTS_DEMO, Lres.get().getString("scriptsDemo"), SCRIPTS_WIDGET_RESOURCE_NAME);
	}

	private DefaultResourceBuilder chartsDemoBuilder()
	{
		return new WidgetBuilder(CHARTS_DEMO, Lres.get().getString("chartsDemo"), CHARTS_WIDGET_RESOURCE_NAME);
	}
	
	private DefaultResourceBuilder componentsDemoBuilder()
	{
		return new WidgetBuilder(COMPONENTS_DEMO, Lres.get().getString("componentsDemo"), COMPONENTS_WIDGET_RESOURCE_NAME);
	}
	
	private DefaultResourceBuilder svgDemoBuilder()
	{
		return new WidgetBuilder(SVG_DEMO, Lres.get().getString("svgDemo"), SVG_WIDGET_RESOURCE_NAME);
	}
	
	/**
	 * Device builder under the devices path pattern; build creates the device under the "admin"
	 * account whatever user it runs for, with the builder's name and description.
	 */
	private DefaultResourceBuilder virtualDeviceBuilder()
	{
		String devicesPattern = ContextUtils.devicesContextPath("%");

		return new DefaultResourceBuilder(1, devicesPattern,
		    DEVICE_NAME, Cres.get().getString("device"),
		    Cres.get().getString("rcSH"), Lres.get().getString("demoVirtualDevice"), true)
		{
			@Override
			public void build(String username) throws ContextException
			{
				Server.getDeviceManager().create("admin", getName(), getDescription(),
				    VIRTUAL_DEVICE_PLUGIN);
			}
		};
	}
	
	/**
	 * Registers a favourite builder whose per-user favourite targets that user's widgets context
	 * with A_CREATE_HMI, the action install(ServerContext) adds to widgets contexts.
	 */
	private void installFavourites()
	{
		String pattern = ContextUtils.favouritesContextPath("%");
		
		RepositoryManager.get().add(
		    new DefaultResourceBuilder(1, pattern, CREATE_HMI_FAVOURITE_NAME,
		        Lsres.get().getString("favFavourite"), Cres.get().getString("rcSH"), Lres.get().getString("createHMI"), true)
		    {
					@Override
					public void build(String username) throws ContextException
					{
							FavouriteManager favouriteManager = FavouriteManager.get();
							
							String mask = ContextUtils.widgetsContextPath(username);
							Favourite fav = new Favourite(getName(), getDescription(), mask, A_CREATE_HMI);
							favouriteManager.create(username, fav);
					}
		    });
	}
	
	/**
	 * Builder for the demo widgets, registered under the widgets path pattern and holding the name
	 * of the template to load.
	 */
	private static class WidgetBuilder extends DefaultResourceBuilder
	{
		private final String widgetResourceName;
		
		public WidgetBuilder(String name, String description, String widgetResourceName)
		{
			super(1, ContextUtils.widgetsContextPath("%"), name, Cres.get().getString("widget"), Cres.get().getString(
			    "rcSH"), description, true);
			this.widgetResourceName = widgetResourceName;
		}
		
		@Override
		public void build(String username) throws ContextException
		{
			try
			{
				Widget widget = new Widget(getName(), getDescription());
				// The template bytes are decoded with the platform default charset, because the
				// String constructor is given no charset.
				widget.setTemplate(new String(Util.readStream(ResourceClass.class.getResourceAsStream(widgetResourceName))));
				widget.setType(Widget.TYPE_ABSOLUTE);
				WidgetContext widgetContext = WidgetManager.get().create(username, widget);
				// Places the new widget in the demo widgets group of the same user's widgets
				// context.
				addToGroup(WidgetManager.get().getWidgetsContext(username), widgetContext, demoWidgetsGroup);
			} catch (IOException ex)
			{
				// Read failures are rethrown as ContextException, keeping the message and the
				// cause.
				throw new ContextException(ex.getMessage(), ex);
			}
		}
	}
	
}
