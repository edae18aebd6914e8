package com.renretec.aggregate.common.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.protocol.AggreGateCommand;
import com.renretec.aggregate.common.protocol.AggreGateCommandParser;
import com.renretec.aggregate.common.protocol.AggreGateCommandUtils;
import com.renretec.aggregate.common.protocol.IncomingAggreGateCommand;
import com.renretec.aggregate.common.protocol.OutgoingAggreGateCommand;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.Channels;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TestDeviceControllerReplies
{
  /**
   * Two pipes: what the peer writes to toController is read from fromPeer, and what the controller
   * writes to toPeer is read from fromController.
   */
  private final PipedOutputStream toController = new PipedOutputStream();
  /**
   * 64 KB buffers let a writer finish before the other side reads; a full PipedInputStream blocks
   * its writer.
   */
  private final PipedInputStream fromPeer = new PipedInputStream(65536);
  private final PipedOutputStream toPeer = new PipedOutputStream();
  private final PipedInputStream fromController = new PipedInputStream(65536);
  
  /**
   * Filled on the controller's reading side. A blocking queue lets the test wait for an event with
   * a timeout.
   */
  private final LinkedBlockingQueue<IncomingAggreGateCommand> asyncCommands = new LinkedBlockingQueue<IncomingAggreGateCommand>();
  
  private TestController controller;
  
  private class TestController extends AbstractDeviceController<IncomingAggreGateCommand, OutgoingAggreGateCommand>
  {
    TestController(long timeout)
    {
      // The timeout bounds how long sendCommand waits for a reply before SocketTimeoutException.
      super(timeout, null);
    }
    
    @Override
    protected boolean connectImpl()
    {
      // The parser must be set while connecting, since replies and events are read through it.
      setCommandParser(new AggreGateCommandParser(Channels.newChannel(fromPeer)));
      return true;
    }
    
    @Override
    protected boolean loginImpl()
    {
      return true;
    }
    
    @Override
    protected void disconnectImpl() throws IOException
    {
      fromPeer.close();
    }
    
    @Override
    protected void send(OutgoingAggreGateCommand cmd) throws IOException
    {
      cmd.send(toPeer);
    }
    
    @Override
    protected boolean isReplyTo(OutgoingAggreGateCommand cmd, IncomingAggreGateCommand reply)
    {
      // A reply pairs with a waiting command only by equal ids. The event sent first has no such
      // id and is expected in asyncCommands.
      return cmd.getId().equals(reply.getId());
    }
    
    @Override
    protected void processAsyncCommand(IncomingAggreGateCommand cmd)
    {
      asyncCommands.add(cmd);
    }
  }
  
  private void connect(long timeout) throws Exception
  {
    // Both pipes are joined before connect(), because connectImpl wraps fromPeer at once.
    fromPeer.connect(toController);
    fromController.connect(toPeer);
    controller = new TestController(timeout);
    controller.connect();
  }
  
  @After
  public void tearDown()
  {
    // The controller is null when connect failed before creating it.
    if (controller != null)
    {
      controller.disconnect();
    }
  }
  
  /**
   * An event sent before the reply goes to async processing, and the reply to the waiting command.
   */
  @Test
  public void testReplyPairedAndEventAsync() throws Exception
  {
    connect(5000);
    
    // The peer runs on its own thread, because sendCommand blocks the test thread until the reply.
    Thread peer = new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          AggreGateCommandParser parser = new AggreGateCommandParser(Channels.newChannel(fromController));
          // The request is read first so its id can be echoed in the reply.
          IncomingAggreGateCommand request = parser.readCommand();
          
          OutgoingAggreGateCommand event = new OutgoingAggreGateCommand();
          // Sent before the reply, so the controller must not take it for the answer.
          event.constructEvent("users", "info", 1, null, null, null, null);
          event.send(toController);
          
          OutgoingAggreGateCommand reply = new OutgoingAggreGateCommand();
          reply.constructReply(request.getId(), AggreGateCommand.REPLY_CODE_OK, "data");
          reply.send(toController);
        }
        catch (Exception ex)
        {
          // JUnit does not see exceptions from other threads. A failing peer shows up as a send
          // timeout instead.
          throw new IllegalStateException(ex);
        }
      }
    };
    peer.start();
    
    OutgoingAggreGateCommand cmd = AggreGateCommandUtils.getVariableOperation("", "version");
    IncomingAggreGateCommand reply = controller.sendCommand(cmd);
    
    assertEquals(cmd.getId(), reply.getId());
    assertEquals(AggreGateCommand.REPLY_CODE_OK, reply.getReplyCode());
    assertEquals("data", reply.getParameter(AggreGateCommand.INDEX_REPLY_DATA));
    
    // Async events are waited for, up to 5 seconds.
    IncomingAggreGateCommand event = asyncCommands.poll(5, TimeUnit.SECONDS);
    assertEquals(AggreGateCommand.MESSAGE_CODE_EVENT, event.getMessageCode());
    // An answered command is no longer active, and exactly one reply is counted.
    assertTrue(controller.getActiveCommands().isEmpty());
    assertEquals(1, controller.getStatistics().getReplies());
  }
  
  @Test
  public void testTimeoutWithoutReply() throws Exception
  {
    connect(300);
    
    try
    {
      // Nothing answers here, so the 300 timeout must expire and be counted once.
      controller.sendCommand(AggreGateCommandUtils.startMessage());
      fail("Timeout expected");
    }
    catch (SocketTimeoutException ex)
    {
      assertEquals(1, controller.getStatistics().getTimeouts());
    }
  }
}
