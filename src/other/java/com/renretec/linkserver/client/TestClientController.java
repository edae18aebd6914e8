/*
 * Unit tests that feed protocol commands straight into a ClientController, with no network
 * connection involved. setUp builds a fresh root context and DefaultContextManager for each test
 * and wraps them in MockClientController, which has no data channel; tearDown stops the manager.
 * Most tests first send a start message through send, then call one processOperation method with a
 * new OutgoingAggreGateCommand and parse the reply written into it to check the reply code.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.protocol.AggreGateCommandUtils;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.IncomingAggreGateCommand;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.BlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;

import org.apache.commons.beanutils.ConstructorUtils;

public class TestClientController extends ServerTestCase
{
  private ClientController clientController = null;
  private ContextManager contextManager;
  private BaseServerContext context;
  
  public TestClientController() throws Exception
  {
    super(SetupType.LOGGING);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    context = new BaseServerContext("");
    contextManager = new DefaultContextManager(context, true);
    clientController = new MockClientController(null, null, contextManager);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    contextManager.stop();
    clientController = null;
    super.tearDown();
  }
  
  public void testProcessCommand() throws Exception
  {
    // A lone "--" parameter is expected to yield reply code "E". The variable request goes out
    // before the start message and yields "D", and the start message then gets "A".
    IncomingAggreGateCommand ac = send(new OutgoingAggreGateCommand().addParam("--"));
    assertEquals("E", ac.getReplyCode());
    ac = send(AggreGateCommandUtils.getVariableOperation("", "variables"));
    assertEquals("D", ac.getReplyCode());
    ac = send(AggreGateCommandUtils.startMessage());
    assertEquals("A", ac.getReplyCode());
  }

  private IncomingAggreGateCommand send(OutgoingAggreGateCommand cmd) throws IOException, SyntaxErrorException
  {
    // Round trip: the outgoing command is parsed as an incoming one and processed, and the reply
    // content is parsed again so the caller can read its reply code.
    IncomingAggreGateCommand ic1 = new IncomingAggreGateCommand(cmd);
    OutgoingAggreGateCommand oc1 = clientController.processCommand(ic1);
    IncomingAggreGateCommand ic2 = new IncomingAggreGateCommand(oc1.getContent());
    return ic2;
  }
  
  public void testProcessMessageStart() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
  }
  
  public void testProcessOperationCallFunction() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    // The input is an empty table in the "copy" function's input format; the test passes if the
    // call does not throw.
    String input = new DataTable(context.getFunctionDefinition("copy").getInputFormat()).encode();
    clientController.processOperationCallFunction("", context, "copy", input, oc1);
  }
  
  public void testProcessOperationGetVar() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    clientController.processOperationGetVar("", context, "actions", oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
    assertEquals("A", ac.getReplyCode());
    oc1 = new OutgoingAggreGateCommand();
    // The truncated name "variab" is expected to produce reply code "D", unlike the existing
    // "actions" variable.
    clientController.processOperationGetVar("", context, "variab", oc1);
    ac = new IncomingAggreGateCommand(oc1.getContent());
    assertTrue(ac.getReplyCode().equals("D"));
  }
  
  public void testProcessOperationAddEventListener() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    // Listens for "info" on the root context path "" with listener code 100.
    clientController.processOperationAddEventListener("", "", "info", 100, oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
    assertEquals("A", ac.getReplyCode());
  }
  
  public void testProcessOperationRemoveEventListener() throws Exception
  {
    send(AggreGateCommandUtils.startMessage());
    OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
    clientController.processOperationAddEventListener("", "", "info", 100, oc1);
    IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
    assertEquals("A", ac.getReplyCode());
  }
  
  public void testForwardingListeners() throws Exception
  {
    // Explicit parameter types let ConstructorUtils pick the (ClientController, Integer)
    // constructor even when the Integer argument is null, which could not be worked out from the
    // arguments alone.
    Class[] pc =
    { ClientController.class, Integer.class };
    Class c = DefaultClientController.ForwardingEventListener.class;
    DefaultClientController.ForwardingEventListener fel1 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(c, new Object[] { clientController, null }, pc);
    DefaultClientController.ForwardingEventListener fel2 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(DefaultClientController.ForwardingEventListener.class, new Object[] { clientController, new Integer(100) }, pc);
    DefaultClientController.ForwardingEventListener fel3 = (DefaultClientController.ForwardingEventListener) ConstructorUtils.invokeConstructor(DefaultClientController.ForwardingEventListener.class, new Object[] { clientController, new Integer(100) }, pc);
    // Listeners with the same controller and code 100 must be equal and have equal hashes; the one
    // with a null code must differ from them on both counts.
    assertTrue(fel2.equals(fel3));
    assertFalse(fel2.equals(fel1));
    assertTrue(fel2.hashCode() == fel3.hashCode());
    assertFalse(fel2.hashCode() == fel1.hashCode());
  }
  
  /**
   * Passes a null type, address and channel to the real constructor, then swaps in the server-wide
   * caller controller in place of the ClientCallerController that the constructor installed.
   */
  private class MockClientController extends ClientController
  {
    
    public MockClientController(ClientThread thread, BlockingChannel sourceChannel, ContextManager contextManager)
    {
      
      super(null, null, sourceChannel, contextManager, LinkServer.getClientThreadsPool(), LinkServer.getFormatCache());
      setCallerController(LinkServer.getCallerController());
    }
    
  }
  
}
