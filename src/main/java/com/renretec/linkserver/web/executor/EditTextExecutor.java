/*
 * Shows a modal large-text editor prefilled from the command's "text" parameter and returns the
 * edited text together with a "saved" or "closed" code. The call blocks in showDialogAndWait. OK's
 * extra condition always passes, so the code depends only on which button the dialog reports.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.command.EditText;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.OkCancelButtons;
import com.renretec.web.action.Utilities;
import com.renretec.web.model.Editor;

public class EditTextExecutor extends WebExecutor {

  /**
   * Instance field: reset to "closed" at the start of each execution.
   */
  private String result = "closed";

  /**
   * Shared by all instances: a single string field whose editor is set to "text" once, in the
   * static block below.
   */
  private static FieldFormat STRING_FORMAT = FieldFormat.create("<s><S><F=N>");

  static {
    STRING_FORMAT.setEditor("text");
  }

  public EditTextExecutor() {
    super("editText");
  }

  @Override
  public ActionResponse execute(ActionCommand cmd) {
    GenericActionCommand gcmd = (GenericActionCommand) cmd;
    result = "closed";
    DataTable params = gcmd.getParameters();
    String text = params.rec().getString("text");
    Editor editor = new Editor(getSessionContext(), STRING_FORMAT, text);
    editor.getCellEditor().setLargeEditor(true);
    editor.setTitle(gcmd.getTitle());
    OkCancelButtons dialogButtons = new OkCancelButtons(getSessionContext()) {
      @Override
      public boolean additionalOkCondition() {
        return true;
      }
    };
    Utilities.showDialogAndWait(getSessionContext(), editor, dialogButtons);
    // The code becomes "saved" only when the dialog reports OK; otherwise it stays "closed".
    if (dialogButtons.isResult()) {
      result = "saved";
    }
    // The editor's current text is returned in both cases, so a cancelled dialog still carries
    // whatever was typed.
    DataTable resultTable = createResponseData(result, (String) editor.getCellEditor().getData());
    return new GenericActionResponse(resultTable, false, cmd.getRequestId());
  }

  /**
   * Checks the code with ActionUtils, then writes one record holding the code and the text, in
   * that order.
   */
  public static DataTable createResponseData(String result, String code) {
    ActionUtils.checkResponseCode(result);

    DataTable resultTable = new DataTable(EditText.RFT_EDIT_TEXT);
    resultTable.addRecord().
            addString(result).
            addString(code);

    return resultTable;
  }
}
