/*
 * Unit tests that drive a client controller in memory, with no network peer. Each test builds an
 * outgoing command, wraps it as an incoming one, hands it to the controller, and parses the reply
 * back to check its reply code. setUp builds a fresh empty-named server context, a context manager
 * over it and a mock controller, and tearDown stops the manager, so every test starts from new
 * state. Each processOperation test first sends a start message before calling the operation
 * method directly.
 */
package com.renretec.linkserver.client;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.ContextEventListenerSet;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.protocol.AggreGateCommandUtils;
import com.renretec.aggregate.common.protocol.DefaultClientController;
import com.renretec.aggregate.common.protocol.IncomingAggreGateCommand;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;
import com.renretec.aggregate.common.util.SocketBlockingChannel;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.tests.ServerTestCase;

import org.apache.commons.beanutils.ConstructorUtils;
import org.junit.Assert;

public class TestClientController extends ServerTestCase
{
	private ClientController clientController = null;
	private ContextManager contextManager;
	private BaseServerContext context;
	
	public TestClientController()
	{
		super(ServerTestCase.SetupType.LOGGING);
	}
	
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		
		// The same context instance is handed to the manager and is also passed straight to the
		// operation calls below.
		context = new BaseServerContext<>("");
		contextManager = new DefaultContextManager(context, true);
		// An unconnected SocketBlockingChannel is used because send() below reads the reply from
		// the returned command, not from the channel.
		clientController = new MockClientController(new SocketBlockingChannel(), contextManager);
	}

	@Override
	protected void tearDown() throws Exception
	{
		// setUp makes a new manager for every test, so each one is stopped here to keep it from
		// outliving its test.
		contextManager.stop();
		
		clientController = null;
		super.tearDown();
	}
	
	public void testProcessCommand() throws Exception
	{
		// A single "--" parameter is expected to be rejected with reply code E, an existing
		// variable read to give D, and a start message to give A.
		IncomingAggreGateCommand ac = send(new OutgoingAggreGateCommand().addParam("--"));
		assertEquals("E", ac.getReplyCode());
		
		ac = send(AggreGateCommandUtils.getVariableOperation("", "variables"));
		assertEquals("D", ac.getReplyCode());
		
		ac = send(AggreGateCommandUtils.startMessage());
		assertEquals("A", ac.getReplyCode());
	}
	
	/**
	 * Round-trips a command through the controller in memory: the outgoing command is reparsed as
	 * an incoming one and processed, then the reply content is parsed again so its reply code can
	 * be read. A malformed reply surfaces as SyntaxErrorException.
	 */
	private IncomingAggreGateCommand send(OutgoingAggreGateCommand cmd) throws SyntaxErrorException
	{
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
		// Encodes an empty table in the copy function's own input format, so the call gets
		// well-formed input; only the absence of an exception is checked.
		String input = new SimpleDataTable(context.getFunctionDefinition("copy").getInputFormat()).encode();
		clientController.processOperationCallFunction("", context, "copy", input, null, oc1);
	}
	
	public void testProcessOperationGetVar() throws Exception
	{
		send(AggreGateCommandUtils.startMessage());
		
		OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
		// actions yields reply code A, while the partial name variab yields D.
		clientController.processOperationGetVar("", context, "actions", oc1);
		
		IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
		
		assertEquals("A", ac.getReplyCode());
		
		oc1 = new OutgoingAggreGateCommand();
		clientController.processOperationGetVar("", context, "variab", oc1);
		
		ac = new IncomingAggreGateCommand(oc1.getContent());
		
		assertEquals(ac.getReplyCode(), "D");
	}
	
	public void testProcessOperationAddEventListener() throws Exception
	{
		send(AggreGateCommandUtils.startMessage());
		
		OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
		
		// Called with empty first two arguments, event info and 100; the reply must carry A.
		clientController.processOperationAddEventListener("", "", "info", 100, null, null, oc1);
		
		IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
		
		assertEquals("A", ac.getReplyCode());
	}
	
	public void testProcessOperationRemoveEventListener() throws Exception
	{
		send(AggreGateCommandUtils.startMessage());
		
		OutgoingAggreGateCommand oc1 = new OutgoingAggreGateCommand();
		// Removal is tried without a prior add in this test and is still expected to reply A.
		clientController.processOperationRemoveEventListener("", "", "info", 100, null, null, oc1);
		
		IncomingAggreGateCommand ac = new IncomingAggreGateCommand(oc1.getContent());
		
		assertEquals("A", ac.getReplyCode());
	}
	
	public void testForwardingListeners() throws Exception
	{
		// Parameter types are given explicitly because null arguments carry no type that
		// constructor lookup could match on.
		Class[] pc = new Class[] {
				ClientController.class,
				ContextManager.class,
				Integer.class,
				Expression.class,
				String.class };
		
		DefaultClientController.ForwardingEventListener fel1 = ConstructorUtils.invokeConstructor(
				DefaultClientController.ForwardingEventListener.class,
				new Object[] { clientController, contextManager, null, null, null }, pc);
		DefaultClientController.ForwardingEventListener fel2 = ConstructorUtils.invokeConstructor(
				DefaultClientController.ForwardingEventListener.class,
				new Object[] { clientController, contextManager, 100, null, null }, pc);
		DefaultClientController.ForwardingEventListener fel3 = ConstructorUtils.invokeConstructor(
				DefaultClientController.ForwardingEventListener.class,
				new Object[] { clientController, contextManager, 100, null, null }, pc);
		
		// fel2 and fel3 are separate objects built from equal arguments, while fel1 differs only
		// by a null in the Integer slot, so equals and hashCode must depend on that argument.
		assertEquals(fel2, fel3);
		Assert.assertNotEquals(fel2, fel1);
		assertEquals(fel2.hashCode(), fel3.hashCode());
		assertFalse(fel2.hashCode() == fel1.hashCode());
		
	}
	
	public void testAddAndRemoveStrongListener()
	{
		ContextEventListener cel = clientController.createListener(100, null, null);
		clientController.addMaskListener("", "info", cel, true);
		// The set is fetched once and checked again after removal, so the test relies on removal
		// changing this same set instance.
		ContextEventListenerSet eventListeners = clientController.getEventListeners("", "info");
		
		assertTrue(eventListeners.contains(cel));
		
		clientController.removeMaskListener("", "info", cel);
		
		assertFalse(eventListeners.contains(cel));
	}
	
	/**
	 * Inner mock whose constructor passes null for the first two controller arguments and
	 * Integer.MAX_VALUE as the last, taking the thread pool, format cache and table registry from
	 * Server's static accessors.
	 */
	private class MockClientController extends ClientController
	{
		/**
		 * Created once per mock, so every getCallerController call returns the same instance.
		 */
		private final CallerController cc = new UncheckedCallerController();
		
		public MockClientController(SocketBlockingChannel sourceChannel, ContextManager contextManager)
		{
			super(null, null, sourceChannel, contextManager, Server.getClientThreadsPool(),
					Server.getFormatCache(), Server.getDataTableRegistry(), Integer.MAX_VALUE);
		}
		
		@Override
		public CallerController<ServerCallerData> getCallerController()
		{
			return cc;
		}
	}
}
