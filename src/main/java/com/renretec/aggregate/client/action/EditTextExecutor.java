/*
 * Handles both the edit-text and the edit-code command types, since canExecute also accepts
 * CMD_EDIT_CODE. A StandaloneTextArea is built by TextEditorHelper inside
 * DefaultExecutors.invokeAndWait, put into a modal OkCancelDialog of fixed size, and its text is
 * read back after the dialog returns. The dialog field is shared with cancel.
 */
package com.renretec.aggregate.client.action;

import com.renretec.aggregate.client.gui.dialog.OkCancelDialog;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditText;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.component.texteditor.TextEditorHelper;

import java.awt.Dimension;
import java.util.concurrent.Callable;

import org.gjt.sp.jedit.textarea.StandaloneTextArea;

/**
 * Edits the command's text (editText) or code (editCode) in a text editor (highlighted by the
 * command's mode) in a modal dialog. The answer says "saved" with the text when OK closed the
 * dialog, else "closed".
 */
public class EditTextExecutor extends AbstractCommandExecutor
{
  private volatile OkCancelDialog dialog;
  
  public EditTextExecutor()
  {
    super(EditText.CMD_EDIT_TEXT);
  }
  
  @Override
  public boolean canExecute(GenericActionCommand cmd)
  {
    // && binds tighter than ||, so this accepts whatever the parent accepts, or a command whose
    // type equals CMD_EDIT_CODE; the null check guards only that second test.
    return super.canExecute(cmd) || cmd != null && EditText.CMD_EDIT_CODE.equals(cmd.getType());
  }
  
  @Override
  public GenericActionResponse execute(Operation originator, final GenericActionCommand cmd)
  {
    DataRecord rec = cmd.getParameters().rec();
    final String text = rec.getString(EditText.CF_TEXT);
    final String mode = rec.getString(EditText.CF_MODE);
    
    final StandaloneTextArea textArea = DefaultExecutors.invokeAndWait(new Callable<StandaloneTextArea>()
    {
      @Override
      public StandaloneTextArea call()
      {
        // A missing text parameter opens an empty editor instead of passing null on.
        return TextEditorHelper.createEditor(text != null ? text : "", mode);
      }
    });
    
    int option = DefaultExecutors.invokeAndWait(new Callable<Integer>()
    {
      @Override
      public Integer call()
      {
        dialog = new OkCancelDialog(DefaultExecutors.getOwner(), cmd.getTitle(), true, true, true);
        dialog.setMainComponent(textArea);
        dialog.setPackOnRun(false);
        // Fixed at 700 by 500 pixels regardless of the text's length.
        dialog.setSize(new Dimension(700, 500));
        return dialog.run();
      }
    });
    
    DataTable response = new SimpleDataTable(EditText.RFT_EDIT_TEXT);
    // The text is read after the dialog closes, whatever option closed it, so a cancelled answer
    // still carries the editor's current text; only the status string tells saved from closed.
    response.addRecord().addString(option == OkCancelDialog.OK_OPTION ? ActionUtils.RESPONSE_SAVED : ActionUtils.RESPONSE_CLOSED).addString(textArea.getText());
    return new GenericActionResponse(response, false, cmd.getRequestId());
  }
  
  @Override
  public void cancel()
  {
    DefaultExecutors.dispose(dialog);
  }
}
