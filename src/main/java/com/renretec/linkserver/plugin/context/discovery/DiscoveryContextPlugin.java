/*
 * Installs network-device discovery into the server: one global configuration context that gathers
 * each discovery provider's settings variables, and a discovery action on each eligible context.
 * The static block builds the stage definitions once and wires each to the definitions it depends
 * on. The list and the two named definitions are then shared by every action installed. Each
 * action gets its own StageHolder over those same definition objects, with the discovery and
 * results definitions named so DiscoveryPerformer can read their results.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.AddressesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.DiscoveryStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.OptionsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.RangesStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ResultsStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.SeedRoutersStage;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.SeedRoutersStageDescription;
import com.renretec.linkserver.plugin.context.discovery.stages.concrete.ServicesSelectionStageDefinition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DiscoveryContextPlugin extends AbstractContextPlugin {

   private static final String DISCOVERY_CONTEXT_TYPE = "discovery";
   private static final String A_DISCOVERY = "discovery";

   /**
    * Filled in this order by the static block: service selection, seed routers, ranges, addresses,
    * options, discovery, results. This is the list each installed StageHolder is given.
    */
   public static final List<StageDefinition> STAGE_DESCRIPTIONS = new LinkedList<StageDefinition>();
   public static final DiscoveryStageDescription DISCOVERY_STAGE_DESCRIPTION;
   public static final ResultsStageDescription RESULTS_STAGE_DESCRIPTIIONS;

   static {
      // Definitions are built before the ones that take them: ranges takes seed routers, addresses
      // takes ranges, discovery takes addresses, selection and options, and results takes
      // discovery and options.
      ServicesSelectionStageDefinition selectionStageDescription = new ServicesSelectionStageDefinition(Lres.get().getString("servicesSelectionAndSetup"));

      AbstractStageDefinition<SeedRoutersStage> seedRoutersStageDescription = new SeedRoutersStageDescription(Lres.get().getString("seedRouterAddresses"));
      RangesStageDescription rangesStageDescription = new RangesStageDescription(Lres.get().getString("ipRanges"), seedRoutersStageDescription);
      AddressesStageDescription addressesStageDescription = new AddressesStageDescription(Lres.get().getString("ipAddressesAndHostNames"), rangesStageDescription);

      AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription = new OptionsStageDescription(Lres.get().getString("discoveryOptions"));
      DISCOVERY_STAGE_DESCRIPTION = new DiscoveryStageDescription(Lres.get().getString("discovery"), addressesStageDescription, selectionStageDescription, optionsStageDescription);

      RESULTS_STAGE_DESCRIPTIIONS = new ResultsStageDescription(Lres.get().getString("discoveryResults"), DISCOVERY_STAGE_DESCRIPTION, optionsStageDescription);

      STAGE_DESCRIPTIONS.add(selectionStageDescription);
      STAGE_DESCRIPTIONS.add(seedRoutersStageDescription);
      STAGE_DESCRIPTIONS.add(rangesStageDescription);
      STAGE_DESCRIPTIONS.add(addressesStageDescription);
      STAGE_DESCRIPTIONS.add(optionsStageDescription);
      STAGE_DESCRIPTIONS.add(DISCOVERY_STAGE_DESCRIPTION);
      STAGE_DESCRIPTIONS.add(RESULTS_STAGE_DESCRIPTIIONS);
   }

   public DiscoveryContextPlugin() {
	super(Lres.get().getString("networkDeviceDiscovery"));
   }

   @Override
   public void install(ContextManager cm) throws ContextException, PluginException {

	List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
	// A provider that throws is logged and skipped, and a null collection adds nothing. One
	// failing provider therefore does not stop the global context from being created with the
	// other providers' variables.
	for (DiscoveryProvider each : Server.getDiscoveryManager().getDiscoveryProviders()) {
	    try {

		Collection<VariableDefinition> vd = each.getDiscoverySettingsVariableDefinitions();
		if (vd != null)
		    defs.addAll(vd);
	    } catch (Exception ex) {
		DiscoveryPerformer.getLogger().error("Unable to process default discovery settings variable of " + each.getName(), ex);
	    }
	}

	createGlobalConfigContext(cm.getRoot(), defs.toArray(new VariableDefinition[0]));
   }

   @Override
   public void install(ServerContext context) throws ContextException, PluginException {
	// The action goes on any DevicesContext. A context of type discovery gets it only when it is
	// not distributed, and every other context gets nothing.
	if (context instanceof DevicesContext || (!context.isDistributed() && context.getType().equals(DISCOVERY_CONTEXT_TYPE))) {
	    // Headless, index 100, admin permissions. The StageHolder is new for each context, but the
	    // definitions it holds are the shared static ones.
	    context.addActionDefinition(new DiscoveryActionDefinition(A_DISCOVERY, Lres.get().getString("networkDeviceDiscovery"), new StageHolder(STAGE_DESCRIPTIONS,
		    DISCOVERY_STAGE_DESCRIPTION, RESULTS_STAGE_DESCRIPTIIONS),
		    "cm_discover", 100,
		    ServerPermissionChecker.getAdminPermissions(), true));
	}
   }
}
