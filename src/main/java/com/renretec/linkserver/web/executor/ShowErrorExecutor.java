/*
 * Reads the title, message and details from the command, shows them in an error dialog and waits
 * until it is dismissed, then answers with a response that carries no data but keeps the command's
 * request id.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.Utilities;

import org.apache.log4j.Logger;

/**
 * Handles "showError": displays an error message with details to the session's user.
 */
public class ShowErrorExecutor extends WebExecutor {

  public ShowErrorExecutor() {
    super("showError");
  }

  @Override
  public ActionResponse execute(ActionCommand actionCommand) {
    GenericActionCommand cmd = (GenericActionCommand) actionCommand;
    final String title = cmd.getTitle();
    final String message = getMessage(cmd);
    final String details = getDetails(cmd);
    // A failure while showing the dialog is logged to the "ag.web" logger and swallowed, so the
    // caller still gets the normal response instead of an exception.
    try {
      Utilities.showErrorAndWait(getSessionContext(), message, title, details);
    } catch (Exception e) {
      Logger.getLogger("ag.web").error(e.getMessage(), e);
    }

    return new GenericActionResponse(createResponseData(), false, cmd.getRequestId());
  }


  /**
   * Always returns null, so the response carries no data.
   */
  public static DataTable createResponseData() {
    return null;
  }

  /**
   * Details are read from the "ex" parameter field.
   */
  public static String getDetails(GenericActionCommand cmd) {
    DataTable params = cmd.getParameters();
    return params.rec().getString("ex");
  }

  public static Integer getLevel(GenericActionCommand cmd) {
    DataTable params = cmd.getParameters();
    return params.rec().getInt("level");
  }

  /**
   * The message text is read from the "message" field of the parameter record.
   */
  public static String getMessage(GenericActionCommand cmd) {
    DataTable params = cmd.getParameters();
    return params.rec().getString("message");
  }

}
