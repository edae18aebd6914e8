/*
 * Defines the address-editing stage and builds it within a StageHolder. With a
 * RangesStageDescription it builds an AddressesStage fed by the stage the holder keeps for that
 * description. With only a name, supplier stays null and buildStage returns a stage whose result
 * and execute both give null and which never asks to finish the process. The edit id, the Unitor
 * merger and an empty address table as default input complete the definition.
 */
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.discovery.misc.Unitor;
import com.renretec.linkserver.plugin.context.discovery.stages.AbstractStageDefinition;
import com.renretec.linkserver.plugin.context.discovery.stages.ProcessStage;
import com.renretec.linkserver.plugin.context.discovery.stages.StageExecutionEnvironment;
import com.renretec.linkserver.plugin.context.discovery.stages.StageHolder;

import java.util.List;

public class AddressesStageDescription extends AbstractStageDefinition<ProcessStage<List<String>>>
{
    /**
     * Null when the one-argument constructor was used; buildStage picks the stage kind from this.
     */
    private RangesStageDescription supplier;
    
    public AddressesStageDescription(String stageNameString, RangesStageDescription rangesStageDescription)
    {
        // Chains to the name-only constructor, so the help text passed to super is null.
        this(stageNameString);
        this.supplier = rangesStageDescription;
    }
    
    public AddressesStageDescription(String stageNameString)
    {
        super(stageNameString, null);
    }
    
    @Override
    protected ProcessStage<List<String>> buildStage(StageHolder containerStagedAction)
    {
        // With no supplier, the returned stage yields null addresses, and DiscoveryStage.execute
        // then returns null without running a discovery.
        return supplier != null ? new AddressesStage(stageName, containerStagedAction.getStage(supplier), this) :
                new ProcessStage<List<String>>() {

                    @Override
                    public List<String> getResult()
                    {
                        return null;
                    }

                    @Override
                    public boolean shouldFinishProcess()
                    {
                        return false;
                    }

                    @Override
                    public List<String> execute(StageExecutionEnvironment anEnvironment)
                    {
                        return getResult();
                    }
        
                };
    }
    
    @Override
    public String getIdString()
    {
        return "editAddressesCommand";
    }
    
    @Override
    protected EditDataMerger getMerger()
    {
        return new Unitor();
    }

    @Override
    public DataTable getDefaultInput(RequestIdentifier requestIdentifier)
    {
        // Same empty table as AddressesStage.defaultDataTable(), in
        // DiscoveryAction.addressTableFormat().
        return AddressesStage.defaultDataTable();
    }
}
