package com.renretec.aggregate.common.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.Channels;
import java.util.Date;

import org.junit.Test;

public class TestAggreGateCommandRoundTrip
{
  private static AggreGateCommandParser parserOf(byte[] bytes)
  {
    return new AggreGateCommandParser(Channels.newChannel(new ByteArrayInputStream(bytes)));
  }
  
  /**
   * Parameters holding the framing characters, the separator and the escape character arrive
   * unchanged.
   */
  @Test
  public void testParametersSurviveWire() throws Exception
  {
    String tricky = "a\u0002b\rc\u0017d\u001be \u00e9\u4e2d<R=<x>>";
    OutgoingAggreGateCommand out = AggreGateCommandUtils.setVariableOperation("users.admin", "info", tricky);
    
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    out.send(wire);
    
    IncomingAggreGateCommand in = parserOf(wire.toByteArray()).readCommand();
    
    assertEquals(out.getId(), in.getId());
    assertTrue(in.isMessage());
    assertFalse(in.isReply());
    assertEquals(AggreGateCommand.MESSAGE_CODE_OPERATION, in.getMessageCode());
    assertEquals(AggreGateCommand.COMMAND_OPERATION_SET_VARIABLE, in.getParameter(AggreGateCommand.INDEX_OPERATION_CODE));
    assertEquals("users.admin", in.getParameter(AggreGateCommand.INDEX_OPERATION_CONTEXT));
    assertEquals("info", in.getParameter(AggreGateCommand.INDEX_OPERATION_NAME));
    assertEquals(tricky, in.getParameter(AggreGateCommand.INDEX_OPERATION_DATA));
  }
  
  /**
   * Bytes before a start character are dropped, and commands following each other are read one
   * by one.
   */
  @Test
  public void testParserFraming() throws Exception
  {
    OutgoingAggreGateCommand reply = new OutgoingAggreGateCommand();
    reply.constructReply("7", AggreGateCommand.REPLY_CODE_DENIED, "no", null);
    
    OutgoingAggreGateCommand event = new OutgoingAggreGateCommand();
    event.constructEvent("", "info", 2, null, 5L, new Date(1000), 12);
    
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    wire.write("noise".getBytes("UTF-8"));
    reply.send(wire);
    event.send(wire);
    
    AggreGateCommandParser parser = parserOf(wire.toByteArray());
    
    IncomingAggreGateCommand first = parser.readCommand();
    assertTrue(first.isReply());
    assertFalse(first.isAsync());
    assertEquals("7", first.getId());
    assertEquals(AggreGateCommand.REPLY_CODE_DENIED, first.getReplyCode());
    assertEquals("no", first.getParameter(AggreGateCommand.INDEX_REPLY_ERROR_MESSAGE));
    
    IncomingAggreGateCommand second = parser.readCommand();
    assertTrue(second.isAsync());
    assertNull(second.getReplyCode());
    assertEquals(AggreGateCommand.MESSAGE_CODE_EVENT, second.getMessageCode());
    assertEquals("5", second.getParameter(AggreGateCommand.INDEX_EVENT_ID));
    assertEquals("1000", second.getParameter(AggreGateCommand.INDEX_EVENT_CREATION_TIME));
    assertEquals("12", second.getParameter(AggreGateCommand.INDEX_EVENT_LISTENER));
    assertNull(second.getOptionalParameter(AggreGateCommand.INDEX_EVENT_DATA));
  }
}
