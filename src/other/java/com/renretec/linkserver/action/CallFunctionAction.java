/*
 * Defines an action that calls one named function on a context, either given directly or looked up
 * by path for the caller. Optional steps are a confirmation, an input dialog, a result dialog and
 * a completion message. The inner implementation resolves the context and function, confirms,
 * builds the input, lets the user edit it and calls the function, retrying after errors while the
 * dialog is in use. registerCommands declares the same confirmation and input steps as commands,
 * using request identifiers derived from actionHashCode so they match those used by execute. The
 * result wraps the input that was sent and the table that came back.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.Confirm;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

import java.text.MessageFormat;

/**
 * Generic handler for different functions
 */
public class CallFunctionAction extends ServerActionDefinition {

  public static class CallFunctionActionImpl extends ServerAction {

    /**
     * Returns a CallFunctionResult with two null tables when the user declines or cancels.
     * Otherwise it returns one holding the input and the output, where the output is null after a
     * failed call that was not retried.
     */
    public ActionResult execute(final ServerActionInput parameters) throws ContextException {
      CallFunctionAction def = (CallFunctionAction) getActionDefinition();
      ActionResult actionResult = new CallFunctionResult(null, null);
      Object[] inputParameters = def.getInputParameters();
      DataTable returnValue = null;
      // getTargetContext throws rather than returning null, so con is never null here.
      Context con = def.getTargetContext(getCallerController());
      DataTable input = null;
      FunctionDefinition fd = con.getFunctionDefinition(def.functionName);
      if (fd == null) {
        throw new ContextException(MessageFormat.format(Cres.get().getString("conFuncNotFound"), def.functionName, def.contextPath));
      }
      // The input dialog is used only if it is enabled and the input format allows at least one
      // record and has fields. For example, a function with no input fields never shows it, even
      // when showParamsDialog is true.
      boolean needsRetry = def.showParamsDialog && fd.getInputFormat().getMaxRecords() > 0 && fd.getInputFormat().getFieldCount() > 0;

      // Confirmation is asked only when the input dialog is not used; a declined confirmation
      // returns the empty result.
      if (!needsRetry && !confirm(def)) {
        return actionResult;
      }

      // Order of precedence: fixed parameters from a subclass, then the data passed with the
      // action, then an empty table of the function's input format.
      input = inputParameters != null ? new DataTable(fd.getInputFormat(), inputParameters) : (parameters != null ? parameters.getData() : new DataTable(fd.getInputFormat(), true));
      while (true) {
        // Copies the current input into a fresh table of the function's input format, so the call
        // always receives that format. On a retry, it copies the input that was last tried.
        if (fd.getInputFormat() != null) {
          DataTable newInput = new DataTable(fd.getInputFormat(), true);
          DataTableReplication.copy(input, newInput, true, true, true);
          input = newInput;
        }
        if (needsRetry) {
          // Same identifier that registerCommands gives its EditData command; for example, a hash
          // of -12345 gives "callF12345input".
          RequestIdentifier requestId = new RequestIdentifier(RI_PREFIX + Math.abs(def.actionHashCode()) + RI_SUFFIX_INPUT);
          input = getProcessor().editData(requestId, null, false, def.paramsDialogHeader != null ? def.paramsDialogHeader : def.getDescription(), input, false, false, null, def.helpId, null, con, null, null, null);
          // A null table ends the action with the empty result before the function is called.
          if (input == null) {
            return actionResult;
          }
        }
        try {
          returnValue = con.callFunction(fd.getName(), getCallerController(), input);
        } catch (Exception ex) {
          // Without a custom header, the title is the description, " - " and the context's string
          // form.
          getProcessor().showError(def.errorMessageHeader != null ? def.errorMessageHeader : def.getDescription() + " - " + con.toString(), 4, ex.getMessage(), ex);

          // Headless callers, and calls made without the input dialog, stop after the first
          // failure. Otherwise the loop reopens the dialog with the input just tried.
          if (getCallerController().isHeadless() || !needsRetry) {
            break;
          }

          continue;
        }

        break;
      }

      // A returned table with no fields and no records counts as nothing to show.
      if (returnValue != null && (returnValue.getFieldCount() > 0 || returnValue.getRecordCount() > 0)) {
        if (def.showResult) {
          // The optional "location" parameter is the one registerCommands declares for dockable
          // results, and it places the result window.
          DataTable locationData = getParameter(parameters, "location");
          WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;

          getProcessor().editData(null, null, false, def.resultDialogHeader != null ? def.resultDialogHeader : def.getDescription() + " - " + con.toString(), returnValue, def.showResultInDockableFrame, true, null, def.helpId, null, con, location, null, null);
        }
      }

      // Shown whether or not the call succeeded, since it does not depend on returnValue.
      if (def.completedMessage != null) {
        getProcessor().showMessage(def.getDescription(), def.completedMessage);
      }

      actionResult = new CallFunctionResult(input, returnValue);

      return actionResult;
    }

