/*
 * Defines a headless server action that calls one named function of a context, either a Context
 * given directly or one found by path through the server context manager. registerCommands
 * declares what the action may ask for: window location and dashboard settings when results go to
 * a dockable frame, a confirmation, and a parameter editor when the function takes input. The
 * nested CallFunctionActionImpl runs the call. It resolves the same context and function, asks for
 * confirmation or parameters, and calls the function, retrying failed calls while the parameter
 * editor is in use. It then optionally shows the result and a completion message, and returns a
 * CallFunctionResult. Both halves build matching request ids from actionHashCode, so registered
 * commands line up with the requests issued at run time.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.RequestIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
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
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class CallFunctionAction extends ServerActionDefinition {
  /**
   * Joins the class name and the function name in actionHashCode.
   */
  private static final String HASH_CODE_SEPARATOR = "/";

  /**
   * Request ids are RI_PREFIX, then the absolute hash, then one suffix. For example, a hash of
   * -12345 gives "callF12345input" and "callF12345confirm".
   */
  private static final String RI_PREFIX = "callF";
  private static final String RI_SUFFIX_INPUT = "input";
  private static final String RI_SUFFIX_CONFIRM = "confirm";

  /**
   * Each constructor sets only one of context and contextPath; getTargetContext prefers context
   * when it is set.
   */
  private Context context;
  private String contextPath;
  private String functionName;

  /**
   * When set, execute asks for confirmation, but only if no parameter editor is shown; a null
   * confirmationMessage falls back to the acConfirmOp text followed by the description.
   */
  private boolean needConfirmation;
  private String confirmationMessage;

  /**
   * Turns on the parameter editor, and with it the retry loop in execute.
   */
  private boolean showParamsDialog;

  private String completedMessage;
  private String errorMessageHeader;

  private boolean showResult;
  /**
   * Both default to true, so results open in a dockable frame and failed calls are retried while
   * the parameter editor is in use.
   */
  private boolean showResultInDockableFrame = true;
  private boolean retryOnError = true;

  private String paramsDialogHeader;
  private String resultDialogHeader;

  private String helpId;

  /**
   * Binds to this context object; contextPath stays null.
   */
  public CallFunctionAction(final String name, final String description, final Context context, final String functionName) {
    super(name, CallFunctionActionImpl.class);

    init(description, functionName);

    this.context = context;
  }

  /**
   * The context is looked up by path on every getTargetContext call, for whichever caller is
   * passed in.
   */
  public CallFunctionAction(final String name, final String description, final String contextPath, final String functionName) {
    super(name, CallFunctionActionImpl.class);

    init(description, functionName);

    this.contextPath = contextPath;
  }

  /**
   * The function name doubles as the execution group, and the action is marked headless.
   */
  private void init(final String description, final String functionName) {
    setHeadless(true);

    setDescription(description);
    this.functionName = functionName;
    setExecutionGroup(functionName);
  }

  @Override
  protected void registerCommands() {
    CallFunctionAction def = this;

    // Uses the server's own caller controller rather than an action caller, so a missing context
    // fails here with ContextRuntimeException and an unknown function fails with
    // IllegalStateException.
    Context con = getTargetContext(Server.getCallerController());

    FunctionDefinition fd = con.getFunctionDefinition(def.functionName);

    if (fd == null) {
      throw new IllegalStateException(MessageFormat.format(Cres.get().getString("conFuncNotAvailExt"), def.functionName, def.contextPath));
    }

    // These commands are registered only when showResult and showResultInDockableFrame are both
    // true; execute later reads them back by the names "location" and "dashboard".
    if (showResult && showResultInDockableFrame) {
      registerCommand(new GenericActionCommand("location", Lsres.get().getString("acExecutionResultsWindowLocation"), new WindowLocation().toDataTable()));
      registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"), new DashboardProperties().toDataTable()));
    }

    // The confirm command is always built, but it is registered only when needConfirmation is set.
    RequestIdentifier requestId = new RequestIdentifier(getConfirmRequestId(def));
    String msg = def.confirmationMessage != null ? def.confirmationMessage : Lsres.get().getString("acConfirmOp") + def.getDescription();
    GenericActionCommand cmd = new Confirm(def.getDescription(), msg, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
    cmd.setRequestId(requestId);
    if (def.needConfirmation) {
      registerCommand(cmd);
    }

    Object[] inputParameters = getInputParameters();

    // A subclass that supplies parameters gets them laid out in the function's input format;
    // otherwise the table is built from that format alone.
    DataTable input = inputParameters != null ? new SimpleDataTable(fd.getInputFormat(), inputParameters) : new SimpleDataTable(fd.getInputFormat(), true);

    // Unlike needToShowInputParametersDialog in execute, this check counts hidden fields too, so a
    // format with only hidden fields still registers the editor here.
    boolean needsInput = def.showParamsDialog && input.getFormat().getMaxRecords() > 0 && input.getFormat().getFieldCount() > 0;

    if (needsInput) {
      requestId = new RequestIdentifier(getInputRequestId(def));
      // The path of a directly given context becomes the editor's default context; a path-based
      // action passes null.
      String defaultContext = this.context != null ? this.context.getPath() : null;
      EditData ed = new EditData(def.paramsDialogHeader != null ? def.paramsDialogHeader : Cres.get().getString("input") + ": " + def.getDescription(), input, false);
      ed.setDefaultContext(defaultContext);
      ed.setRequestId(requestId);
      registerCommand(ed);
    }
  }

  private static String getInputRequestId(CallFunctionAction callFunctionAction) {
    // Math.abs of Integer.MIN_VALUE is still negative, so a hash of that value puts a minus sign
    // into the id.
    return RI_PREFIX + Math.abs(callFunctionAction.actionHashCode()) + RI_SUFFIX_INPUT;
  }

  private static String getConfirmRequestId(CallFunctionAction callFunctionAction) {
    return RI_PREFIX + Math.abs(callFunctionAction.actionHashCode()) + RI_SUFFIX_CONFIRM;
  }

  public Context getTargetContext(CallerController caller) {
    // A directly given context wins; otherwise the path is resolved for the given caller, and a
    // failed lookup throws ContextRuntimeException with the path appended.
    Context con = context != null ? context : Server.getContextManager().get(contextPath, caller);

    if (con == null) {
      throw new ContextRuntimeException(Cres.get().getString("conNotAvail") + contextPath);
    }

    return con;
  }

  /**
   * Hook for subclasses: null lets execute take input from the action parameters or defaults,
   * while a non-null array is always used and overrides anything the caller supplied.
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
   * Depends only on the class name and function name, e.g. the hash of
   * "com.renretec.linkserver.action.CallFunctionAction/foo". It is the same for either constructor
   * and any context.
   */
  public int actionHashCode() {
    return (CallFunctionAction.class.getName() + HASH_CODE_SEPARATOR + functionName).hashCode();
  }

  public boolean isRetryOnError() {
    return retryOnError;
  }

  public void setRetryOnError(boolean retryOnError) {
    this.retryOnError = retryOnError;
  }

  /**
   * Runs one invocation of the CallFunctionAction that defines it, reading all settings from that
   * definition.
   */
  public static class CallFunctionActionImpl extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      CallFunctionAction def = (CallFunctionAction) getActionDefinition();

      // Returned with null input and output when the user declines confirmation or cancels the
      // parameter editor.
      ActionResult actionResult = new CallFunctionResult(null, null);
      Object[] inputParameters = def.getInputParameters();
      DataTable returnValue = null;

      Context con = def.getTargetContext(getCallerController());
      FunctionDefinition fd = con.getFunctionDefinition(def.functionName);
      if (fd == null) {
        throw new ContextException(MessageFormat.format(Cres.get().getString("conFuncNotAvailExt"), def.functionName, def.contextPath));
      }

      // When the editor will be shown, the confirmation step is skipped entirely.
      boolean needsRetry = needToShowInputParametersDialog(def, fd);
      if (!needsRetry && !confirm(def)) {
        return actionResult;
      }

      DataTable input = null;

      // Input comes from getInputParameters first. Failing that, it comes from the action data:
      // the nested table in the first record's field named like the input request id, or else the
      // whole data table. Only when there are no parameters at all is it built from the input
      // format.
      if (inputParameters != null) {
        input = new SimpleDataTable(fd.getInputFormat(), inputParameters);
      } else if (parameters != null) {
        DataTable data = parameters.getData();
        if (data.getRecordCount().intValue() > 0) {
          for (int i = 0; i < data.getFieldCount(); i++) {
            FieldFormat ff = data.getFormat(i);
            if (ff.getName().equals(getInputRequestId(def))) {
              input = data.rec().getDataTable(i);
              break;
            }
          }
        }
        if (input == null) {
          input = data;
        }
      } else {
        input = new SimpleDataTable(fd.getInputFormat(), true);
      }

      // Each pass copies the current input into a fresh table of the function's input format, so
      // the editor and the call both see that format even when the input came from the action
      // data.
      while (true) {
        if (fd.getInputFormat() != null) {
          DataTable newInput = new SimpleDataTable(fd.getInputFormat(), true);
          DataTableReplication.copy(input, newInput, true, true, true);
          input = newInput;
        }

        if (needsRetry) {
          RequestIdentifier requestId = new RequestIdentifier(getInputRequestId(def));
          input = getProcessor().editData(requestId, null, false, def.paramsDialogHeader != null ? def.paramsDialogHeader : def.getDescription(), input, false, false, null, def.helpId, null, con, null, null, null, null);

          // A null from the editor means the user cancelled, so nothing is called.
          if (input == null) {
            return actionResult;
          }
        }

        // After a failure the error is shown and the loop repeats only when the caller is not
        // headless, retryOnError is set and the editor is in use. A headless caller therefore gets
        // exactly one attempt, and returnValue stays null.
        try {
          returnValue = con.callFunction(fd.getName(), getCallerController(), input);
        } catch (Exception ex) {
          // The ternary covers only the header: errorMessageHeader when set, else the description,
          // " - " and the context.
          getProcessor().showError(def.errorMessageHeader != null ? def.errorMessageHeader : def.getDescription() + " - " + con.toString(), 4, ex.getMessage(), ex);

          if (!getCallerController().isHeadless() && def.isRetryOnError() && needsRetry) {
            continue;
          }
        }

        break;
      }

      // Location and dashboard come from the action parameters when present, and a null return
      // value becomes an empty table so the editor always gets one.
      if (def.showResult) {
        DataTable locationData = getParameter(parameters, "location");
        WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
        DataTable dashboardData = getParameter(parameters, "dashboard");
        DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : null;

        if (returnValue == null) {
          returnValue = new SimpleDataTable();
        }

        getProcessor().editData(null, null, false, def.resultDialogHeader != null ? def.resultDialogHeader : def.getDescription() + " - " + con.toString(), returnValue, def.showResultInDockableFrame, true, null, def.helpId, null, con, location, dashboard, null, null);
      }

      // Shown whenever a message is set, including after a failed call that was not retried.
      if (def.completedMessage != null) {
        getProcessor().showMessage(def.getDescription(), def.completedMessage);
      }

      // Holds the last input used, after copying and editing, and the output, which may be null
      // after a failed call.
      actionResult = new CallFunctionResult(input, returnValue);

      return actionResult;
    }

    /**
     * True only when showParamsDialog is set, the input format exists, it allows at least one
     * record and it has at least one non-hidden field. A format whose single field is hidden gives
     * false.
     */
    private boolean needToShowInputParametersDialog(CallFunctionAction def, FunctionDefinition fd) {
      if (def.showParamsDialog && fd.getInputFormat() != null) {
        boolean show = fd.getInputFormat().getMaxRecords() > 0;

        boolean foundNonHiddenFields = false;
        for (FieldFormat ff:fd.getInputFormat()) {
          if (!ff.isHidden()) {
            foundNonHiddenFields = true;
          }
        }
        if (!foundNonHiddenFields) {
          show = false;
        }

        return show;
      }
      return false;
    }

    /**
     * Returns true when no confirmation is needed; otherwise only an OK or YES answer lets the
     * call go ahead.
     */
    private boolean confirm(CallFunctionAction def) {
      if (def.needConfirmation) {
        String cm = def.getConfirmationMessage();
        String msg = cm != null ? cm : Lsres.get().getString("acConfirmOp") + def.getDescription();
        RequestIdentifier requestId = new RequestIdentifier(getConfirmRequestId(def));
        int option = getProcessor().confirm(requestId, false, def.getDescription(), msg, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option != JOptionPane.OK_OPTION && option != JOptionPane.YES_OPTION) {
          return false;
        }
      }
      return true;
    }
  }

}
