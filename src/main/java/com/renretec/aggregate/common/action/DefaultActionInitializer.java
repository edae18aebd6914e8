/*
 * Starts an action by sending its name, initial data, prepared input and numeric mode to the
 * context's initAction function. The returned identifier is decoded through ProtocolHandler, and a
 * missing identifier becomes a ContextException.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ErrorCollector;

import java.util.Map;

/**
 * Starts an action through the initAction function of its context, so it works for any context,
 * also one of a remote server. The environment and the error collector cannot be passed that way.
 */
public class DefaultActionInitializer
{
  public ActionIdentifier initAction(Context context, String actionName, ServerActionInput initialParameters, DataTable inputData, Map<String, Object> environment,
      ActionExecutionMode mode, CallerController callerController, ErrorCollector collector) throws ContextException
  {
    // A null mode is sent as code 0.
    int modeCode = mode != null ? mode.getCode() : 0;
    // Only the table of the initial parameters is sent, or null when there are none.
    DataTable initial = initialParameters != null ? initialParameters.getData() : null;
    
    // Arguments follow the order action name, initial table, prepared input, mode code.
    DataTable result = context.callFunction(ActionUtils.FUNCTION_INIT_ACTION, callerController, actionName, initial, inputData, modeCode);
    
    ActionIdentifier actionId = ProtocolHandler.actionIdFromDataTable(result);
    // A result that decodes to no identifier is reported as a failure, so this method never
    // returns null.
    if (actionId == null)
    {
      throw new ContextException("Action '" + actionName + "' of context '" + context.getPath() + "' was not started");
    }
    return actionId;
  }
}
