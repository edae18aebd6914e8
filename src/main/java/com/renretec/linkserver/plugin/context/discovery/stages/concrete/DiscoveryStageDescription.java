/*
 * Wires a DiscoveryStage to the definitions that supply its addresses, services and options.
 * buildStage resolves each supplier through the same StageHolder and passes the stages in the
 * order the DiscoveryStage constructor expects. The id is a fixed string.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.linkserver.plugin.context.discovery.DiscoveryOptions;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractNonInteractiveStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

import java.util.List;

public class DiscoveryStageDescription extends AbstractNonInteractiveStageDefinition<DiscoveryStage>
{
    /**
     * Any definition whose stage yields a List<String>, such as AddressesStageDescription;
     * resolved only in buildStage.
     */
    private AbstractStageDefinition<ProcessStage<List<String>>> addressesSupplier;
    private ServicesSelectionStageDefinition servicesSupplier;
    private AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsSupplier;
    
    public DiscoveryStageDescription(String stageNameString, AbstractStageDefinition<ProcessStage<List<String>>> addressesStageDescription, ServicesSelectionStageDefinition servicesSelectionStageDescription, AbstractStageDefinition<ProcessStage<DiscoveryOptions>> optionsStageDescription)
    {
        // No help text is passed for this stage.
        super(stageNameString, null);
        addressesSupplier = addressesStageDescription;
        servicesSupplier = servicesSelectionStageDescription;
        optionsSupplier = optionsStageDescription;
    }
    
    @Override
    protected DiscoveryStage buildStage(StageHolder containerStagedAction)
    {
        // Argument order must match DiscoveryStage's constructor: addresses, services, options,
        // then this definition.
        return new DiscoveryStage(containerStagedAction.getStage(addressesSupplier), containerStagedAction.getStage(servicesSupplier), containerStagedAction.getStage(optionsSupplier), this);
    }
    
    /*
     * The id is not used here, as this stage has no view. */
    @Override
    public String getIdString()
    {
        return "unusefulId";
    }
    
}
