/*
 * Provides static entry points for starting and stepping actions through context functions.
 * initAction delegates to a swappable static initializer, which is a DefaultActionInitializer
 * unless replaced. stepAction always calls the context's stepAction function and decodes its reply
 * through ProtocolHandler. The class also builds and reads drag-and-drop parameter tables and
 * checks editor close codes.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * Starting and stepping actions of any context (local or remote), and the parameters actions are
 * started with.
 */
public class ActionUtils
{
  /**
   * These name the context functions called to start an action and to hand it a response.
   */
  public static final String FUNCTION_INIT_ACTION = "initAction";
  public static final String FUNCTION_STEP_ACTION = "stepAction";
  
  /**
   * Codes telling how an editor was closed.
   */
  public static final String RESPONSE_SAVED = "saved";
  public static final String RESPONSE_CLOSED = "closed";
  
  public static final String FIELD_DND_SOURCE = "dndSource";
  public static final String FIELD_TARGET_CONTEXT = "targetContext";
  
  /**
   * Parameters of an action started by dropping contexts (one a record) on its defining context.
   */
  public static final TableFormat FORMAT_DND = new TableFormat(1, Integer.MAX_VALUE, "<" + FIELD_DND_SOURCE + "><S>");
  
  /**
   * Parameters of an action of a parent context run for one of its children.
   */
  public static final TableFormat FORMAT_PROPAGATED_ACTION = new TableFormat(1, 1, "<" + FIELD_TARGET_CONTEXT + "><S>");
  
  /**
   * The initializer is static and shared by every caller of this class, so swapping it through
   * setActionInitializer affects all later initAction calls.
   */
  private static DefaultActionInitializer actionInitializer = new DefaultActionInitializer();
  
  /**
   * Sets what starts actions; the server sets one that starts the actions of its own contexts
   * directly.
   */
  public static void setActionInitializer(DefaultActionInitializer initializer)
  {
    // Null restores a fresh default, so actionInitializer is never null.
    actionInitializer = initializer != null ? initializer : new DefaultActionInitializer();
  }
  
  public static DefaultActionInitializer getActionInitializer()
  {
    return actionInitializer;
  }
  
  public static ActionIdentifier initAction(Context context, String actionName, ServerActionInput initialParameters, DataTable inputData, CallerController caller)
      throws ContextException
  {
    // Passes a null mode, which the default initializer sends as code 0.
    return initAction(context, actionName, initialParameters, inputData, null, caller);
  }
  
  /**
   * Starts the named action of the context for the caller; inputData holds answers prepared for its
   * commands. The action runs when it is stepped.
   */
  public static ActionIdentifier initAction(Context context, String actionName, ServerActionInput initialParameters, DataTable inputData, ActionExecutionMode mode,
      CallerController caller) throws ContextException
  {
    // Null initial parameters become an empty ServerActionInput. The environment and error
    // collector are always passed as null from here.
    return actionInitializer.initAction(context, actionName, initialParameters != null ? initialParameters : new ServerActionInput(), inputData, null, mode, caller, null);
  }
  
  /**
   * Hands the answer to the previous command to the action and returns its next command; null when
   * the action has ended.
   */
  public static GenericActionCommand stepAction(Context context, ActionIdentifier actionId, GenericActionResponse response, CallerController caller) throws ContextException
  {
    // The identifier is sent as its text and the response is encoded into a table, so both travel
    // as plain function arguments.
    DataTable result = context.callFunction(FUNCTION_STEP_ACTION, caller, actionId.toString(), ProtocolHandler.actionResponseToDataTable(response));
    
    // Both a null reply and a zero-record reply are read as no further command.
    if (result == null || result.getRecordCount() == 0)
    {
      return null;
    }
    
    // Only the first record's actionCommand table is decoded; any further records are ignored.
    return ProtocolHandler.actionCommandFromDataTable(result.rec().getDataTable("actionCommand"));
  }
  
  public static DataTable createDndActionParameters(Context source)
  {
    return createDndActionParameters(source.getPath());
  }
  
  public static DataTable createDndActionParameters(String sourcePath)
  {
    // Builds a one-record table whose single dndSource field holds the path.
    return new SimpleDataTable(FORMAT_DND, new Object[] { sourcePath });
  }
  
  /**
   * The paths of the contexts dropped, if the parameters are those of a drop; else an empty list.
   */
  public static List<String> getDndSourcePaths(DataTable parameters)
  {
    List<String> res = new LinkedList<String>();
    // Checking for the field first lets any other parameter table, such as propagated-action
    // parameters, yield an empty list instead of failing.
    if (parameters != null && parameters.getFormat().hasField(FIELD_DND_SOURCE))
    {
      for (DataRecord rec : parameters)
      {
        String path = rec.getString(FIELD_DND_SOURCE);
        // Records with a null path are skipped, so the list may be shorter than the record count.
        if (path != null)
        {
          res.add(path);
        }
      }
    }
    return res;
  }
  
  /**
   * Throws IllegalArgumentException for a code other than those of an editor closed.
   */
  public static void checkResponseCode(String code)
  {
    // equals is called on the constants, so a null code is rejected with the
    // IllegalArgumentException rather than a NullPointerException.
    if (!RESPONSE_SAVED.equals(code) && !RESPONSE_CLOSED.equals(code))
    {
      throw new IllegalArgumentException("Illegal response code: " + code);
    }
  }
}
