/*
 * Base stage definition that builds EditData commands from a stage name, help text and
 * per-identifier default input, and creates its stage through the subclass's buildStage. Its one
 * known command identifier comes from getIdString during construction, and getCommands turns each
 * known identifier into a command, keeping only complete ones.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.action.EditDataMerger;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractStageDefinition<StageClass extends ProcessStage<? extends Object>> implements StageDefinition<StageClass> {
    
    protected String stageName;
    protected RequestIdentifier editCommandRequestId;
    private String help;

    public AbstractStageDefinition(String stageNameString, String helpString) {
        stageName = stageNameString;
        help = helpString;
        // getIdString runs inside this constructor, before any subclass field initialisers, so
        // overrides must not rely on subclass instance fields; a null id leaves
        // editCommandRequestId null.
        String id = getIdString();
        if (id != null) {
            editCommandRequestId = new RequestIdentifier(id);
        }
    }

    abstract public String getIdString();

    @Override
    public Collection<EditData> getCommands() {
        return buildCommands();
    }

    private Collection<EditData> buildCommands() {
        List<EditData> commands = new LinkedList<>();
        for (RequestIdentifier each : getKnownCommandIdentifiers()) {
            EditData command = getCommand(each);
            // Commands whose data or parameters are null are dropped rather than offered.
            if (command.getData() != null && command.getParameters() != null) {
                commands.add(command);
            }
        }
        return commands;
    }

    @Override
    public EditData getCommand(RequestIdentifier editCommandRequestIdentifier) {
        // Each call builds a fresh EditData, so a caller that replaces its data does not affect
        // later calls.
        EditData ed = new EditData(stageName, getDefaultInput(editCommandRequestIdentifier), false);
        ed.setRequestId(editCommandRequestIdentifier);
        ed.setMerger(getMerger());
        ed.setHelp(help);
        return ed;
    }

    /**
     * Default is no merger; subclasses override this to attach an EditDataMerger such as
     * CurrentValueGetter or Unitor.
     */
    protected EditDataMerger getMerger() {
        return null;
    }

    @Override
    public RequestIdentifier getEditCommandRequestId() {
        return editCommandRequestId;

    }

    abstract public DataTable getDefaultInput(RequestIdentifier editCommandRequestIdentifier);

    public Collection<RequestIdentifier> getKnownCommandIdentifiers() {
        // When the id was null this yields a one-element list holding null, so buildCommands still
        // calls getCommand once, with a null identifier.
        return Arrays.asList(new RequestIdentifier[] { editCommandRequestId });
    }

    @Override
    public String getStageName() {
        return stageName;
    }

    abstract protected StageClass buildStage(StageHolder aStageHolder);

    @Override
    public StageClass createStage(StageHolder aStageHolder) {
        StageClass stage = buildStage(aStageHolder);
        return stage;
    }

}
