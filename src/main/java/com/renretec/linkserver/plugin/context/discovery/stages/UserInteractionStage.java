/*
 * Base for discovery stages that ask the user for input through a ServerActionCommandProcessor.
 * Subclasses implement execute. executeCommand shows an edit-data dialog and, when that yields
 * null, asks whether to cancel, repeating until data arrives or the cancel is confirmed.
 * shouldFinishProcess reports true whenever the inherited result is null.
 */
package com.renretec.linkserver.plugin.context.discovery.stages;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.linkserver.plugin.context.discovery.Lres;

/**
 * Stage that talks to the user through the server action processor.
 */
public abstract class UserInteractionStage<OutputType> extends AbstractProcessStage<OutputType> {

    protected String title;

    public UserInteractionStage(String titleString, StageDefinition<AbstractProcessStage<OutputType>> aDescription) {
        super(aDescription);
        title = titleString;
    }

    @Override
    abstract public OutputType execute(StageExecutionEnvironment anEnvironment);

    @Override
    public boolean shouldFinishProcess() {
        // Only a null result requests finishing; any non-null result, even an empty one, returns
        // false.
        if (result == null) {
            return true;
        }
        return false;
    }

    public Boolean executeConfirmation(GenericActionCommand command, ServerActionCommandProcessor aProcessor) {
        // The prompt text, option type and message type are read from the record's message,
        // optionType and messageType fields.
        DataRecord rec = command.getParameters().rec();
        // A return of 0 from confirm counts as yes; any other value counts as no.
        if (aProcessor.confirm(command.getRequestId(), false, command.getTitle(), rec.getString("message"),
                               rec.getInt("optionType"), rec.getInt("messageType")) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public DataTable executeEditData(EditData aCommand, ServerActionCommandProcessor aProcessor) {
        // The command parameters must contain a "help" field.
        DataRecord rec = aCommand.getParameters().rec();

        // Passes the command's request id, merger, title and data with fixed flags and
        // identifiers, plus the record's help text. A null from editData is returned unchanged,
        // and executeCommand treats it as a cancel request.
        return aProcessor.editData(aCommand.getRequestId(), aCommand.getMerger(), false, aCommand.getTitle(),
                                   aCommand.getData(), false, false, "cm_discover", "nm_discovery",
                                   rec.getString("help"), null, null, null, null);

    }

    protected DataTable executeCommand(EditData aCommand, ServerActionCommandProcessor aProcessor) {
        DataTable newData = null;
        boolean stop;
        // The edit dialog is shown again until the user either submits data or confirms the
        // cancel. A confirmed cancel returns null.
        do {
            newData = executeEditData(aCommand, aProcessor);
            // The || short-circuits, so the cancel question is asked only after editData returns
            // null. Example: the dialog returns null, the user answers no, confirm returns a
            // non-zero value, stop is false and the dialog opens again.
            stop = newData != null || executeConfirmation(confirmCancellationCommand(), aProcessor);
        } while (!stop);
        return newData;
    }

    private Confirm confirmCancellationCommand() {
        // A new Confirm is built for each prompt, with the localized question and the request id
        // "cancellationConfirmation".
        Confirm confirmation = new Confirm(Lres.get().getString("cancelDiscoveryQuestion"));
        confirmation.setRequestId(new RequestIdentifier("cancellationConfirmation"));
        return confirmation;
    }

}
