/*
 * Feeds a ModemCommandParser the bytes CR LF > with nothing after the prompt, while a mocked
 * controller reports one active command whose expected reply is >. It checks that the parser
 * returns that prompt as a complete reply.
 */
package com.renretec.linkserver.plugin.device.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renretec.aggregate.common.communication.ReplyMonitor;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;

public class TestModemPromptReply
{
  @Test
  public void testPromptWithNothingAfterItEndsTheReply() throws Exception
  {
    ModemController controller = mock(ModemController.class);
    ModemCommand send = new ModemCommand("AT+CMGS=\"123\"", ">");
    // The active command's reply monitor is how the parser learns that > alone can end a reply.
    when(controller.getActiveCommands()).thenReturn(Collections.singletonList(new ReplyMonitor<ModemCommand, ModemCommand>(send)));
    
    ModemCommand reply = new ModemCommandParser(controller, new ByteArrayInputStream("\r\n>".getBytes())).readCommand();
    
    assertNotNull(reply);
    assertEquals(">", reply.getContent().trim());
  }
}
