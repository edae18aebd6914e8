/*
 * Integration test against a server through ServerConnection. It checks that the action exists on
 * the root context, starts it, then steps it, echoing each command's parameters back until
 * stepAction returns null or the step cap is reached.
 */
package com.renretec.aggregate.common.examples.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.context.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs an action of a server through the client port: starts it, answers each command it sends
 * back until it ends.
 */
public class ExecuteActionTest
{
  private static final String ACTION = "viewServerInfo";
  /**
   * Caps the round trips, so an action that keeps sending commands fails the test instead of
   * looping forever.
   */
  private static final int MAX_STEPS = 10;
  
  private ServerConnection connection;
  
  @Before
  public void setUp() throws Exception
  {
    connection = new ServerConnection();
    connection.connect();
  }
  
  @After
  public void tearDown() throws Exception
  {
    connection.disconnect();
  }
  
  @Test
  public void testExecuteAction() throws Exception
  {
    Context root = connection.get("");
    assertNotNull(root.getActionDefinition(ACTION, connection.getCallerController()));
    
    ActionIdentifier id = ActionUtils.initAction(root, ACTION, null, null, connection.getCallerController());
    assertNotNull(id);
    
    // The first step sends no response.
    GenericActionCommand command = ActionUtils.stepAction(root, id, null, connection.getCallerController());
    assertNotNull(command);
    
    // Counts the first step, so the loop runs at most 9 times and stepAction is called at most 10
    // times in all.
    int steps = 1;
    while (command != null && steps < MAX_STEPS)
    {
      // Every command is answered with the data it carries, i.e. nothing is changed
      GenericActionResponse response = new GenericActionResponse(command.getParameters());
      // Copies the command's request id so the response is paired with that command.
      response.setRequestId(command.getRequestId());
      command = ActionUtils.stepAction(root, id, response, connection.getCallerController());
      steps++;
    }
    
    // Fails if a command was still pending after the tenth step.
    assertTrue(command == null);
  }
}
