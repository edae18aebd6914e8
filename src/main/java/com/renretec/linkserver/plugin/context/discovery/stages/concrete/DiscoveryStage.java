/*
 * Runs the discovery with no user interaction. execute reads the current results of three upstream
 * stages (addresses, service definitions, options), builds a Discovery from them with the caller
 * controller, runs it and keeps its result repository. The upstream stages are read only through
 * getResult, so they must have produced results before this stage executes. result starts as an
 * empty repository, so getResult is not null before the first run.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.plugin.context.discovery.Discovery;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryResultRepository;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Non-interactive stage:
 * <li> read addresses
 * <li> read services
 * <li> read options
 * <li> run a {@link Discovery} for given addresses, services and options and return its results
 */
public class DiscoveryStage extends AbstractProcessStage<DiscoveryResultRepository>
{
    /**
     * Upstream stages, read only through getResult, never executed from here.
     */
    private ProcessStage<List<String>> addressesStage;
    private ProcessStage<Map<String, DiscoverableServiceDefinition>> servicesStage;
    private ProcessStage<DiscoveryOptions> optionsStage;
    
    public DiscoveryStage(ProcessStage<List<String>> addrStage, ProcessStage<Map<String, DiscoverableServiceDefinition>> servStage, ProcessStage<DiscoveryOptions> optStage, StageDefinition aDescription)
    {
        super(aDescription);
        addressesStage = addrStage;
        servicesStage = servStage;
        optionsStage = optStage;
        // Initial empty repository, replaced only after a discovery actually runs.
        result = new DiscoveryResultRepository();
    }
    
    @Override
    public DiscoveryResultRepository execute(StageExecutionEnvironment anEnvironment)
    {
        List<String> addresses = addressesStage.getResult();
        // Null addresses, as from the placeholder stage of AddressesStageDescription, stop here:
        // no discovery runs and result keeps its previous value.
        if (addresses == null)
            return null;
        // Service definitions and options are passed as they are, without a null check.
        Discovery discovery = discover(addresses, servicesStage.getResult(), optionsStage.getResult(), anEnvironment.getCallerController());
        DiscoveryResultRepository results = discovery.getResults();
        result = results;
        return results;
    }
    
    private Discovery discover(List<String> addresses, Map<String, DiscoverableServiceDefinition> serviceDescriptions, DiscoveryOptions options, final CallerController aCallerController)
    {
        Discovery discovery = new Discovery(addresses, serviceDescriptions, options, aCallerController);
        // execute is invoked before the Discovery is returned, so the caller reads getResults only
        // after it.
        discovery.execute();
        return discovery;
    }
    
    public Collection<GenericActionCommand> getCommands()
    {
        // A new empty list on each call.
        return new LinkedList<GenericActionCommand>();
    }
    
}
