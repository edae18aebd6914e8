/*
 * Base for JUnit tests that drive server actions step by step. Before each test, setUp logs in a
 * fake caller whose action manager uses a server action directory. A test calls init to start an
 * action on a context. It then calls start, respondWith or cancel to step it, and gets back each
 * next command to check, often with the matchers in this package.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public abstract class ActionTestCase extends ServerTestCase {

  protected CallerController<ServerCallerData> actionTestCallerController;
  protected ActionIdentifier actionRequest;
  protected Context workingContext;

  public ActionTestCase() throws Exception {
    super();
  }

  public ActionTestCase(String name) throws Exception {
    super(name);
  }

  public ActionTestCase(com.renretec.linkserver.tests.ServerTestCase.SetupType setupType) throws Exception {
    super(setupType);
  }

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    initializeCallerController();
  }
  
  /**
   * The action manager must be attached to the caller data before login, since later action steps
   * resolve actions through it.
   */
  private void initializeCallerController() throws ContextException {
    actionTestCallerController = new FakeCallerController<ServerCallerData>(new ServerCallerData());
    ActionManager actionManager = new ActionManager(new ServerActionDirectory(actionTestCallerController, LinkServer.getContextManager()));
    actionTestCallerController.getCallerData().setActionManager(actionManager);
    // getServer() runs before the login call, so the server exists when the root context's login
    // function is invoked for the fake caller.
    getServer();
    ((ServerContext) LinkServer.getContextManager().getRoot()).callFunction("login", actionTestCallerController,  new Object[] {"admin", "admin"});
  }

  /**
   * Responds to the executed in test action with the provided {@link GenericActionResponse}.
   *
   * @param response Response to the action.
   * @return The next action command of an input/output of the executed in test actions
   */
  protected GenericActionCommand respondWith(GenericActionResponse response) throws ContextException {
    // Needs init first, because workingContext and actionRequest are only set there.
    GenericActionCommand command = ActionUtils.stepAction(workingContext, actionRequest, response, actionTestCallerController);
    return command;
  }

  /**
   * The response carries the command's request id so that the stepped action can tell which
   * command it answers.
   */
  protected GenericActionResponse getResponse(GenericActionCommand aCommand, DataTable parametersDataTable) {
    GenericActionResponse response = new GenericActionResponse(parametersDataTable);
    response.setRequestId(aCommand.getRequestId());
    return response;
  }

  CallerController<ServerCallerData> getActionTestCallerController() {
    return actionTestCallerController;
  }

  /**
   * A null response is sent; start and cancel both send the same null, so they differ only in
   * name.
   */
  protected GenericActionCommand respond() throws ContextException {
    return respondWith(null);
  }

  protected void init(ServerContext context, String action, ServerActionInput initialParameters, DataTable inputData) throws ContextException {
    workingContext = context;
    // A null initial input is replaced by an empty ServerActionInput before the action is started.
    if (initialParameters == null) initialParameters = new ServerActionInput();
    actionRequest = ActionUtils.initAction(context, action, initialParameters, inputData, actionTestCallerController);
  }

  protected GenericActionCommand start() throws ContextException {
    return respond();
  }

  protected GenericActionCommand cancel() throws ContextException {
    return respondWith(null);
  }

}
