/*
 * Represents text sent to or read from the modem as a Command whose bytes are written as UTF-8. It
 * also carries two settings the parser reads to decide where a reply ends: an exact expected reply
 * string, or waiting for a standard final reply.
 */
package com.renretec.linkserver.plugin.device.modem;

import com.renretec.aggregate.common.communication.Command;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.IOException;

/**
 * A Modem command or reply
 *
 */

public class ModemCommand extends Command
{  
  private boolean waitStandardReply;
  private String expectedReply;

  /**
   * Sets neither reply setting, so the parser ends the reply at the first non-empty line.
   */
  public ModemCommand(String data)
  {
    add(data);
  }
  
  public ModemCommand(String data, String expectedReply)
  {
    this.expectedReply = expectedReply;
      
    add(data);
  }
  
  public ModemCommand(String data, boolean waitStandardReply)
  {
    this.waitStandardReply = waitStandardReply;
    
    add(data);
  }
  
  public ModemCommand(byte[] data) throws SyntaxErrorException
  {
    write(data, 0, data.length);
  }
  
  public void add(String data)
  {
    try
    {
      // Each call appends to the bytes already written, and the IOException is rethrown unchecked
      // so the constructors need not declare it.
      write(data.getBytes(StringUtils.UTF8_CHARSET));
    } catch (IOException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  protected Command encapsulate()
  {
    // Each call appends another CR LF terminator after the command text.
    add("\r\n");
    
    return this;
  }

  public String getExpectedReply()
  {
    return expectedReply;
  }

  public boolean isWaitStandardReply()
  {
    return waitStandardReply;
  }

  public void setWaitStandardReply(boolean waitStandardReply)
  {
    this.waitStandardReply = waitStandardReply;
  } 
}
