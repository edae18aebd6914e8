/*
 * Initializes actions. For BaseServerContext contexts it delegates to ServerActionHelper, and for
 * any other context it falls back to the default initializer with the arguments unchanged.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.DefaultActionInitializer;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ErrorCollector;
import com.renretec.linkserver.context.BaseServerContext;

import java.util.Map;

public class ServerActionInitializer extends DefaultActionInitializer {

  @Override
  public ActionIdentifier initAction(Context context, String actionName, ServerActionInput initialParameters, DataTable inputData, Map<String, Object> environment, ActionExecutionMode mode, CallerController callerController, ErrorCollector collector) throws ContextException {
    if (context instanceof BaseServerContext) {
      BaseServerContext serverContext = (BaseServerContext) context;
      // Passes the data table of the initial parameters rather than the parameters object, so
      // initialParameters must be non-null on this path.
      return ServerActionHelper.initAction(serverContext, actionName, callerController, initialParameters.getData(), inputData, environment, mode, collector);
    }

    return super.initAction(context, actionName, initialParameters, inputData, environment,  mode, callerController, collector);
  }

}