    /**
     * Returns true when no confirmation is configured; otherwise only option 0 from the confirm
     * dialog lets the action proceed.
     */
    private boolean confirm(CallFunctionAction def) {
      if (def.needConfirmation) {
        String msg = def.confirmationMessage != null ? def.confirmationMessage : Lsres.get().getString("acConfirmOp") + def.getDescription();
        RequestIdentifier requestId = new RequestIdentifier(RI_PREFIX + Math.abs(def.actionHashCode()) + RI_SUFFIX_CONFIRM);
        int option = getProcessor().confirm(requestId, false, def.getDescription(), msg, 2, 3);

        if (option != 0) {
          return false;
        }
      }

      return true;
    }

  }

  private static final String HASH_CODE_SEPARATOR = "/";
  private static final String RI_PREFIX = "callF";
  private static final String RI_SUFFIX_INPUT = "input";
  private static final String RI_SUFFIX_CONFIRM = "confirm";

  /**
   * Only one of context and contextPath is set, depending on the constructor; getTargetContext
   * uses context when it is present.
   */
  private Context context;

  private String contextPath;

  private String functionName;

  private boolean needConfirmation;
  private String confirmationMessage;
  private boolean showParamsDialog;
  private String completedMessage;
  private String errorMessageHeader;
  private boolean showResult;
  
  /**
   * Results open in a dockable frame unless this is switched off.
   */
  private boolean showResultInDockableFrame = true;
  
  private String paramsDialogHeader;
  private String resultDialogHeader;
  private String helpId;

  public CallFunctionAction(String name, String description, Context context, String functionName) {
    super(name, CallFunctionActionImpl.class);
    init(description, functionName);
    this.context = context;
  }

  public CallFunctionAction(String name, String description, String contextPath, String functionName) {
    super(name, CallFunctionActionImpl.class);
    init(description, functionName);
    this.contextPath = contextPath;
  }

  /**
   * The function name is also the execution group name, so actions calling the same function get
   * the same group name.
   */
  private void init(String description, String functionName) {
    setHeadless(true);
    setDescription(description);

    this.functionName = functionName;
    setExecutionGroup(functionName);
  }

  /**
   * Resolves the context for the current LinkServer caller at registration time, so the context
   * must be reachable then; a missing function raises IllegalStateException. The Confirm command
   * is always built but registered only when confirmation is needed.
   */
  protected void registerCommands() {
    CallFunctionAction def = this;
    Context con = getTargetContext(LinkServer.getCallerController());
    FunctionDefinition fd = con.getFunctionDefinition(def.functionName);
    if (fd == null) {
      throw new IllegalStateException(MessageFormat.format(Cres.get().getString("conFuncNotFound"), def.functionName, def.contextPath));
    }
    
    if (showResult && showResultInDockableFrame) {
      registerCommand(new GenericActionCommand("location", Lsres.get().getString("acExecutionResultsWindowLocation"), new WindowLocation().toDataTable()));
    }

    Object[] inputParameters = getInputParameters();
    // Action data is not available here, so the default input is either the subclass parameters or
    // an empty table.
    DataTable input = inputParameters != null ? new DataTable(fd.getInputFormat(), inputParameters) : new DataTable(fd.getInputFormat(), true);

    RequestIdentifier requestId = new RequestIdentifier(RI_PREFIX + Math.abs(def.actionHashCode()) + RI_SUFFIX_CONFIRM);
    String msg = def.confirmationMessage != null ? def.confirmationMessage : Lsres.get().getString("acConfirmOp") + def.getDescription();
    GenericActionCommand cmd = new Confirm(def.getDescription(), msg, 2, 3);
    cmd.setRequestId(requestId);
    if (def.needConfirmation) {
      registerCommand(cmd);
    }

    // Same test as needsRetry in execute, so the declared commands match what execute will ask
    // for.
    boolean needsInput = def.showParamsDialog && input.getFormat().getMaxRecords() > 0 && input.getFormat().getFieldCount() > 0;

    if (needsInput) {
      requestId = new RequestIdentifier(RI_PREFIX + Math.abs(def.actionHashCode()) + RI_SUFFIX_INPUT);
      // A context given directly becomes the dialog's default context; when only a path was given,
      // the default is null.
      String defaultContext = context != null ? context.getPath() : null;
      EditData ed = new EditData(def.paramsDialogHeader != null ? def.paramsDialogHeader : Cres.get().getString("input") + ": " + def.getDescription(), input, false);
      ed.setDefaultContext(defaultContext);
      ed.setRequestId(requestId);
      registerCommand(ed);
    }
  }

