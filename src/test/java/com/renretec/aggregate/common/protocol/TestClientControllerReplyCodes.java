package com.renretec.aggregate.common.protocol;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;

import org.junit.Before;
import org.junit.Test;

/**
 * A malformed message gets an error reply, an operation before the session start or on a missing
 * entity a denial, and a valid one its result.
 */
public class TestClientControllerReplyCodes
{
  private DefaultClientController controller;
  
  @Before
  public void setUp()
  {
    // The root has the empty path, which the operations below address as "".
    AbstractContext<Context, ContextManager> root = new AbstractContext<Context, ContextManager>("")
    {
    };
    
    controller = new DefaultClientController(null, new DefaultContextManager<Context>(root, false), null, new FormatCache(), null, 10);
    // With an unchecked caller, the denials below come from the missing session start or the
    // missing entity, not from permissions.
    controller.setCallerController(new UncheckedCallerController());
  }
  
  private IncomingAggreGateCommand process(OutgoingAggreGateCommand cmd) throws Exception
  {
    OutgoingAggreGateCommand reply = controller.processCommand(new IncomingAggreGateCommand(cmd));
    // The reply's content is parsed back to read its codes; its id must echo the request's id.
    IncomingAggreGateCommand res = new IncomingAggreGateCommand(reply.getContent());
    assertEquals(cmd.getId(), res.getId());
    return res;
  }
  
  @Test
  public void testReplyCodes() throws Exception
  {
    // A lone "--" parameter is not a valid message and gets an error reply, not a denial.
    assertEquals(AggreGateCommand.REPLY_CODE_ERROR, process(new OutgoingAggreGateCommand().addParam("--")).getReplyCode());
    
    // Operations sent before the start message are denied even on an existing variable.
    assertEquals(AggreGateCommand.REPLY_CODE_DENIED, process(AggreGateCommandUtils.getVariableOperation("", "info")).getReplyCode());
    
    IncomingAggreGateCommand start = process(AggreGateCommandUtils.startMessage());
    assertEquals(AggreGateCommand.REPLY_CODE_OK, start.getReplyCode());
    assertEquals(String.valueOf(AggreGateCommand.PROTOCOL_VERSION), start.getParameter(AggreGateCommand.INDEX_REPLY_DATA));
    
    IncomingAggreGateCommand info = process(AggreGateCommandUtils.getVariableOperation("", "info"));
    assertEquals(AggreGateCommand.REPLY_CODE_OK, info.getReplyCode());
    assertEquals("", new DataTable(info.getParameter(AggreGateCommand.INDEX_REPLY_DATA)).rec().getString("path"));
    
    // An unknown variable and an unknown context are both denied, not answered with an error.
    assertEquals(AggreGateCommand.REPLY_CODE_DENIED, process(AggreGateCommandUtils.getVariableOperation("", "variab")).getReplyCode());
    assertEquals(AggreGateCommand.REPLY_CODE_DENIED, process(AggreGateCommandUtils.getVariableOperation("nowhere", "info")).getReplyCode());
  }
}
