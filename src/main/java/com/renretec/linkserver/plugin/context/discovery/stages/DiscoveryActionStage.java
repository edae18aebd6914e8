/*
 * Interactive stage that runs one edit command. It takes the command template from its definition,
 * fills its data from an IStageInput, runs it through the environment's processor, and turns the
 * returned table into the output type with an IStageOutput. The constructors chain, so a constant
 * table or an identity converter can stand in for a full input or output.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;

public abstract class DiscoveryActionStage<InputType, OutputType> extends UserInteractionStage<OutputType> {
    
    protected IStageInput<InputType> input;
    protected IStageOutput<OutputType> output;

    public DiscoveryActionStage(String titleString, IStageInput<InputType> aStageInput, IStageOutput<OutputType> aStageOutput,
                              StageDefinition aDescription) {
        this(titleString, aStageOutput, aDescription);
        input = aStageInput;
        output = aStageOutput;
    }
    
    /**
     * This constructor sets no input, and getEditCommand dereferences input, so a subclass must
     * assign it before execute runs.
     */
    public DiscoveryActionStage(String titleString, IStageOutput<OutputType> aStageOutput, StageDefinition aDescription) {
        super(titleString, aDescription);
        output = aStageOutput;
    }
    
    @SuppressWarnings("unchecked")
    public DiscoveryActionStage(String titleString, IStageInput<InputType> aStageInput, StageDefinition aDescription) {
        // noConverter is a raw type, so this is meaningful only when OutputType is DataTable; the
        // result table then passes through unchanged.
        this(titleString, aStageInput, noConverter(), aDescription);
    }
    
    public DiscoveryActionStage(String titleString, DataTable aDataTable, IStageOutput<OutputType> aStageOutput,
                              StageDefinition aDescription) {
        this(titleString, new ConstantStageInput(aDataTable), aStageOutput, aDescription);
    }

    @Override
    public OutputType execute(StageExecutionEnvironment anEnvironment) {
        EditData command = getEditCommand(anEnvironment.getCallerController(), anEnvironment.getUserName());
        // The converted value is both stored in result and returned.
        return result = output.convert(executeCommand(command, anEnvironment.getProcessor()));
    }

    public EditData getEditCommand(CallerController aCallerController, String aUserName) {
        EditData command = description.getCommand(getEditCommandRequestId());
        // Replaces the definition's default input with the stage input's value, computed now for
        // this caller and user.
        command.setData(input.getValue(aCallerController, aUserName));
        return command;
    }

    public RequestIdentifier getEditCommandRequestId() {
        return description.getEditCommandRequestId();
    }

    @SuppressWarnings("rawtypes")
    public static IStageOutput noConverter() {
        return new IStageOutput<DataTable>() {
            
            @Override
            public DataTable convert(DataTable aDataTable) {
                return aDataTable;
            }
            
        };
    }
    
}