  /**
   * Throws ContextRuntimeException instead of returning null when no context was given and the
   * path cannot be resolved for the caller.
   */
  public Context getTargetContext(CallerController caller) {
    Context con = context != null ? context : LinkServer.getContextManager().get(contextPath, caller);
    if (con == null) {
      throw new ContextRuntimeException(Cres.get().getString("conNotAvail") + contextPath);
    }
    return con;
  }

  /**
   * Hook for subclasses to supply fixed input values; null means none, and the input then comes
   * from the action data or an empty table.
   */
  protected Object[] getInputParameters() {
    return null;
  }

  public boolean isShowParamsDialog() {
    return showParamsDialog;
  }

  public String getConfirmationMessage() {
    return confirmationMessage;
  }

  public String getCompletedMessage() {
    return completedMessage;
  }

  public String getErrorMessageHeader() {
    return errorMessageHeader;
  }

  public String getParamsDialogHeader() {
    return paramsDialogHeader;
  }

  public boolean isNeedConfirmation() {
    return needConfirmation;
  }

  public boolean isShowResultInDockableFrame() {
    return showResultInDockableFrame;
  }

  public boolean isShowResult() {
    return showResult;
  }

  public String getFunctionName() {
    return functionName;
  }

  public String getResultDialogHeader() {
    return resultDialogHeader;
  }

  public void setShowParamsDialog(boolean showParamsDialog) {
    this.showParamsDialog = showParamsDialog;
  }

  public void setConfirmationMessage(String confirmationMessage) {
    this.confirmationMessage = confirmationMessage;
  }

  public void setCompletedMessage(String completedMessage) {
    this.completedMessage = completedMessage;
  }

  public void setErrorMessageHeader(String errorMessageHeader) {
    this.errorMessageHeader = errorMessageHeader;
  }

  public void setShowResultInDockableFrame(boolean showResultInDockableFrame) {
    this.showResultInDockableFrame = showResultInDockableFrame;
  }

  public void setParamsDialogHeader(String paramsDialogHeader) {
    this.paramsDialogHeader = paramsDialogHeader;
  }

  public void setNeedConfirmation(boolean needConfirmation) {
    this.needConfirmation = needConfirmation;
  }

  public void setShowResult(boolean showResult) {
    this.showResult = showResult;
  }

  public void setResultDialogHeader(String resultDialogHeader) {
    this.resultDialogHeader = resultDialogHeader;
  }

  public String getHelpId() {
    return helpId;
  }

  public void setHelpId(String helpId) {
    this.helpId = helpId;
  }

  /**
   * Hashes the class name, "/" and the function name, so two actions calling the same function
   * share request identifiers; for example, "reboot" hashes
   * "com.renretec.linkserver.action.CallFunctionAction/reboot".
   */
  public int actionHashCode() {
    return new StringBuilder().append(CallFunctionAction.class.getName()).append(HASH_CODE_SEPARATOR).append(functionName).toString().hashCode();
  }

}
