/*
 * Base class for tests that drive a server action step by step as a fake caller. setUp creates the
 * context manager and a caller whose action manager is backed by a server action directory. init
 * starts an action on a context and stores its identifier. respondWith, respond, start and cancel
 * each step the stored action and return its next command. init must run before any stepping call,
 * because those calls read the context and identifier that init sets.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public abstract class ActionTestCase
extends ServerTestCase
{

  /**
   * The caller's data holds the action manager that ActionUtils uses to run the action.
   */
  protected CallerController<ServerCallerData> actionTestCallerController;

  protected ActionIdentifier actionRequest;

  protected ServerContext workingContext;

  public ActionTestCase(SetupType setupType) throws Exception
  {
    super(setupType);
  }

  @Before
  public void setUp() throws Exception
  {
    super.setUp();
    // The context manager must exist before the caller controller, because the directory built
    // there reads getContextManager.
    createContextManager();
    createCallerController();
  }
  private void createCallerController() throws ContextException
  {
    actionTestCallerController = new FakeCallerController<>(new ServerCallerData());
    ActionManager actionManager = new ServerActionManager(new ServerActionDirectory(actionTestCallerController, (ContextManager) getContextManager()));
    actionTestCallerController.getCallerData().setActionManager(actionManager);
  }

  protected GenericActionCommand respondWith(GenericActionResponse response) throws ContextException
  {
    // Each call moves the stored action forward one step; a null response is sent as given.
    GenericActionCommand command = ActionUtils.stepAction(workingContext, actionRequest, response, actionTestCallerController);
    return command;
  }

  protected GenericActionResponse getResponse(GenericActionCommand aCommand, DataTable parametersDataTable)
  {
    GenericActionResponse response = new GenericActionResponse(parametersDataTable);
    // The request id is copied from the command so that the response answers that command.
    response.setRequestId(aCommand.getRequestId());
    return response;
  }

  protected CallerController<ServerCallerData> getActionTestCallerController()
  {
    return actionTestCallerController;
  }

  protected GenericActionCommand respond() throws ContextException
  {
    return respondWith(null);
  }

  protected void init(ServerContext aContext, String anAction, ServerActionInput anInitialParameters, DataTable inputData) throws ContextException
  {
    workingContext = aContext;
    if (anInitialParameters == null)
    {
      // A null initial input is replaced with an empty ServerActionInput before the action starts.
      anInitialParameters = new ServerActionInput();
    }
    actionRequest = ActionUtils.initAction(aContext, anAction, anInitialParameters, inputData, new ActionExecutionMode(3), actionTestCallerController);
  }

  protected GenericActionCommand start() throws ContextException
  {
    // Starting is the same as answering with no response.
    return respond();
  }

  protected GenericActionCommand cancel() throws ContextException
  {
    // Like respond, this steps the action with a null response.
    return respondWith(null);
  }
}
