package com.renretec.aggregate.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.junit.Test;

/**
 * The flow of an action: started with its input, it sends commands one at a time, takes the answers
 * and ends with its result.
 */
public class TestServerActionStepping
{
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><S><F=N>");
  
  /**
   * Asks for a value, tells it back in a message and ends with a result holding it.
   */
  public static class AskAndTellAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      DataTable answer = getProcessor().editData(new RequestIdentifier("ask"), "Ask", new SimpleDataTable(FORMAT, true));
      // A null answer ends the action unsuccessfully without sending the message.
      if (answer == null)
      {
        return new DefaultActionResult(false);
      }
      getProcessor().showMessage("Told", answer.rec().getString("value"));
      return new DefaultActionResult(true);
    }
  }
  
  /**
   * Sends two messages, then ends.
   */
  public static class TwoMessagesAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      getProcessor().showMessage("First", "1");
      getProcessor().showMessage("Second", "2");
      // No result is returned; only the two commands are checked.
      return null;
    }
  }
  
  public static class FailingAction extends ServerAction
  {
    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      throw new ContextException("broken");
    }
  }
  
  private final ActionManager manager = new ActionManager(null);
  
  private ActionIdentifier start(Class<? extends ServerAction> actionClass, ServerActionInput input)
  {
    ServerActionDefinition def = new ServerActionDefinition("test", actionClass);
    // Each start wraps the class in a new definition. The returned id is what every later step
    // uses.
    return manager.initAction(new ServerActionContext(def, null, null), input, new ActionExecutionMode(3));
  }
  
  private GenericActionCommand step(ActionIdentifier id, GenericActionResponse response)
  {
    // Returns null once the action has ended and no command is pending.
    return (GenericActionCommand) manager.service(id, response);
  }
  
  @Test
  public void testAnswerReachesTheActionAndItEnds()
  {
    ActionIdentifier id = start(AskAndTellAction.class, new ServerActionInput());
    ServerAction action = (ServerAction) manager.getAction(id);
    
    // The first step carries no response, because nothing has been asked yet.
    GenericActionCommand ask = step(id, null);
    assertEquals(EditData.CMD_EDIT_DATA, ask.getType());
    assertEquals("ask", ask.getRequestId().toString());
    assertFalse(ask.isLast());
    
    // The table to edit is nested in the command's parameters under CF_DATA. It is filled in and
    // sent back as the answer under the same request id.
    DataTable data = ask.getParameters().rec().getDataTable(EditData.CF_DATA);
    data.rec().setValue("value", "hello");
    
    GenericActionCommand told = step(id, new GenericActionResponse(data, false, ask.getRequestId()));
    assertEquals(ServerActionCommandProcessor.CMD_SHOW_MESSAGE, told.getType());
    assertEquals("hello", told.getParameters().rec().getString("message"));
    // The action ended right after this message, so it is marked last.
    assertTrue("A message after which the action ended is the last command", told.isLast());
    
    assertTrue(action.getResult().isSuccessful());
    // An ended action is dropped, so any further step returns null.
    assertNull("An ended action is forgotten", manager.getActionContext(id));
    assertNull(step(id, null));
  }
  
  @Test
  public void testNoAnswerCancels()
  {
    ActionIdentifier id = start(AskAndTellAction.class, new ServerActionInput());
    ServerAction action = (ServerAction) manager.getAction(id);
    
    assertNotNull(step(id, null));
    // Answering the ask with no response cancels it. No more commands follow, and the result is
    // unsuccessful.
    assertNull(step(id, null));
    assertFalse(action.getResult().isSuccessful());
  }
  
  @Test
  public void testPreparedAnswerIsNotAsked()
  {
    // The input holds a table-valued field named after the request id "ask". editData takes that
    // answer without sending a command, so the first command is already the message.
    TableFormat inputFormat = new TableFormat(1, 1, "<ask><T>");
    DataTable prepared = new SimpleDataTable(FORMAT, new Object[] { "prepared" });
    ServerActionInput input = new ServerActionInput(new SimpleDataTable(inputFormat, new Object[] { prepared }));
    
    ActionIdentifier id = start(AskAndTellAction.class, input);
    
    GenericActionCommand told = step(id, null);
    assertEquals(ServerActionCommandProcessor.CMD_SHOW_MESSAGE, told.getType());
    assertEquals("prepared", told.getParameters().rec().getString("message"));
  }
  
  @Test
  public void testMessageFollowedByAnotherIsNotLast()
  {
    ActionIdentifier id = start(TwoMessagesAction.class, new ServerActionInput());
    
    GenericActionCommand first = step(id, null);
    assertEquals("First", first.getTitle());
    // Another message follows, so this one is not last.
    assertFalse(first.isLast());
    
    GenericActionCommand second = step(id, null);
    assertEquals("Second", second.getTitle());
    assertTrue(second.isLast());
  }
  
  @Test
  public void testFailureIsShownAsLastError()
  {
    ActionIdentifier id = start(FailingAction.class, new ServerActionInput());
    
    GenericActionCommand error = step(id, null);
    assertEquals(ServerActionCommandProcessor.CMD_SHOW_ERROR, error.getType());
    // The error text is read from field index 1 of the parameters.
    assertEquals("broken", error.getParameters().rec().getString(1));
    assertTrue(error.isLast());
  }
  
  /**
   * The timeout bounds the polling loop below if destroyAll fails to release the action.
   */
  @Test(timeout = 10000)
  public void testDestroyReleasesWaitingAction() throws Exception
  {
    ActionIdentifier id = start(AskAndTellAction.class, new ServerActionInput());
    ServerAction action = (ServerAction) manager.getAction(id);
    
    assertNotNull(step(id, null));
    // The action is still waiting for its answer here. Destroying releases it, and its result
    // appears later, so it is polled.
    manager.destroyAll();
    
    while (action.getResult() == null)
    {
      Thread.sleep(10);
    }
    assertFalse(action.getResult().isSuccessful());
    assertTrue(action.isFinished());
  }
}
