/*
 * Reads modem output one byte at a time into the inherited buffer and cuts it into reply commands.
 * Where each reply ends depends on the oldest command the controller is still waiting on. On a
 * carriage return, text ending in OK or ERROR closes the reply. Text starting with the SMS prefix
 * is collected over two lines and returned as an Sms. Other text ends at the carriage return
 * unless the active command waits for a standard reply or an exact expected string. A socket
 * timeout or end of stream yields null.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.communication.AbstractCommandParser;
import com.renretec.aggregate.common.communication.ReplyMonitor;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;

public class ModemCommandParser extends AbstractCommandParser<ModemCommand>
{
  private static final String PREFIX_SMS = "+CMT:";
  private static final String REPLY_OK = "OK";
  private static final String REPLY_ERROR = "ERROR";
  
  private final InputStream stream;
  private final ModemController controller;
  
  public ModemCommandParser(ModemController controller, InputStream stream)
  {
    this.controller = controller;
    this.stream = stream;
  }
  
  @Override
  public ModemCommand readCommand() throws IOException, DisconnectionException, SyntaxErrorException
  {
    try
    {
      int b;
      while ((b = stream.read()) != -1)
      {
        // Only the first active command is consulted, and with none every reply is treated as
        // non-standard.
        ModemCommand activeCommand = null;
        
        List<ReplyMonitor<ModemCommand, ModemCommand>> activeCommands = controller.getActiveCommands();
        if (activeCommands.size() > 0)
          activeCommand = activeCommands.get(0).getCommand();

        String command = toString().trim();
        
        // True when nothing is waiting or the waiting command has neither setting; then each
        // non-empty line ends a reply and LF bytes are dropped.
        boolean waitingNonStandardReply = activeCommand == null ||
            (!activeCommand.isWaitStandardReply() && activeCommand.getExpectedReply() == null);

        if (b == '\r')
        {
          if (command.length() == 0)
          {
            // Blank line ends are discarded by clearing the buffer, so a reply never starts with
            // an empty line.
            reset();
            
            continue;
          }
          else if (command.endsWith(REPLY_OK))
            return createCommand();
          else if (command.endsWith(REPLY_ERROR))
            return createCommand();
          else if (command.startsWith(PREFIX_SMS))
          {
            // The first CR of an SMS is kept in the buffer, so a CR inside the trimmed text means
            // the message line has also arrived.
            if (command.indexOf("\r") != -1)
            {
              Sms sms = new Sms(getData());
              
              reset();
              
              return sms;
            }
            else
            {
              addData(b);
              
              continue;
            }
          }
          else if (waitingNonStandardReply)
            return createCommand();
        }
        
        if (waitingNonStandardReply && b == '\n')
          continue;
        
        addData(b);
        
        // With an expected reply, for example OK for ATI6, the reply ends as soon as the trimmed
        // buffer ends with it, even mid-line, and LF bytes are kept.
        if (activeCommand != null && activeCommand.getExpectedReply() != null && toString().trim().endsWith(activeCommand.getExpectedReply()))
          return createCommand();
      }
    } 
    catch (SocketTimeoutException ex)
    {
      return null;
    }
      
    return null;
  }

  /**
   * Copies the buffer into a new command and clears it so the next reply starts empty.
   */
  private ModemCommand createCommand() throws SyntaxErrorException
  {
    ModemCommand mc = new ModemCommand(getData());
    
    reset();
    
    return mc;
  }
}
